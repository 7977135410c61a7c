/*
 * Lists bike-share stations scraped from the youbike site, sorted by distance from the user. The
 * refresh button runs initData, which takes a GPS fix and scrapes the overview page on a worker
 * thread into pointURLList and updatePointList. Dismissing that progress dialog runs
 * checkUpdataData on the UI thread. It either merges the fresh counts into stations saved in
 * private files or fetches every station page again, then hands pointList to DataAdapter. Worker
 * threads and the UI thread share these list fields and progressDialog. Banner and interstitial
 * ads are set up in onCreate.
 */
package com.brivadex.ubike;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.ActivityNotFoundException;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.Toast;

import com.brivadex.utils.JieCheckNetwork;
import com.brivadex.utils.JieGPSTracker;
import com.brivadex.utils.JieHttpClient;
import com.brivadex.utils.JieStringTools;
import com.brivadex.utils.JieTrace;
import com.google.ads.Ad;
import com.google.ads.AdListener;
import com.google.ads.AdRequest;
import com.google.ads.AdSize;
import com.google.ads.AdView;
import com.google.ads.doubleclick.DfpInterstitialAd;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;

@SuppressLint("HandlerLeak")
public class MainActivity extends Activity implements AdListener {

	private ProgressDialog progressDialog;
	private ListView listView;
	private View topBar;

	private ArrayList<String> pointURLList;
	private ArrayList<Point> updatePointList;
	private ArrayList<Point> pointList;

	private DfpInterstitialAd interstitial;
	/**
	 * Set when an interstitial closes, so the onResume that follows it is not counted in
	 * showAdCount.
	 */
	private boolean isCloseAdStatus = false;
	private int showAdCount = 0;

	/**
	 * Stay 0 until a GPS fix, so distances are measured from 0,0 if no location was ever read.
	 */
	private double userLat = 0, userLng = 0;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_main);
		setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
		listView = (ListView) findViewById(R.id.listView);
		topBar = findViewById(R.id.topBar);
		setTopBar(topBar);

		AdView adView = new AdView(this, AdSize.BANNER, "YOUR_AD_UNIT_ID");
		LinearLayout adLayout = (LinearLayout) findViewById(R.id.adLayout);
		adLayout.addView(adView);
		adView.loadAd(new AdRequest());

		interstitial = new DfpInterstitialAd(this, "YOUR_AD_UNIT_ID");
		interstitial.loadAd(new AdRequest());
		// onReceiveAd shows the interstitial as soon as this load completes.
		interstitial.setAdListener(this);
		
		// The notice cannot be closed by Back (isCancel false). Its button finishes this activity
		// and opens the store page of another package, using the web URL when no app handles
		// market links.
		JieAlert.show(this, "本APP已不再維護更新，請前往下載更完整功能的最新版：台北騎Ubike，以提供更便利的服務，感謝支持喔！", false, new JieAlert.OnJieAlertListener() {
			public void onClick(int which, String button) {
				finish();
				try {
					startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=com.brivadex.taipeiubike")));
				} catch (ActivityNotFoundException anfe) {
					startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("http://play.google.com/store/apps/details?id=com.brivadex.taipeiubike")));
				}
			}
			
			public void onCancel() {}
		});
	}

	private void initData() {
		JieGPSTracker gpsTracker = new JieGPSTracker(this);
		if (gpsTracker.canGetLocation()) {
			userLat = gpsTracker.getLatitude();
			userLng = gpsTracker.getLongitude();
			JieTrace.trace(userLat + "," + userLng);
		} else {
			// Without a fix, the previous userLat and userLng are kept.
			gpsTracker.showSettingsAlert();
		}

		// Both lists are rebuilt on every refresh, so stations from an earlier run are not
		// duplicated.
		pointURLList = new ArrayList<String>();
		pointList = new ArrayList<Point>();

		progressDialog = ProgressDialog.show(this, "環騎台北", "更新站點資料中...");
		// The scrape runs off the UI thread. finally dismisses the dialog even after an exception,
		// and the dismiss listener below then runs checkUpdataData, so the second stage follows
		// the first in every case.
		new Thread() {
			public void run() {
				try {
					startGetData();
				} catch (Exception e) {
					e.printStackTrace();
				} finally {
					progressDialog.dismiss();
				}
			}
		}.start();
		progressDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
			public void onDismiss(DialogInterface dialog) {
				checkUpdataData();
			}
		});
	}

	private void startGetData() {
		String topic = "info3b.php?sno=";
		String url = "http://www.youbike.com.tw/info04.php";
		String result = JieHttpClient.GET(url);
		updatePointList = new ArrayList<Point>();

		// A response containing "Fail" is treated as a network error: the lists stay empty and a
		// toast is posted to the UI thread.
		if (result.indexOf("Fail") == -1) {
			// Each pass takes the first station link left in result and reads its name, then the
			// next point02 and point03 cells as bike and free-slot counts. It then cuts result
			// after that point03 cell, so the next pass starts at the following station.
			while (result.indexOf(topic) != -1) {
				String pointURL = JieStringTools.substringFromTo(result, topic,
						"\">");
				// A link no longer than the prefix itself is skipped, but result is still advanced
				// below.
				if (pointURL.length() > topic.length()) {
					Point point = new Point();
					point.name = JieStringTools.substringAfterFromTo(result,
							pointURL + "\">", "</a></td>");
					point.now = JieStringTools.substringAfterFromTo(result,
							"<td class=\"point02\">", "/輛</td");
					point.empty = JieStringTools.substringAfterFromTo(result,
							"<td class=\"point03\">", "/輛</td");

					updatePointList.add(point);
					pointURLList.add(pointURL);
				}
				result = JieStringTools.substringAfterFrom(result,
						"<td class=\"point03\">");
			}
		} else {
			runOnUiThread(new Runnable() {
				public void run() {
					Toast.makeText(MainActivity.this, "請檢查網路連線！", Toast.LENGTH_LONG).show();
				}
			});
		}
	}

	/**
	 * When the station count matches the saved URL count, stored positions are reused, distances
	 * are measured again from the user, and only the bike counts are refreshed, matched by name.
	 * Fetched stations with no saved name are dropped. Any other count re-downloads every station
	 * page, but none fetched (a failed download) keeps the saved files and the list as they are.
	 */
	private void checkUpdataData() {
		ArrayList<String> savePointURLList = readSaveData("pointURL.txt");
		// Equal counts include both being zero: a failed first download with no saved file shows
		// an empty list.
		if (pointURLList.size() == savePointURLList.size()) {
			JieTrace.trace("UPDTE");
			ArrayList<Point> savePointList = readPointData();
			for (int i = 0; i < updatePointList.size(); i++) {
				Point updatePoint = updatePointList.get(i);
				Point savePoint = getSavePoint(savePointList, updatePoint.name);
				if (savePoint != null) {
					savePoint.now = updatePoint.now;
					savePoint.empty = updatePoint.empty;
					// Arguments go lat, lat, lng, lng to match distance's parameter order.
					savePoint.dis = distance(userLat, Double.parseDouble(savePoint.lat),
							userLng, Double.parseDouble(savePoint.lng));
					pointList.add(savePoint);
				}
			}
			pointList = bubbleOrder(pointList);
			for (Point point : pointList) {
				JieTrace.trace(point.name + "," + point.dis + "," + point.now
						+ "," + point.empty);
			}
			setListViewData();
		} else if (!pointURLList.isEmpty()) {
			JieTrace.trace("GET_POINT");
			progressDialog = new ProgressDialog(this);
			progressDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
			progressDialog.setProgress(0);
			progressDialog.setMax(100);
			progressDialog.setTitle("環騎台北");
			progressDialog.setMessage("發現新站點！正在更新中...");
			progressDialog.setCancelable(false);
			progressDialog.show();

			new Thread() {
				public void run() {
					try {
						getPointData();
					} catch (Exception e) {
						e.printStackTrace();
					} finally {
						progressDialog.dismiss();
					}
				}
			}.start();
			progressDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
				public void onDismiss(DialogInterface dialog) {
					setListViewData();
				}
			});
		}
	}

	/**
	 * Linear search that returns the first saved point with the same name, or null; name must be
	 * non-null because equals is called on it.
	 */
	private Point getSavePoint(ArrayList<Point> savePointList, String name) {
		Point targetPoint = null;
		for (int i = 0; i < savePointList.size(); i++) {
			Point savePoint = savePointList.get(i);
			if (name.equals(savePoint.name)) {
				targetPoint = savePoint;
				break;
			}
		}
		return targetPoint;
	}

	private void setListViewData() {
		DataAdapter adapter = new DataAdapter(this, pointList);
		listView.setAdapter(adapter);
	}

	// 氣泡法
	private ArrayList<Point> bubbleOrder(ArrayList<Point> list) {
		int j;
		// Sorts in place by ascending dis and returns the same list. After pass i the last i+1
		// entries are final, and the strict < keeps ties in their original order.
		for (int i = 0; i < list.size() - 1; i++) {
			for (j = 0; j < list.size() - i - 1; j++) {
				if (list.get(j + 1).dis < list.get(j).dis) {
					Point temp = list.get(j + 1);
					list.set(j + 1, list.get(j));
					list.set(j, temp);
				}
			}
		}
		return list;
	}

	private void getPointData() {
		// Runs on a worker thread: each station page is fetched in turn and appended to pointList,
		// and progress is sent through handler.
		for (int i = 0; i < pointURLList.size(); i++) {
			String pointURL = "http://www.youbike.com.tw/"
					+ pointURLList.get(i);
			String result = JieHttpClient.GET(pointURL);

			Point point = new Point();
			// Coordinates come from the "new google.maps.LatLng(lat, lng);" text, split on ", ".
			// If that text lacks ", ", latLngArray[1] throws, and the caller's catch ends the
			// whole fetch before anything is saved.
			String[] latLngArray = JieStringTools.substringAfterFromTo(result,
					"new google.maps.LatLng(", ");").split(", ");
			point.lat = latLngArray[0];
			point.lng = latLngArray[1];
			JieTrace.trace(point.lat + "," + point.lng);
			// result is cut forward before each field, so later searches start past the previous
			// marker; now and empty are read from the text after the address.
			result = JieStringTools.substringAfterFrom(result, "var sna = '");
			point.name = JieStringTools.substringAfterFromTo(result,
					"var sna = '", "';");
			JieTrace.trace(point.name);
			result = JieStringTools.substringAfterFrom(result, "var adr = '");
			point.addr = JieStringTools.substringAfterFromTo(result,
					"var adr = '", "';");
			JieTrace.trace(point.addr);
			point.now = JieStringTools.substringAfterFromTo(result,
					"var sbi='", "';");
			JieTrace.trace(point.now);
			point.empty = JieStringTools.substringAfterFromTo(result,
					"var sus = '", "';");
			JieTrace.trace(point.empty);

			point.dis = distance(userLat, Double.parseDouble(point.lat),
					userLng, Double.parseDouble(point.lng));
			JieTrace.trace(point.dis + "KM");

			pointList.add(point);

			// Computed before the current page is counted, so with 4 URLs the bar shows 0, 25, 50
			// and 75.
			double percent = (double) i / pointURLList.size() * 100;
			Message m = new Message();
			Bundle b = m.getData();
			b.putDouble("PERCENT", percent);
			m.setData(b);
			handler.sendMessage(m);

		}
		pointList = bubbleOrder(pointList);

		// Both files are written only after every page succeeds; the count in pointURL.txt is what
		// checkUpdataData compares on the next refresh.
		writePointData(pointList);
		writeSaveData(pointURLList, "pointURL.txt");
	}

	// great-circle distance in kilometres
	private double distance(double lat1, double lat2, double lon1, double lon2) {
		// R is in metres. The square root is the straight chord between the two points on a unit
		// sphere, so asin of half of it is half the central angle; 2R times that is the arc in
		// metres, and /1000 gives kilometres. Example: two equator points 1° apart give asin(sin
		// 0.5°) = 0.5°, an arc of 111195 m, returned as about 111.2.
		double R = 6371004;
		double x1 = (lat1 * Math.PI) / 180;
		double y1 = (lat2 * Math.PI) / 180;
		double x2 = (lon1 * Math.PI) / 180;
		double y2 = (lon2 * Math.PI) / 180;
		return (R * 2 * Math.asin(Math.sqrt(2 - 2 * Math.cos(x1) * Math.cos(y1)
				* Math.cos(x2 - y2) - 2 * Math.sin(x1) * Math.sin(y1)) / 2) / 1000);
	}

	private void writePointData(ArrayList<Point> pointList) {
		// One line per point, fields joined by commas in the order that readPointData reads back
		// by index 0 to 7; a comma inside a name or address would shift the later fields.
		ArrayList<String> dataList = new ArrayList<String>();
		for (Point point : pointList) {
			dataList.add(point.name + "," + point.now + "," + point.empty + ","
					+ point.url + "," + point.addr + "," + point.lat + ","
					+ point.lng + "," + point.dis);
		}
		writeSaveData(dataList, "pointList.txt");
	}

	private ArrayList<Point> readPointData() {
		ArrayList<Point> pointList = new ArrayList<Point>();
		ArrayList<String> dataList = readSaveData("pointList.txt");
		for (String s : dataList) {
			String[] dataArray = s.split(",");
			Point point = new Point();
			point.name = dataArray[0];
			point.now = dataArray[1];
			point.empty = dataArray[2];
			point.url = dataArray[3];
			point.addr = dataArray[4];
			point.lat = dataArray[5];
			point.lng = dataArray[6];
			point.dis = Double.parseDouble(dataArray[7]);
			pointList.add(point);
		}
		return pointList;
	}

	private void writeSaveData(ArrayList<String> dataList, String fileName) {
		try {
			FileOutputStream fos = openFileOutput(fileName, MODE_PRIVATE);
			DataOutputStream dos = new DataOutputStream(fos);

			// File layout is an int count followed by that many modified-UTF strings; MODE_PRIVATE
			// replaces any earlier content.
			dos.writeInt(dataList.size());
			for (String data : dataList) {
				dos.writeUTF(data);
			}
			dos.flush();
			dos.close();
		} catch (IOException exc) {
			exc.printStackTrace();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	private ArrayList<String> readSaveData(String fileName) {
		ArrayList<String> dataList = new ArrayList<String>();
		try {
			FileInputStream fis = openFileInput(fileName);
			DataInputStream dis = new DataInputStream(fis);

			// A missing file (FileNotFoundException) yields an empty list; a file cut short keeps
			// the strings read before the error.
			int size = dis.readInt();
			for (int i = 0; i < size; i++) {
				String data = dis.readUTF();
				dataList.add(data);
			}
			dis.close();
		} catch (IOException exc) {
			exc.printStackTrace();
		} catch (Exception e) {
			e.printStackTrace();
		}
		return dataList;
	}

	private void setTopBar(View topBar) {
		ImageView changeImageView = (ImageView) findViewById(R.id.changeImageView);
		ImageView commentImageView = (ImageView) findViewById(R.id.commentImageView);

		changeImageView.setOnClickListener(new View.OnClickListener() {
			public void onClick(View view) {
				// Refresh starts only when online; initData is called from nowhere else, so no
				// station data loads until this button is tapped.
				if (JieCheckNetwork.isOnline(MainActivity.this)) {
					initData();
				}
			}
		});

		commentImageView.setOnClickListener(new View.OnClickListener() {
			public void onClick(View view) {
				try {
					startActivity(new Intent(Intent.ACTION_VIEW, Uri
							.parse("market://details?id=com.brivadex.ubike")));
				} catch (ActivityNotFoundException anfe) {
					startActivity(new Intent(
							Intent.ACTION_VIEW,
							Uri.parse("http://play.google.com/store/apps/details?id=com.brivadex.ubike")));
				}
			}
		});
	}

	public void onDismissScreen(Ad ad) {
		isCloseAdStatus = true;
	}

	public void onFailedToReceiveAd(Ad ad, AdRequest.ErrorCode errorCode) {
	}

	public void onLeaveApplication(Ad ad) {
	}

	public void onPresentScreen(Ad ad) {
	}

	public void onReceiveAd(Ad ad) {
		// Only the interstitial reacts here; it is shown as soon as any load completes, including
		// the reloads requested from onResume.
		if (ad == interstitial) {
			interstitial.show();
		}
	}

	/**
	 * Created on the UI thread with the activity, so handleMessage runs there and can update
	 * progressDialog while getPointData runs on a worker.
	 */
	Handler handler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			double p = msg.getData().getDouble("PERCENT");

			if (p > 100.0) {
				progressDialog.dismiss();
			} else {
				progressDialog.setProgress((int) p);
			}
		}
	};

	protected void onResume() {
		super.onResume();

		// The first onResume after onCreate counts as 1, so a reload is requested at counts 10, 20
		// and so on. The resume that follows closing an ad is not counted.
		if(!isCloseAdStatus) {
			showAdCount++;
			if(showAdCount % 10 == 0) {
				interstitial.loadAd(new AdRequest());
			}
		} else {
			isCloseAdStatus = false;
		}
	}
	
	public void onBackPressed() {
	    AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setTitle("環騎台北");
		// The positive slot labelled 取消 only closes the dialog; the negative slot labelled 確定
		// finishes the activity.
		builder.setMessage("確定要離開嗎?")
				.setPositiveButton("取消", new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int id) {
						dialog.cancel();
					}
				})
				.setNegativeButton("確定", new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialogInterface, int id) {
						finish();
					}
				});
		builder.create().show();
	}
	
}
