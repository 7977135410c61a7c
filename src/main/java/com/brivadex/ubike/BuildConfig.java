package com.brivadex.ubike;

public final class BuildConfig {
	public final static boolean DEBUG = false;
}
