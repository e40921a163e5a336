/*
 * Edit form for a record with name and email fields. onCreate fills the fields from the SkladID,
 * oName and oEmail extras. SaveSklad packs _id and both texts into ContentValues for
 * DBConnector.saveSklad and closes the screen.
 */
package ua.lorletor.kassir;

import android.app.Activity;
import android.content.ContentValues;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.EditText;

import ua.lorletor.kassir.db.DBConnector;

public class SkladElemActivity extends Activity{
	EditText mName;
	EditText mEmail;
	long idForOpen;
	Intent intent;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.skladelement);
		// найдем View-элементы
		mName = (EditText) findViewById(R.id.skladelement_name);
		mEmail = (EditText) findViewById(R.id.skladelement_email);
		
		intent = getIntent();
		// With no SkladID extra the ID is 0 and both fields stay empty.
		idForOpen = intent.getLongExtra("SkladID", 0); 
		if (idForOpen>0){
			mName.setText( intent.getStringExtra("oName"));
			mEmail.setText( intent.getStringExtra("oEmail"));
		}
		
		
	}

	public void SaveSklad(View v) {
		ContentValues	cv = new ContentValues();
		// _id is put even when it is 0.
		cv.put("_id", idForOpen);
		cv.put("skl_name", mName.getText().toString());
		cv.put("skl_email", mEmail.getText().toString());
		DBConnector.instance(this).saveSklad(cv);
		finish();
	}

	/**
	 * Closes the screen without writing anything.
	 */
	public void CancelSave(View v){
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
