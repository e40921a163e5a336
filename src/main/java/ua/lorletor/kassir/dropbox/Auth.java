package ua.lorletor.kassir.dropbox;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;

import com.dropbox.client2.DropboxAPI;
import com.dropbox.client2.android.AndroidAuthSession;

import ua.lorletor.kassir.R;

/**
 * Links the Dropbox account. The token is kept in the prefs file "dropbox", and getMAPI rebuilds the
 * session from it for the scheduled uploads.
 */
public class Auth extends Activity {

	// Folder of the app in Dropbox; callers add "/Backup/" or "/Reports/".
	public static final String ROOT_DIR = "/89Account";

	private static final String PREFS = "dropbox";
	private static final String TOKEN = "token";

	private DropboxAPI<AndroidAuthSession> mApi;
	private Button mButton;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.dropauth);
		mApi = getMAPI(this);
		mButton = (Button) findViewById(R.id.auth_button);
		mButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				mApi.getSession().startOAuth2Authentication(Auth.this);
				finishAuth();
			}
		});
	}

	@Override
	protected void onResume() {
		super.onResume();
		// Back from the Dropbox sign-in page
		finishAuth();
	}

	private void finishAuth() {
		AndroidAuthSession session = mApi.getSession();
		if (session.authenticationSuccessful()) {
			session.finishAuthentication();
			getSharedPreferences(PREFS, MODE_PRIVATE).edit()
					.putString(TOKEN, session.getOAuth2AccessToken()).commit();
		}
		if (session.isLinked()) {
			mButton.setText("Dropbox подключен");
			mButton.setEnabled(false);
		}
	}

	public static DropboxAPI<AndroidAuthSession> getMAPI(Context context) {
		SharedPreferences prefs = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
		AndroidAuthSession session = new AndroidAuthSession();
		session.setOAuth2AccessToken(prefs.getString(TOKEN, null));
		return new DropboxAPI<AndroidAuthSession>(session);
	}
}
