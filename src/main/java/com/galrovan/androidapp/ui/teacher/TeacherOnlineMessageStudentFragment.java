/*
 * Lists the students of one class as message contacts through the MessageContactFragment base.
 * fetchContacts falls back to the first class from DBModel.fetchClasses when none has been chosen,
 * and writes that class's name to className. The select-class button opens a dialog of all
 * classes; a choice sets currentClassId and calls showContacts to reload.
 */
package com.galrovan.androidapp.ui.teacher;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.galrovan.androidapp.R;
import com.galrovan.androidapp.business.userdata.ClassInfo;
import com.galrovan.androidapp.business.userdata.UserInfo;
import com.galrovan.androidapp.database.DBModel;
import com.galrovan.androidapp.ui.comm.MessageContactFragment;

import java.util.ArrayList;
import java.util.List;

/**
 * 留言列表的"学生"标签：所选班级的学生（家长）及各自的未读留言数；默认第一个班级。
 */
public class TeacherOnlineMessageStudentFragment extends MessageContactFragment {

	/** -1 until a class is known. */
	private int currentClassId = -1;
	private TextView className;

	@Override
	protected int layoutId() {
		return R.layout.teacher_online_message_student_fragment;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View view = super.onCreateView(inflater, container, savedInstanceState);
		className = (TextView) view.findViewById(R.id.className);
		view.findViewById(R.id.btnSelectClass).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				selectClass();
			}
		});
		return view;
	}

	private void selectClass() {
		final List<ClassInfo> classes = DBModel.fetchClasses();
		// With no classes the dialog is not shown at all.
		if (classes.isEmpty()) {
			return;
		}
		String[] names = new String[classes.size()];
		for (int i = 0; i < names.length; i++) {
			names[i] = classes.get(i).className;
		}
		new AlertDialog.Builder(context).setTitle("请选择班级").setItems(names, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				dialog.dismiss();
				// which indexes classes in the same order as names, so the picked name maps to its
				// class id.
				currentClassId = classes.get(which).classId;
				showContacts();
			}
		}).show();
	}

	@Override
	protected List<UserInfo> fetchContacts() {
		// Example: classes [A (id 7), B (id 9)] and nothing chosen: currentClassId becomes 7 and
		// stays 7 on later reloads until the dialog picks another.
		if (currentClassId == -1) {
			List<ClassInfo> classes = DBModel.fetchClasses();
			if (classes.isEmpty()) {
				// Returns an empty list without touching className, so the label keeps whatever it
				// showed before.
				return new ArrayList<UserInfo>();
			}
			currentClassId = classes.get(0).classId;
		}
		className.setText(DBModel.fetchClassInfo(currentClassId).className);
		return DBModel.fetchClassStudents(currentClassId);
	}
}
