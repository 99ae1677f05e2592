/*
 * Shows a date picker and, once a date is chosen, shows it in a TextView, records it on one of
 * four screens and starts a matching server query on a RequestServerThread. showDatePickerDialog
 * seeds the dialog with today's date; its callback stores the choice in static fields, formats it
 * and hands it to doQueryStatus, which picks the request type from queryState. The caller's
 * RequestListener is handed to the thread with each request. The year, month and day fields are
 * shared statics, so overlapping dialogs write to the same values.
 */
package com.galrovan.androidapp.utils;

import android.app.DatePickerDialog;
import android.content.Context;
import android.widget.DatePicker;
import android.widget.TextView;

import com.galrovan.androidapp.app.App;
import com.galrovan.androidapp.business.serveragent.RequestListener;
import com.galrovan.androidapp.business.serveragent.RequestServerThread;
import com.galrovan.androidapp.business.serveragent.datas.RequestQueryCourse;
import com.galrovan.androidapp.business.serveragent.datas.RequestQueryFoodbook;
import com.galrovan.androidapp.business.serveragent.datas.RequestQueryHomework;
import com.galrovan.androidapp.business.userdata.ClassInfo;
import com.galrovan.androidapp.database.DBModel;
import com.galrovan.androidapp.ui.student.HomeworkFragment;
import com.galrovan.androidapp.ui.student.StudentFoodFragment;
import com.galrovan.androidapp.ui.student.WeekCourseFragment;
import com.galrovan.androidapp.ui.teacher.DisplayHomeworkActivity;

import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Locale;

public class DatePickerUtil {
	
    /**
     * Last chosen date, reset to today each time a dialog opens; month is zero-based as in
     * Calendar.
     */
    private static int year;
    private static int month;
    private static int day;
    
    /**
     * Display format with Chinese year, month and day characters, used only for the TextView text.
     */
    private static DateFormat FORMATTER_C = new SimpleDateFormat("yyyy年MM月dd日",Locale.US);
    
    
    
    /**
     * queryState values compared with ==; any other value sets no screen date and sends no
     * request.
     */
    public static int HOMEWORK_QUERY = 1;
    public static int WEEKCOURSE_QUERY = 2;
    public static int STUDENTFOOD_QUERY =3;
    public static int DISPLAYHOMEWORK_QUERY = 4;
    
    
    
    /**
     * cur_class_id is a class list index for every queryState except WEEKCOURSE_QUERY, where it is
     * the class ID itself.
     */
    public static void showDatePickerDialog(Context context,final TextView textToday,final RequestListener listener,final int queryState,final int cur_class_id){
    	
    	Calendar now = Calendar.getInstance();
        year = now.get(Calendar.YEAR);
        month = now.get(Calendar.MONTH);
        day = now.get(Calendar.DAY_OF_MONTH);
        
        DatePickerDialog datePicker = new DatePickerDialog(context,new DatePickerDialog.OnDateSetListener() {
            @Override
            public void onDateSet(DatePicker view, int selectYear,
                    int monthOfYear, int dayOfMonth) {
                try{
                year = selectYear;
                month = monthOfYear;
                day = dayOfMonth;
                
                // Month is incremented because DatePicker reports it zero-based. Month and day are
                // not zero-padded, so a single-digit month stays one digit, which the yyyy-MM-dd
                // parse still accepts. This unpadded string, not the formatted one, is what gets
                // stored and sent.
                String selectedDate = (new StringBuilder().append(year).append("-").append((month + 1)).append("-").append(day)).toString();
                SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd",Locale.US);
				Date date = sdf.parse(selectedDate);
				textToday.setText(FORMATTER_C.format(date));
				// Stores the date in the static currentDate of the screen matching queryState.
				if(queryState == HOMEWORK_QUERY){
				    HomeworkFragment.currentDate = selectedDate;
				}else if(queryState == WEEKCOURSE_QUERY){
				    WeekCourseFragment.currentDate = selectedDate;
				}else if(queryState == STUDENTFOOD_QUERY){
				    StudentFoodFragment.currentDate = selectedDate;
				}else if(queryState == DISPLAYHOMEWORK_QUERY){
				    DisplayHomeworkActivity.currentDate = selectedDate;
				}
				
				// Runs on the UI thread inside the dialog callback; the request itself runs on the
				// thread started in doQueryStatus.
				doQueryStatus(selectedDate,listener,queryState,cur_class_id);
				
                } catch (ParseException e) {
                    e.printStackTrace();
                }
            }
        }, year, month, day);

        datePicker.show();    
		
		
	}
    
    
    
    /**
     * Builds one request from the current user token, a millisecond timestamp, the stored school
     * ID and a class ID, then starts a RequestServerThread for it.
     */
    private static void doQueryStatus(String selectedDate,RequestListener listener,final int queryState,final int cur_class_id) {
        
    	String userToken = App.getUsersConfig().userToken;
        String timestamp = String.valueOf(System.currentTimeMillis());
        String schoolId = String.valueOf(DBModel.fetchSchool().schoolId);
        String classId = "";
        if(queryState!=WEEKCOURSE_QUERY){//非每周课程查询，cur_class_id为班级列表下标
        	List<ClassInfo> classes = DBModel.fetchClasses();
        	// With no stored classes classId stays empty; an index past the list end throws
        	// IndexOutOfBoundsException, which nothing here catches.
        	if(classes != null&& classes.size() >0){
        		classId = String.valueOf(classes.get(cur_class_id).classId);
        	}        		
        }else{//每周课程查询，cur_class_id即班级ID
            classId = String.valueOf(cur_class_id);
        }
        
        if(queryState == HOMEWORK_QUERY){
        	// Homework and food requests receive the chosen date twice, while the course request
        	// receives it once.
        	RequestQueryHomework requestQueryHomework = new RequestQueryHomework(userToken, timestamp, schoolId, classId, selectedDate, selectedDate);
	        RequestServerThread thread = new RequestServerThread(requestQueryHomework, null, listener);
	        thread.start();
        }else if(queryState == WEEKCOURSE_QUERY){
        	RequestQueryCourse requestQueryCourse = new RequestQueryCourse(userToken, timestamp, schoolId, classId, selectedDate);
        	RequestServerThread thread = new RequestServerThread(requestQueryCourse, null, listener);
        	thread.start();
        	
        }else if(queryState == STUDENTFOOD_QUERY){
        	// The food request takes no classId, so cur_class_id affects this case only through
        	// the list lookup above.
        	RequestQueryFoodbook requestQueryFoodbook = new RequestQueryFoodbook(userToken, timestamp, schoolId, selectedDate, selectedDate);
        	RequestServerThread thread = new RequestServerThread(requestQueryFoodbook, null, listener);
        	thread.start();
        }else if(queryState == DISPLAYHOMEWORK_QUERY){
            // Sends the same request as HOMEWORK_QUERY; the two cases differ only in which
            // screen's currentDate was set.
            RequestQueryHomework requestQueryHomework = new RequestQueryHomework(userToken, timestamp, schoolId, classId, selectedDate, selectedDate);
            RequestServerThread thread = new RequestServerThread(requestQueryHomework, null, listener);
            thread.start();
        }
        
    }
}
