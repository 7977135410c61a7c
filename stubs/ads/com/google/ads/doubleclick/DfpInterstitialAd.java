// Stand-in for the ad SDK (no ad service here): a full-screen ad. A load is received later on the main
// looper; show() opens a plain Dialog standing for the ad, and closing it dismisses the screen.
package com.google.ads.doubleclick;

import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Handler;
import android.os.Looper;

import com.google.ads.Ad;
import com.google.ads.AdListener;
import com.google.ads.AdRequest;

public class DfpInterstitialAd implements Ad {

	private final Activity activity;
	private AdListener listener;

	public DfpInterstitialAd(Activity activity, String adUnitId) {
		this.activity = activity;
	}

	public void setAdListener(AdListener listener) {
		this.listener = listener;
	}

	public void loadAd(AdRequest request) {
		new Handler(Looper.getMainLooper()).post(new Runnable() {
			public void run() {
				if (listener != null) {
					listener.onReceiveAd(DfpInterstitialAd.this);
				}
			}
		});
	}

	public void show() {
		Dialog dialog = new Dialog(activity);
		dialog.setTitle("廣告");
		dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
			public void onDismiss(DialogInterface d) {
				listener.onDismissScreen(DfpInterstitialAd.this);
			}
		});
		dialog.show();
		listener.onPresentScreen(this);
	}
}
