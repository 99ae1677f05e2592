/*
 * Sums file lengths recursively and formats the total in units of 1024.
 */
package com.galrovan.androidapp.utils;

import java.io.File;
import java.text.DecimalFormat;

/**
 * 计算文件或文件夹的大小。
 */
public class FileSizeUtil {

	/** 文件或文件夹(含子目录)的大小, 如 "1.25MB"; 不存在时为 "0B" */
	public static String getAutoFileOrFilesSize(String filePath) {
		if (filePath == null)
			return "0B";
		return formatFileSize(getSize(new File(filePath)));
	}

	private static long getSize(File file) {
		if (!file.exists())
			return 0;
		if (file.isFile())
			return file.length();
		// A directory's size is the sum of its children's; a listing that returns null counts as
		// 0.
		long size = 0;
		File[] children = file.listFiles();
		if (children != null) {
			for (File child : children)
				size += getSize(child);
		}
		return size;
	}

	/** 字节数的显示文字, 如 "1.25MB" */
	public static String formatFileSize(long size) {
		// Always two decimals, e.g. 1536 bytes gives 1.5 and shows "1.50KB", and 1310720 bytes
		// gives "1.25MB".
		DecimalFormat df = new DecimalFormat("#.00");
		if (size == 0)
			return "0B";
		if (size < 1024)
			return size + "B";
		if (size < 1048576)
			return df.format((double) size / 1024) + "KB";
		if (size < 1073741824)
			return df.format((double) size / 1048576) + "MB";
		return df.format((double) size / 1073741824) + "GB";
	}
}
