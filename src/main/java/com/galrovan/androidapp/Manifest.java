/*
 * Holds the permission name string for the Baidu location service as a constant.
 */
package com.galrovan.androidapp;

public final class Manifest {
	public static final class permission {
		public static final String BAIDU_LOCATION_SERVICE =
				"android.permission.BAIDU_LOCATION_SERVICE";
	}
}
