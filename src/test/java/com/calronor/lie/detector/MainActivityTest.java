/*
 * Robolectric tests that drive MainActivity through launch, a press-and-hold scan run to its
 * result, an early release, the result dialog's buttons, sharing, the back key and the stored
 * vibration flag. launch() fills the shared controller and activity fields, and every helper below
 * reads activity, so a test calls launch() or assigns activity first. touch() sends raw motion
 * events to the scanner image, press() returns the dialog that touch-down opens, and awaitResult()
 * pumps the main looper until the scan's toast appears.
 */
package com.calronor.lie.detector;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.media.MediaPlayer;
import android.os.Looper;
import android.os.Vibrator;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;
import java.util.ArrayList;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowVibrator;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

	/**
	 * Kept so a test can drive the activity's lifecycle past setup, as the vibration-setting test
	 * does with pause, stop and destroy.
	 */
	ActivityController<MainActivity> controller;
	MainActivity activity;

	void launch() {
		// Robolectric's MediaPlayer plays nothing unless told about the media; a device plays the file.
		ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(3000, 0));
		// setup() runs create, start and resume, so views exist and touch listeners are attached.
		controller = Robolectric.buildActivity(MainActivity.class).setup();
		activity = controller.get();
	}

	SharedPreferences prefs() {
		// Mode 0 is Context.MODE_PRIVATE.
		return activity.getSharedPreferences(activity.getString(R.string.prefs_name), 0);
	}

	ShadowVibrator vibrator() {
		// The shadow records the last pattern and duration and whether vibration is running or was
		// cancelled.
		return shadowOf(activity.getSystemService(Vibrator.class));
	}

	ImageView image(int id) {
		return activity.findViewById(id);
	}

	int shown(int id) {
		// Reports the resource id the current drawable was created from, so tests can tell which
		// image a view shows.
		return shadowOf(image(id).getDrawable()).getCreatedFromResId();
	}

	void touch(int action) {
		// An event at time 0 and position 0,0 with no meta state, dispatched through the view so
		// its touch listener handles it.
		image(R.id.scannerImage).dispatchTouchEvent(MotionEvent.obtain(0, 0, action, 0, 0, 0));
	}

	ProgressDialog press() {
		touch(MotionEvent.ACTION_DOWN);
		// The cast assumes touch-down leaves a ProgressDialog as the newest dialog.
		return (ProgressDialog) ShadowDialog.getLatestDialog();
	}

	void awaitResult() throws InterruptedException {
		// Waits up to 20 seconds of real time in 5 ms steps, idling the main looper each round so
		// work posted from the scan thread runs; the first toast marks the result.
		for (long end = System.currentTimeMillis() + 20000; ShadowToast.getTextOfLatestToast() == null; Thread.sleep(5)) {
			assertTrue("no result", System.currentTimeMillis() < end);
			shadowOf(Looper.getMainLooper()).idle();
		}
	}

	@Test
	public void launchesWithLayout() {
		Intent launcher = RuntimeEnvironment.getApplication().getPackageManager()
				.getLaunchIntentForPackage("com.calronor.lie.detector");
		assertEquals(MainActivity.class.getName(), launcher.getComponent().getClassName());
		activity = Robolectric.buildActivity(MainActivity.class, launcher).setup().get();
		for (int id : new int[] { R.id.burgerMenu, R.id.circuitImage, R.id.scannerImage, R.id.scannerImage2 }) {
			assertTrue(image(id).isShown());
		}
		assertEquals(R.drawable.neutral_scanner, shown(R.id.scannerImage2));
	}

	@Test
	public void holdingRunsScanToResult() throws Exception {
		launch();
		ProgressDialog progress = press();
		assertTrue(progress.isShowing());
		assertNotNull(image(R.id.scannerImage2).getAnimation());
		// Holding starts the pattern 50, 50, 50.
		assertArrayEquals(new long[] { 50, 50, 50 }, vibrator().getPattern());
		// The player lives in the private field mp and is read reflectively.
		MediaPlayer player = ReflectionHelpers.getField(activity, "mp");
		assertTrue(player.isPlaying());

		awaitResult();
		assertEquals(100, progress.getProgress());
		assertEquals("Computing result IK211 using a 500 KPI compression rate...",
				shadowOf(progress).getMessage().toString());
		assertFalse(progress.isShowing());
		assertFalse(vibrator().isVibrating());
		// Once the result is in, the player field is cleared along with the dialog, vibration and
		// animation.
		assertNull(ReflectionHelpers.getField(activity, "mp"));
		assertNull(image(R.id.scannerImage2).getAnimation());

		// Either outcome is accepted; each expectation below branches on scanResultText.
		boolean truth = activity.scanResultText.equals("TRUTH");
		assertEquals("Scan result is: " + activity.scanResultText, ShadowToast.getTextOfLatestToast());
		int circuit = truth ? R.drawable.truth_circuit : R.drawable.lie_circuit;
		assertEquals(truth ? R.drawable.greentransition : R.drawable.redtransition, shown(R.id.scannerImage2));
		assertEquals(circuit, shown(R.id.circuitImage));
		Dialog result = ShadowDialog.getLatestDialog();
		assertTrue(result.isShowing());
		assertEquals(circuit, shadowOf(((ImageView) result.findViewById(R.id.imageView1)).getDrawable()).getCreatedFromResId());

		// Releasing after the result leaves the result circuit in place.
		touch(MotionEvent.ACTION_UP);
		assertEquals(circuit, shown(R.id.circuitImage));
	}

	@Test
	public void releasingEarlyCancelsScan() throws Exception {
		launch();
		ProgressDialog progress = press();
		// Taken before release so the test can wait for that thread to end.
		Thread thread = ReflectionHelpers.getField(activity, "progressThread");
		touch(MotionEvent.ACTION_UP);
		thread.join(1000);
		// The join gives the thread up to one second; idling then runs any UI work it posted.
		shadowOf(Looper.getMainLooper()).idle();

		assertFalse(thread.isAlive());
		assertFalse(progress.isShowing());
		assertTrue(vibrator().isCancelled());
		assertNull(ReflectionHelpers.getField(activity, "mp"));
		assertNull(image(R.id.scannerImage2).getAnimation());
		assertEquals(R.drawable.neutral_scanner, shown(R.id.scannerImage2));
		assertEquals(R.drawable.ready_circuit, shown(R.id.circuitImage));
		// No toast and no newer dialog show that no result was reached.
		assertNull(ShadowToast.getTextOfLatestToast());
		assertSame(progress, ShadowDialog.getLatestDialog());
	}

	@Test
	public void resultButtonsVibrateAndClose() {
		launch();
		for (int button : new int[] { R.id.introMoreButton, R.id.introCloseButton }) {
			activity.showResultDialog(false);
			Dialog dialog = ShadowDialog.getLatestDialog();
			// Cancelling first clears earlier vibration, so isVibrating reflects only the click.
			activity.getSystemService(Vibrator.class).cancel();
			dialog.findViewById(button).performClick();
			assertTrue(vibrator().isVibrating());
			assertFalse(dialog.isShowing());
		}
	}

	@Test
	public void shareButtonOffersMarketLink() {
		launch();
		ArrayList<View> share = new ArrayList<>();
		// Finds the view by its visible text and clicks the first match.
		activity.getWindow().getDecorView().findViewsWithText(share, "Share", View.FIND_VIEWS_WITH_TEXT);
		share.get(0).performClick();
		Intent chooser = shadowOf(activity).getNextStartedActivity();
		// The started intent is a chooser wrapping the ACTION_SEND intent in EXTRA_INTENT.
		Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals(Intent.ACTION_SEND, send.getAction());
		assertEquals("text/plain", send.getType());
		assertEquals("Lie Detector", send.getStringExtra(Intent.EXTRA_SUBJECT));
		assertTrue(send.getStringExtra(Intent.EXTRA_TEXT).contains(
				"https://market.android.com/details?id=com.calronor.lie.detector"));
	}

	@Test
	public void backOnlyVibrates() {
		launch();
		activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
		assertFalse(activity.isFinishing());
		// Back is consumed: the activity keeps running and vibrates for 50 ms.
		assertEquals(50, vibrator().getMilliseconds());
	}

	@Test
	public void vibrationSettingIsReadAndWrittenBack() {
		launch();
		prefs().edit().putBoolean("enable_vibrator", false).commit();
		controller.pause().stop().destroy();
		// The false written while running is replaced during teardown, so the stored flag ends up
		// true.
		assertTrue(prefs().getBoolean("enable_vibrator", false));

		// Written before the next launch, so the new activity reads false and the press and back
		// key make no vibration.
		prefs().edit().putBoolean("enable_vibrator", false).commit();
		launch();
		press();
		activity.onBackPressed();
		assertFalse(vibrator().isVibrating());
		// Ends the hold that press() began.
		touch(MotionEvent.ACTION_UP);
	}
}
