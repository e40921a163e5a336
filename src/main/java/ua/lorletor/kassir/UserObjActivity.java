/*
 * Form for adding a user or changing an existing user's password, reusing the register layout. The
 * boolean extra Addnew picks the mode: false edits the user named by the mUserName extra with the
 * login field locked, true creates a new one. RegisterMe checks the input and asks for
 * confirmation on an empty password before SaveToDb writes through createUpdateUser. A successful
 * add switches the screen into edit mode for the new user, and the rules button opens
 * UserRightsActivity with mUserName.
 */
package ua.lorletor.kassir;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.text.InputType;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import ua.lorletor.kassir.db.DBConnector;

public class UserObjActivity extends Activity {
	Intent intent;
	Context mContext;
	Button btnRules;
	Button btnRegister;
	private EditText inputLogin;
	private EditText inputPassword;
	private EditText repeatPassword;
	private TextView serverResponse;
	/**
	 * True while the screen creates a user; set to false after a successful insert so that later
	 * saves update instead.
	 */
	private boolean isNew;
	/**
	 * User name handed to UserRightsActivity; null in add mode until an insert succeeds.
	 */
	private String mUserName;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.register);
		mContext = this;
		
		// Find views
		inputLogin = (EditText) findViewById(R.id.server_login);
		inputPassword = (EditText) findViewById(R.id.server_password);
		// The password variation together with the text class masks the typed characters.
		inputPassword.setInputType( InputType.TYPE_TEXT_VARIATION_PASSWORD | InputType.TYPE_CLASS_TEXT );
		repeatPassword = (EditText) findViewById(R.id.server_repeatpassword);
		repeatPassword.setInputType( InputType.TYPE_TEXT_VARIATION_PASSWORD | InputType.TYPE_CLASS_TEXT );
		repeatPassword.setVisibility(View.VISIBLE);
		serverResponse = (TextView) findViewById(R.id.server_response);
		btnRules = (Button) findViewById(R.id.btnRyles);
		btnRules.setText(getString(R.string.act_changerules));
		btnRegister = (Button) findViewById(R.id.btnRegister);
		TextView mTitle = (TextView) findViewById(R.id.login_title);
		mTitle.setText("");


		intent = getIntent();
		isNew = intent.getBooleanExtra("Addnew", false);
		mUserName = intent.getStringExtra("mUserName");
		
		if ( !isNew )
		{
			inputLogin.setText( mUserName );
			inputLogin.setEnabled(false);
			// The rules button is shown in edit mode, and after a successful add.
			btnRules.setVisibility(View.VISIBLE);
			btnRegister.setText(getString(R.string.act_changepass));
		}
		else 
		{
			btnRegister.setText(getString(R.string.act_add));
		}

		btnRules.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				Intent intent = new Intent(mContext,UserRightsActivity.class);
				intent.putExtra("mUserName", mUserName);
				startActivity(intent);
			}
		});
		
	}//onCreate
	

	// When Register Me button is clicked
	public void RegisterMe(View target){
		// Checks run in this order: empty login, mismatched passwords, then empty password; for
		// example login a with both passwords empty passes the match check and reaches the
		// confirmation dialog.
		if (inputLogin.getText().toString().length() <= 0)
		{
			Toast.makeText(this, getString(R.string.act_loginempty), Toast.LENGTH_SHORT).show();
		}
		else
		if (!inputPassword.getText().toString().equals(repeatPassword.getText().toString()))
		{
			Toast.makeText(this, getString(R.string.act_passnomatch), Toast.LENGTH_SHORT).show();
		}
		else
		if ( inputPassword.getText().toString().length() <= 0 )
		{
			// An empty password is saved only after Yes; No closes the dialog without saving.
			AlertDialog.Builder builder = new AlertDialog.Builder(mContext);
			builder.setMessage( getString(R.string.act_setfreepass) )
			          .setCancelable(false)
			          .setPositiveButton("Yes", new DialogInterface.OnClickListener() {
			              public void onClick(DialogInterface dialog, int id) {
			        	  			SaveToDb();
			              }
			          })
			          .setNegativeButton("No", new DialogInterface.OnClickListener() {
			              public void onClick(DialogInterface dialog, int id) {
			              }
			          });
			AlertDialog alert = builder.create();
			alert.show();
		}
		else
			SaveToDb();
		
	}
	

	public void SaveToDb(){
		if (isNew)
		{	// new user
			// The third argument true asks for a new user; -1 reports failure.
			long mId = DBConnector.instance(this).createUpdateUser(inputLogin.getText().toString(), inputPassword.getText().toString(), true);
			if (mId == -1)
				serverResponse.setText("Error for insert");
			else
			{
				serverResponse.setText("OK!");
				// After an insert the login is locked and the form switches to password change, so
				// pressing the button again updates this user rather than inserting a second one.
				mUserName = inputLogin.getText().toString();
				inputLogin.setEnabled(false);
				inputPassword.setText("");
				repeatPassword.setText("");
				isNew = false;
				btnRules.setVisibility(View.VISIBLE);
				btnRegister.setText(getString(R.string.act_changepass));
			}
		}
		else
		{	// update user
			// The third argument false updates the user named in the locked login field.
			long mId = DBConnector.instance(this).createUpdateUser(inputLogin.getText().toString(), inputPassword.getText().toString(), false);
			if (mId == -1)
				serverResponse.setText("Error for update");
			else
			{
				serverResponse.setText("OK!");
				inputPassword.setText("");
				repeatPassword.setText("");
			}
		}
	}//SaveToDb

}
