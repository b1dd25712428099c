/*
 * Robolectric tests for the burger menu's four items and for the home-screen widget. choose()
 * opens the menu afresh each time and clicks one position, and started() pops the next activity
 * intent the activity launched. The widget test replaces AppWidgetManager's service with a proxy
 * that records provider-wide updates, then taps the widget's button and checks both the started
 * intent and the recorded update.
 */
package com.calronor.lie.detector;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.appwidget.AppWidgetManager;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.Looper;
import android.os.Vibrator;
import android.webkit.WebView;
import android.widget.CheckBox;
import android.widget.RemoteViews;
import com.android.internal.appwidget.IAppWidgetService;
import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.List;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAppWidgetManager;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class MenuAndWidgetTest {

	/**
	 * JUnit builds a new instance for each test, so every test starts with a freshly set-up
	 * activity.
	 */
	MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();

	/** Taps the burger menu and picks the context menu's item at this position. */
	AlertDialog choose(int position) {
		activity.findViewById(R.id.burgerMenu).performClick();
		// The cast assumes the menu shows as an AlertDialog.
		AlertDialog menu = (AlertDialog) ShadowDialog.getLatestDialog();
		shadowOf(menu.getListView()).performItemClick(position);
		// Idling lets work that the item's handler posted run before the test checks it.
		shadowOf(Looper.getMainLooper()).idle();
		return menu;
	}

	Intent started() {
		// Consumes the intent, so repeated calls return later ones, or null when none was started.
		return shadowOf(activity).getNextStartedActivity();
	}

	@Test
	public void menuListsItsItems() {
		// Position 0 also opens the Vibrations dialog, but the menu's list is still read.
		AlertDialog menu = choose(0);
		String[] titles = { "Vibrations", "Share", "Privacy", "Rate" };
		assertEquals(titles.length, menu.getListView().getCount());
		for (int i = 0; i < titles.length; i++) {
			assertEquals(titles[i], menu.getListView().getItemAtPosition(i).toString());
		}
	}

	@Test
	public void vibrationsDialogStoresChoice() {
		choose(0);
		CheckBox box = ShadowDialog.getLatestDialog().findViewById(R.id.vibrationsCheckbox);
		assertTrue(box.isChecked());
		box.performClick();
		// One click unchecks the box and at once stores false.
		assertFalse(activity.getSharedPreferences("lie_detector_prefs", 0).getBoolean("enable_vibrator", true));

		activity.getSystemService(Vibrator.class).cancel();
		activity.onBackPressed();
		// With the flag false, the back key no longer vibrates.
		assertFalse(shadowOf(activity.getSystemService(Vibrator.class)).isVibrating());

		choose(0);
		// Reopening the dialog reads the stored false.
		assertFalse(((CheckBox) ShadowDialog.getLatestDialog().findViewById(R.id.vibrationsCheckbox)).isChecked());
	}

	@Test
	public void shareItemSendsStoreLink() {
		choose(1);
		Intent send = started().getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals(Intent.ACTION_SEND, send.getAction());
		assertEquals("text/plain", send.getType());
		assertTrue(send.getStringExtra(Intent.EXTRA_TEXT).endsWith(activity.getString(R.string.http_market_link)));
	}

	@Test
	public void privacyItemShowsBundledPage() throws Exception {
		choose(2);
		PrivacyActivity privacy = Robolectric.buildActivity(PrivacyActivity.class, started()).setup().get();
		WebView web = privacy.findViewById(R.id.simpleWebView);
		assertEquals("file:///android_asset/privacy.html", shadowOf(web).getLastLoadedUrl());
		// Opening the asset throws if the page is not bundled.
		privacy.getAssets().open("privacy.html").close();
	}

	@Test
	public void rateItemOpensMarketOnlyWhenHandled() {
		choose(3);
		// With nothing able to handle the market link, the Rate item starts no activity.
		assertNull(started());

		Intent market = new Intent(Intent.ACTION_VIEW, Uri.parse(activity.getString(R.string.market_link)));
		ResolveInfo store = new ResolveInfo();
		store.activityInfo = new ActivityInfo();
		store.activityInfo.packageName = "store";
		store.activityInfo.name = "store.Main";
		// Registering a handler for that exact intent makes it resolve, so the second tap starts
		// it.
		shadowOf(activity.getPackageManager()).addResolveInfoForIntent(market, store);
		choose(3);
		Intent rate = started();
		assertEquals(Intent.ACTION_VIEW, rate.getAction());
		assertEquals(market.getData(), rate.getData());
	}

	@Test
	public void widgetTapStartsAppAndUpdatesAllWidgets() {
		Application app = RuntimeEnvironment.getApplication();
		AppWidgetManager manager = AppWidgetManager.getInstance(app);
		// Robolectric's widget host drops provider-wide updates, so the service records them here.
		List<Object[]> updates = new ArrayList<>();
		// The proxy stands in for the widget service: calls other than updateAppWidgetProvider are
		// dropped and all return null.
		ReflectionHelpers.setField(manager, "mService", Proxy.newProxyInstance(getClass().getClassLoader(),
				new Class<?>[] { IAppWidgetService.class }, (proxy, method, args) -> {
					if (method.getName().equals("updateAppWidgetProvider")) {
						updates.add(args);
					}
					return null;
				}));
		ShadowAppWidgetManager widgets = shadowOf(manager);
		// Creates one widget instance bound to the AppWidget provider and this layout.
		int id = widgets.createWidget(AppWidget.class, R.layout.widget_button_layout);
		widgets.getViewFor(id).findViewById(R.id.widget_button).performClick();
		shadowOf(Looper.getMainLooper()).idle();

		Intent start = shadowOf(app).getNextStartedActivity();
		assertEquals(MainActivity.class.getName(), start.getComponent().getClassName());
		// NEW_TASK is required when an activity is started from a non-activity context.
		assertTrue((start.getFlags() & Intent.FLAG_ACTIVITY_NEW_TASK) != 0);
		// The first recorded update carries the provider's ComponentName and then the RemoteViews
		// it sent.
		assertEquals(new ComponentName(app, AppWidget.class), updates.get(0)[0]);
		assertEquals(R.layout.widget_button_layout, ((RemoteViews) updates.get(0)[1]).getLayoutId());
	}
}
