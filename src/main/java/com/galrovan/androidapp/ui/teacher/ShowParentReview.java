/*
 * Shows parents' reviews of one teacher for a given year and month. onCreate reads the teacher id,
 * name, year and month from the launching intent. initView then sets up the title and list, and
 * loadData starts a RequestQueryTeacherReviewContent on a RequestServerThread with this activity
 * as listener. The result comes back through onRequestResult, is handed to requestResultHandler,
 * appended to reviewContents and shown by ParentReviewAdapter, whose rows each open
 * ParentHistroyReviewActivity for that student.
 */
package com.galrovan.androidapp.ui.teacher;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.style.ForegroundColorSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.TextView;

import com.galrovan.androidapp.R;
import com.galrovan.androidapp.app.App;
import com.galrovan.androidapp.business.serveragent.RequestListener;
import com.galrovan.androidapp.business.serveragent.RequestServerThread;
import com.galrovan.androidapp.business.serveragent.datas.RequestBase;
import com.galrovan.androidapp.business.serveragent.datas.RequestQueryTeacherReviewContent;
import com.galrovan.androidapp.business.userdata.TeacherReviewContent;
import com.galrovan.androidapp.database.DBModel;

import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Locale;

public class ShowParentReview extends Activity implements RequestListener {
	
	/**
	 * Intent extra keys a caller sets before starting this screen; onCreate reads all four as
	 * strings.
	 */
	public static final String KEY_TEACHERID = "KEY_TEACHERID";
	public static final String KEY_MONTH = "KEY_MONTH";
	public static final String KEY_YEAR = "KEY_YEAR";
	public static final String KEY_TEACHER_NAME = "KEY_TEACHER_NAME";
	
	private ListView listView;
	private String teacherId;
	private String month;
	private String year;
	private String teacherName;
	
	private ArrayList<TeacherReviewContent> reviewContents = new ArrayList<TeacherReviewContent>();
	private ParentReviewAdapter adapter;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.show_parent_review);
		year = getIntent().getStringExtra(KEY_YEAR);
		month = getIntent().getStringExtra(KEY_MONTH);
		teacherId = getIntent().getStringExtra(KEY_TEACHERID);
		teacherName = getIntent().getStringExtra(KEY_TEACHER_NAME);
		// The screen shows a toast and closes when the year is missing, or when month, teacher id
		// and name are all missing; with only some of them missing it still loads and passes the
		// nulls on to the request and title.
		if(year == null || (month == null && teacherId == null  && teacherName == null )){
			App.showToast("参数错误");
			finish();
		}else
			initView();
	}
	
	private void initView(){
		ImageButton btnBack = (ImageButton)findViewById(R.id.btnBack);
		btnBack.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});
		TextView titleText = (TextView)findViewById(R.id.titleText);
		titleText.setText("家长点评-"+teacherName);
		listView = (ListView)findViewById(R.id.listView);
		loadData();
	}
	
	private void loadData(){
		// The request combines the stored user token, the current time in milliseconds as text and
		// the school id from the local database with this screen's teacher, year and month.
		String userToken = App.getUsersConfig().userToken;
		String timestamp = System.currentTimeMillis()+"";
		String schoolId = DBModel.fetchSchool().schoolId+"";
		
		String teacherId = this.teacherId;
		String year = this.year;
		String month = this.month;
		RequestQueryTeacherReviewContent requestQueryTeacherReviewContent = new RequestQueryTeacherReviewContent(userToken,timestamp,schoolId, teacherId,year,month);
		new RequestServerThread(requestQueryTeacherReviewContent, null,	this).start();
	}

	@Override
	public void onRequestResult(RequestBase request) {
		// Hands the finished request over as a Message, so the handling below runs on the thread
		// that created the activity, where the list view may be touched.
		Message msg = requestResultHandler.obtainMessage();
		msg.obj = request;		
		requestResultHandler.sendMessage(msg);
	}
	
	private Handler requestResultHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg); 
			if(msg.obj != null){
				RequestBase result = (RequestBase)msg.obj;
				if(result != null){
					// Results are told apart by comparing the request's name with this class's
					// simple name; other requests are ignored.
					if(result.getRequestName().equals(RequestQueryTeacherReviewContent.class.getSimpleName())){
						RequestQueryTeacherReviewContent requestQueryTeacherReviewContent = (RequestQueryTeacherReviewContent)result;
						// An empty or missing data list leaves the list view without an adapter.
						// Each result is appended to reviewContents and a fresh adapter is set
						// over it.
						if(requestQueryTeacherReviewContent.data != null && requestQueryTeacherReviewContent.data.size() > 0){
							reviewContents.addAll(requestQueryTeacherReviewContent.data);
							adapter = new ParentReviewAdapter(reviewContents);
							listView.setAdapter(adapter);
						}
					}
				}
			}
		}
	};
	
	private class ParentReviewAdapter extends BaseAdapter{
		
		/**
		 * The same list object as the activity's reviewContents, not a copy, so items appended
		 * there are seen by getCount and getView.
		 */
		private ArrayList<TeacherReviewContent> reviewContents = null;
		private int textColor;
		
		public ParentReviewAdapter(ArrayList<TeacherReviewContent> reviewContents){
			this.reviewContents = reviewContents;
			textColor = getResources().getColor(R.color.dark_red);
		}
		
		@Override
		public int getCount() {
			return reviewContents != null ? reviewContents.size() : 0;
		}

		@Override
		public TeacherReviewContent getItem(int position) {
			return reviewContents != null ? reviewContents.get(position) : null;
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(final int position, View convertView, ViewGroup parent) {
			ViewHolder holder;
			if (convertView == null) {
				holder = new ViewHolder();
				LayoutInflater inflater = getLayoutInflater();
				convertView = inflater.inflate(R.layout.parent_review_list_item,null);
				holder.parentName = (TextView)convertView.findViewById(R.id.parentName);
				holder.tvDate = (TextView)convertView.findViewById(R.id.tvDate);
				holder.tvContent = (TextView)convertView.findViewById(R.id.tvContent);
				holder.btnHistroyReview = (Button)convertView.findViewById(R.id.btnHistroyReview);
				convertView.setTag(holder);
			}else{
				holder = (ViewHolder) convertView.getTag();
			}
			
			//设置parentName
			String studentName = reviewContents.get(position).studentName;
			String className = reviewContents.get(position).className;
			//设置部分字体颜色
			SpannableString ss = new SpannableString(className+" "+studentName +" 家长");  
			// Only the student name is colored: for class AB and student CDE the text starts "AB
			// CDE ", and the span runs from index 3 to 6.
			ss.setSpan(new ForegroundColorSpan(textColor), (className+" ").length(), (className+" "+studentName).length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE); 
			holder.parentName.setText(ss);
			
			DateFormat parseFormatter = new SimpleDateFormat("yyyy-MM-dd",Locale.US);
			DateFormat displayFormatter = new SimpleDateFormat("yyyy年MM月dd",Locale.US);
			
			//设置tvDate
			// Cleared first, so a reused row shows no other review's date when this one has none.
			holder.tvDate.setText("");
			if(reviewContents.get(position).addTime != null && reviewContents.get(position).addTime.length() > 0){
				String addTime = reviewContents.get(position).addTime;
				// Parsing with yyyy-MM-dd reads only the date at the start of the string and
				// ignores any time part after it; text that does not begin with that pattern
				// throws ParseException and the date stays blank.
				addTime = addTime.replace("T", " ");
				try {
					Date date = parseFormatter.parse(addTime);
					String time = displayFormatter.format(date);
					holder.tvDate.setText(time);
				} catch (ParseException e) {
					e.printStackTrace();
				}
			}
			
			//设置点评内容
			String reviewContent = reviewContents.get(position).reviewContent;
			String reviewId = reviewContents.get(position).ReviewId;
			// A missing review id and an empty review text each get their own fixed message; only
			// a non-empty text is shown as is.
			if(reviewId == null){
				holder.tvContent.setText("本月还没有评价");
			}else{
				if(reviewContent == null || "".equals(reviewContent) ){
					holder.tvContent.setText("本月没有点评");
				}else{
					holder.tvContent.setText(reviewContents.get(position).reviewContent);
				}
			}
			
			//设置查看历史点评按钮
			holder.btnHistroyReview.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					Intent intent = new Intent(ShowParentReview.this,ParentHistroyReviewActivity.class);
					intent.putExtra("KEY_STUDENTID",reviewContents.get(position).studentId+"");
					intent.putExtra("KEY_STUDENT_NAME",reviewContents.get(position).studentName+"");
					startActivity(intent);
				}
			});
			return convertView;
		}
		
		private final class ViewHolder {
			public TextView parentName;
			public TextView tvDate;
			public TextView tvContent;
			public Button btnHistroyReview;
		}
		
	}
}
