/*
 * Checks connectivity and sends requests to the app server's /service endpoint, where the action
 * name goes in the query string. httpRequest builds the address with getActionUrl, then either
 * hands a file upload to HttpProxy or form-encodes the parameters with buildForm and posts them
 * over HttpURLConnection. The reply body comes back as UTF-8 text, or null on a non-200 status;
 * I/O errors propagate to the caller.
 */
package com.galrovan.androidapp.network;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import com.galrovan.androidapp.app.App;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.ArrayList;

import org.apache.http.message.BasicNameValuePair;

/**
 * 网络工具: 网络状态和服务器请求。
 */
public class NetUtil {

	/**
	 * Both values are in milliseconds: 15 s to connect and 30 s between reads.
	 */
	private static final int CONNECT_TIMEOUT = 15000;
	private static final int READ_TIMEOUT = 30000;

	/** 当前是否有可用的网络连接 */
	public static boolean isNetConnected(Context context) {
		// No context or no ConnectivityManager counts as offline.
		if (context == null)
			return false;
		ConnectivityManager cm = (ConnectivityManager) context
				.getSystemService(Context.CONNECTIVITY_SERVICE);
		if (cm == null)
			return false;
		NetworkInfo info = cm.getActiveNetworkInfo();
		// getActiveNetworkInfo returns null when no network is active, which also counts as
		// offline.
		return info != null && info.isConnected();
	}

	/** 请求地址: <服务器>/service?action=<action> */
	private static String getActionUrl(String action) {
		return App.getServerUrl() + "/service?action=" + action;
	}

	/**
	 * 发送请求, 返回服务器的 JSON 文本; HTTP 状态不是 200 时返回 null。
	 * 有文件时通过 HttpProxy 上传(参数拼在地址后面), 否则以表单 POST 发送参数。
	 */
	public static String httpRequest(String action, ArrayList<BasicNameValuePair> params,
			File file, String method) throws Exception {
		// A null parameter list becomes an empty one, so the form body is then empty.
		if (params == null)
			params = new ArrayList<BasicNameValuePair>();
		String url = getActionUrl(action);

		if (file != null) {
			// The upload path returns whatever HttpProxy returns; the method argument is not used
			// here.
			return new HttpProxy().multiPostMethod(url, params, new FileInputStream(file));
		}

		HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
		try {
			connection.setConnectTimeout(CONNECT_TIMEOUT);
			connection.setReadTimeout(READ_TIMEOUT);
			// The method defaults to POST when none is given.
			connection.setRequestMethod(method != null ? method : "POST");
			connection.setUseCaches(false);
			connection.setDoOutput(true);
			connection.setRequestProperty("Content-Type",
					"application/x-www-form-urlencoded; charset=UTF-8");

			byte[] body = buildForm(params).getBytes("UTF-8");
			// The body length is known up front, so the request is sent with a fixed
			// Content-Length instead of being buffered or chunked.
			connection.setFixedLengthStreamingMode(body.length);
			OutputStream os = connection.getOutputStream();
			try {
				os.write(body);
				os.flush();
			} finally {
				os.close();
			}

			// Any status other than 200 yields null without reading the body.
			if (connection.getResponseCode() != HttpURLConnection.HTTP_OK)
				return null;

			InputStream in = connection.getInputStream();
			try {
				ByteArrayOutputStream out = new ByteArrayOutputStream();
				byte[] buffer = new byte[4096];
				int len;
				while ((len = in.read(buffer)) != -1)
					out.write(buffer, 0, len);
				// The bytes are decoded once at the end, so a multi-byte UTF-8 character split
				// across reads is not broken.
				return new String(out.toByteArray(), "UTF-8");
			} finally {
				in.close();
			}
		} finally {
			// The connection is released on every path, including the non-200 return and
			// exceptions.
			connection.disconnect();
		}
	}

	/** 表单编码, 值为 null 时发送 "name=" */
	private static String buildForm(ArrayList<BasicNameValuePair> params) throws Exception {
		StringBuilder sb = new StringBuilder();
		for (BasicNameValuePair pair : params) {
			if (sb.length() > 0)
				sb.append('&');
			// URLEncoder turns spaces into '+'; for example, pairs ("a", "x y") and ("b", null)
			// give "a=x+y&b=".
			sb.append(URLEncoder.encode(pair.getName(), "UTF-8"));
			sb.append('=');
			if (pair.getValue() != null)
				sb.append(URLEncoder.encode(pair.getValue(), "UTF-8"));
		}
		return sb.toString();
	}
}
