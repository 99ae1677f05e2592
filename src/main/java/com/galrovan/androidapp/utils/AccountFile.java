/*
 * Keeps a list of saved login accounts as a JSON array of objects in accountlist.txt under the
 * app's files directory. Each public method reads the whole file through read, parses it, rebuilds
 * or filters the array and writes it back through write, so every change rewrites the full file.
 * Entries are matched by the userAccount field, except in updateUserInfo and removeUser, which
 * match by userId. When an edit leaves no entries the file is deleted instead of written, and
 * checkAccount treats any non-empty file as holding accounts.
 */
package com.galrovan.androidapp.utils;

import android.content.Context;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class AccountFile {
	
	/**
	 * JSON keys for each stored entry; the selected flag of AccountInfo has no key and is never
	 * persisted.
	 */
	private static final String USERID = "userId";
	private static final String ACCOUNT = "userAccount";
	private static final String PASSWORD = "userPassword";
	private static final String USERNAME = "userName";
	private static final String ICONURL = "iconUrl";
	
	/**
	 * Appends info as a new entry only if no stored entry has the same userAccount; for a known
	 * account the file is left untouched, so changed fields such as the password are not saved
	 * here.
	 */
	public static void saveAccountInfo (Context context, AccountInfo info ) {
		String filePath = context.getFilesDir() + File.separator + "accountlist.txt";
		
		JSONObject jinfo = new JSONObject() ;
		try {
			jinfo.put(USERID, info.userId);
			jinfo.put(ACCOUNT, info.userAccount);
			jinfo.put(PASSWORD, info.userPassword);
			jinfo.put(USERNAME, info.userName);
			jinfo.put(ICONURL, info.iconUrl);
		} catch (JSONException e) {
			e.printStackTrace();
		}
		
		String content = read(filePath);
		JSONArray jarray ;
		// read creates a missing file empty, so the first save starts a fresh array here.
		if (null == content || "".equals(content)) {
			jarray = new JSONArray();
		} else {
			try {
				jarray = new JSONArray(content);
				for (int i=0;i<jarray.length();i++) {
					JSONObject savedAccount = (JSONObject) jarray.get(i);
					String userAccount = savedAccount.optString(ACCOUNT);
					// Comparison is exact on the stored string, and a null info.userAccount never
					// matches, since optString returns an empty string for a missing key.
					if (userAccount.equals(info.userAccount)) {
						return;
					}
				}
			} catch (JSONException e) {
				e.printStackTrace();
				// Unparseable content aborts the save, leaving the file as it was rather than
				// replacing it with a one-entry array.
				return;
			}
		}
		if (jarray != null) {
			jarray.put(jinfo);
			write (filePath, jarray.toString());
		}
	}
	
	/**
	 * Removes every entry whose userAccount equals deleteAccount. Returns false only after
	 * deleting the file because no entries remain, and true when some remain or when read returns
	 * null.
	 */
	public static boolean deleteAccount(Context context, String deleteAccount) {
		JSONArray newArray = new JSONArray();
		String filePath = context.getFilesDir() + File.separator + "accountlist.txt";
		String content = read(filePath);
		if (content != null) {
			try {
				JSONArray jarray = new JSONArray(content);
				for (int i=0;i<jarray.length();i++) {
					JSONObject savedAccount = (JSONObject) jarray.get(i);
					String userAccount = savedAccount.optString(ACCOUNT);
					if (!userAccount.equals(deleteAccount)){
						newArray.put(savedAccount);
					}
				}
			} catch (JSONException e) {
				e.printStackTrace();
			}
			// An empty or unparseable file also lands in the else branch, because newArray stays
			// empty, so the file is deleted and false returned.
			if (newArray.length()>0) {
				write(filePath, newArray.toString());
			} else {
				File file = new File(filePath);
				file.delete();
				return false;
			}
		}
		return true;
	}
	
	/**
	 * Checks only that the file has content; read creates the file first, so a missing file yields
	 * false.
	 */
	public static boolean checkAccount(Context context) {
		String filePath = context.getFilesDir() + File.separator + "accountlist.txt";
		String content = read(filePath);
		if (null == content || content.length() == 0) {
			return false;
		} else {
			return true;
		}
	}
	
	/**
	 * In-memory form of one entry, filled by getAccountList and consumed by saveAccountInfo.
	 */
	public static class AccountInfo{
		public String userId;
		public String userName;
		public String iconUrl;
		public String userAccount ;
		public String userPassword;
		public boolean selected;
	}
	/**
	 * Returns null when read fails or when filtering leaves no entries. If parsing fails,
	 * including on an empty file, the list built before the failure is returned instead, which may
	 * be empty, so callers must handle both null and an empty list.
	 */
	public static ArrayList<AccountInfo> getAccountList(Context context,String filter) {
		String filePath = context.getFilesDir() + File.separator + "accountlist.txt";
		String content = read(filePath);
		ArrayList<AccountInfo> result = null;
		if (content != null) {
			result = new ArrayList<AccountInfo> ();
			try {
				JSONArray jarray = new JSONArray(content);
				for (int i=0;i<jarray.length();i++) {
					JSONObject savedAccount = (JSONObject) jarray.get(i);
					String userAccount = savedAccount.optString(ACCOUNT);
					// A null filter matches nothing, so all entries are returned.
					if (userAccount.equals(filter)) {
						continue;
						
					}else{
						AccountInfo info = new AccountInfo();
						info.userAccount = savedAccount.optString(ACCOUNT);
						info.userPassword = savedAccount.optString(PASSWORD);
						info.userName = savedAccount.optString(USERNAME);
						info.iconUrl = savedAccount.optString(ICONURL);
						info.userId = savedAccount.optString(USERID);
						result.add(info);
					}
				}
				if (result.size() == 0) {
					result = null;
				}
				return result;
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
		return result;
	}
	
	
	/**
	 * Renames every entry whose userAccount equals oldAccount to newAccount, keeping its other
	 * fields and its position.
	 */
	public static void changeAccount (Context context, String oldAccount, String newAccount ) {
		JSONArray newArray = new JSONArray();
		String filePath = context.getFilesDir() + File.separator + "accountlist.txt";
		String content = read(filePath);
		if (content != null) {
			try {
				JSONArray jarray = new JSONArray(content);
				for (int i=0;i<jarray.length();i++) {
					JSONObject savedAccount = (JSONObject) jarray.get(i);
					String userAccount = savedAccount.optString(ACCOUNT);
					if (userAccount.equals(oldAccount)){
						savedAccount.put(ACCOUNT, newAccount);
					}
					newArray.put(savedAccount);
				}
			} catch (JSONException e) {
				e.printStackTrace();
			}
			// If parsing fails before any entry is copied, including on an empty file, newArray is
			// empty and the file is deleted; a failure midway writes back only the entries copied
			// so far.
			if (newArray.length()>0) {
				write(filePath, newArray.toString());
			} else {
				File file = new File(filePath);
				file.delete();
			}
		}
	}
	
	/**
	 * Sets iconUrl on every entry matching account; the same rewrite and delete rules as
	 * changeAccount apply.
	 */
	public static void changeUserIcon(Context context, String account, String userIcon) {
		JSONArray newArray = new JSONArray();
		String filePath = context.getFilesDir() + File.separator + "accountlist.txt";
		String content = read(filePath);
		if (content != null) {
			try {
				JSONArray jarray = new JSONArray(content);
				for (int i=0;i<jarray.length();i++) {
					JSONObject savedAccount = (JSONObject) jarray.get(i);
					String userAccount = savedAccount.optString(ACCOUNT);
					if (userAccount.equals(account)){
						savedAccount.put(ICONURL, userIcon);
					}
					newArray.put(savedAccount);
				}
			} catch (JSONException e) {
				e.printStackTrace();
			}
			if (newArray.length()>0) {
				write(filePath, newArray.toString());
			} else {
				File file = new File(filePath);
				file.delete();
			}
		}
	}
	
	/**
	 * A null userName or iconUrl leaves that field as stored, so either can be updated alone.
	 */
	public static void updateUserInfo(Context context, String userId, String userName, String iconUrl) {
		JSONArray newArray = new JSONArray();
		String filePath = context.getFilesDir() + File.separator + "accountlist.txt";
		String content = read(filePath);
		if (content != null) {
			try {
				JSONArray jarray = new JSONArray(content);
				for (int i=0;i<jarray.length();i++) {
					JSONObject savedAccount = (JSONObject) jarray.get(i);
					if (savedAccount.optString(USERID).equals(userId)){
						if (userName != null) {
							savedAccount.put(USERNAME, userName);
						}
						if (iconUrl != null) {
							savedAccount.put(ICONURL, iconUrl);
						}
					}
					newArray.put(savedAccount);
				}
			} catch (JSONException e) {
				e.printStackTrace();
			}
			if (newArray.length()>0) {
				write(filePath, newArray.toString());
			} else {
				File file = new File(filePath);
				file.delete();
			}
		}
	}
	
	/**
	 * Drops every entry with the given userId and deletes the file when none remain.
	 */
	public static void removeUser(Context context, String userId) {
		JSONArray newArray = new JSONArray();
		String filePath = context.getFilesDir() + File.separator + "accountlist.txt";
		String content = read(filePath);
		if (content != null) {
			try {
				JSONArray jarray = new JSONArray(content);
				for (int i=0;i<jarray.length();i++) {
					JSONObject savedAccount = (JSONObject) jarray.get(i);
					if (savedAccount.optString(USERID).equals(userId)){
						continue;
					}
					newArray.put(savedAccount);
				}
			} catch (JSONException e) {
				e.printStackTrace();
			}
			if (newArray.length()>0) {
				write(filePath, newArray.toString());
			} else {
				File file = new File(filePath);
				file.delete();
			}
		}
	}
	/**
	 * Returns the file's lines joined with no separator. A missing file is created first, so a new
	 * file reads as an empty string; null comes back when creating it fails or the stream cannot
	 * be opened.
	 */
	private static String read(String filePath) {
		String content = null; 
		File file = new File(filePath);
        if (!file.exists()) {
            try {
				file.createNewFile();
			} catch (IOException e) {
				e.printStackTrace();
				return null;
			}
        }
        try {
        	InputStream instream = new FileInputStream(file); 
        	if (instream != null) { 
        		content  = "";
        		InputStreamReader inputreader = new InputStreamReader(instream); 
        		BufferedReader buffreader = new BufferedReader(inputreader); 
        		String line=""; 
        		while (( line = buffreader.readLine()) != null) { 
        		//分行读取 
        		content += line ; 
        		} 
        		instream.close();
        	}
        } catch (FileNotFoundException e) { 
        	e.printStackTrace();
        } catch (IOException e) {
        	e.printStackTrace();
		}
	    return content;
	}
	
	 /**
	  * FileOutputStream opens the file in truncate mode, so content replaces the whole file; the
	  * writer uses the platform default charset, as the reader in read does.
	  */
	 private static void write(String filePath, String content) {
		 File file = new File(filePath);
	     if (!file.exists()) {
	         try {
				file.createNewFile();
			} catch (IOException e) {
				e.printStackTrace();
				return;
			}
	     }
	     try {
	    	 OutputStream outstream = new FileOutputStream(file);
	    	 OutputStreamWriter out = new OutputStreamWriter(outstream); 
	    	 try {
	    		 out.write(content); 
	    	 } finally {
	    		 out.close(); 
	    	 }
		} catch (IOException e) {
			e.printStackTrace();
		} 
	}
}
