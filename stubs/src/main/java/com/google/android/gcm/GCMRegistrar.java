// Stand-in for GCMRegistrar of Google's gcm.jar (Google Cloud Messaging client), which no registry serves
// and whose push service is retired. Only the members the app calls; nothing here reaches a push service.
package com.google.android.gcm;

import android.content.Context;
import android.content.SharedPreferences;

public final class GCMRegistrar {

	private static final String PREFS = "com.google.android.gcm";

	private GCMRegistrar() {
	}

	// Every device passes: there is no push service to look for.
	public static void checkDevice(Context context) {
	}

	// The id GCM gave; "" when none (no push service answers here, so none is ever given).
	public static String getRegistrationId(Context context) {
		return prefs(context).getString("regId", "");
	}

	// A real registration answers later through a GCMBaseIntentService; nothing answers here.
	public static void register(Context context, String... senderIds) {
	}

	public static void unregister(Context context) {
		prefs(context).edit().remove("regId").putBoolean("onServer", false).commit();
	}

	public static boolean isRegisteredOnServer(Context context) {
		return prefs(context).getBoolean("onServer", false);
	}

	public static void setRegisteredOnServer(Context context, boolean flag) {
		prefs(context).edit().putBoolean("onServer", flag).commit();
	}

	public static void onDestroy(Context context) {
	}

	private static SharedPreferences prefs(Context context) {
		return context.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
	}
}
