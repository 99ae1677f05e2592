/*
 * Callbacks through which trend rows report like taps and reply-button taps.
 */
package com.galrovan.androidapp.ui.comm;

import com.galrovan.androidapp.business.userdata.StudentTrend;

public interface TrendListener {
	public void onPublishReply(String replyType, String content, StudentTrend trend);
	public void onBtnReplyClick(int index);
}
