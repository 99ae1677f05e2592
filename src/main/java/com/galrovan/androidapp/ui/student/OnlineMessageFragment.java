/*
 * Supplies the MessageContactFragment base with this screen's layout and, as its contact list,
 * whatever DBModel.fetchTeachers returns.
 */
package com.galrovan.androidapp.ui.student;

import com.galrovan.androidapp.R;
import com.galrovan.androidapp.business.userdata.UserInfo;
import com.galrovan.androidapp.database.DBModel;
import com.galrovan.androidapp.ui.comm.MessageContactFragment;

import java.util.List;

/**
 * 家长的在线留言：孩子的老师（App 载入的通讯录中的教职工）及各自的未读留言数。
 */
public class OnlineMessageFragment extends MessageContactFragment {

	@Override
	protected int layoutId() {
		return R.layout.online_message_fragment;
	}

	@Override
	protected List<UserInfo> fetchContacts() {
		return DBModel.fetchTeachers();
	}
}
