/*
 * Holds the picked image paths in a static list that AlbumActivity clears and fills.
 */
package com.galrovan.androidapp.ui.album;

import java.util.ArrayList;
import java.util.List;

/**
 * 相册多选的结果: 选中图片的本地路径, 每次选取开始时由相册清空。
 */
public class Bimp {
	public static List<String> bmpUrls = new ArrayList<String>();
}
