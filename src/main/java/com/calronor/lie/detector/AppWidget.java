/*
 * Home-screen widget whose button launches MainActivity. onUpdate binds the button to a broadcast
 * aimed back at this provider. onReceive treats that action-less broadcast as a tap, starts the
 * activity and rebinds the button; every other broadcast goes to the base class.
 */
package com.calronor.lie.detector;

import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.widget.RemoteViews;

public class AppWidget extends AppWidgetProvider {

	@Override
	public void onUpdate(Context context, AppWidgetManager appWidgetManager,
			int[] appWidgetIds) {

		// The explicit intent has no action set, which is how onReceive tells a tap apart from the
		// framework's widget broadcasts.
		Intent intent = new Intent(context, AppWidget.class);
		PendingIntent pending = PendingIntent.getBroadcast(context, 0, intent, 0);

		RemoteViews views = new RemoteViews(context.getPackageName(),
				R.layout.widget_button_layout);

		views.setOnClickPendingIntent(R.id.widget_button, pending);

		appWidgetManager.updateAppWidget(appWidgetIds, views);
	}

	@Override
	public void onReceive(Context context, Intent intent) {

		// A null action marks a button tap; framework broadcasts carry an action and go to super,
		// which routes update broadcasts to onUpdate.
		if (intent.getAction() == null) {
			try {
				updateWidget(context);
			} catch (InterruptedException e) {
				e.printStackTrace();
			}

		} else {
			super.onReceive(context, intent);
		}
	}

	// this method is responsible for updating the app widget
	private void updateWidget(Context context) throws InterruptedException {

		// construct Intent and PendingIntent
		Intent intent = new Intent(context, AppWidget.class);
		PendingIntent pending = PendingIntent.getBroadcast(context, 0, intent, 0);

		// add a clickListener
		RemoteViews views = new RemoteViews(context.getPackageName(),
				R.layout.widget_button_layout);
		views.setOnClickPendingIntent(R.id.widget_button, pending);

		// start MainActivity
		Intent i = new Intent(context, MainActivity.class);
		// The receiver's context is not an activity, so starting one from it needs a new task.
		i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		context.startActivity(i);

		// update widget using RemoteViews instance
		AppWidgetManager manager = AppWidgetManager.getInstance(context);
		// No widget ids are at hand here, so updating by ComponentName applies the views to every
		// instance of this provider.
		manager.updateAppWidget(new ComponentName(context, this.getClass()), views);
	}
}
