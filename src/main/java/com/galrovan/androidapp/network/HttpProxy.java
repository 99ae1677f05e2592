/*
 * Sends an HTTP PUT that streams a caller's InputStream as an octet-stream body to a URL with
 * query pairs appended, and returns the response body as a UTF-8 string. The connection is kept in
 * a field so close() can disconnect it, and multiPostMethod calls close() itself once the response
 * has been handled.
 */
package com.galrovan.androidapp.network;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.Map;

import org.apache.http.message.BasicNameValuePair;

public class HttpProxy{
	
	private HttpURLConnection connection;
	
	/**
	 * Builds the suffix appended straight to the URL. Because size counts down from the list size
	 * and stays at least 1 inside the loop, every pair gets a leading "&": [a=1, b=2] yields
	 * "&a=1&b=2", and an empty list yields an empty string.
	 */
	private String buildParams(ArrayList<BasicNameValuePair> params){
		StringBuffer sbUrl = new StringBuffer();
		for(int i = 0, size =params.size(); i < params.size(); size--, i++){
			if(size != 0){
				sbUrl.append("&");
			}
			BasicNameValuePair param = params.get(i);
			sbUrl.append(String.format("%s=%s", param.getName(),param.getValue()));
		}
		return sbUrl.toString();
	}
	
	public void close(){
		if(connection != null) connection.disconnect();
	}
	
	
	public void optionsMethod(Map<String, String> headers,Map<String,Object> params){}
	
	public void trace(Map<String, String> headers,Map<String,Object> params){}

	public String multiPostMethod(String url,ArrayList<BasicNameValuePair> params,InputStream inputStream){
		try{
			URL httpUrl=null;
			try {
				httpUrl=new URL(url + buildParams(params));
			} catch(MalformedURLException e) {
				throw e;
			}
			connection=(HttpURLConnection)httpUrl.openConnection();
			// The length header comes from available(), the byte count the stream reports as
			// readable without blocking.
			connection.setRequestProperty("Content-Length",inputStream.available()+"");
			connection.setRequestProperty("Content-Type","application/octet-stream");
			connection.setRequestMethod("PUT");
			connection.setDoOutput(true);
			connection.setUseCaches(false);
			connection.connect();
		    // Get the request output stream
			OutputStream os=connection.getOutputStream();
			byte[] buffer=new byte[4096];
			int count=0;
			try {
				// Copies the body in 4096-byte chunks until read returns -1; the finally block
				// closes both streams even when a write fails.
				while((count=inputStream.read(buffer)) !=-1)
				    os.write(buffer,0,count);
				os.flush();
			}
			catch (IOException e) {
				throw e;
			}
			finally{
				if(inputStream!=null)
					inputStream.close();
			    if(os!=null)
			    	os.close();
			}
		    int code = connection.getResponseCode();
		    String respost = null;
		    // Only a 200 response has its body read; any other status returns null.
		    if(code == HttpURLConnection.HTTP_OK){
		    	ByteArrayOutputStream outstr=new ByteArrayOutputStream();
			    InputStream instr=connection.getInputStream();
			    int len=0;
			    buffer=new byte[2048];
			    while((len=instr.read(buffer))>0)
			        outstr.write(buffer,0,len);
			    instr.close();
			    outstr.flush();
			    byte[] data=outstr.toByteArray();
			    respost = new String(data,"UTF-8");
		    }
		    close();
		    return respost;
		}catch(Throwable e){
			throw rethrow(e);
		}
	}

	// Passes checked exceptions on to the caller without declaring them
	@SuppressWarnings("unchecked")
	private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
		// The cast to the type variable is erased and never checked at run time, so the original
		// exception, checked or not, propagates unchanged; the return type lets callers write
		// throw rethrow(e).
		throw (T) thrown;
	}
}
