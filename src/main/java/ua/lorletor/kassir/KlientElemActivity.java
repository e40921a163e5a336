/*
 * Form for creating or editing a single client. A positive "id" extra means an existing client,
 * whose code and fields are filled in from the intent's extras; otherwise the code is empty and
 * the balance starts at "0". SaveKlient passes all fields to DBConnector.saveKlient as
 * ContentValues and closes the form, and CancelSave closes it without saving.
 */
package ua.lorletor.kassir;

import android.app.Activity;
import android.content.ContentValues;
import android.content.Intent;
import android.os.Bundle;
import android.text.InputFilter;
import android.view.View;
import android.widget.EditText;

import ua.lorletor.kassir.db.DBConnector;
import ua.lorletor.kassir.utils.DecimalDigitsInputFilter;

public class KlientElemActivity extends Activity {
	
	long idForOpen;
	Intent intent;
	EditText mName,mBalance,mPhone,mEmail;
	String rCode;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.klientelement);
		rCode = "";
		mBalance = (EditText) findViewById(R.id.klientelement_balance);
		// The balance field is restricted by DecimalDigitsInputFilter with the limits 12 and 3.
		mBalance.setFilters(new InputFilter[]{new DecimalDigitsInputFilter(12,3)});
		mName = (EditText) findViewById(R.id.klientelement_name);
		mEmail = (EditText) findViewById(R.id.klientelement_email);
		mPhone = (EditText) findViewById(R.id.klientelement_phone);
		
		intent = getIntent();
		idForOpen = intent.getLongExtra("id", 0);
		if (idForOpen > 0) {
			rCode = intent.getStringExtra("oCode");
			mName.setText(intent.getStringExtra("oName"));
			mBalance.setText(intent.getStringExtra("oBalance"));
			mPhone.setText(intent.getStringExtra("oPhone"));
			mEmail.setText(intent.getStringExtra("oEmail"));
		} else mBalance.setText("0");

	}

	public void SaveKlient(View v) {
		ContentValues cv = new ContentValues();
		// A new client is saved with an empty kl_code, while an edited one keeps the code from the
		// "oCode" extra.
		cv.put("kl_code", rCode);
		cv.put("kl_name", mName.getText().toString());
		// A lowercased copy of the name goes into LNAME next to the name as typed.
		cv.put("LNAME", mName.getText().toString().toLowerCase());
		cv.put("kl_phone", mPhone.getText().toString());
		cv.put("kl_email", mEmail.getText().toString());
		cv.put("kl_balance", mBalance.getText().toString());
		DBConnector.instance(this).saveKlient(cv);
		finish();
	}

	public void CancelSave(View v) {
		finish();
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
	}

	@Override
	protected void onPause() {
		super.onPause();
	}

	@Override
	protected void onResume() {
		super.onResume();
	}

}
