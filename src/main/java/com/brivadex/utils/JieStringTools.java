package com.brivadex.utils;

/**
 * Cuts text between markers. Each method gives "" when a marker is missing.
 */
public class JieStringTools {

	/** From from, kept, to the first to after it. */
	public static String substringFromTo(String s, String from, String to) {
		int start = s.indexOf(from);
		int end = start == -1 ? -1 : s.indexOf(to, start + from.length());
		return end == -1 ? "" : s.substring(start, end);
	}

	/** From just after from to the first to after it. */
	public static String substringAfterFromTo(String s, String from, String to) {
		String after = substringAfterFrom(s, from);
		int end = after.indexOf(to);
		return end == -1 ? "" : after.substring(0, end);
	}

	/** All that follows from. */
	public static String substringAfterFrom(String s, String from) {
		int start = s.indexOf(from);
		return start == -1 ? "" : s.substring(start + from.length());
	}

}
