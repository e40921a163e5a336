/*
 * Form for defining an extra attribute: a name, a type chosen from String, Date or Number, and an
 * owner table chosen from three table names, prefilled from the "oTableName" extra. SaveDopRek
 * stores the three field texts as drr_name, drr_type and drr_ownertable through DBConnector and
 * returns RESULT_OK.
 */
package ua.lorletor.kassir;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ContentValues;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.EditText;

import ua.lorletor.kassir.db.DBConnector;

public class DopRekForm extends Activity {
	EditText mName;
	EditText mType;
	EditText mTableName;

	long mId;

	Intent intent;
	
	String oTableName;

	CharSequence[] listType = new CharSequence[] { "String", "Date", "Number" };
	/**
	 * Owner choices are table names written verbatim into drr_ownertable.
	 */
	CharSequence[] OwnerType = new CharSequence[] { "table_goods",
			"table_klients", "table_docs" };

	/** Called when the activity is first created. */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.doprekform);

		mName = (EditText) findViewById(R.id.doprek_name);
		mType = (EditText) findViewById(R.id.doprek_type);
		mTableName = (EditText) findViewById(R.id.doprek_owner);

		intent = getIntent();
		mId = intent.getLongExtra("id", 0);
		oTableName = intent.getStringExtra("oTableName");
			mTableName.setText(oTableName);
		
	}

	/**
	 * Picking an entry writes its text into the field; closing the dialog without a pick leaves
	 * the field unchanged.
	 */
	public void selectOwner(View v) {
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setTitle(getString(R.string.dlg_chooseAction));
		builder.setItems(OwnerType, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int item) {
				mTableName.setText(OwnerType[item]);
			}
		});
		AlertDialog alert = builder.create();
		alert.show();

	}

	public void selectType(View v) {
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setTitle(getString(R.string.dlg_chooseAction));
		builder.setItems(listType, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int item) {
				mType.setText(listType[item]);
			}
		});
		AlertDialog alert = builder.create();
		alert.show();
	}

	/**
	 * No field is checked, so an empty name, type or owner text is saved as it stands.
	 */
	public void SaveDopRek(View v) {
		ContentValues cv = new ContentValues();
		cv.put("drr_name", mName.getText().toString());
		cv.put("drr_type", mType.getText().toString());
		cv.put("drr_ownertable", mTableName.getText().toString());
		DBConnector.instance(this).saveDopRek(cv);
		setResult(RESULT_OK, intent);
		this.finish();
	}

	public void CancelDopRek(View v) {
		finish();
	}

}
