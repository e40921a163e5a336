/*
 * Login screen that returns the checked user name to its caller. onCreate presets a cancelled
 * result, makes sure the admin user exists, and fills the login field with the last successful
 * login from the global_db preferences. RegisterMe checks the name and password with userLoginOK.
 * On success it saves the name, returns it in the user extra with RESULT_OK and finishes; on
 * failure it shows an error hint and stays open.
 */
package ua.lorletor.kassir;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.text.InputType;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import ua.lorletor.kassir.db.DBConnector;

public class loginActivity extends Activity {
	private EditText inputLogin;
	private EditText inputPassword;
	private TextView serverResponse;
	private String lastLogin;
	private SharedPreferences sp;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.register);
		// Preset so that leaving the screen without a successful login reports RESULT_CANCELED to
		// the caller.
		setResult( RESULT_CANCELED );
		
		// create default user admin if not created
		DBConnector.instance(this).insertAdminIfNotCreated();
		
		// Find views
		inputLogin = (EditText) findViewById(R.id.server_login);
		inputPassword = (EditText) findViewById(R.id.server_password);
		inputPassword.setInputType( InputType.TYPE_TEXT_VARIATION_PASSWORD | InputType.TYPE_CLASS_TEXT );
		serverResponse = (TextView) findViewById(R.id.server_response);
		TextView mTitle = (TextView) findViewById(R.id.login_title);
		mTitle.setText(getString(R.string.hint_avtoriz));
		Button mEnter = (Button) findViewById(R.id.btnRegister);
		mEnter.setText(getString(R.string.hint_go));
		serverResponse.setText(getString(R.string.hint_login));

		sp = getSharedPreferences( "global_db", Context.MODE_PRIVATE);
		// Falls back to Admin when no login has been saved yet.
		lastLogin = sp.getString("lastLogin","Admin");
		inputLogin.setText(lastLogin);
	}//onCreate
	

	// When Register Me button is clicked
	public void RegisterMe(View target){
		String mUser = inputLogin.getText().toString();
		boolean loginOk = DBConnector.instance(this).userLoginOK(mUser, inputPassword.getText().toString());
		if ( loginOk ){
			SharedPreferences.Editor e = sp.edit();
			e.putString("lastLogin",mUser);
			// commit writes synchronously, so the saved name is stored before the activity
			// finishes.
			e.commit();
			// send login name to caller activity
		    Intent intent = new Intent();
		    // The caller reads the logged-in name from the user extra.
		    intent.putExtra("user", mUser);
		    setResult(RESULT_OK, intent);
		    finish();
		} else 
			serverResponse.setText(getString(R.string.hint_login_err));
			
	}
}
