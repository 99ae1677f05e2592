/*
 * Shows one day's course list for a class. Prev/next buttons and a calendar button change the day,
 * and for non-student users a dialog picks the class. Every change of day or class goes through
 * loadData, which opens the loading dialog and starts a RequestQueryCourse on a
 * RequestServerThread; that thread's listener tags the reply with the requested class and day and
 * passes it to onRequestResult. onRequestResult closes the dialog and forwards the reply through
 * requestResultHandler, which drops replies for a day or class no longer selected and otherwise
 * rebuilds the rows in updateView. A broadcast receiver, registered in onCreate and unregistered
 * in onDestroy, clears unread schedule pushes and broadcasts a menu refresh.
 */
package com.galrovan.androidapp.ui.student;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.mobclick.android.MobclickAgent;
import com.galrovan.androidapp.R;
import com.galrovan.androidapp.app.App;
import com.galrovan.androidapp.business.serveragent.RequestListener;
import com.galrovan.androidapp.business.serveragent.RequestServerThread;
import com.galrovan.androidapp.business.serveragent.datas.RequestBase;
import com.galrovan.androidapp.business.serveragent.datas.RequestQueryCourse;
import com.galrovan.androidapp.business.userdata.ClassInfo;
import com.galrovan.androidapp.business.userdata.Course;
import com.galrovan.androidapp.business.userdata.enums.PushType;
import com.galrovan.androidapp.business.userdata.enums.UserType;
import com.galrovan.androidapp.database.DBModel;
import com.galrovan.androidapp.network.NetUtil;
import com.galrovan.androidapp.ui.main.GalroVanMain;
import com.galrovan.androidapp.ui.view.dialog.LoadingDialog;
import com.galrovan.androidapp.utils.DatePickerUtil;

import java.sql.Timestamp;
import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;

public class WeekCourseFragment extends Fragment implements RequestListener
{
	/**
	 * Message codes for handler. loadData sends SHOW then UPDATE, and onRequestResult sends CLOSE.
	 */
	private static final int LOADING_SHOW = 0;
	private static final int LOADING_UPDATE = 1;
	private static final int LOADING_CLOSE = 2;
    /**
     * Selected day as yyyy-MM-dd text. The date stepping methods parse and rewrite it, each
     * request carries it, and each reply's courseDate is compared with it. Being static, one value
     * is shared by every instance of the fragment.
     */
    public static String currentDate;
    private ViewGroup coursePanelTitle;
    private ViewGroup coursePanelMorning;
    /**
     * Rows for the shown day. It is reset to null when a request starts and replaced from the
     * accepted reply just before updateView draws it.
     */
    private ArrayList<Course> courses = null;
    private TextView textToday;
    private ImageButton prev;
    private ImageButton next;
    private TextView emptyText;
    private Button btnSelectClass;
    private LinearLayout selClassPanel;
    private TextView tvClassNames;
    private GalroVanMain context;
    private LoadingDialog loading;
    /**
     * FORMATTER_C is used only for the title text, FORMATTER_E for currentDate and the requests,
     * and FORMATTER for hour:minute parsing in isAm.
     */
    private DateFormat FORMATTER_C = new SimpleDateFormat("yyyy\u5e74MM\u6708dd\u65e5", Locale.US);
    private DateFormat FORMATTER_E = new SimpleDateFormat("yyyy-MM-dd", Locale.US);
    private DateFormat FORMATTER = new SimpleDateFormat("HH:mm", Locale.US);
    
    private int timeColor;
    private int contentColor;
    private int splitLineColor;
    /**
     * -1 means no class is chosen yet. In that state loadData waits and retries instead of sending
     * a request.
     */
    private int currentClassId = -1;
    /**
     * Created with the fragment so that onCreate registers, and onDestroy unregisters, the same
     * instance.
     */
    private RefreshReceiver receiver = new RefreshReceiver();

    /**
     * Drives the loading dialog on the thread that created the fragment. Messages are handled in
     * queue order, so the SHOW sent before UPDATE in loadData opens the dialog before its text
     * changes. UPDATE and CLOSE act only while the dialog is showing, and every case is skipped
     * while the activity is finishing or detached.
     */
    @SuppressLint("HandlerLeak")
	private Handler handler = new Handler()
	{
        @Override
        public void handleMessage(Message msg)
        {
        	super.handleMessage(msg);
        	if (loading == null || getActivity() == null) return;
        	switch (msg.what) 
    		{
    		case LOADING_SHOW: 
    			
    			if (getActivity() != null) {
    				if (!getActivity().isFinishing() && !loading.isShowing()) {
    					loading.show();
    				}
    			}
    			break;
    		case LOADING_UPDATE: 
    			
    			if (getActivity() != null) {
    				if (!getActivity().isFinishing() && loading.isShowing() && msg.obj != null) {
    					loading.updateStatusText((String) msg.obj);
    				}
    			}
    			break;
    		case LOADING_CLOSE: 
   
    			if (getActivity() != null) {
    				if (!getActivity().isFinishing() && loading.isShowing()) {
    					loading.dismiss();
    				}
    			}
    			break;
    		default:
    			break;
    		}
        }
    };
    
    /**
     * Opens the date picker for the current day text and class, passing this fragment as the
     * RequestListener for the picker's query.
     */
    private View.OnClickListener rightBtnlistener = new View.OnClickListener()
    {
	
		@Override
		public void onClick(View v) 
		{
			DatePickerUtil.showDatePickerDialog(context, textToday, WeekCourseFragment.this, DatePickerUtil.WEEKCOURSE_QUERY, currentClassId);
		}
	};
	
	/**
	 * Takes the replies posted by onRequestResult and applies only a RequestQueryCourse with
	 * responseCode 0. Any other request name or code leaves the view untouched.
	 */
	private Handler requestResultHandler = new Handler()
	{
		@Override
		public void handleMessage(Message msg) 
		{
			super.handleMessage(msg);
			if(msg.obj != null)
			{
				RequestBase result = (RequestBase)msg.obj;
				if(result != null && result.getRequestName().equals(RequestQueryCourse.class.getSimpleName())
						&& result.responseCode == 0)
				{
					handler.obtainMessage(LOADING_UPDATE, "\u8bfe\u8868\u8f7d\u5165\u6210\u529f").sendToTarget();
					RequestQueryCourse requestQueryCourse = (RequestQueryCourse)result;
					// A late reply for another day or class is dropped (the calendar's replies are
					// not marked and are shown).
					if(requestQueryCourse.courseDate != null && !(requestQueryCourse.courseDate.equals(currentDate)
							&& requestQueryCourse.classId.equals(String.valueOf(currentClassId)))) return;
					// Example: tapping next twice sends requests for day A+1 and then A+2. If the
					// A+1 reply lands after currentDate has become A+2, its courseDate differs and
					// it returned above, so only the A+2 reply replaces courses.
					courses = requestQueryCourse.data;
					updateView();
				}
			}
		}
	};

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        // Uses context, which onAttach has already set because the fragment lifecycle calls
        // onAttach before onCreate.
        context.registerReceiver(receiver, new IntentFilter("INTENT_ACTION_MENU_NOTIFICATION_SCHEDUAL"));
    }
    
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        ViewGroup view = (ViewGroup)inflater.inflate(R.layout.week_course_fragment, null);
        initView(view);
        return view;
    }
    
    @Override
    public void onViewCreated(View view, Bundle savedInstanceState)
    {
    	super.onViewCreated(view, savedInstanceState);
        // The title button is installed each time the view is created, after the view exists.
        initTitleRightBtn();
    }
    
    @Override
    public void onAttach(Activity activity)
    {
        super.onAttach(activity);
        // Cast to GalroVanMain because setTitleText and setPublishBtn are called on it; attaching
        // to any other activity throws ClassCastException.
        context = (GalroVanMain)activity;
    }
    @Override
    public void onDestroy() 
    {
    	// Pairs with the registration in onCreate. Unregistering a receiver that was never
    	// registered throws, so the two calls must stay together.
    	context.unregisterReceiver(receiver);
    	super.onDestroy();
    }
    
    @Override
    public void onHiddenChanged(boolean hidden) 
    {
    	// When the fragment becomes visible with a network connection, it jumps back to today and
    	// reloads. Without a connection, the previously shown day and rows stay as they were.
    	if(!hidden)
    	{
    		if(NetUtil.isNetConnected(context))
    		{
    			Timestamp today = new Timestamp(System.currentTimeMillis());
    	        currentDate = FORMATTER_E.format(today);
    	        setTitleDate();
    	        loadData();
    		}
    	}
    	super.onHiddenChanged(hidden);
    }
    
    @Override
	public void onPause() 
	{
		// Analytics session tracking, kept paired with the call in onResume.
		MobclickAgent.onPause(context);
		super.onPause();
	}
	
	@Override
	public void onResume() 
	{
		MobclickAgent.onResume(context);
		super.onResume();
	}

    private void initView(View view)
    {
    	// The dialog must exist before loadData runs at the end of this method, because handler
    	// ignores every message while loading is null.
    	loading = new LoadingDialog(context, R.style.LoadingDialogStyle);
    	context.setTitleText("\u6bcf\u5468\u8bfe\u8868");
        textToday = (TextView) view.findViewById(R.id.textToday);
        Timestamp today = new Timestamp(System.currentTimeMillis());
        currentDate = FORMATTER_E.format(today);
        setTitleDate();
        prev = (ImageButton) view.findViewById(R.id.prev);
        next = (ImageButton) view.findViewById(R.id.next);
        prev.setOnClickListener(new View.OnClickListener()
        {
   
            @Override
            public void onClick(View v)
            {
            	getPrevDate();
            	setTitleDate();
                loadData();
            }
        });
        next.setOnClickListener(new View.OnClickListener()
        {
            
            @Override
            public void onClick(View v)
            {
                getNextDate();
                setTitleDate();
                loadData();
            }
        });
        
        selClassPanel = (LinearLayout) view.findViewById(R.id.selClassPanel);
        tvClassNames = (TextView) view.findViewById(R.id.classNames);
        // Students get no class picker, so btnSelectClass stays null for them, but they still get
        // the first stored class from the step below.
        if(App.getUsersConfig().userType == UserType.student.getCode())
        {
        	selClassPanel.setVisibility(View.GONE);
        }
        else 
        {
        	btnSelectClass = (Button) view.findViewById(R.id.btnSelectClass);
            btnSelectClass.setOnClickListener(new View.OnClickListener()
            {
       
				@Override
                public void onClick(View v)
                {
					// Keyed by class name, so two classes with the same name map to the later
					// classId; the picked row's id is therefore read from classes.
					final HashMap<String, Integer> selectMap = new HashMap<String, Integer>();
					final List<ClassInfo> classes = DBModel.fetchClasses();
                    if(classes != null && classes.size() != 0)
                    {
                    	final String[] classNames = new String[classes.size()];
                        for (int i = 0; i < classes.size(); i++)
                        {
                            ClassInfo classInfo = classes.get(i);
                            classNames[i] = classInfo.className;
                            selectMap.put(classInfo.className, classInfo.classId);
                        }
                        new AlertDialog.Builder(context).setTitle("\u8bf7\u9009\u62e9\u73ed\u7ea7").setItems(classNames, new DialogInterface.OnClickListener()
                        {
							
							@Override
                            public void onClick(DialogInterface dialog, int which)
                            {
								dialog.dismiss();
								// The index which addresses both classes and classNames, which the
								// loop above filled in the same order.
								currentClassId = classes.get(which).classId;
                				tvClassNames.setText(classNames[which]);
                            	loadData();
                            }
                        }).setCancelable(true).show();
                    }
                }
            });
        }

        coursePanelMorning = (ViewGroup) view.findViewById(R.id.coursePanelMorning);
        emptyText = (TextView) view.findViewById(R.id.emptyText);
        timeColor = context.getResources().getColor(R.color.dark_red);
        contentColor = context.getResources().getColor(R.color.black);
        splitLineColor = context.getResources().getColor(R.color.backgroud_calendar_body);
        coursePanelTitle = (ViewGroup) view.findViewById(R.id.coursePanelTitle);

        // Starts on the first stored class. With no classes, currentClassId stays -1 and loadData
        // retries until one is stored.
        List<ClassInfo> classes = DBModel.fetchClasses();
        if(classes != null && classes.size() > 0)
        {
        	tvClassNames.setText(classes.get(0).className);
        	currentClassId = classes.get(0).classId;
        }
        
        loadData();
    }

    /**
     * true shows the title row and course panel and hides the empty text; false does the reverse.
     */
    private void showCoursePanel(boolean show)
    {
        if (show)
        {
            emptyText.setVisibility(View.GONE);
            coursePanelMorning.setVisibility(View.VISIBLE);
            coursePanelTitle.setVisibility(View.VISIBLE);
        }
        else
        {
            emptyText.setVisibility(View.VISIBLE);
            coursePanelMorning.setVisibility(View.GONE);
            coursePanelTitle.setVisibility(View.GONE);
        }
    }
    
    public void initTitleRightBtn()
    {
    	// Skipped when the fragment is detached, since the button is built with the activity and
    	// handed to it.
    	if(context != null)
    	{
			ImageButton dateChooseBtn=new ImageButton(context);
			dateChooseBtn.setImageResource(R.drawable.btn_calendar);
			dateChooseBtn.setBackgroundDrawable(null);
			dateChooseBtn.setOnClickListener(rightBtnlistener);
			
			context.setPublishBtn(dateChooseBtn);
    	}
    }
    
    private void setTitleDate()
    {
    	// Starts empty, so a currentDate that fails to parse leaves a blank title instead of the
    	// previous day's text.
    	String titleDate = "";
    	try 
    	{
			Date date = FORMATTER_E.parse(currentDate);
			titleDate = FORMATTER_C.format(date);
		}
    	catch (ParseException e) 
    	{
		    Log.e("test", e.toString());
		}
		textToday.setText(titleDate);
    }
    
    /**
     * Parses an HH:mm time and reports whether it falls before noon. For example, 09:30 gives true
     * and 13:05 gives false, and text that does not parse also gives false.
     */
    private boolean isAm(String timeString)
    {
    	try
		{
			final Date time = FORMATTER.parse(timeString);
			Calendar c = Calendar.getInstance();
			c.setTime(time);
			if(c.get(Calendar.AM_PM) == Calendar.AM)
			{
				return true;
			}
		} 
		catch (ParseException e)
		{
			Log.e("test", e.toString());
		}
    	return false;
    }
    
    /**
     * Steps currentDate back one day through a Calendar, so month and year carry over; the first
     * day of a month becomes the last day of the previous month. If currentDate fails to parse, it
     * is left unchanged.
     */
    private void getPrevDate()
    {
    	try 
    	{
			Calendar curDate = Calendar.getInstance();
			curDate.setTime(FORMATTER_E.parse(currentDate));
			curDate.add(Calendar.DAY_OF_YEAR, -1);
			currentDate = FORMATTER_E.format(curDate.getTime());
		} 
    	catch (ParseException e) 
    	{
		    Log.e("test", e.toString());
		}
    }
    
    /**
     * Steps currentDate forward one day in the same way; the last day of a year becomes the first
     * day of the next.
     */
    private void getNextDate()
    {
    	try 
    	{
			Calendar curDate = Calendar.getInstance();
			curDate.setTime(FORMATTER_E.parse(currentDate));
			curDate.add(Calendar.DAY_OF_YEAR, 1);
			currentDate = FORMATTER_E.format(curDate.getTime());
		} 
    	catch (ParseException e) 
    	{
		    Log.e("test", e.toString());
		}
    }
    
    // Retries after a short delay, picking the first class once the class list is available.
    private void loadDataDelayed()
    {
    	 // This new Handler is bound to the calling thread's looper. Because loadData calls back
    	 // here while currentClassId is still -1, the runnable keeps re-reading the stored classes
    	 // every 200 ms until one exists.
    	 Handler handler=new Handler();    
    	 Runnable r = new Runnable()
    	 {    
    	 	@Override    
    	 	public void run()
    	 	{    
    	 		List<ClassInfo> classes = DBModel.fetchClasses();
                if(classes != null && classes.size() > 0)
                {
                	currentClassId = classes.get(0).classId;
                }
                loadData();
    	 	}    
    	 };    
    	 handler.postDelayed(r, 200); 
    }
    
    private void loadData()
    {
    	if(currentClassId == -1)
    	{
    		loadDataDelayed();
    	}
    	else
    	{
    		// Old rows are removed before the request, so the previous day's rows do not stay on
    		// screen while the new day loads.
    		coursePanelMorning.removeAllViews();
            if(currentDate != null)
            {
            	courses = null;
            	handler.sendEmptyMessage(LOADING_SHOW);
        		Message msg = handler.obtainMessage(LOADING_UPDATE, "\u8bfe\u8868\u8f7d\u5165\u4e2d...");
        		handler.sendMessage(msg);
        		String userToken = App.getUsersConfig().userToken;
        		String timestamp = String.valueOf(System.currentTimeMillis());
        		// The stored school is dereferenced directly, so a stored school is a precondition
        		// for every request.
        		String schoolId = String.valueOf(DBModel.fetchSchool().schoolId);
        		DBModel.fetchClasses();
        		// classId and courseDate are captured now, so the reply is tagged with what was
        		// asked for even if the user changes day or class before it returns.
        		String classId = String.valueOf(currentClassId);
        		String courseDate = currentDate;
        		RequestQueryCourse requestQueryCourse = new RequestQueryCourse(userToken, timestamp, schoolId, classId, courseDate);
        		new RequestServerThread(requestQueryCourse, null, new RequestListener()
        		{
        			@Override
        			public void onRequestResult(RequestBase result)
        			{
        				// The reply does not name its class and day, so it is marked with this request's.
        				if(result instanceof RequestQueryCourse)
        				{
        					((RequestQueryCourse)result).classId = classId;
        					((RequestQueryCourse)result).courseDate = courseDate;
        				}
        				WeekCourseFragment.this.onRequestResult(result);
        			}
        		}).start();
            }
    	}
    }
    
    private void updateView()
    {
    	// Rebuilds every row from courses. With null or empty courses, the panels are hidden and
    	// the empty text is shown.
    	coursePanelMorning.removeAllViews();
    	if(courses != null && courses.size() > 0)
        {
    		showCoursePanel(true);
    		
            for (Course course : courses)
            {
                // Each row reads left to right as a 1px line, time cell, 1px line, content cell
                // and 1px line, with a full-width 1px line added below it. Both cells have width 0
                // and weight 1, so they split the remaining width equally.
                ViewGroup lay = createHorizonalLayout();
                
                View splitLineL =  new View(context);
                LinearLayout.LayoutParams lpSplieL = new LinearLayout.LayoutParams(1, ViewGroup.LayoutParams.MATCH_PARENT);
                splitLineL.setLayoutParams(lpSplieL);
                splitLineL.setBackgroundColor(splitLineColor);
                lay.addView(splitLineL);
                
                TextView tvTime = new TextView(context);
                LinearLayout.LayoutParams lpTvTime = new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1); 
                tvTime.setLayoutParams(lpTvTime);
                tvTime.setGravity(Gravity.CENTER);
                tvTime.setPadding(App.PX(10), App.PX(10), App.PX(10), App.PX(10));
                tvTime.setTextColor(timeColor);
                // Shows the start and end times joined by a dash, e.g. 08:00-08:45, followed by
                // trailing spaces.
                tvTime.setText(course.startTime + "-" + course.endTime + "    ");
                lay.addView(tvTime);
                
                View splitLine =  new View(context);
                LinearLayout.LayoutParams lpSplie = new LinearLayout.LayoutParams(1, ViewGroup.LayoutParams.MATCH_PARENT);
                splitLine.setLayoutParams(lpSplie);
                splitLine.setBackgroundColor(splitLineColor);
                lay.addView(splitLine);
                
                TextView tvContent = new TextView(context);
                LinearLayout.LayoutParams lpTvContent = new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1); 
                tvContent.setLayoutParams(lpTvContent);
                tvContent.setGravity(Gravity.CENTER);
                tvContent.setPadding(App.PX(10), App.PX(10), App.PX(10), App.PX(10));
                tvContent.setTextColor(contentColor);
                tvContent.setText(course.courseInfo);
                lay.addView(tvContent);
                
                View splitLineR =  new View(context);
                LinearLayout.LayoutParams lpSplieR = new LinearLayout.LayoutParams(1, ViewGroup.LayoutParams.MATCH_PARENT);
                splitLineR.setLayoutParams(lpSplieR);
                splitLineR.setBackgroundColor(splitLineColor);
                lay.addView(splitLineR);
                
                coursePanelMorning.addView(lay);
                LinearLayout hLine = new LinearLayout(context);
                hLine.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 1));
                hLine.setOrientation(LinearLayout.HORIZONTAL);
                hLine.setBackgroundColor(splitLineColor);
                coursePanelMorning.addView(hLine);
            }
        }
    	else 
    	{
        	showCoursePanel(false);
		}
    }
    
    /**
     * Builds the full-width horizontal row that holds one course's cells and split lines.
     */
    private LinearLayout createHorizonalLayout()
    {
        LinearLayout lay = new LinearLayout(context);
        lay.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,ViewGroup.LayoutParams.WRAP_CONTENT));
        lay.setOrientation(LinearLayout.HORIZONTAL);
        return lay;
    }
    
    /**
     * Handles the schedule notification action registered in onCreate. It marks schedule pushes as
     * read in the database and then broadcasts a menu refresh.
     */
    private class RefreshReceiver extends BroadcastReceiver
    {
		@Override
		public void onReceive(Context context, Intent intent) 
		{
			// The action is checked again because onReceive gets whatever intent is delivered.
			if ("INTENT_ACTION_MENU_NOTIFICATION_SCHEDUAL".equals(intent.getAction()))
			{
				DBModel.clearUnread(PushType.schedual.getCode());
				Intent menuRefreshIntent = new Intent("INTENT_ACTION_MENU_REFRESH");
				context.sendBroadcast(menuRefreshIntent);
			}
		}
    	
    }

	/**
	 * Only posts messages: it queues the dialog close first, then hands the result to
	 * requestResultHandler. The dialog and views are therefore changed on the thread that created
	 * those handlers, not the calling thread.
	 */
	@Override
	public void onRequestResult(RequestBase result)
	{
		handler.sendEmptyMessage(LOADING_CLOSE);
		Message msg = requestResultHandler.obtainMessage();
		msg.obj = result;
		requestResultHandler.sendMessage(msg);
	}
}
