/*
 * Displays the userrights layout, opened from UserObjActivity with the user's name in the
 * mUserName extra.
 */
package ua.lorletor.kassir;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

public class UserRightsActivity extends Activity {
	Intent intent;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.userrights);
		intent = getIntent();
		intent.getStringExtra("mUserName");
		
	}//onCreate
	

}//class
