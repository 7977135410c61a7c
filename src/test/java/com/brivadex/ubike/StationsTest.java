/*
 * Robolectric tests of the station list. They cover refreshing against a local StationSite,
 * refreshing with no network, no location or a site that is down, and how DataAdapter colours and
 * labels a row. locateAt plants a GPS fix in the shadow LocationManager. refresh taps the refresh
 * icon and polls the main looper until the list's adapter changes. rows reads each row back as
 * pipe-joined texts, so the tests compare plain strings.
 */
package com.brivadex.ubike;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.location.Location;
import android.location.LocationManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;
import android.widget.ImageView;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;
import android.view.View;

import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class StationsTest {

	static void locateAt(Context context, double lat, double lng) {
		Location location = new Location(LocationManager.GPS_PROVIDER);
		location.setLatitude(lat);
		location.setLongitude(lng);
		LocationManager manager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
		// Enabling GPS matters as much as the fix, since JieGPSTracker only reads providers that
		// are enabled.
		shadowOf(manager).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
		shadowOf(manager).setLastKnownLocation(LocationManager.GPS_PROVIDER, location);
	}

	/** Taps refresh and waits until the list gets its new adapter, or the progress dialogs end without one. */
	static ListView refresh(MainActivity activity) throws InterruptedException {
		ListView listView = activity.findViewById(R.id.listView);
		ListAdapter before = listView.getAdapter();
		activity.findViewById(R.id.changeImageView).performClick();
		// The refresh finishes asynchronously, so this polls at most 200 times, 50 ms apart (about
		// 10 seconds). It also stops once the latest dialog closes, which covers a refresh that
		// ends without a new adapter.
		for (int wait = 0; wait < 200 && listView.getAdapter() == before
				&& ShadowDialog.getLatestDialog().isShowing(); wait++) {
			Thread.sleep(50);
			shadowOf(Looper.getMainLooper()).idle();
		}
		return listView;
	}

	/** Each row's texts: name|bikes|free slots|distance|address. */
	static List<String> rows(ListView listView) {
		List<String> rows = new ArrayList<>();
		for (int i = 0; i < listView.getAdapter().getCount(); i++) {
			// A null convertView makes the adapter inflate a fresh row each time.
			View row = listView.getAdapter().getView(i, null, listView);
			StringBuilder texts = new StringBuilder();
			for (int id : new int[] { R.id.nameTextView, R.id.nowTextView, R.id.emptyTextView, R.id.disTextView,
					R.id.addrTextView }) {
				// The separator goes before every text except the first.
				texts.append(texts.length() == 0 ? "" : "|").append(((TextView) row.findViewById(id)).getText());
			}
			rows.add(texts.toString());
		}
		return rows;
	}

	private static String latestProgress() {
		// Assumes the latest dialog is a ProgressDialog; its message shows which refresh path ran
		// last.
		return shadowOf((ProgressDialog) ShadowDialog.getLatestDialog()).getMessage().toString();
	}

	@Test
	public void refreshListsStationsNearestFirstThenUpdatesTheirCounts() throws Exception {
		Path data = Files.createTempFile("stations", ".txt");
		// The test works on a temporary copy because it rewrites the counts later, and StationSite
		// rereads its file on every request.
		Files.copy(Paths.get("stubs/site/stations.txt"), data, java.nio.file.StandardCopyOption.REPLACE_EXISTING);
		StationSite site = new StationSite(data);
		try {
			MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
			locateAt(activity, 25.0330, 121.5654);
			// The expected order runs by distance from the planted point. The last row shows that
			// a farther station has no walking time: 0.20 km gives 2 min and 1.20 km gives 18 min,
			// but 6.01 km gives the distance alone.
			List<String> first = List.of(
					"世貿二館|0|0|距離0.20公里，步行約2分|位置：松廉路/信義路五段(西北側)",
					"市民廣場|30|0|距離0.46公里，步行約6分|位置：市府路/松壽路(西北側)",
					"台北市政府|0|40|距離0.52公里，步行約7分|位置：市府路45號(台北市政府東門)",
					"捷運市政府站(3號出口)|12|28|距離0.90公里，步行約13分|位置：忠孝東路/松仁路(東南側)",
					"捷運國父紀念館站(2號出口)|8|22|距離1.20公里，步行約18分|位置：忠孝東路四段/光復南路口(西南側)",
					"台北市立美術館|15|15|距離6.01公里|位置：中山北路三段181號(東北側)");
			assertEquals(first, rows(refresh(activity)));
			// The first and second refreshes end on different progress messages, and both saved
			// files exist after the first; this shows that a refresh takes another path once the
			// station list has been saved.
			assertEquals("發現新站點！正在更新中...", latestProgress());
			assertTrue(activity.getFileStreamPath("pointURL.txt").exists());
			assertTrue(activity.getFileStreamPath("pointList.txt").exists());

			// The replacements target the bike and free-slot fields. The expected rows assume they
			// hit only the stations at index 0 and 3, and the order stays the same because
			// distances are unchanged.
			Files.writeString(data, Files.readString(data).replace(",0,0", ",3,27").replace(",12,28", ",0,40"));
			List<String> second = new ArrayList<>(first);
			second.set(0, first.get(0).replace("|0|0|", "|3|27|"));
			second.set(3, first.get(3).replace("|12|28|", "|0|40|"));
			assertEquals(second, rows(refresh(activity)));
			assertEquals("更新站點資料中...", latestProgress());

			// Distances are taken from the location at each refresh, so moving to the museum must
			// bring it to the top at 0.00 km.
			locateAt(activity, 25.0724, 121.5246); // at the museum
			List<String> moved = rows(refresh(activity));
			assertTrue(moved.get(0).startsWith("台北市立美術館|15|15|距離0.00公里"));

			Path saved = activity.getFileStreamPath("pointList.txt").toPath();
			byte[] kept = Files.readAllBytes(saved);
			// With the site stopped, a refresh must keep the rows it had, show the network-check
			// toast and leave pointList.txt byte for byte as it was.
			site.stop();
			assertEquals(moved, rows(refresh(activity)));
			assertEquals("請檢查網路連線！", ShadowToast.getTextOfLatestToast());
			assertArrayEquals(kept, Files.readAllBytes(saved));
		} finally {
			// stop runs again here so that the server ends even when an assertion fails.
			site.stop();
		}
	}

	@Test
	public void refreshFailsQuietlyOfflineAndWithAMessageWhenTheSiteIsDown() throws Exception {
		// Starting and at once stopping a site leaves the proxy properties pointing at a closed
		// port, so every station request in this test fails.
		new StationSite(Paths.get("stubs/site/stations.txt")).stop();
		MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
		ConnectivityManager connectivity = (ConnectivityManager) activity
				.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo online = connectivity.getActiveNetworkInfo();
		// A null active network means offline; the assertions show that refresh then opens no
		// dialog and sets no adapter.
		shadowOf(connectivity).setActiveNetworkInfo(null);
		Dialog latest = ShadowDialog.getLatestDialog();
		activity.findViewById(R.id.changeImageView).performClick();
		assertEquals(latest, ShadowDialog.getLatestDialog());
		assertNull(((ListView) activity.findViewById(R.id.listView)).getAdapter());

		shadowOf(connectivity).setActiveNetworkInfo(online);
		// No fix was planted, so the location settings alert is expected, and the site being down
		// brings the toast and an empty list.
		ListView listView = refresh(activity); // no location and the site down
		boolean settingsAlert = false;
		// All shown dialogs are searched because the settings alert need not be the latest one.
		for (Dialog dialog : ShadowDialog.getShownDialogs()) {
			settingsAlert |= "定位設定".equals(shadowOf(dialog).getTitle());
		}
		assertTrue(settingsAlert);
		assertEquals("請檢查網路連線！", ShadowToast.getTextOfLatestToast());
		assertEquals(0, listView.getAdapter().getCount());
	}

	@Test
	public void rowShowsAvailabilityAndDistance() {
		MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
		// Each case is bikes, free slots and distance in km. The distance texts show that 0.37 km
		// gets a walking time of 5 min, 5 and 10 km show only the distance, and 12 km is capped as
		// over 10 km.
		String[][] cases = { { "3", "5", "0.37" }, { "0", "0", "5" }, { "0", "5", "10" }, { "3", "0", "12" } };
		int[] icons = { R.drawable.green_icon, R.drawable.gray_icon, R.drawable.orange_icon, R.drawable.red_icon };
		// A zero bike count turns that text red, a zero slot count turns its text red, and both
		// zero turn both gray; the icons follow the same four cases.
		int[][] colours = { { R.color.green, R.color.green }, { R.color.gray, R.color.gray },
				{ R.color.red, R.color.green }, { R.color.green, R.color.red } };
		String[] distances = { "距離0.37公里，步行約5分", "距離5.00公里", "距離10.00公里", "距離超過10公里" };
		ArrayList<Point> points = new ArrayList<>();
		for (String[] c : cases) {
			Point point = new Point();
			point.now = c[0];
			point.empty = c[1];
			point.dis = Double.parseDouble(c[2]);
			points.add(point);
		}
		DataAdapter adapter = new DataAdapter(activity, points);
		for (int i = 0; i < cases.length; i++) {
			View row = adapter.getView(i, null, null);
			// getCreatedFromResId tells which drawable resource the icon was loaded from.
			assertEquals(icons[i], shadowOf(((ImageView) row.findViewById(R.id.iconImageView)).getDrawable()).getCreatedFromResId());
			assertEquals(activity.getColor(colours[i][0]), ((TextView) row.findViewById(R.id.nowTextView)).getCurrentTextColor());
			assertEquals(activity.getColor(colours[i][1]), ((TextView) row.findViewById(R.id.emptyTextView)).getCurrentTextColor());
			assertEquals(distances[i], ((TextView) row.findViewById(R.id.disTextView)).getText().toString());
		}
	}
}
