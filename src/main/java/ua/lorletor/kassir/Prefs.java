package ua.lorletor.kassir;

import android.os.Bundle;
import android.preference.PreferenceActivity;

/**
 * Settings screen; the keys are read from the default SharedPreferences.
 */
public class Prefs extends PreferenceActivity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		addPreferencesFromResource(R.xml.settings);
	}
}
