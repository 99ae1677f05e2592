// The server replacement: a stand-in for the app's real server (not the original). This file holds
// the in-memory data, loaded from seed.json, and the date helpers the actions share.
package server;

import com.google.gson.Gson;
import com.google.gson.JsonObject;

import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.LocalTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

final class Store {
	static final DateTimeFormatter ISO = DateTimeFormatter.ofPattern("yyyy-MM-dd'T'HH:mm:ss");
	static final DateTimeFormatter SPACED = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss");
	static final DateTimeFormatter FRIEND = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm");
	static final DateTimeFormatter DAY = DateTimeFormatter.ofPattern("yyyy-MM-dd");

	// ---- entities (field names match seed.json; transient fields are computed at load) ----
	static final class User {
		int userId, userType, age;
		String userName, password, realName, nickName, sex, birthday, mobile, telephone, email, address, icon, position, functions;
		int[] classIds;
		transient LocalDateTime at, updated;
	}
	static final class ClassRow { int classId; String className; }
	static final class Reply {
		int replyId, infoId, userId, replyType;
		String content;
		int daysAgo; String time;
		transient LocalDateTime at;
	}
	static final class Info {
		int infoId, infoType, userId;
		String title, content, pics, videos, audios, scope, linkman, telephone;
		int daysAgo, regStartOffset, regEndOffset; String time;
		List<Reply> replies = new ArrayList<>();
		transient LocalDateTime at, updated, regStart, regEnd;
		transient Set<Integer> registered = new HashSet<>();
	}
	static final class Trend {
		int infoId, teacherId, studentId;
		String scope, content, pics, videos, audios;
		int daysAgo; String time;
		List<Reply> replies = new ArrayList<>();
		transient LocalDateTime at, updated;
	}
	static final class Msg {
		int messageId, userId, targetId;
		String content, voice;
		int daysAgo; String time;
		transient LocalDateTime at;
	}
	static final class Homework {
		int homeworkId, classId, teacherId;
		String content, tips, pics;
		int daysAgo; String time;
		transient LocalDate date;
		transient LocalDateTime at;
	}
	static final class Lessons { int classId, weekday; List<String> lessons; }
	static final class Meal { int weekday; String[] infos, pics; }
	static final class Article {
		int infoId; String title, content, pics, audios, videos;
		int daysAgo;
		transient LocalDateTime at;
	}
	static final class Daily {
		int reportId, studentId, teacherId, daysAgo;
		String signin, signout, temperature, eat, water, sleeping, urinate, emotion, content;
		transient LocalDate date;
		transient LocalDateTime at, updated;
	}
	static final class Review {
		int reviewId, studentId, teacherId, year, month, monthsAgo;
		int wearing, attitude, careBaby, study, life, communication;
		String reviewContent;
		transient LocalDateTime at, updated;
	}
	static final class Note { int id, userId; Map<String, String> fields; LocalDateTime at; }

	/** Shape of seed.json. */
	static final class Seed {
		JsonObject school;
		List<ClassRow> classes;
		Map<String, String> roleFunctions;
		List<User> users;
		List<Info> infos;
		List<Trend> trends;
		List<Msg> messages;
		List<Homework> homework;
		List<Lessons> timetable;
		List<Meal> foods;
		List<Article> knowledge, stories;
		List<Daily> dailies;
		List<Review> reviews;
	}

	// ---- data ----
	int schoolId;
	String aboutUs;
	Map<String, Object> school;
	final List<ClassRow> classes = new ArrayList<>();
	Map<String, String> roleFunctions;
	final Map<Integer, User> users = new LinkedHashMap<>();
	final Map<String, Integer> tokens = new HashMap<>();
	final Map<Integer, String> devices = new HashMap<>();
	final List<Info> infos = new ArrayList<>();
	final List<Trend> trends = new ArrayList<>();
	final List<Msg> messages = new ArrayList<>();
	final List<Homework> homework = new ArrayList<>();
	List<Lessons> timetable;
	List<Meal> foods;
	List<Article> knowledge, stories;
	final Map<String, Daily> dailies = new HashMap<>();
	final List<Review> reviews = new ArrayList<>();
	final List<Note> suggestions = new ArrayList<>(), enrolls = new ArrayList<>(), reviewContents = new ArrayList<>();
	private int nextId = 1000;

	synchronized int newId() { return nextId++; }

	@SuppressWarnings("unchecked")
	Store(String seedJson, Gson gson) {
		Seed s = gson.fromJson(seedJson, Seed.class);
		LocalDateTime now = LocalDateTime.now().withNano(0);
		LocalDate today = now.toLocalDate();
		school = gson.fromJson(s.school, LinkedHashMap.class);
		aboutUs = s.school.has("aboutUs") ? s.school.get("aboutUs").getAsString() : "";
		school.remove("aboutUs");
		schoolId = s.school.get("schoolId").getAsInt();
		school.put("schoolId", schoolId);
		school.put("isAccept", 1);
		classes.addAll(s.classes);
		roleFunctions = s.roleFunctions;
		for (User u : s.users) {
			u.at = u.updated = now.minusDays(30);
			users.put(u.userId, u);
		}
		for (Info i : nz(s.infos)) {
			if (i.infoId == 0) i.infoId = newId();
			i.at = i.updated = at(today, i.daysAgo, i.time);
			if (i.infoType == 2) {
				i.regStart = today.plusDays(i.regStartOffset).atStartOfDay();
				i.regEnd = today.plusDays(i.regEndOffset).atTime(23, 59, 59);
			}
			if (i.replies == null) i.replies = new ArrayList<>();
			fixReplies(i.replies, i.infoId, i.at);
			i.registered = new HashSet<>();
			infos.add(i);
		}
		for (Trend t : nz(s.trends)) {
			if (t.infoId == 0) t.infoId = newId();
			t.at = t.updated = at(today, t.daysAgo, t.time);
			if (t.replies == null) t.replies = new ArrayList<>();
			fixReplies(t.replies, t.infoId, t.at);
			trends.add(t);
		}
		for (Msg m : nz(s.messages)) {
			if (m.messageId == 0) m.messageId = newId();
			m.at = at(today, m.daysAgo, m.time);
			messages.add(m);
		}
		for (Homework h : nz(s.homework)) {
			if (h.homeworkId == 0) h.homeworkId = newId();
			h.date = today.minusDays(h.daysAgo);
			h.at = at(today, h.daysAgo, h.time);
			homework.add(h);
		}
		timetable = nz(s.timetable);
		foods = nz(s.foods);
		knowledge = articles(s.knowledge, now);
		stories = articles(s.stories, now);
		for (Daily d : nz(s.dailies)) {
			if (d.reportId == 0) d.reportId = newId();
			d.date = today.minusDays(d.daysAgo);
			d.at = d.updated = d.date.atTime(17, 30);
			dailies.put(d.studentId + "|" + d.date, d);
		}
		for (Review r : nz(s.reviews)) {
			if (r.reviewId == 0) r.reviewId = newId();
			LocalDate month = today.withDayOfMonth(1).minusMonths(r.monthsAgo);
			r.year = month.getYear();
			r.month = month.getMonthValue();
			r.at = r.updated = month.plusDays(20).atTime(20, 0);
			reviews.add(r);
		}
	}

	private void fixReplies(List<Reply> replies, int infoId, LocalDateTime base) {
		int n = 0;
		for (Reply r : replies) {
			if (r.replyId == 0) r.replyId = newId();
			r.infoId = infoId;
			if (r.replyType == 0) r.replyType = 1;
			r.at = base.plusMinutes(10 * ++n);
		}
	}

	private List<Article> articles(List<Article> list, LocalDateTime now) {
		list = nz(list);
		for (Article a : list) {
			if (a.infoId == 0) a.infoId = newId();
			a.at = now.minusDays(a.daysAgo).withHour(9).withMinute(0).withSecond(0);
		}
		return list;
	}

	private static LocalDateTime at(LocalDate today, int daysAgo, String time) {
		LocalTime t = time == null ? LocalTime.of(9, 0) : LocalTime.parse(time.length() == 4 ? "0" + time : time);
		LocalDateTime at = today.minusDays(daysAgo).atTime(t), now = LocalDateTime.now().withNano(0);
		return at.isAfter(now) ? now.minusMinutes(1) : at;	// seeded "today" items never lie in the future
	}

	static <T> List<T> nz(List<T> l) { return l == null ? new ArrayList<T>() : l; }

	// ---- lookups ----
	boolean isStudent(User u) { return u.userType == 1; }
	boolean isAllClasses(User u) { return u.userType == 3 || u.userType == 4; }

	ClassRow classRow(int id) {
		for (ClassRow c : classes) if (c.classId == id) return c;
		return null;
	}

	/** Classes the user belongs to (student) or teaches (staff); the manager and headmaster have all. */
	List<Integer> classesOf(User u) {
		List<Integer> out = new ArrayList<>();
		for (ClassRow c : classes) {
			if (isAllClasses(u)) out.add(c.classId);
			else if (u.classIds != null) for (int id : u.classIds) if (id == c.classId) out.add(id);
		}
		return out;
	}

	int classOfStudent(User u) {
		List<Integer> l = classesOf(u);
		return l.isEmpty() ? 0 : l.get(0);
	}

	List<User> studentsOf(int classId) {
		List<User> out = new ArrayList<>();
		for (User u : users.values()) if (isStudent(u) && classOfStudent(u) == classId) out.add(u);
		return out;
	}

	/** Teachers (user type 2) who teach the class: the ones a parent reviews. */
	List<User> teachersOf(int classId) {
		List<User> out = new ArrayList<>();
		for (User u : users.values()) if (u.userType == 2 && classesOf(u).contains(classId)) out.add(u);
		return out;
	}

	String functionsOf(User u) {
		if (u.functions != null) return u.functions;
		String f = roleFunctions.get(String.valueOf(u.userType));
		return f == null ? "" : f;
	}

	Daily daily(int studentId, LocalDate date, boolean create) {
		String key = studentId + "|" + date;
		Daily d = dailies.get(key);
		if (d == null && create) {
			d = new Daily();
			d.reportId = newId();
			d.studentId = studentId;
			d.date = date;
			d.at = d.updated = LocalDateTime.now().withNano(0);
			dailies.put(key, d);
		}
		return d;
	}

	// ---- formatting and lenient parsing ----
	static String iso(LocalDateTime t) { return t == null ? null : ISO.format(t); }

	/** Accepts yyyy-M-d, yyyy/M/d, yyyyMMdd, optionally followed by a time part. */
	static LocalDate parseDate(String s) {
		String t = s.trim();
		int cut = t.indexOf(' ');
		if (cut < 0) cut = t.indexOf('T');
		if (cut > 0) t = t.substring(0, cut);
		if (t.matches("\\d{8}")) {
			return LocalDate.of(Integer.parseInt(t.substring(0, 4)), Integer.parseInt(t.substring(4, 6)), Integer.parseInt(t.substring(6)));
		}
		String[] a = t.split("[-/.]");
		if (a.length != 3) throw new IllegalArgumentException(s);
		return LocalDate.of(Integer.parseInt(a[0]), Integer.parseInt(a[1]), Integer.parseInt(a[2]));
	}

	/** Date with an optional time part (H:m or H:m:s, after a space or T); a missing time gives the default. */
	static LocalDateTime parseDateTime(String s, LocalTime dflt) {
		String t = s.trim();
		int cut = t.indexOf(' ');
		if (cut < 0) cut = t.indexOf('T');
		LocalDate d = parseDate(t);
		return d.atTime(cut > 0 ? parseTime(t.substring(cut + 1)) : dflt);
	}

	static LocalTime parseTime(String s) {
		String[] a = s.trim().split(":");
		if (a.length < 2 || a.length > 3) throw new IllegalArgumentException(s);
		return LocalTime.of(Integer.parseInt(a[0].trim()), Integer.parseInt(a[1].trim()), a.length == 3 ? Integer.parseInt(a[2].trim()) : 0);
	}
}
