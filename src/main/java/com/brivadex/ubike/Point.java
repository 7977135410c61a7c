package com.brivadex.ubike;

/**
 * One station: the texts read from the station site, and its distance from the user in km.
 */
public class Point {
	public String name, now, empty, url, addr, lat, lng;
	public double dis;
}
