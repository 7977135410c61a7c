/*
 * Robolectric tests of MainActivity's start-up notice, rating link, exit question and ad timing,
 * and of the JieAlert dialog helpers. Each test builds the activity through setup, which runs
 * create, start and resume. It then drives dialogs by clicking their buttons and drains the main
 * looper with idle before asserting. Store links are checked through the data of the next started
 * activity: once with the default package manager, and once after noMarket leaves only an http
 * browser to resolve them.
 */
package com.brivadex.ubike;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.app.Dialog;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.widget.LinearLayout;

import com.google.ads.AdView;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

	/**
	 * Prefixes of the two store links; the expected package name is appended to each in the
	 * assertions.
	 */
	private static final String MARKET = "market://details?id=", WEB = "http://play.google.com/store/apps/details?id=";

	static void idle() {
		shadowOf(Looper.getMainLooper()).idle();
	}

	static void click(Dialog dialog, int button) {
		((AlertDialog) dialog).getButton(button).performClick();
		// Draining the looper lets the listener and dismissal work posted by the click run before
		// the caller asserts.
		idle();
	}

	/** Leaves only a web browser: no market handler. */
	private static void noMarket() {
		Application app = RuntimeEnvironment.getApplication();
		// With checkActivities on, starting an intent that no activity resolves throws, so a
		// market link can no longer open and the activity has to use the web link.
		shadowOf(app).checkActivities(true);
		ComponentName browser = new ComponentName("browser", "browser.Main");
		IntentFilter filter = new IntentFilter(Intent.ACTION_VIEW);
		filter.addCategory(Intent.CATEGORY_DEFAULT);
		filter.addDataScheme("http");
		// Registers a browser activity whose filter takes VIEW intents with the http scheme only,
		// so the web link resolves and the market one does not.
		shadowOf(app.getPackageManager()).addActivityIfNotPresent(browser);
		shadowOf(app.getPackageManager()).addIntentFilterForActivity(browser, filter);
	}

	private static String opened(MainActivity activity) {
		// getNextStartedActivity takes the intent off the queue, so each call sees the next start.
		return shadowOf(activity).getNextStartedActivity().getDataString();
	}

	@Test
	public void noticeCannotBeCancelledAndSendsToTheNewApp() {
		MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
		AlertDialog notice = ShadowAlertDialog.getLatestAlertDialog();
		assertTrue(notice.isShowing());
		assertTrue(shadowOf(notice).getMessage().toString().startsWith("本APP已不再維護更新"));
		// Because the notice cannot be cancelled, back cannot close it; only its neutral button
		// leaves, finishing the activity and opening the new app's page.
		assertFalse(shadowOf(notice).isCancelable());
		click(notice, AlertDialog.BUTTON_NEUTRAL);
		assertTrue(activity.isFinishing());
		assertEquals(MARKET + "com.brivadex.taipeiubike", opened(activity));

		// From here on the market link cannot resolve, so the activity built next must open the
		// web address instead.
		noMarket();
		activity = Robolectric.buildActivity(MainActivity.class).setup().get();
		click(ShadowAlertDialog.getLatestAlertDialog(), AlertDialog.BUTTON_NEUTRAL);
		assertEquals(WEB + "com.brivadex.taipeiubike", opened(activity));
	}

	@Test
	public void rateOpensTheAppsOwnPage() {
		MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
		activity.findViewById(R.id.commentImageView).performClick();
		assertEquals(MARKET + "com.brivadex.ubike", opened(activity));

		// The change applies to the activity that is already built, because resolution is checked
		// at each start.
		noMarket();
		activity.findViewById(R.id.commentImageView).performClick();
		assertEquals(WEB + "com.brivadex.ubike", opened(activity));
	}

	@Test
	public void backAsksBeforeLeaving() {
		MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
		activity.onBackPressed();
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("確定要離開嗎?", shadowOf(dialog).getMessage().toString());
		// The positive button only closes the dialog; the negative one finishes the activity.
		click(dialog, AlertDialog.BUTTON_POSITIVE);
		assertFalse(dialog.isShowing());
		assertFalse(activity.isFinishing());

		activity.onBackPressed();
		click(ShadowAlertDialog.getLatestAlertDialog(), AlertDialog.BUTTON_NEGATIVE);
		assertTrue(activity.isFinishing());
	}

	@Test
	public void adsShowAtStartAndOnEveryTenthResume() {
		ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
		LinearLayout adLayout = controller.get().findViewById(R.id.adLayout);
		assertTrue(adLayout.getChildAt(0) instanceof AdView);
		Dialog ad = ShadowDialog.getLatestDialog();
		// The interstitial shows as a plain Dialog rather than an AlertDialog, which tells it
		// apart from the notice.
		assertFalse(ad instanceof AlertDialog);
		assertTrue(ad.isShowing());

		ad.dismiss();
		idle();
		for (int resume = 1; resume <= 9; resume++) { // the first, right after the ad, is not counted
			controller.pause().resume();
			idle();
		}
		// Nine counted resumes leave the same dialog as the latest, so no new ad has been shown
		// yet.
		assertSame(ad, ShadowDialog.getLatestDialog());
		// This tenth counted resume must bring a fresh ad dialog.
		controller.pause().resume();
		idle();
		assertNotSame(ad, ShadowDialog.getLatestDialog());
		assertTrue(ShadowDialog.getLatestDialog().isShowing());
	}

	@Test
	public void dialogHelpersReportTheChosenLabel() {
		MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
		List<String> said = new ArrayList<>();
		// Each event is recorded as the button constant joined to its label, or as cancel, so the
		// list below fixes both the order and which label each button carries.
		JieAlert.OnJieAlertListener listener = new JieAlert.OnJieAlertListener() {
			public void onClick(int which, String button) {
				said.add(which + button);
			}

			public void onCancel() {
				said.add("cancel");
			}
		};
		JieAlert.showConfirm(activity, "?", false, listener);
		click(ShadowAlertDialog.getLatestAlertDialog(), AlertDialog.BUTTON_POSITIVE);
		JieAlert.showConfirm(activity, "?", false, listener);
		click(ShadowAlertDialog.getLatestAlertDialog(), AlertDialog.BUTTON_NEGATIVE);
		JieAlert.showItems(activity, "t", new String[] { "a", "b" }, true, listener);
		// An item click reports the item's index and text, here 1 and b.
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1);
		JieAlert.showItems(activity, "t", new String[] { "a" }, true, listener);
		// Back on a cancelable list dialog reaches onCancel once the looper has run.
		ShadowAlertDialog.getLatestAlertDialog().onBackPressed();
		idle();
		assertEquals(List.of(AlertDialog.BUTTON_POSITIVE + "取消", AlertDialog.BUTTON_NEGATIVE + "確定", "1b", "cancel"), said);

		JieAlert.showTip(activity, "tip");
		assertEquals("tip", ShadowToast.getTextOfLatestToast());
		JieAlert.show(activity, "message");
		// close dismisses the dialog opened by show, which is also the latest alert.
		JieAlert.close();
		assertFalse(ShadowAlertDialog.getLatestAlertDialog().isShowing());
	}
}
