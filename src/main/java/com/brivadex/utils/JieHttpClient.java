package com.brivadex.utils;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.URL;

public class JieHttpClient {

	/**
	 * The body of an HTTP GET as UTF-8 text, or on any failure (an error status among them) a
	 * text that starts with "Fail".
	 */
	public static String GET(String url) {
		try {
			InputStream in = new URL(url).openConnection().getInputStream();
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			byte[] buffer = new byte[8192];
			for (int n; (n = in.read(buffer)) != -1;) {
				out.write(buffer, 0, n);
			}
			in.close();
			return out.toString("UTF-8");
		} catch (Exception e) {
			return "Fail: " + e;
		}
	}

}
