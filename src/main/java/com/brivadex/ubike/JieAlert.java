/*
 * Static helpers that build and show AlertDialogs and a long Toast. Button taps and cancels are
 * reported through OnJieAlertListener. The dialog is titled with the app name, or with the title
 * the caller passes in. The last created dialog and builder live in static fields, so close()
 * cancels only the most recently shown dialog.
 */
package com.brivadex.ubike;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.widget.Toast;

public abstract class JieAlert {

	/**
	 * onClick receives the framework's button or item index plus the label text; only showItems
	 * ever calls onCancel.
	 */
	public interface OnJieAlertListener{  
		public void onClick(int which, String button);  
		public void onCancel();
	}  
	
	private static AlertDialog alert;
	private static AlertDialog.Builder builder;
	
	public static void show(Activity act, String message) {
		show(act, message, false, null);
	}
	
	public static void show(Activity act, String message, boolean isCancel, final OnJieAlertListener listener) {
		builder = new AlertDialog.Builder(act);
		builder.setTitle(act.getResources().getText(R.string.app_name)
				.toString());
		builder.setMessage(message);
		builder.setNeutralButton("確定", new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				dialog.cancel();
				// The listener is optional here, but showItems and showConfirm call it without a
				// null check.
				if(listener != null)
					listener.onClick(which, "確定");
			}
		});
		// With isCancel false, Back and outside taps do not close the dialog, so the button is the
		// only way out.
		builder.setCancelable(isCancel);
		alert = builder.create();
		alert.show();
	}
	
	public static void close() {
		if(alert != null)
			alert.cancel();
	}
	
	public static void showItems(Activity act, String title, final String[] opts, boolean isCancel, final OnJieAlertListener listener) {
		builder = new AlertDialog.Builder(act);
		builder.setTitle(title);
		
		builder.setItems(opts, new DialogInterface.OnClickListener() {
		           public void onClick(DialogInterface dialog, int which) {
		        	   // which indexes opts, so the label passed on is the entry that was tapped.
		        	   listener.onClick(which, opts[which]);
		           }
		    });

		builder.setCancelable(isCancel);
		alert = builder.create();
		alert.show();
		// Set after show(); it fires when the list is closed without picking an item, such as by
		// Back when isCancel is true.
		alert.setOnCancelListener(new DialogInterface.OnCancelListener() {
			public void onCancel(DialogInterface dialog) {
				listener.onCancel();
			}
		});
	}

	public static void showConfirm(Activity act, String message, boolean isCancel, final OnJieAlertListener listener) {
		builder = new AlertDialog.Builder(act);
		builder.setTitle(act.getResources().getText(R.string.app_name)
				.toString());
		builder.setMessage(message)
				.setPositiveButton("取消", new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int id) {
						dialog.cancel();
						listener.onClick(id, "取消");
					}
				})
				.setNegativeButton("確定", new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						listener.onClick(which, "確定");
					}
				});
		builder.setCancelable(isCancel);
		alert = builder.create();
		alert.show();
	}

	public static void showTip(Activity act, String message) {
		Toast.makeText(act, message, Toast.LENGTH_LONG).show();
	}

}
