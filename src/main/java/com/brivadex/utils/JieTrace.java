/*
 * Writes debug messages to the Android log under the tag JieTrace.
 */
package com.brivadex.utils;

import android.util.Log;

public class JieTrace {

	public static void trace(String message) {
		Log.d("JieTrace", message);
	}

}
