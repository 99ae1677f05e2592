// The server replacement: a stand-in for the app's real server (not the original). This file
// implements every action of the protocol catalogue against the in-memory Store. Replies are
// {"responseCode","responseMessage","data"}: 0 ok, 1 business error or missing field, 2 wrong
// password, -1 unknown token ("用户未登录或超时").
package server;

import com.google.gson.Gson;

import server.Store.ClassRow;
import server.Store.Daily;
import server.Store.Homework;
import server.Store.Info;
import server.Store.Msg;
import server.Store.Note;
import server.Store.Reply;
import server.Store.Review;
import server.Store.Trend;
import server.Store.User;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.LocalTime;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

/**
 * Maps each action name to a handler that reads and changes the shared Store, all inside one lock
 * on that Store, so requests run one at a time against it. handle wraps every call: it builds a
 * Req from the parameters, resolves the userToken to the calling user for every action except
 * login, and turns the handler's return value, or a thrown Fail, into the reply map that Gson
 * serializes. Handlers check their input through Req's accessors and the user, student, teacher
 * and class lookups, which throw Fail on missing, malformed or unknown values. Several list
 * handlers sort newest first and then cut a page using skip and limit.
 */
final class Actions {
	static final String NOT_LOGGED_IN = "用户未登录或超时";
	private static final String[] REVIEW_ITEMS = {"wearing", "attitude", "careBaby", "study", "life", "communication"};

	private final Store db;
	private final Gson gson;
	private final Path uploadDir;

	Actions(Store db, Gson gson, Path uploadDir) {
		this.db = db;
		this.gson = gson;
		this.uploadDir = uploadDir;
	}

	/** A failed request: becomes the reply's code and message. */
	static final class Fail extends RuntimeException {
		private static final long serialVersionUID = 1L;
		final int code;
		Fail(int code, String message) { super(message); this.code = code; }
	}

	static Fail fail(String message) { return new Fail(1, message); }

	static Map<String, Object> envelope(int code, String message, Object data) {
		return m("responseCode", code, "responseMessage", message, "data", data);
	}

	/** A LinkedHashMap from key/value pairs; null values are left out of the JSON by Gson. */
	static Map<String, Object> m(Object... kv) {
		Map<String, Object> out = new LinkedHashMap<>();
		for (int i = 0; i < kv.length; i += 2) out.put((String) kv[i], kv[i + 1]);
		return out;
	}

	/** One request: its params (absent, empty and "null" already removed) and the token's user. */
	final class Req {
		final Map<String, String> p;
		final byte[] body;
		User me;
		Req(Map<String, String> p, byte[] body) { this.p = p; this.body = body; }

		String opt(String k) { return p.get(k); }
		String req(String k) {
			String v = p.get(k);
			if (v == null) throw fail("缺少参数: " + k);
			return v;
		}
		int num(String k, String v) {
			try {
				return Integer.parseInt(v.trim());
			} catch (NumberFormatException e) {
				throw fail("参数格式错误: " + k);
			}
		}
		int reqInt(String k) { return num(k, req(k)); }
		int optInt(String k, int dflt) { return p.containsKey(k) ? num(k, p.get(k)) : dflt; }
		LocalDate date(String k, LocalDate dflt) {
			String v = p.get(k);
			if (v == null) return dflt;
			try {
				return Store.parseDate(v);
			} catch (RuntimeException e) {
				throw fail("日期格式错误: " + k);
			}
		}
		int skip() { return Math.max(0, optInt("skip", 0)); }
		int limit() {
			int l = optInt("limit", 10);
			return l <= 0 ? 10 : Math.min(l, 100);
		}
	}

	// ---- dispatch ----

	String handle(String action, Map<String, String> params, byte[] body) {
		Object reply;
		synchronized (db) {
			try {
				Req r = new Req(params, body);
				if (!"login".equals(action)) auth(r);
				reply = envelope(0, "ok", dispatch(action, r));
			} catch (Fail f) {
				reply = envelope(f.code, f.getMessage(), null);
			}
		}
		return gson.toJson(reply);
	}

	private void auth(Req r) {
		String token = r.opt("userToken");
		Integer id = token == null ? null : db.tokens.get(token);
		if (id == null || !db.users.containsKey(id)) throw new Fail(-1, NOT_LOGGED_IN);
		r.me = db.users.get(id);
		String school = r.opt("schoolId");
		if (school != null && r.num("schoolId", school) != db.schoolId) throw fail("学校不存在: " + school);
	}

	private Object dispatch(String a, Req r) {
		switch (a) {
		case "login": return login(r);
		case "bindDevice": db.devices.put(r.me.userId, "terminal=" + r.opt("terminal") + "&baiduUserId=" + r.opt("baiduUserId")
				+ "&channelId=" + r.opt("channelId")); return null;
		case "unbindDevice": db.devices.remove(r.me.userId); return null;
		case "modifyMyPassword": return modifyPassword(r);
		case "modifyMyProfile": return modifyProfile(r);
		case "queryUserProfile": return userJson(r.p.containsKey("queryUserId") ? user(r.reqInt("queryUserId")) : r.me, r);
		case "uploadFile": return upload(r);
		case "querySchool": return db.school;
		case "queryAboutUs": return db.aboutUs;
		case "queryClasses": return classList(db.classesOf(allClassesUser()));
		case "queryMyClasses": return classList(db.classesOf(r.me));
		case "queryClassContact": return usersJson(db.studentsOf(classArg(r, "classId")), r);
		case "querySchoolTeachers": return schoolTeachers(r);
		case "queryNewList": return queryNewList(r);
		case "pubNews": return pubNews(r);
		case "queryNewsReply": return queryNewsReply(r);
		case "pubNewsReply": return pubNewsReply(r);
		case "pubActivityRegister": return pubActivityRegister(r);
		case "queryStudentTrendList": return queryTrends(r);
		case "pubStudentTrend": return pubTrend(r);
		case "pubStudentTrendReply": return pubTrendReply(r);
		case "queryStudentTrendReply": return queryTrendReply(r);
		case "pubMessage": return pubMessage(r);
		case "queryMessage": return queryMessage(r);
		case "pubHomework": return pubHomework(r);
		case "queryHomework": return queryHomework(r);
		case "queryCourse": return queryCourse(r);
		case "queryFoodbook": return queryFoodbook(r);
		case "queryKnowledge": return articles(db.knowledge, r, false);
		case "queryStory": return articles(db.stories, r, true);
		case "pubSignInfo": return pubSignInfo(r);
		case "querySignInfo": return querySignInfo(r);
		case "pubDailyReport": return pubDailyReport(r);
		case "queryDailyReport": return queryDailyReport(r);
		case "shouldReviewTips": return shouldReviewTips(r);
		case "queryTeacherReview": return queryTeacherReview(r);
		case "pubTeacherReview": return pubTeacherReview(r);
		case "summaryTeacherReview": return summaryTeacherReview(r);
		case "queryTeacherReviewSmmary": return teacherReviewSmmary(r);
		case "queryTeacherReviewContent": return teacherReviewContent(r);
		case "queryStudentToTeacherReviewContent": return studentToTeacherReviews(r);
		case "pubReviewContent": note(db.reviewContents, r, 1, "content"); return null;
		case "querySchoolReviewContent": return schoolReviewContents(r);
		case "pubSchoolEnroll": return note(db.enrolls, r, 2, "realName", "mobile", "address", "email", "age");
		case "pubSuggest": return note(db.suggestions, r, 1, "content");
		default: throw fail("未知的接口: " + a);
		}
	}

	// ---- helpers ----

	private User user(int id) {
		User u = db.users.get(id);
		if (u == null) throw fail("用户不存在: " + id);
		return u;
	}

	private User student(int id) {
		User u = db.users.get(id);
		if (u == null || !db.isStudent(u)) throw fail("学生不存在: " + id);
		return u;
	}

	private User allClassesUser() {
		User u = new User();
		u.userType = 4;
		return u;
	}

	private void staffOnly(Req r) { if (db.isStudent(r.me)) throw fail("无权限: 仅教职工可用"); }

	private void studentOnly(Req r) { if (!db.isStudent(r.me)) throw fail("无权限: 仅学生账号可用"); }

	private int classArg(Req r, String k) {
		int id = r.reqInt(k);
		if (db.classRow(id) == null) throw fail("班级不存在: " + id);
		return id;
	}

	/** "classId3,classId7" or "3,7" → class ids; unknown classes are an error. */
	private List<Integer> parseClasses(String s, String k) {
		Set<Integer> out = new LinkedHashSet<>();
		if (s != null) for (String part : s.split(",")) {
			String t = part.trim().replace("classId", "");
			if (t.isEmpty()) continue;
			int id;
			try {
				id = Integer.parseInt(t);
			} catch (NumberFormatException e) {
				throw fail("参数格式错误: " + k);
			}
			if (db.classRow(id) == null) throw fail("班级不存在: " + id);
			out.add(id);
		}
		return new ArrayList<>(out);
	}

	private static String scopeString(List<Integer> ids) {
		StringBuilder sb = new StringBuilder();
		for (int id : ids) sb.append(sb.length() > 0 ? "," : "").append("classId").append(id);
		return sb.toString();
	}

	/** The classes a list request looks at: the classIds asked for, kept to the caller's own; all of them when none given. */
	private List<Integer> viewClasses(Req r) {
		List<Integer> mine = db.classesOf(r.me);
		List<Integer> asked = parseClasses(r.opt("classIds"), "classIds");
		if (asked.isEmpty()) return mine;
		asked.retainAll(mine);
		return asked;
	}

	private static boolean intersects(List<Integer> a, List<Integer> b) {
		for (Integer x : a) if (b.contains(x)) return true;
		return false;
	}

	private static String nz(String s) { return s == null ? "" : s; }

	private static String str(Object o) { return String.valueOf(o); }

	private static LocalDateTime now() { return LocalDateTime.now().withNano(0); }

	/** A page of an already sorted list, with the counters as ints or as strings. */
	private static Map<String, Object> page(List<?> all, int skip, int limit, boolean strings) {
		List<Object> list = new ArrayList<>();
		for (int i = skip; i < all.size() && i < skip + limit; i++) list.add(all.get(i));
		if (strings) return m("recordCount", str(all.size()), "skip", str(skip), "limit", str(limit), "list", list);
		return m("recordCount", all.size(), "skip", skip, "limit", limit, "list", list);
	}

	private int[] yearMonth(Req r) {
		LocalDate t = LocalDate.now();
		int y = r.optInt("year", t.getYear()), mo = r.optInt("month", t.getMonthValue());
		if (y < 1900 || y > 2999) throw fail("参数格式错误: year");
		if (mo < 1 || mo > 12) throw fail("参数格式错误: month");
		return new int[] {y, mo};
	}

	private static void checkRange(LocalDate from, LocalDate to) {
		if (to.isBefore(from)) throw fail("结束日期早于开始日期");
		if (from.plusDays(366).isBefore(to)) throw fail("日期范围过大");
	}

	// ---- JSON shapes (names as the app's payload classes declare them) ----

	private Map<String, Object> userJson(User u, Req r) {
		boolean self = r.me != null && r.me.userId == u.userId;
		return m("userId", u.userId, "roleId", u.userType, "userToken", self ? r.opt("userToken") : null,
				"userName", u.userName, "userType", u.userType, "nickName", u.nickName != null ? u.nickName : u.realName,
				"telephone", nz(u.telephone), "mobile", nz(u.mobile), "realName", u.realName, "sex", nz(u.sex),
				"birthday", nz(u.birthday), "age", u.age, "email", nz(u.email), "address", nz(u.address),
				"position", nz(u.position), "loginStatus", 1, "icon", nz(u.icon), "isAccept", 1,
				"addTime", Store.iso(u.at), "updateTime", Store.iso(u.updated));
	}

	private List<Object> usersJson(List<User> users, Req r) {
		List<Object> out = new ArrayList<>();
		for (User u : users) out.add(userJson(u, r));
		return out;
	}

	private List<Object> classList(List<Integer> ids) {
		List<Object> out = new ArrayList<>();
		String t = Store.iso(now().withHour(0).withMinute(0).withSecond(0).minusDays(30));
		for (int id : ids) {
			out.add(m("classId", id, "schoolId", db.schoolId, "isAccept", 1, "className", db.classRow(id).className, "addTime", t, "updateTime", t));
		}
		return out;
	}

	/** Trend reply / like as RequestQueryStudentTrendList.Reply (all strings). */
	private Map<String, Object> replyJson(Reply x) {
		User u = db.users.get(x.userId);
		return m("replyId", str(x.replyId), "infoId", str(x.infoId), "userId", str(x.userId), "icon", u == null ? "" : nz(u.icon),
				"addTime", Store.iso(x.at), "userName", u == null ? "" : u.userName, "realName", u == null ? "(已删除)" : u.realName,
				"mobile", u == null ? "" : nz(u.mobile), "IsAccept", "1", "content", nz(x.content),
				"replyType", str(x.replyType), "updateTime", Store.iso(x.at));
	}

	private Map<String, Object> infoJson(Info i, int row) {
		User u = db.users.get(i.userId);
		String name = u == null ? "" : u.realName;
		return m("infoId", i.infoId, "infoType", i.infoType, "schoolId", db.schoolId, "userId", i.userId,
				"title", i.title, "content", nz(i.content), "pics", nz(i.pics), "videos", nz(i.videos), "audios", nz(i.audios),
				"scope", nz(i.scope), "realName", name,
				"linkman", i.linkman != null ? i.linkman : name, "telephone", i.telephone != null ? i.telephone : (u == null ? "" : nz(u.mobile)),
				"registerStartTime", Store.iso(i.regStart), "registerEndTime", Store.iso(i.regEnd),
				"addTime", Store.iso(i.at), "updateTime", Store.iso(i.updated), "friendTime", Store.FRIEND.format(i.at),
				"commentCount", str(i.replies.size()), "replyCont", i.replies.size(), "goodHits", 0, "shareCount", 0,
				"pubType", 1, "IsAccept", 1, "RowNumber", row);
	}

	// ---- account ----

	private Object login(Req r) {
		String name = r.req("username"), pass = r.req("userpassword");
		User u = null;
		for (User x : db.users.values()) if (x.userName.equals(name)) u = x;
		if (u == null || !u.password.equals(pass)) throw new Fail(2, "用户名或密码错误");
		String token = UUID.randomUUID().toString().replace("-", "");
		db.tokens.put(token, u.userId);
		r.me = u;
		r.p.put("userToken", token);
		return m("userinfo", userJson(u, r), "schoolinfo", db.school, "functions", db.functionsOf(u), "classinfos", classList(db.classesOf(u)));
	}

	private Object modifyPassword(Req r) {
		String old = r.req("oldPassword"), neu = r.req("newPassword");
		if (!r.me.password.equals(old)) throw new Fail(2, "原密码错误");
		r.me.password = neu;
		r.me.updated = now();
		return "修改密码成功";
	}

	private Object modifyProfile(Req r) {
		User u = r.me;
		if (r.p.containsKey("age")) u.age = r.reqInt("age");
		if (r.opt("telephone") != null) u.telephone = r.opt("telephone");
		if (r.opt("mobile") != null) u.mobile = r.opt("mobile");
		if (r.opt("realName") != null) u.realName = r.opt("realName");
		if (r.opt("email") != null) u.email = r.opt("email");
		String icon = r.opt("icon");
		if (icon != null) {
			int at = icon.indexOf("/uploadfiles/");
			u.icon = "/uploadfiles/" + (at >= 0 ? icon.substring(at + "/uploadfiles/".length()) : icon.replaceFirst("^/+", ""));
		}
		u.updated = now();
		return "修改成功";
	}

	private Object upload(Req r) {
		if (r.body == null || r.body.length == 0) throw fail("缺少参数: file");
		String ext = nz(r.opt("fileextend"));
		ext = ext.substring(Math.max(ext.lastIndexOf('.'), ext.lastIndexOf('/')) + 1).replaceAll("[^A-Za-z0-9]", "").toLowerCase();
		if (ext.isEmpty() || ext.length() > 8) ext = "bin";
		String name = System.currentTimeMillis() + "_" + db.newId() + "." + ext;
		try {
			Files.write(uploadDir.resolve(name), r.body);
		} catch (IOException e) {
			throw fail("保存文件失败: " + e.getMessage());
		}
		return "/uploadfiles/" + name;
	}

	private Object schoolTeachers(Req r) {
		List<User> staff = new ArrayList<>();
		for (User u : db.users.values()) if (!db.isStudent(u)) staff.add(u);
		return usersJson(staff, r);
	}

	// ---- news / activities / notices ----

	private Object queryNewList(Req r) {
		int type = r.reqInt("newsType");
		List<Integer> view = viewClasses(r);
		List<Info> found = new ArrayList<>();
		for (Info i : db.infos) {
			if (i.infoType != type) continue;
			List<Integer> scope = parseClasses(i.scope, "scope");
			if (scope.isEmpty() || intersects(scope, view) || i.userId == r.me.userId) found.add(i);
		}
		found.sort(Comparator.comparing((Info i) -> i.at).thenComparing(i -> i.infoId).reversed());
		int skip = r.skip(), limit = r.limit();
		List<Object> rows = new ArrayList<>();
		for (int k = 0; k < found.size(); k++) rows.add(infoJson(found.get(k), k + 1));
		return page(rows, skip, limit, false);
	}

	private Object pubNews(Req r) {
		staffOnly(r);
		int type = r.reqInt("newsType");
		if (type < 1 || type > 3) throw fail("参数格式错误: newsType");
		Info i = new Info();
		i.infoType = type;
		i.title = r.req("title");
		i.infoId = db.newId();
		i.userId = r.me.userId;
		i.content = nz(r.opt("content"));
		i.pics = r.opt("pics");
		i.videos = r.opt("videos");
		i.audios = r.opt("audios");
		i.scope = scopeString(parseClasses(r.opt("scope"), "scope"));
		i.linkman = r.opt("linkman");
		i.telephone = r.opt("telephone");
		i.at = i.updated = now();
		if (type == 2) {
			i.regStart = dateTime(r, "registerStartTime", i.at, LocalTime.MIN);
			i.regEnd = dateTime(r, "registerEndTime", i.at.toLocalDate().plusDays(30).atTime(23, 59, 59), LocalTime.of(23, 59, 59));
			if (i.regEnd.isBefore(i.regStart)) throw fail("报名结束时间早于开始时间");
		}
		db.infos.add(i);
		return str(i.infoId);
	}

	private static LocalDateTime dateTime(Req r, String k, LocalDateTime dflt, LocalTime dayDefault) {
		String v = r.opt(k);
		if (v == null) return dflt;
		try {
			return Store.parseDateTime(v, dayDefault);
		} catch (RuntimeException e) {
			throw fail("日期格式错误: " + k);
		}
	}

	private Info info(Req r) {
		int id = r.reqInt("infoId");
		for (Info i : db.infos) if (i.infoId == id) return i;
		throw fail("信息不存在: " + id);
	}

	private Object queryNewsReply(Req r) {
		Info i = info(r);
		List<Object> list = new ArrayList<>();
		for (Reply x : i.replies) {
			User u = db.users.get(x.userId);
			list.add(m("IsAccept", 1, "userType", u == null ? 0 : u.userType, "userName", u == null ? "" : u.userName,
					"replyId", x.replyId, "realName", u == null ? "(已删除)" : u.realName, "userId", x.userId,
					"addTime", Store.iso(x.at), "infoId", i.infoId, "replyType", 1, "content", x.content,
					"mobile", u == null ? "" : nz(u.mobile), "icon", u == null ? "" : nz(u.icon), "updateTime", Store.iso(x.at)));
		}
		return page(list, 0, Math.max(list.size(), 1), true);
	}

	private Object pubNewsReply(Req r) {
		String content = r.req("content");
		Info i = info(r);
		Reply x = reply(r, i.infoId, i.replies, 1, content);
		i.updated = x.at;
		return str(x.replyId);
	}

	/** Adds the caller's reply to an info's or a trend's replies. */
	private Reply reply(Req r, int infoId, List<Reply> replies, int type, String content) {
		Reply x = new Reply();
		x.replyId = db.newId();
		x.infoId = infoId;
		x.userId = r.me.userId;
		x.replyType = type;
		x.content = content;
		x.at = now();
		replies.add(x);
		return x;
	}

	private Object pubActivityRegister(Req r) {
		Info i = info(r);
		if (i.infoType != 2) throw fail("该信息不是活动");
		LocalDateTime t = now();
		if (t.isBefore(i.regStart)) throw fail("报名尚未开始");
		if (t.isAfter(i.regEnd)) throw fail("报名已结束");
		if (!i.registered.add(r.me.userId)) throw fail("您已经报名.");
		return "报名成功";
	}

	// ---- student trends ----

	private Trend trend(Req r) {
		int id = r.reqInt("infoId");
		for (Trend t : db.trends) if (t.infoId == id) return t;
		throw fail("动态不存在: " + id);
	}

	private Object queryTrends(Req r) {
		List<Trend> found = new ArrayList<>();
		if (r.opt("studentId") != null) {
			User s = student(r.reqInt("studentId"));
			if (db.isStudent(r.me) && r.me.userId != s.userId) throw fail("无权限: 只能查看自己的动态");
			for (Trend t : db.trends) if (t.studentId == s.userId) found.add(t);
		} else {
			List<Integer> view = viewClasses(r);
			for (Trend t : db.trends) {
				boolean toStudent = t.studentId != 0 && (db.isStudent(r.me) ? t.studentId == r.me.userId
						: db.users.containsKey(t.studentId) && view.contains(db.classOfStudent(db.users.get(t.studentId))));
				if (toStudent || intersects(parseClasses(t.scope, "scope"), view) || t.teacherId == r.me.userId) found.add(t);
			}
		}
		found.sort(Comparator.comparing((Trend t) -> t.at).thenComparing(t -> t.infoId).reversed());
		List<Object> rows = new ArrayList<>();
		for (Trend t : found) {
			List<Object> replies = new ArrayList<>(), likes = new ArrayList<>();
			for (Reply x : t.replies) (x.replyType == 2 ? likes : replies).add(replyJson(x));
			User p = db.users.get(t.teacherId);
			Map<String, Object> st = m("studentId", t.studentId == 0 ? "" : str(t.studentId), "teacherId", str(t.teacherId), "isAccept", "1",
					"scope", nz(t.scope), "hits", "0", "pics", nz(t.pics), "goodHits", str(likes.size()), "addTime", Store.iso(t.at),
					"updateTime", Store.iso(t.updated), "replyCount", str(replies.size()), "audios", nz(t.audios), "videos", nz(t.videos),
					"infoId", str(t.infoId), "content", nz(t.content), "schoolId", str(db.schoolId));
			Map<String, Object> pub = p == null ? m("userId", str(t.teacherId), "userName", "", "mobile", "", "icon", "", "realName", "(已删除)")
					: m("userId", str(p.userId), "userName", p.userName, "mobile", nz(p.mobile), "icon", nz(p.icon), "realName", p.realName);
			rows.add(m("studentTrend", st, "replyList", replies, "goodHitList", likes, "pubUser", pub));
		}
		return page(rows, r.skip(), r.limit(), false);
	}

	private Object pubTrend(Req r) {
		staffOnly(r);
		Trend t = new Trend();
		t.content = r.opt("content");
		t.pics = r.opt("pics");
		t.videos = r.opt("videos");
		t.audios = r.opt("audios");
		if (t.content == null && t.pics == null && t.videos == null && t.audios == null) throw fail("缺少参数: content");
		t.scope = scopeString(parseClasses(r.opt("scope"), "scope"));
		if (r.opt("studentId") != null) t.studentId = student(r.reqInt("studentId")).userId;
		if (t.scope.isEmpty() && t.studentId == 0) throw fail("缺少参数: scope");
		t.infoId = db.newId();
		t.teacherId = r.me.userId;
		t.at = t.updated = now();
		db.trends.add(t);
		return str(t.infoId);
	}

	private Object pubTrendReply(Req r) {
		Trend t = trend(r);
		String content = r.opt("content");
		int type = r.optInt("replyType", content == null ? 2 : 1);
		if (type != 1 && type != 2) throw fail("参数格式错误: replyType");
		if (type == 1 && content == null) throw fail("缺少参数: content");
		if (type == 2) for (Reply x : t.replies) if (x.replyType == 2 && x.userId == r.me.userId) throw fail("您已经赞过了.");
		Reply x = reply(r, t.infoId, t.replies, type, type == 2 ? "" : content);
		t.updated = x.at;
		return str(x.replyId);
	}

	private Object queryTrendReply(Req r) {
		Trend t = trend(r);
		List<Object> rows = new ArrayList<>();
		for (int k = t.replies.size() - 1; k >= 0; k--) rows.add(replyJson(t.replies.get(k)));
		return page(rows, r.skip(), r.limit(), false);
	}

	// ---- chat ----

	private Object pubMessage(Req r) {
		User target = user(r.reqInt("targetId"));
		if (target.userId == r.me.userId) throw fail("不能给自己发送消息");
		Msg x = new Msg();
		x.content = r.opt("content");
		x.voice = r.opt("voice");
		if (x.content == null && x.voice == null) throw fail("缺少参数: content");
		x.messageId = db.newId();
		x.userId = r.me.userId;
		x.targetId = target.userId;
		x.at = now();
		db.messages.add(x);
		return str(x.messageId);
	}

	private Object queryMessage(Req r) {
		Integer other = r.opt("targetId") == null ? null : r.reqInt("targetId");
		int me = r.me.userId;
		List<Msg> found = new ArrayList<>();
		for (Msg x : db.messages) {
			boolean mine = x.userId == me || x.targetId == me;
			if (mine && (other == null || x.userId == other || x.targetId == other)) found.add(x);
		}
		found.sort(Comparator.comparing((Msg x) -> x.at).thenComparing(x -> x.messageId).reversed());
		List<Object> rows = new ArrayList<>();
		for (Msg x : found) {
			rows.add(m("messageId", x.messageId, "userId", x.userId, "targetId", x.targetId, "schoolId", db.schoolId,
					"voice", nz(x.voice), "content", nz(x.content), "addTime", Store.iso(x.at), "updateTime", Store.iso(x.at)));
		}
		return page(rows, r.skip(), r.limit(), false);
	}

	// ---- homework, timetable, meals, articles ----

	private Object pubHomework(Req r) {
		staffOnly(r);
		List<Integer> classes = parseClasses(r.req("classIds"), "classIds");
		if (classes.isEmpty()) throw fail("缺少参数: classIds");
		List<Integer> mine = db.classesOf(r.me);
		for (int c : classes) if (!mine.contains(c)) throw fail("无权限: 不是班级 " + c + " 的老师");
		String content = r.req("content");
		LocalDate date = r.date("homeworkDate", LocalDate.now());
		List<String> ids = new ArrayList<>();
		for (int c : classes) {
			Homework h = new Homework();
			h.homeworkId = db.newId();
			h.classId = c;
			h.teacherId = r.me.userId;
			h.content = content;
			h.tips = nz(r.opt("tips"));
			h.pics = r.opt("pics");
			h.date = date;
			h.at = now();
			db.homework.add(h);
			ids.add(str(h.homeworkId));
		}
		return String.join(",", ids);
	}

	private Object queryHomework(Req r) {
		int classId = classArg(r, "classId");
		LocalDate to = r.date("endDate", LocalDate.now()), from = r.date("startDate", to);
		checkRange(from, to);
		List<Homework> found = new ArrayList<>();
		for (Homework h : db.homework) if (h.classId == classId && !h.date.isBefore(from) && !h.date.isAfter(to)) found.add(h);
		found.sort(Comparator.comparing((Homework h) -> h.at).thenComparing(h -> h.homeworkId).reversed());
		List<Object> out = new ArrayList<>();
		for (Homework h : found) {
			User t = db.users.get(h.teacherId);
			out.add(m("isAccept", "1", "addTime", Store.iso(h.at), "classId", str(h.classId), "content", h.content,
					"friendTime", Store.SPACED.format(h.at), "homeworkId", str(h.homeworkId), "pics", nz(h.pics),
					"realName", t == null ? "" : t.realName, "schoolId", str(db.schoolId), "teacherId", str(h.teacherId),
					"tips", nz(h.tips), "updateTime", Store.iso(h.at), "homeworkDate", Store.DAY.format(h.date)));
		}
		return out;
	}

	private Object queryCourse(Req r) {
		int classId = classArg(r, "classId");
		LocalDate d = r.date("courseDate", LocalDate.now());
		int wd = d.getDayOfWeek().getValue();
		List<String> lessons = null;
		for (Store.Lessons l : db.timetable) {
			if (l.weekday != wd) continue;
			if (l.classId == classId) lessons = l.lessons;
			else if (l.classId == 0 && lessons == null) lessons = l.lessons;
		}
		List<String> sorted = new ArrayList<>(lessons == null ? Collections.<String>emptyList() : lessons);
		Collections.sort(sorted);
		List<Object> out = new ArrayList<>();
		String t = Store.iso(d.minusDays(7).atTime(8, 0));
		int n = 0;
		for (String s : sorted) {
			// "08:30-09:10 语言": start-end, then the subject
			int sp = s.indexOf(' ');
			String[] se = s.substring(0, sp).split("-");
			out.add(m("courseId", str(classId * 100000 + wd * 100 + ++n), "courseDate", Store.DAY.format(d), "courseInfo", s.substring(sp + 1).trim(),
					"startTime", se[0], "endTime", se[1], "schoolId", str(db.schoolId), "classId", str(classId), "addTime", t, "updateTime", t));
		}
		return out;
	}

	private Object queryFoodbook(Req r) {
		LocalDate to = r.date("endDate", LocalDate.now()), from = r.date("startDate", to);
		checkRange(from, to);
		List<Object> out = new ArrayList<>();
		for (LocalDate d = from; !d.isAfter(to); d = d.plusDays(1)) {
			Store.Meal meal = null;
			for (Store.Meal x : db.foods) if (x.weekday == d.getDayOfWeek().getValue()) meal = x;
			if (meal == null) continue;
			Map<String, Object> f = m("isAccept", "1", "foodDate", Store.DAY.format(d), "Id", Store.DAY.format(d).replace("-", ""),
					"schoolId", str(db.schoolId), "addTime", Store.iso(d.minusDays(1).atTime(16, 0)), "updateTime", Store.iso(d.minusDays(1).atTime(16, 0)));
			StringBuilder all = new StringBuilder();
			for (int k = 0; k < 4; k++) {
				String info = meal.infos != null && k < meal.infos.length ? nz(meal.infos[k]) : "";
				String pics = meal.pics != null && k < meal.pics.length ? nz(meal.pics[k]) : "";
				f.put("foodInfo" + (k + 1), info);
				f.put("pic" + (k + 1), pics.isEmpty() ? "" : pics.split(",")[0]);
				f.put("pic" + (k + 1) + "All", pics);
				if (!info.isEmpty()) all.append(all.length() > 0 ? "；" : "").append(info);
			}
			f.put("foodInfo", all.toString());
			out.add(f);
		}
		return out;
	}

	private Object articles(List<Store.Article> list, Req r, boolean story) {
		List<Store.Article> sorted = new ArrayList<>(list);
		sorted.sort(Comparator.comparing((Store.Article a) -> a.at).thenComparing(a -> a.infoId).reversed());
		List<Object> rows = new ArrayList<>();
		for (Store.Article a : sorted) {
			Map<String, Object> j = m("isAccept", "1", "Hits", "0", "addTime", Store.iso(a.at), "content", nz(a.content),
					"infoId", str(a.infoId), "pics", nz(a.pics), "schoolId", str(db.schoolId), "title", a.title,
					"updateTime", Store.iso(a.at), "userId", "2");
			if (story) {
				j.put("audios", nz(a.audios));
				j.put("videos", nz(a.videos));
			}
			rows.add(j);
		}
		return page(rows, r.skip(), r.limit(), true);
	}

	// ---- sign-in / daily report ----

	private Object pubSignInfo(Req r) {
		staffOnly(r);
		List<User> students = new ArrayList<>();
		for (String s : r.req("studentIds").split(",")) if (!s.trim().isEmpty()) students.add(student(r.num("studentIds", s)));
		if (students.isEmpty()) throw fail("缺少参数: studentIds");
		String in = r.opt("signinTime"), out = r.opt("signoutTime");
		if (in == null && out == null) throw fail("缺少参数: signinTime");
		LocalDate date = r.date("SignDate", r.date("signDate", LocalDate.now()));
		String time;
		try {
			time = Store.parseTime(in != null ? in : out).toString();
		} catch (RuntimeException e) {
			throw fail("时间格式错误: " + (in != null ? "signinTime" : "signoutTime"));
		}
		if (in == null) for (User s : students) {
			Daily d = db.daily(s.userId, date, false);
			if (d == null || nz(d.signin).isEmpty()) throw fail(s.realName + "尚未签到");
		}
		for (User s : students) {
			Daily d = db.daily(s.userId, date, true);
			if (in != null) d.signin = time;
			else d.signout = time;
			if (d.teacherId == 0) d.teacherId = r.me.userId;
			d.updated = now();
		}
		return in != null ? "签到成功" : "签退成功";
	}

	private Object querySignInfo(Req r) {
		int classId = classArg(r, "classId");
		LocalDate from = r.date("startDate", LocalDate.now()), to = r.date("endDate", from);
		checkRange(from, to);
		List<User> students = db.isStudent(r.me) ? Collections.singletonList(r.me) : db.studentsOf(classId);
		List<Object> out = new ArrayList<>();
		for (LocalDate d = from; !d.isAfter(to); d = d.plusDays(1)) {
			for (User s : students) {
				Daily x = db.daily(s.userId, d, false);
				out.add(m("studentId", str(s.userId), "signin", x == null ? "" : nz(x.signin), "signout", x == null ? "" : nz(x.signout),
						"signDate", Store.DAY.format(d), "reportId", x == null ? "" : str(x.reportId)));
			}
		}
		return out;
	}

	private Object pubDailyReport(Req r) {
		staffOnly(r);
		Set<Integer> ids = new LinkedHashSet<>();
		if (r.opt("studentId") != null) ids.add(student(r.reqInt("studentId")).userId);
		if (r.opt("studentIds") != null) for (String s : r.opt("studentIds").split(",")) {
			if (!s.trim().isEmpty()) ids.add(student(r.num("studentIds", s)).userId);
		}
		if (ids.isEmpty()) throw fail("缺少参数: studentIds");
		LocalDate date = r.date("reportDate", LocalDate.now());
		boolean any = false;
		for (String k : new String[] {"temperature", "eat", "water", "sleeping", "urinate", "emotion", "content"}) any |= r.opt(k) != null;
		if (!any) throw fail("缺少参数: eat");
		for (int id : ids) {
			Daily d = db.daily(id, date, true);
			if (r.opt("temperature") != null) d.temperature = r.opt("temperature");
			if (r.opt("eat") != null) d.eat = r.opt("eat");
			if (r.opt("water") != null) d.water = r.opt("water");
			if (r.opt("sleeping") != null) d.sleeping = r.opt("sleeping");
			if (r.opt("urinate") != null) d.urinate = r.opt("urinate");
			if (r.opt("emotion") != null) d.emotion = r.opt("emotion");
			if (r.opt("content") != null) d.content = r.opt("content");
			d.teacherId = r.me.userId;
			d.updated = now();
		}
		return "发布成功";
	}

	private Object queryDailyReport(Req r) {
		User s = student(r.reqInt("studentId"));
		if (db.isStudent(r.me) && r.me.userId != s.userId) throw fail("无权限: 只能查看自己的日评");
		Daily d = db.daily(s.userId, r.date("querytDate", LocalDate.now()), false);
		List<Object> out = new ArrayList<>();
		if (d != null) {
			out.add(m("water", nz(d.water), "sleeping", nz(d.sleeping), "emotion", nz(d.emotion), "signin", nz(d.signin),
					"urinate", nz(d.urinate), "signout", nz(d.signout), "reportId", str(d.reportId), "studentId", str(d.studentId),
					"teacherId", d.teacherId == 0 ? "" : str(d.teacherId), "userId", str(d.studentId), "eat", nz(d.eat),
					"content", nz(d.content), "temperature", nz(d.temperature), "schoolId", str(db.schoolId),
					"addTime", Store.iso(d.at), "updateTime", Store.iso(d.updated), "reportDate", Store.DAY.format(d.date)));
		}
		return out;
	}

	// ---- parent → teacher reviews ----

	private Review review(int studentId, int teacherId, int year, int month) {
		for (Review x : db.reviews) {
			if (x.studentId == studentId && x.teacherId == teacherId && x.year == year && x.month == month) return x;
		}
		return null;
	}

	private static int score(Review x, String item) {
		switch (item) {
		case "wearing": return x.wearing;
		case "attitude": return x.attitude;
		case "careBaby": return x.careBaby;
		case "study": return x.study;
		case "life": return x.life;
		default: return x.communication;
		}
	}

	private User teacher(Req r) {
		User t = db.users.get(r.reqInt("teacherId"));
		if (t == null || t.userType != 2) throw fail("老师不存在: " + r.opt("teacherId"));
		return t;
	}

	private List<Review> reviewsOf(int teacherId, int[] ym) {
		List<Review> out = new ArrayList<>();
		for (Review x : db.reviews) if (x.teacherId == teacherId && x.year == ym[0] && x.month == ym[1]) out.add(x);
		return out;
	}

	private Object shouldReviewTips(Req r) {
		if (!db.isStudent(r.me)) return "false";
		LocalDate t = LocalDate.now();
		for (User teacher : db.teachersOf(db.classOfStudent(r.me))) {
			if (review(r.me.userId, teacher.userId, t.getYear(), t.getMonthValue()) == null) return "true";
		}
		return "false";
	}

	private Object queryTeacherReview(Req r) {
		studentOnly(r);
		int[] ym = yearMonth(r);
		List<Object> out = new ArrayList<>();
		for (User t : db.teachersOf(db.classOfStudent(r.me))) {
			Review x = review(r.me.userId, t.userId, ym[0], ym[1]);
			Map<String, Object> info = null;
			if (x != null) {
				info = m("schoolId", str(db.schoolId), "userId", str(x.studentId), "addTime", Store.iso(x.at), "updateTime", Store.iso(x.updated),
						"isAccept", "1", "reviewContent", nz(x.reviewContent), "ReviewId", str(x.reviewId), "teacherId", str(x.teacherId));
				for (String item : REVIEW_ITEMS) info.put(item, str(score(x, item)));
			}
			out.add(m("icon", nz(t.icon), "teacherName", t.realName, "teacherId", str(t.userId), "reviewInfo", info));
		}
		return out;
	}

	private Object pubTeacherReview(Req r) {
		studentOnly(r);
		User t = teacher(r);
		if (!db.teachersOf(db.classOfStudent(r.me)).contains(t)) throw fail("该老师不是本班老师");
		int[] s = new int[REVIEW_ITEMS.length];
		for (int k = 0; k < s.length; k++) {
			s[k] = r.reqInt(REVIEW_ITEMS[k]);
			if (s[k] < 1 || s[k] > 3) throw fail("参数格式错误: " + REVIEW_ITEMS[k]);
		}
		LocalDate today = LocalDate.now();
		Review x = review(r.me.userId, t.userId, today.getYear(), today.getMonthValue());
		if (x == null) {
			x = new Review();
			x.reviewId = db.newId();
			x.studentId = r.me.userId;
			x.teacherId = t.userId;
			x.year = today.getYear();
			x.month = today.getMonthValue();
			x.at = now();
			db.reviews.add(x);
		}
		x.wearing = s[0]; x.attitude = s[1]; x.careBaby = s[2]; x.study = s[3]; x.life = s[4]; x.communication = s[5];
		x.reviewContent = nz(r.opt("reviewContent"));
		x.updated = now();
		return str(x.reviewId);
	}

	private Object summaryTeacherReview(Req r) {
		staffOnly(r);
		int[] ym = yearMonth(r);
		List<Object> out = new ArrayList<>();
		for (User t : db.users.values()) {
			if (t.userType != 2) continue;
			int[] c = new int[4];
			for (Review x : reviewsOf(t.userId, ym)) for (String item : REVIEW_ITEMS) c[score(x, item)]++;
			out.add(m("icon", nz(t.icon), "mobile", nz(t.mobile), "userId", str(t.userId), "realName", t.realName,
					"goodTimes", str(c[3]), "middleTimes", str(c[2]), "badTimes", str(c[1])));
		}
		return out;
	}

	private Object teacherReviewSmmary(Req r) {
		staffOnly(r);
		User t = teacher(r);
		int[] ym = yearMonth(r);
		List<Review> list = reviewsOf(t.userId, ym);
		Map<String, Object> j = m("icon", nz(t.icon), "mobile", nz(t.mobile), "userId", str(t.userId), "realName", t.realName, "reviewcount", str(list.size()));
		for (String item : REVIEW_ITEMS) {
			int[] c = new int[4];
			for (Review x : list) c[score(x, item)]++;
			j.put(item + "_goodtimes", str(c[3]));
			j.put(item + "_middletimes", str(c[2]));
			j.put(item + "_badtimes", str(c[1]));
		}
		return Collections.singletonList(j);
	}

	private Object teacherReviewContent(Req r) {
		staffOnly(r);
		User t = teacher(r);
		int[] ym = yearMonth(r);
		List<Object> out = new ArrayList<>();
		for (int c : db.classesOf(t)) {
			for (User s : db.studentsOf(c)) {
				Review x = review(s.userId, t.userId, ym[0], ym[1]);
				out.add(m("icon", nz(s.icon), "studentId", str(s.userId), "addTime", x == null ? null : Store.iso(x.at),
						"ReviewId", x == null ? null : str(x.reviewId), "reviewContent", x == null ? null : nz(x.reviewContent),
						"classId", str(c), "className", db.classRow(c).className, "studentName", s.realName, "teacherId", str(t.userId)));
			}
		}
		return out;
	}

	private Object studentToTeacherReviews(Req r) {
		User s = student(r.reqInt("studentId"));
		if (db.isStudent(r.me) && r.me.userId != s.userId) throw fail("无权限: 只能查看自己的评价");
		List<Review> list = new ArrayList<>();
		for (Review x : db.reviews) if (x.studentId == s.userId) list.add(x);
		list.sort(Comparator.comparing((Review x) -> x.at).thenComparing(x -> x.reviewId).reversed());
		List<Object> out = new ArrayList<>();
		for (Review x : list) {
			User t = db.users.get(x.teacherId);
			out.add(m("addTime", Store.iso(x.at), "reviewContent", nz(x.reviewContent), "studentIcon", nz(s.icon),
					"teacherName", t == null ? "" : t.realName, "ReviewId", str(x.reviewId), "studentId", str(s.userId),
					"studentName", s.realName, "teacherIcon", t == null ? "" : nz(t.icon), "teacherId", str(x.teacherId)));
		}
		return out;
	}

	// ---- plain submissions ----

	/** Stores the given fields (the first `required` of them must be present) and returns the new id. */
	private Object note(List<Note> list, Req r, int required, String... fields) {
		Note n = new Note();
		n.fields = new LinkedHashMap<>();
		for (int k = 0; k < fields.length; k++) {
			String v = k < required ? r.req(fields[k]) : r.opt(fields[k]);
			if (v != null) n.fields.put(fields[k], v);
		}
		if (n.fields.containsKey("age")) r.reqInt("age");
		n.id = db.newId();
		n.userId = r.me.userId;
		n.at = now();
		list.add(n);
		return str(n.id);
	}

	private Object schoolReviewContents(Req r) {
		int[] ym = yearMonth(r);
		List<Object> out = new ArrayList<>();
		for (Note n : db.reviewContents) {
			if (n.at.getYear() == ym[0] && n.at.getMonthValue() == ym[1]) {
				out.add(m("contentId", str(n.id), "content", n.fields.get("content"), "addTime", Store.iso(n.at)));
			}
		}
		return out;
	}
}
