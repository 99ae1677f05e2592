/*
 * Runs one server request on its own thread. It posts the request data and optional file, parses
 * the JSON reply through ParseResponse, and passes the result to the listener on this thread; the
 * result is null on any failure. App.appStatus counts requests in flight, and App.isLogout skips
 * the request or suppresses its callback.
 */
package com.galrovan.androidapp.business.serveragent;

import com.galrovan.androidapp.app.App;
import com.galrovan.androidapp.business.serveragent.datas.RequestBase;
import com.galrovan.androidapp.network.NetUtil;

import java.io.File;
import java.util.UUID;

public class RequestServerThread  extends Thread{
	
	private RequestBase requestData;							// 请求数据
	private File file = null;									// 附带文件
	public RequestListener listener = null;						// 回调
	public String id;											// 该任务对象id
	
	
	/**
	 * @param requestData		// 请求数据
	 * @param file				// 附带文件
	 * @param listener			// 回调借口
	 */
	public RequestServerThread(RequestBase requestData,File file,RequestListener listener)
	{
		this.requestData = requestData;
		this.file = file;
		this.listener = listener;
		id = UUID.randomUUID().toString();
		// Registered at construction, so a thread that is created but never started stays in
		// threadCache.
		App.threadCache.put(id, this);
	}
	
	@Override
	public void run() {
		super.run();
		
		// Returns before the counter goes up, so appStatus stays balanced.
		if(App.isLogout) {			// 如果登出了
			App.threadCache.remove(id);
			return;
		}
				
		synchronized (App.class) {
			App.appStatus++;	// 当前有线程数++
		}
		
		// 请求数据
		String jsonRequest = null;
		try {
			jsonRequest = NetUtil.httpRequest(requestData.action,requestData.toPostParams(),file,"POST");
		} catch (Exception e) {
			e.printStackTrace();
		}
		
		if(!App.isLogout)	// 如果登出了则不回调
		{
			RequestBase result = null;
			if(jsonRequest != null)
				result = ParseResponse.parse(requestData.getRequestName(), jsonRequest);
			
			if(listener != null)
				listener.onRequestResult(result);
		}
		
		synchronized (App.class) {
			App.appStatus--;
		}
		
		App.threadCache.remove(id);
		
	}
}
