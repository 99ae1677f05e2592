/*
 * Gives the MessageContactFragment base the teacher-tab layout and, as contacts, the staff list
 * from DBModel.fetchTeachers, the same call OnlineMessageFragment uses.
 */
package com.galrovan.androidapp.ui.teacher;

import com.galrovan.androidapp.R;
import com.galrovan.androidapp.business.userdata.UserInfo;
import com.galrovan.androidapp.database.DBModel;
import com.galrovan.androidapp.ui.comm.MessageContactFragment;

import java.util.List;

/**
 * 留言列表的"老师"标签：学校的其他教职工及各自的未读留言数。
 */
public class TeacherOnlineMessageTeacherFragment extends MessageContactFragment {

	@Override
	protected int layoutId() {
		return R.layout.teacher_online_message_teacher_fragment;
	}

	@Override
	protected List<UserInfo> fetchContacts() {
		return DBModel.fetchTeachers();
	}
}
