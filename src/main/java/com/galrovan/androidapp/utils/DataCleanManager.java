/*
 * Empties a directory by deleting each child recursively and depth first, so every subdirectory is
 * emptied before its own delete.
 */
package com.galrovan.androidapp.utils;

import java.io.File;

/**
 * 清除缓存文件。
 */
public class DataCleanManager {

	/** 删除目录下的所有文件和子目录, 目录本身保留 */
	public static void cleanCustomCache(String filePath) {
		if (filePath == null)
			return;
		File dir = new File(filePath);
		if (dir.exists() && dir.isDirectory()) {
			File[] children = dir.listFiles();
			if (children != null) {
				for (File child : children)
					deleteAll(child);
			}
		}
	}

	private static void deleteAll(File file) {
		if (file.isDirectory()) {
			File[] children = file.listFiles();
			if (children != null) {
				for (File child : children)
					deleteAll(child);
			}
		}
		// The result of delete is ignored; an entry that cannot be removed stays, and the walk
		// goes on.
		file.delete();
	}
}
