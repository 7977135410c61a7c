package com.brivadex.ubike;

import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;

import java.nio.file.Paths;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

/**
 * The start (see the README): MainActivity under Robolectric with the stand-in station site of
 * stubs/site. Prints the notice, then taps refresh behind it and prints the station list.
 */
@RunWith(RobolectricTestRunner.class)
public class Start {

	@Test
	public void start() throws Exception {
		StationSite site = new StationSite(Paths.get("stubs/site/stations.txt"));
		MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
		AlertDialog notice = ShadowAlertDialog.getLatestAlertDialog();
		System.out.println("[" + shadowOf(notice).getTitle() + "] " + shadowOf(notice).getMessage() + " ["
				+ notice.getButton(AlertDialog.BUTTON_NEUTRAL).getText() + "]");
		StationsTest.locateAt(activity, 25.0330, 121.5654);
		for (String row : StationsTest.rows(StationsTest.refresh(activity))) {
			System.out.println(row);
		}
		site.stop();
	}
}
