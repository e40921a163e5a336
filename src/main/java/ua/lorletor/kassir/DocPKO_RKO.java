/*
 * Edits one document row from the table named by the "doctablename" extra. onCreate loads the row
 * by id into the form and parses its date text into the shared year-to-second fields, which seed
 * the date and time pickers. Each picker callback rebuilds the full date string from those fields.
 * Saving writes the row back, then posts a movement with sign +1 for "pko_docs" or -1 for
 * "rko_docs".
 */
package ua.lorletor.kassir;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.app.Dialog;
import android.app.TimePickerDialog;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.TimePicker;
import android.widget.Toast;

import java.text.SimpleDateFormat;
import java.util.Date;

import ua.lorletor.kassir.db.DBConnector;

public class DocPKO_RKO extends Activity {
	public static final String COL_DATE_DOCS = "z_date";
	public static final String COL_SUM = "z_sum";
	public static final String COL_KLIENT_CODE = "z_klient";
	public static final String COL_COMMENT = "z_comment";
	public static final String COL_NUMBER = "z_num";
	public static final String COL_USER = "z_user";

	EditText mDATE_DOCS;
	EditText mCOMMENT;
	EditText mKLIENT;
	EditText mSUM;
	TextView mDocTitle;

	long idDoc;
	String docNormalName;
	String mKlientCode;
	String mDocNumber;
	String tableName;
	/**
	 * Sign passed with the movement: 1 for "pko_docs", -1 for "rko_docs", and 0 for any other
	 * table, because neither branch in onCreate sets it then.
	 */
	int flVzaimo;

	Intent intent;

	/**
	 * Date parts shared by both pickers and their listeners; month is zero-based, as
	 * DatePickerDialog and Date expect.
	 */
	private int year;
	private int month;
	private int day;
	private int hour;
	private int minute;
	private int sec;

	static final int DATE_DIALOG_ID = 888;
	static final int TIME_DIALOG_ID = 999;
	public static final int REQ_KLIENT = 1;
	private DatePickerDialog.OnDateSetListener datePickerListener = new DatePickerDialog.OnDateSetListener() {
		// when dialog box is closed, below method will be called.
		public void onDateSet(DatePicker view, int selectedYear,
				int selectedMonth, int selectedDay) {
			year = selectedYear;
			month = selectedMonth;
			day = selectedDay;
			SimpleDateFormat dateFormat = new SimpleDateFormat(
					"yyyy-MM-dd HH:mm:ss");
			// The deprecated Date constructor takes years since 1900 and a zero-based month, hence
			// year - 1900. Seconds are kept from the loaded date because neither picker sets them.
			Date date = new Date(year - 1900, month, day, hour, minute, sec);

			mDATE_DOCS.setText(dateFormat.format(date));

		}
	};
	private TimePickerDialog.OnTimeSetListener timePickerListener = new TimePickerDialog.OnTimeSetListener() {

		public void onTimeSet(TimePicker timePicker, int selhour, int selmin) {
			hour = selhour;
			minute = selmin;
			SimpleDateFormat dateFormat = new SimpleDateFormat(
					"yyyy-MM-dd HH:mm:ss");
			Date date = new Date(year - 1900, month, day, hour, minute, sec);

			mDATE_DOCS.setText(dateFormat.format(date));

		}
	};

	private void readDocFromDb() {

		Cursor mDocCursor = DBConnector.instance(this).getDocPKORKOData(
				idDoc, tableName);
		if (mDocCursor.moveToFirst()) {
			mCOMMENT.setText(mDocCursor.getString(mDocCursor
					.getColumnIndex(COL_COMMENT)));
			mDATE_DOCS.setText(mDocCursor.getString(mDocCursor
					.getColumnIndex(COL_DATE_DOCS)));
			mKlientCode = mDocCursor.getString(mDocCursor
					.getColumnIndex(COL_KLIENT_CODE));
			mKLIENT.setText(DBConnector.instance(this).getKlientName(
					mKlientCode));
			mSUM.setText(mDocCursor.getString(mDocCursor.getColumnIndex(
					COL_SUM)));
			// A stored sum of "0" is shown as an empty field, so the user must enter a sum before
			// SaveDocOK accepts it.
			if (mSUM.getText().toString().equals("0"))
				mSUM.setText("");
			mDocNumber = mDocCursor.getString(mDocCursor.getColumnIndex(
					COL_NUMBER));
			mDocTitle.setText(docNormalName + " " + mDocNumber);
			// Parsing assumes the text is exactly "yyyy-MM-dd HH:mm:ss": year from characters 0-4,
			// month 5-7 (then made zero-based), day 8-10, hour 11-13, minute 14-16 and seconds
			// from 17 on. Any other layout throws.
			year = Integer.parseInt(mDATE_DOCS.getText().toString()
					.substring(0, 4));
			month = Integer.parseInt(mDATE_DOCS.getText().toString()
					.substring(5, 7)) - 1;
			day = Integer.parseInt(mDATE_DOCS.getText().toString()
					.substring(8, 10));
			hour = Integer.parseInt(mDATE_DOCS.getText().toString()
					.substring(11, 13));
			minute = Integer.parseInt(mDATE_DOCS.getText().toString()
					.substring(14, 16));
			sec = Integer.parseInt(mDATE_DOCS.getText().toString()
					.substring(17));
		} else {
			// When no row matches the id, the form stays blank, the date fields remain 0, and the
			// id and table name are logged.
			Toast.makeText(this, "Неизвестная ошибка", Toast.LENGTH_SHORT).show();
			Log.d("NUBMER", String.valueOf(idDoc));
			Log.d("TABLE", String.valueOf(tableName));
		}
		mDocCursor.close();
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.doc_pkorko);
		mDATE_DOCS = (EditText) findViewById(R.id.doc_date);
		mCOMMENT = (EditText) findViewById(R.id.doc_comment);
		mKLIENT = (EditText) findViewById(R.id.doc_klient);
		mSUM = (EditText) findViewById(R.id.doc_sum);
		mDocTitle = (TextView) findViewById(R.id.doc_title);

		intent = getIntent();
		idDoc = intent.getLongExtra("docid", 0);
		tableName = intent.getStringExtra("doctablename");
		docNormalName = intent.getStringExtra("docname");
		// A null "doctablename" extra throws here.
		if (tableName.equals("pko_docs")) {
			flVzaimo = 1;
		} else if (tableName.equals("rko_docs")) {
			flVzaimo = -1;
		}
		readDocFromDb();

	}

	public void selectKlient(View v) {
		Intent mIntent = new Intent(this, KlientsActivity.class);
		mIntent.putExtra("forpodbor", 1);
		startActivityForResult(mIntent, REQ_KLIENT);

	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Only a successful pick from KlientsActivity replaces the client; a cancelled pick keeps
		// the previous name and code.
		if (resultCode == RESULT_OK && requestCode == REQ_KLIENT) {
			mKLIENT.setText(data.getStringExtra("oName"));
			mKlientCode = data.getStringExtra("oCode");
		}
	}

	// date time

	public void openDatePick(View v) {
		showDialog(DATE_DIALOG_ID);
	}

	public void openTimePick(View v) {
		showDialog(TIME_DIALOG_ID);
	}

	/**
	 * Managed-dialog hook: showDialog creates each dialog once from the current fields and reuses
	 * it on later calls.
	 */
	@Override
	protected Dialog onCreateDialog(int id) {
		Dialog dialog = null;
		switch (id) {
		case DATE_DIALOG_ID:
			dialog = new DatePickerDialog(this, datePickerListener, year, month,
					day);
			break;
		case TIME_DIALOG_ID:
			dialog = new TimePickerDialog(this, timePickerListener, hour,
					minute, true);
			break;
		}
		return dialog;
	}

	/**
	 * Requires a non-empty client name and sum. It then saves the row and posts the movement
	 * before closing, without calling setResult.
	 */
	public void SaveDocOK(View v) {
		if (mKLIENT.getText().toString() == null
				| mKLIENT.getText().toString().length() == 0) {
			Toast.makeText(this, "Клиент должен быть указан !!!",
					Toast.LENGTH_SHORT).show();
		} else {
			if ((mSUM.getText().toString() == null | mSUM.getText().toString()
					.length() == 0)) {
				Toast.makeText(this, "Сумма должна быть указана !!!",
						Toast.LENGTH_SHORT).show();
			} else {
				// The document number loaded from the row is written back unchanged.
				DBConnector.instance(this).saveDocPKORKO(idDoc, tableName,
						mDATE_DOCS.getText().toString(), mDocNumber,
						mCOMMENT.getText().toString(),
						mSUM.getText().toString(), mKlientCode);
				// осталось перепроводнуть, если она была уже проведена в
				// регистры взаиморасчетов
				ContentValues to_dvigenia = new ContentValues();
				// The document's display name from the "docname" extra is stored as the movement's
				// type.
				to_dvigenia.put("vz_docid", idDoc);
				to_dvigenia.put("vz_date", mDATE_DOCS.getText().toString());
				to_dvigenia.put("vz_client_code", mKlientCode);
				to_dvigenia.put("vz_doctype", docNormalName);
				to_dvigenia.put("vzaim_sum", mSUM.getText().toString());
				// flVzaimo carries the sign chosen in onCreate.
				DBConnector.instance(this).saveDocRegisters(to_dvigenia,
						flVzaimo);
				finish();

			}
		}
	}

	public void CancelSave(View v) {
		this.finish();
	}

	protected void onDestroy() {
		super.onDestroy();

	};

	protected void onPause() {
		super.onPause();

	}

	protected void onResume() {
		super.onResume();

	}
}
