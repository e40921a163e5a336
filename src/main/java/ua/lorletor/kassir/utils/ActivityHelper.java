package ua.lorletor.kassir.utils;

import android.app.Activity;

/**
 * The screen that shows a list now: its adapters start pickers and dialogs through it.
 */
public final class ActivityHelper {

	private static Activity sActivity;
	private static OtborAdapter sAdapter;

	public static void setActivity(Activity activity) {
		sActivity = activity;
	}

	public static Activity getActivity() {
		return sActivity;
	}

	public static void setAdapter(OtborAdapter adapter) {
		sAdapter = adapter;
	}
}
