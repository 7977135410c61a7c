/*
 * Takes one snapshot of the last known location when constructed, trying the GPS provider before
 * the network provider. It also offers a dialog that opens the system location settings when no
 * location was found. The location is never refreshed afterwards, so callers check canGetLocation
 * before reading the coordinates.
 */
package com.brivadex.utils;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.provider.Settings;

/**
 * The last known location of an enabled provider, GPS first, else the network.
 */
public class JieGPSTracker {

	private Context context;
	private Location location;

	public JieGPSTracker(Context context) {
		this.context = context;
		LocationManager manager = (LocationManager) context
				.getSystemService(Context.LOCATION_SERVICE);
		for (String provider : new String[] { LocationManager.GPS_PROVIDER,
				LocationManager.NETWORK_PROVIDER }) {
			// The null check keeps a GPS fix when one exists. A disabled provider is skipped, and
			// an enabled one may still return null, which lets the network provider try next.
			if (location == null && manager.isProviderEnabled(provider)) {
				location = manager.getLastKnownLocation(provider);
			}
		}
	}

	public boolean canGetLocation() {
		return location != null;
	}

	public double getLatitude() {
		// Throws NullPointerException when canGetLocation is false.
		return location.getLatitude();
	}

	public double getLongitude() {
		return location.getLongitude();
	}

	/** Asks whether to open the location settings. */
	public void showSettingsAlert() {
		AlertDialog.Builder builder = new AlertDialog.Builder(context);
		builder.setTitle("定位設定");
		builder.setMessage("無法取得目前位置，要開啟定位設定嗎?")
				.setPositiveButton("設定", new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						context.startActivity(new Intent(
								Settings.ACTION_LOCATION_SOURCE_SETTINGS));
					}
				})
				.setNegativeButton("取消", new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						dialog.cancel();
					}
				});
		builder.create().show();
	}

}
