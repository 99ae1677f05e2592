/*
 * Callback through which a finished request hands its parsed result back.
 */
package com.galrovan.androidapp.business.serveragent;

import com.galrovan.androidapp.business.serveragent.datas.RequestBase;

public interface RequestListener {
	
	/** 获取请求的返回值 */
	public void onRequestResult(RequestBase requestBase);
	
}
