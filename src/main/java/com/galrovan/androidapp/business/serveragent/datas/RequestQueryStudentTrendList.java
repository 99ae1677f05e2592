/*
 * Pages through student trend entries. The constructor passes queryStudentTrendList to RequestBase
 * and stores eight strings. toPostParams posts them, leaving out studentId and updateTime when
 * they are null. The reply nests as TrendResponseData, holding TrendListData entries that each
 * combine a StudentTrend, two lists of Reply rows and the publishing user.
 */
package com.galrovan.androidapp.business.serveragent.datas;

import com.google.gson.annotations.Expose;
import com.galrovan.androidapp.business.userdata.StudentTrend;

import java.util.ArrayList;
import java.util.List;

import org.apache.http.message.BasicNameValuePair;

public class RequestQueryStudentTrendList extends RequestBase
{
	private static final long serialVersionUID = 3245839856092341858L;
	public static final String ACTION = "queryStudentTrendList";

	public String userToken;
	public String timestamp;
	public String classIds;
	public String schoolId;
	public String studentId;
	public String skip;
	public String limit;
	public String updateTime;

	/**
	 * The publishing user attached to each trend entry. All five fields are strings.
	 */
	public class PubUser
	{
		@Expose
		public String userId;

		@Expose
		public String userName;

		@Expose
		public String mobile;

		@Expose
		public String icon;

		@Expose
		public String realName;
	}

	/**
	 * One reply row. The same type serves both replyList and goodHitList entries. IsAccept keeps
	 * its capitalised name, which is also its JSON key under Gson's default field naming.
	 */
	public class Reply
	{

		@Expose
		public String replyId;
		@Expose
		public String infoId;
		@Expose
		public String userId;
		@Expose
		public String icon;
		@Expose
		public String addTime;
		@Expose
		public String userName;
		@Expose
		public String realName;
		@Expose
		public String mobile;
		@Expose
		public String IsAccept;
		@Expose
		public String content;
		@Expose
		public String replyType;
		@Expose
		public String updateTime;
	}

	public class TrendListData
	{
		public boolean isRead;

		@Expose
		public StudentTrend studentTrend;

		@Expose
		public List<Reply> replyList;

		@Expose
		public List<Reply> goodHitList;

		@Expose
		public PubUser pubUser;

	}

	/**
	 * Paging values echoed back as int, plus the list of trend entries.
	 */
	public class TrendResponseData
	{
		@Expose
		public int recordCount;

		@Expose
		public int skip;

		@Expose
		public int limit;

		@Expose
		public List<TrendListData> list;
	}

	@Expose
	public TrendResponseData data;

	public RequestQueryStudentTrendList(String userToken, String timestamp, String classIds, String schoolId,
			String studentId, String skip, String limit, String updateTime)
	{
		super(RequestQueryStudentTrendList.ACTION);
		this.userToken = userToken;
		this.timestamp = timestamp;
		this.classIds = classIds;
		this.schoolId = schoolId;
		this.studentId = studentId;
		this.skip = skip;
		this.limit = limit;
		this.updateTime = updateTime;
	}

	@Override
	public String getRequestName()
	{
		return getClass().getSimpleName();
	}

	@Override
	public ArrayList<BasicNameValuePair> toPostParams()
	{
		ArrayList<BasicNameValuePair> postParams = new ArrayList<BasicNameValuePair>();
		postParams.add(new BasicNameValuePair("userToken", userToken));
		postParams.add(new BasicNameValuePair("timestamp", timestamp));
		postParams.add(new BasicNameValuePair("classIds", classIds));
		postParams.add(new BasicNameValuePair("schoolId", schoolId));
		// Optional filter: when studentId is null, the pair is left out entirely rather than sent
		// with a null value, so no studentId key is posted.
		if (studentId != null)
		{
			postParams.add(new BasicNameValuePair("studentId", studentId));
		}
		postParams.add(new BasicNameValuePair("skip", skip));
		postParams.add(new BasicNameValuePair("limit", limit));
		// updateTime is left out the same way. For example, with studentId and updateTime both
		// null, six pairs are posted instead of eight.
		if (updateTime != null)
		{
			postParams.add(new BasicNameValuePair("updateTime", updateTime));
		}
		return postParams;
	}

}
