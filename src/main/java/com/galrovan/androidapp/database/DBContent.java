/*
 * Defines the local database schema as nested classes, one per table. Each holds its table name, a
 * Columns class of column-name constants, and getCreateSQL, which joins literal column definitions
 * into a CREATE TABLE statement. Nothing here runs SQL: callers use the constants as ContentValues
 * keys and in queries, and pass the returned strings on to whatever creates the database. Each
 * column name appears both as a constant and as a literal in the matching getCreateSQL, so
 * renaming a column means changing both places. Tables with no PRIMARY KEY accept duplicate rows.
 */
package com.galrovan.androidapp.database;

public class DBContent {
  /**
   * Local copy of user records. The table declares no primary key, so inserting the same userId
   * twice leaves two rows unless the caller deletes or replaces first.
   */
  public static class UserInfoTable {
    public static final String TABLE_NAME = "tbl_User";

    /**
     * Keys used by UserInfo.makeContactValues; each value equals a column name in getCreateSQL
     * below.
     */
    public static class Columns {
      public static final String USERTOKEN = "userToken";
      public static final String USER_ID = "userId";
      public static final String USER_NAME = "userName";
      public static final String USER_PASSWORD = "userPass";
      public static final String USER_TYPE = "userType";
      public static final String TELEPHONE = "telephone";
      public static final String MOBILE = "mobile";
      public static final String ICON = "icon";
      public static final String REALNAME = "realName";
      public static final String AGE = "age";
      public static final String EMAIL = "email";
      public static final String LOGIN_STATUS = "loginStatus";
      public static final String ADD_TIME = "addTime";
      public static final String UPDATE_TIME = "updateTime";
      public static final String ISACCETP = "isAccept";
      public static final String ROLEID = "roleId";
      public static final String CLASSID = "classId";
      public static final String SIGNSTATUS = "signStatus";
      public static final String SIGNDATE = "signDate";
    }

    /**
     * Column order in the statement differs from the Columns order (classId is second here).
     * Inserts by name are unaffected, but a cursor read by index follows this order: userId 0,
     * classId 1, userToken 2, and so on.
     */
    public static String getCreateSQL() {
      String createString = TABLE_NAME + "(" + " userId INTEGER,"
                            + " classId INTEGER," + " userToken TEXT,"
                            + " userName TEXT," + " userPass TEXT,"
                            + " userType SMALLINT," + " telephone TEXT,"
                            + " mobile TEXT," + " icon TEXT," + " realName TEXT,"
                            + " age SMALLINT," + " email TEXT,"
                            + " loginStatus SMALLINT," + " addTime TEXT,"
                            + "  updateTime TEXT," + "  isAccept SMALLINT,"
                            + " roleId INT,"
                            + " signStatus INT,"
                            + " signDate IEXT"
                            + " );";
      // There is no IF NOT EXISTS clause, so running this on a database that already has tbl_User
      // raises an error; the same holds for every getCreateSQL here.
      String sql = "CREATE TABLE " + createString;
      return sql;
    }
  }

  /**
   * Published items keyed by infoId. Because infoId is the primary key, a second insert with the
   * same infoId fails unless the insert is told to replace.
   */
  public static class InfoTable {
    public static final String TABLE_NAME = "tbl_Info";

    public static class Columns {
      public static final String INFO_ID = "infoId";
      public static final String SCHOOL_ID = "schoolId";
      public static final String USER_ID = "userId";
      public static final String INFO_TYPE = "infoType";
      public static final String TITLE = "title";
      public static final String CONTENT = "content";
      public static final String PICS = "pics";
      public static final String VIDEOS = "videos";
      public static final String AUDIOS = "audios";
      public static final String SCOPE = "scope";
      public static final String REGISTER_START_TIME = "registerStartTime";
      public static final String REGISTER_END_TIME = "registerEndTime";
      public static final String ADD_TIME = "addTime";
      public static final String UPDATE_TIME = "updateTime";
      public static final String PUB_TYPE = "pubType";
      /**
       * The value is IsAccept with a capital I. Unquoted SQL identifiers are case-insensitive, so
       * it still matches the isAccept spelling used by other tables' constants.
       */
      public static final String ISACCEPT = "IsAccept";
      public static final String GOOD_HITS = "goodHits";
      public static final String REPLY_CONT = "replyCont";
      public static final String SHARE_COUNT = "shareCount";
      public static final String LINK_MAN = "linkman";
      public static final String TELEPHONE = "telephone";

    }

    /**
     * Example of the concatenation: TABLE_NAME, then "(", then " infoId BIGINT PRIMARY KEY," and
     * so on, yields "CREATE TABLE tbl_Info( infoId BIGINT PRIMARY KEY, schoolId INT, ..." ending
     * in " telephone TEXT );". Each literal carries its own leading space and trailing comma, so
     * adding a column after the last one also means adding a comma to the one before it.
     */
    public static String getCreateSQL() {
      String createString = TABLE_NAME + "(" + " infoId BIGINT PRIMARY KEY,"
                            + " schoolId INT," + " userId INT,"
                            + " infoType SMALLINT," + " title TEXT,"
                            + " content TEXT," + " pics TEXT,"
                            + " videos TEXT," + " audios TEXT,"
                            + " scope TEXT," + " registerStartTime TEXT,"
                            + " registerEndTime TEXT," + " addTime TEXT,"
                            + " updateTime TEXT," + " IsAccept SMALLINT,"
                            + " pubType SMALLINT," + " goodHits INT,"
                            + " replyCont INT," + " shareCount INT,"
                            + " linkman TEXT," + " telephone TEXT );";
      String sql = "CREATE TABLE " + createString;
      return sql;
    }
  }

  /**
   * Messages keyed by messageId. userId and targetId are plain INT columns with no declared link
   * to tbl_User.
   */
  public static class MessageTable {
    public static final String TABLE_NAME = "tbl_Message";

    public static class Columns {
      public static final String MESSAGE_ID = "messageId";
      public static final String USER_ID = "userId";
      public static final String TARGET_ID = "targetId";
      public static final String VOICE = "voice";
      public static final String CONTENT = "content";
      public static final String ADD_TIME = "addTime";
      public static final String UPDATE_TIME = "updateTime";
      public static final String SCHOOL_ID = "schoolId";
    }

    public static String getCreateSQL() {
      // The tab in "addTime\t TEXT" is only whitespace to the SQL parser, so the column is still
      // named addTime and matches ADD_TIME.
      String createString = TABLE_NAME + "(" + " messageId BIGINT PRIMARY KEY,"
                            + " userId INT," + " targetId INT," + " voice TEXT,"
                            + " content TEXT," + " addTime\t TEXT,"
                            + " updateTime TEXT," + " schoolId INT" + " );";
      String sql = "CREATE TABLE " + createString;
      return sql;
    }
  }

  /**
   * Replies to entries in tbl_Info. infoId is BIGINT like the parent key, but no FOREIGN KEY is
   * declared, so deleting an info row leaves its replies in place.
   */
  public static class InfoReplyTable {
    public static final String TABLE_NAME = "tbl_InfoReply";

    public static class Columns {
      public static final String REPLY_ID = "replyId";
      public static final String INFO_ID = "infoId";
      public static final String USER_ID = "userId";
      public static final String REPLY_TYPE = "replyType";
      public static final String CONTENT = "content";
      public static final String ADD_TIME = "addTime";
      public static final String UPDATE_TIME = "updateTime";
      public static final String ISACCEPT = "IsAccept";
    }

    public static String getCreateSQL() {
      String createString = TABLE_NAME + "(" + " replyId BIGINT PRIMARY KEY,"
                            + " infoId BIGINT," + " replyType SMALLINT,"
                            + " userId INT," + " content TEXT,"
                            + " addTime TEXT," + " updateTime TEXT,"
                            + " IsAccept SMALLINT" + " );";
      String sql = "CREATE TABLE " + createString;
      return sql;
    }
  }

  /**
   * Records which items were read as (infoId, contentType) pairs. With no key or unique
   * constraint, marking the same item twice stores two rows, so a read check should test for
   * existence rather than count rows.
   */
  public static class HasReadTable {
    public static final String TABLE_NAME = "tbl_HasRead";

    public static class Columns {
      public static final String INFO_ID = "infoId";
      public static final String CONTENT_TYPE = "contentType";
    }

    /**
     * Returns exactly "CREATE TABLE tbl_HasRead( infoId INTEGER, contentType INT );".
     */
    public static String getCreateSQL() {
      String createString = TABLE_NAME + "(" + " infoId INTEGER,"
                            + " contentType INT" + " );";
      String sql = "CREATE TABLE " + createString;
      return sql;
    }
  }

  /**
   * Holds unread counters by pushType. Nothing stops two rows for the same pushType, so an update
   * keyed on pushType changes every matching row.
   */
  public static class UnReadTable {
    public static final String TABLE_NAME = "tbl_UnRead";

    public static class Columns {
      public static final String PUSH_TYPE = "pushType";
      public static final String UNREAD_COUNT = "unreadCount";
    }

    public static String getCreateSQL() {
      String createString = TABLE_NAME + "(" + " pushType INTEGER,"
                            + " unreadCount INT" + " );";
      String sql = "CREATE TABLE " + createString;
      return sql;
    }
  }

  /**
   * School profile keyed by schoolId INTEGER PRIMARY KEY; every other column, including
   * numeric-looking ones, is TEXT.
   */
  public static class SchoolInfoTable {
    public static final String TABLE_NAME = "tbl_School";

    public static class Columns {
      public static final String SCHOOL_ID = "schoolId";
      public static final String SCHOOL_NAME = "schoolName";
      public static final String SHORT_NAME = "shortName";
      public static final String ICON = "icon";
      public static final String PROVINCE = "province";
      public static final String CITY = "city";
      public static final String ADDRESS = "address";
      public static final String ADD_TIME = "addTime";
      public static final String TELEPHONE = "telephone";
      public static final String UPDATE_TIME = "updateTime";
      public static final String ISACCEPT = "isAccept";
      public static final String INTRO = "Intro";
      public static final String TEACHER_INTRO = "teacherIntro";
      public static final String ENROLL_INTRO = "enrollIntro";
      public static final String LONGITUDE = "longitude";
      public static final String LATITUDE = "latitude";
      public static final String AREA = "area";
      public static final String LINKMAN = "linkman";
      public static final String MOBILE = "mobile";
      public static final String MAP = "map";
      public static final String CREATOR = "creator";
      public static final String PICS = "pics";
      public static final String END_TIME = "endTime";
      public static final String PUBTYPE = "pubType";
      public static final String SMS_ACCEPT = "smsAccept";
      public static final String SMART_ACCEPT = "smartAccept";
      public static final String SMS_COUNT = "smsCount";
      public static final String SMS_USERNAME = "smsUsername";
      public static final String COMMENT = "comment";

    }

    /**
     * longitude, latitude, smsCount and pubType are TEXT, so ordering by them compares characters:
     * "10" sorts before "9". Parse them before comparing them as numbers.
     */
    public static String getCreateSQL() {
      String createString = TABLE_NAME + "(" + " schoolId INTEGER PRIMARY KEY,"
                            + " schoolName TEXT," + " shortName TEXT,"
                            + " icon TEXT," + " province TEXT," + " city TEXT,"
                            + " address TEXT," + " addTime TEXT,"
                            + " telephone TEXT," + " updateTime TEXT,"
                            + " isAccept SMALLINT," + " Intro TEXT,"
                            + " teacherIntro TEXT," + " enrollIntro TEXT,"
                            + " longitude TEXT," + " latitude TEXT,"
                            + " area TEXT," + " linkman TEXT," + " mobile TEXT,"
                            + " map TEXT," + " creator TEXT," + " pics TEXT,"
                            + " endTime TEXT," + " pubType TEXT,"
                            + " smsAccept TEXT," + " smartAccept TEXT,"
                            + " smsCount TEXT," + " smsUsername TEXT,"
                            + " comment TEXT " + " );";
      String sql = "CREATE TABLE " + createString;
      return sql;
    }
  }

  /**
   * Classes of a school. schoolId holds the value of tbl_School.schoolId, with no declared
   * constraint between them.
   */
  public static class ClassInfoTable {
    public static final String TABLE_NAME = "tbl_ClassInfo";

    public static class Columns {
      public static final String CLASS_ID = "classId";
      public static final String SCHOOL_ID = "schoolId";
      public static final String CLASS_NAME = "className";
      public static final String ADD_TIME = "addTime";
      public static final String UPDATE_TIME = "updateTime";
      public static final String ISACCEPT = "isAccept";

    }

    /**
     * Returns "CREATE TABLE tbl_ClassInfo( classId INTEGER PRIMARY KEY, schoolId INTEGER,
     * className TEXT, addTime TEXT, updateTime TEXT, isAccept SMALLINT );".
     */
    public static String getCreateSQL() {
      String createString = TABLE_NAME + "(" + " classId INTEGER PRIMARY KEY,"
                            + " schoolId INTEGER," + " className TEXT,"
                            + " addTime TEXT," + " updateTime TEXT,"
                            + " isAccept SMALLINT" + " );";
      String sql = "CREATE TABLE " + createString;
      return sql;
    }
  }

  /**
   * Stories keyed by infoId INT PRIMARY KEY; the columns are KnowledgeTable's plus videos and
   * audios.
   */
  public static class StoryTable {
    public static final String TABLE_NAME = "tbl_story";

    public static class Columns {
      public static final String INFO_ID = "infoId";
      public static final String SCHOOL_ID = "schoolId";
      public static final String TITLE = "title";
      public static final String CONTENT = "content";
      public static final String ADD_TIME = "addTime";
      public static final String UPDATE_TIME = "updateTime";
      public static final String PICS = "pics";
      /**
       * The column is Hits with a capital H, here and in KnowledgeTable; use the constant rather
       * than typing the name.
       */
      public static final String HITS = "Hits";
      public static final String USER_ID = "userId";
      public static final String VIDEOS = "videos";
      public static final String AUDIOS = "audios";
      public static final String ISACCEPT = "isAccept";
    }

    public static String getCreateSQL() {
      String createString = TABLE_NAME + "(" + " infoId INT PRIMARY KEY,"
                            + " schoolId INT," + " title TEXT,"
                            + " content TEXT," + " addTime TEXT,"
                            + " updateTime TEXT," + " Hits INT," + " pics TEXT,"
                            + " userId INT," + " isAccept SMALLINT,"
                            + " videos TEXT," + " audios TEXT" + " );";
      String sql = "CREATE TABLE " + createString;
      return sql;
    }
  }

  /**
   * Same layout as StoryTable without videos and audios, kept in its own table, tbl_knowledge.
   */
  public static class KnowledgeTable {
    public static final String TABLE_NAME = "tbl_knowledge";

    public static class Columns {
      public static final String INFO_ID = "infoId";
      public static final String SCHOOL_ID = "schoolId";
      public static final String TITLE = "title";
      public static final String CONTENT = "content";
      public static final String ADD_TIME = "addTime";
      public static final String UPDATE_TIME = "updateTime";
      public static final String PICS = "pics";
      public static final String HITS = "Hits";
      public static final String USER_ID = "userId";
      public static final String ISACCEPT = "isAccept";
    }

    /**
     * Ten columns, against StoryTable's twelve, which matters when copying rows between the two.
     */
    public static String getCreateSQL() {
      String createString = TABLE_NAME + "(" + " infoId INT PRIMARY KEY,"
                            + " schoolId INT," + " title TEXT,"
                            + " content TEXT," + " addTime TEXT,"
                            + " updateTime TEXT," + " Hits INT," + " pics TEXT,"
                            + " userId INT," + " isAccept SMALLINT" + " );";
      String sql = "CREATE TABLE " + createString;
      return sql;
    }
  }

  /**
   * Homework entries keyed by homeworkId BIGINT; classId and teacherId are plain INT references.
   */
  public static class HomeworkTable {
    public static final String TABLE_NAME = "tbl_homework";

    public static class Columns {
      public static final String HOMEWORK_ID = "homeworkId";
      public static final String TEACHER_ID = "teacherId";
      public static final String CLASS_ID = "classId";
      public static final String CONTENT = "content";
      public static final String ADD_TIME = "addTime";
      public static final String UPDATE_TIME = "updateTime";
    }

    public static String getCreateSQL() {
      String createString = TABLE_NAME + "(" + " homeworkId BIGINT PRIMARY KEY,"
                            + " teacherId INT," + " classId INT,"
                            + " content TEXT," + " addTime TEXT,"
                            + " updateTime TEXT" + " );";
      String sql = "CREATE TABLE " + createString;
      return sql;
    }
  }

  /**
   * Posts about a student. Unlike tbl_Info, infoId is not a PRIMARY KEY here, so the same infoId
   * can appear in more than one row.
   */
  public static class StudentTrendTable {
    public static final String TABLE_NAME = "tbl_studentTrend";

    public static class Columns {
      public static final String INFO_ID = "infoId";
      public static final String STUDENT_ID = "studentId";
      public static final String TEACHER_ID = "teacherId"; // 老师发布
      public static final String CONTENT = "content";
      public static final String PICS = "pics";
      public static final String ADD_TIME = "addTime";
      public static final String UPDATE_TIME = "updateTime";
      public static final String ISACCEPT = "isAccept";
    }

    /**
     * Eight columns, none unique, matching the eight Columns constants one to one.
     */
    public static String getCreateSQL() {
      String createString = TABLE_NAME + "(" + " infoId INT,"
                            + " studentId INT," + " teacherId INT,"
                            + " content TEXT," + " pics TEXT,"
                            + " addTime TEXT," + " updateTime TEXT,"
                            + " isAccept SMALLINT" + " );";
      String sql = "CREATE TABLE " + createString;
      return sql;
    }
  }

  /**
   * One row per daily report, keyed by reportId. temperature is INT while the other observations
   * are TEXT, and the update column is upTime, not updateTime as in other tables.
   */
  public static class StudentDailyReportTable {
    public static final String TABLE_NAME = "tbl_studentDailyReport";

    public static class Columns {
      public static final String REPORT_ID = "reportId";
      public static final String USER_ID = "userId";
      public static final String STUDENT_ID = "studentId";
      public static final String TEACHER_ID = "teacherId";
      public static final String TEMPERATURE = "temperature";
      public static final String EAT = "eat";
      public static final String WATER = "water";
      public static final String SLEEPING = "sleeping";
      public static final String URINATE = "urinate";
      public static final String EMOTION = "emotion";
      public static final String SIGNIN = "signin";
      public static final String SIGNOUT = "signout";
      public static final String ADD_TIME = "addTime";
      public static final String UPTIME = "upTime";
    }

    /**
     * The resulting statement begins "CREATE TABLE tbl_studentDailyReport( reportId BIGINT PRIMARY
     * KEY, userId INT," and ends " upTime TEXT );".
     */
    public static String getCreateSQL() {
      String createString = TABLE_NAME + "(" + " reportId BIGINT PRIMARY KEY,"
                            + " userId INT," + " studentId INT,"
                            + " teacherId INT," + " temperature INT,"
                            + " eat TEXT," + " water TEXT," + " sleeping TEXT,"
                            + " urinate TEXT," + " emotion TEXT,"
                            + " signin TEXT," + " signout TEXT,"
                            + " addTime TEXT," + " upTime TEXT" + " );";
      String sql = "CREATE TABLE " + createString;
      return sql;
    }
  }

  /**
   * Menu entries per school and date. There is no key, so inserting the same Id twice keeps both
   * rows.
   */
  public static class FoodTable {
    public static final String TABLE_NAME = "tbl_food";

    public static class Columns {
      /**
       * The column is named Id, not foodId, so queries must go through this constant.
       */
      public static final String FOOD_ID = "Id";
      public static final String SCHOOL_ID = "schoolId";
      public static final String FOOD_INFO = "foodInfo";
      public static final String FOOD_DATE = "foodDate";
      public static final String ADD_TIME = "addTime";
      public static final String UPDATE_TIME = "updateTime";
    }

    public static String getCreateSQL() {
      String createString = TABLE_NAME + "(" + " Id INT," + " schoolId INT,"
                            + " foodInfo TEXT," + " foodDate TEXT,"
                            + " addTime TEXT," + " updateTime TEXT" + " );";
      String sql = "CREATE TABLE " + createString;
      return sql;
    }
  }
  /**
   * Course schedule entries per class and date, laid out like FoodTable, with classId in place of
   * schoolId and no key.
   */
  public static class CourseTable {
    public static final String TABLE_NAME = "tbl_course";
    public static class Columns {
      public static final String COURSE_ID = "courseId";
      public static final String CLASS_ID = "classId";
      public static final String COURSE_INFO = "courseInfo";
      public static final String COURSE_DATE = "courseDate";
      public static final String ADD_TIME = "addTime";
      public static final String UPDATE_TIME = "updateTime";
    }

    public static String getCreateSQL() {
      String createString = TABLE_NAME + "(" + " courseId INT,"+ " classId INT,"
                            + " courseInfo TEXT," + " courseDate TEXT,"
                            + " addTime TEXT," + " updateTime TEXT" + " );";
      String sql = "CREATE TABLE " + createString;
      return sql;
    }
  }

  /**
   * Registrations keyed by registerId BIGINT; infoId ties each one to a tbl_Info row by value
   * only.
   */
  public static class ActivityRegisterTable {
    public static final String TABLE_NAME = "tbl_activityRegister";

    public static class Columns {
      public static final String REGISTER_ID = "registerId";
      public static final String INFO_ID = "infoId";
      public static final String USER_ID = "userId";
      /**
       * The column name is linkmane, which differs from linkman in InfoTable and SchoolInfoTable;
       * use this constant for this table.
       */
      public static final String LINK_MANE = "linkmane";
      public static final String MOBILE = "mobile";
      public static final String ADD_TIME = "addTime";
      public static final String ISACCEPT = "isAccept";

    }

    public static String getCreateSQL() {
      // Unlike the other builders, this one puts the space after "(" rather than before the first
      // column name; the resulting statement reads the same to the parser.
      String createString = TABLE_NAME + "( " + "registerId BIGINT PRIMARY KEY,"
                            + " infoId BIGINT," + " userId INT,"
                            + " linkmane TEXT," + " mobile TEXT,"
                            + " addTime TEXT," + " isAccept SMALLINT" + " );";
      String sql = "CREATE TABLE " + createString;
      return sql;
    }
  }

}
