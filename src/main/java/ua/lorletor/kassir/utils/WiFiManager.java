package ua.lorletor.kassir.utils;

import android.content.Context;
import android.net.wifi.WifiManager;

import ua.lorletor.kassir.Config;

/**
 * Switches Wi-Fi on and off for an upload (through the running home screen).
 */
public final class WiFiManager {

	public static void turnOnWiFi() {
		setWiFi(true);
	}

	public static void turnOfWiFi() {
		setWiFi(false);
	}

	@SuppressWarnings("deprecation")
	private static void setWiFi(boolean on) {
		if (Config.globContext == null)
			return;
		WifiManager wm = (WifiManager) Config.globContext.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
		wm.setWifiEnabled(on);
	}
}
