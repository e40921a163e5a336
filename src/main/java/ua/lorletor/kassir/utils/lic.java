package ua.lorletor.kassir.utils;

import android.content.Context;
import android.content.SharedPreferences;
import android.provider.Settings;

/**
 * The licence: what the licence server granted for this device (its pin and the device id).
 */
public final class lic {

	private static final String FILE = "lic_db";

	private static String deviceId(Context context) {
		return Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
	}

	// сохраняет лицензию, полученную для этого устройства
	public static synchronized boolean setlic1(Context context, String pin) {
		String id = deviceId(context);
		if (id == null || pin == null || pin.length() != 9)
			return false;
		return context.getSharedPreferences(FILE, Context.MODE_PRIVATE).edit()
				.putString("pin", pin).putString("device", id).commit();
	}

	public static synchronized boolean checkLic1(Context context) {
		SharedPreferences sp = context.getSharedPreferences(FILE, Context.MODE_PRIVATE);
		String pin = sp.getString("pin", "");
		String id = deviceId(context);
		return pin.length() == 9 && id != null && id.equals(sp.getString("device", null));
	}
}
