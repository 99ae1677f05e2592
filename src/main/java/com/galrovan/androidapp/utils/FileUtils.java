/*
 * Creates a directory along with any missing parents and returns it whether or not creation
 * succeeded.
 */
package com.galrovan.androidapp.utils;

import java.io.File;

/**
 * 文件工具。
 */
public class FileUtils {

	/** 创建目录(绝对路径, 含上级目录), 返回该目录 */
	public File createSDDir(String dirName) {
		File dir = new File(dirName);
		if (!dir.exists())
			dir.mkdirs();
		return dir;
	}
}
