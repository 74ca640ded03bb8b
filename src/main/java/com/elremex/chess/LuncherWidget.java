package com.elremex.chess;

import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.Context;
import android.content.Intent;
import android.widget.RemoteViews;

public class LuncherWidget extends AppWidgetProvider{
	
	public void onUpdate(Context context, AppWidgetManager appWidgetManager,
			int[] appWidgetIds) {
		// Get the number of widgets
		final int N = appWidgetIds.length;
		// Build the widget update
		RemoteViews updateViews = buildUpdate(context, -1);
		// Every widget instance gets the same views and launch intent, built once before the loop.
		for (int i = 0; i < N; i++) {
			int appWidgetId = appWidgetIds[i];
			appWidgetManager.updateAppWidget(appWidgetId, updateViews);
		}
	}
	

	/**
	 * appWidgetId only reaches getLaunchPendingIntent, which does not put it into the intent. Any
	 * value, including -1, gives the same result.
	 */
	static RemoteViews buildUpdate(Context context, int appWidgetId) {
		RemoteViews updateViews = new RemoteViews(context.getPackageName(),
					R.layout.widget);
		updateViews.setOnClickPendingIntent(R.id.btn, getLaunchPendingIntent(context, appWidgetId));
		return updateViews;
	}
	
	/**
	 * Gets PendingIntent used for launching the main activity.
	 * 
	 * @param context A suitable context
	 * @param appWidgetId The widget id
	 */
	private static PendingIntent getLaunchPendingIntent(Context context, int appWidgetId) {
		Intent launchIntent = new Intent();
		launchIntent.setClass(context, MainActivity.class);
		launchIntent.addCategory(Intent.CATEGORY_LAUNCHER);
		launchIntent.setAction(Intent.ACTION_MAIN);
		// The intent and request code are the same on every call. FLAG_CANCEL_CURRENT therefore
		// replaces the one shared PendingIntent each time.
		return PendingIntent.getActivity(context, 0 /* no requestCode */,
				launchIntent, PendingIntent.FLAG_CANCEL_CURRENT);
	}
}
