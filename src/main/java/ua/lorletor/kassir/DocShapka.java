/*
 * Edits a document header: comment, date, client and Sklad. The values arrive as intent extras,
 * and the client and Sklad names are looked up through DBConnector. The date text is split into
 * the shared fields that seed the date and time pickers. Choosing a client or Sklad starts a
 * picker activity with "forpodbor" set to 1 and keeps the returned name and code or id. SaveShapka
 * writes everything through updDocShapka and returns RESULT_OK.
 */
package ua.lorletor.kassir;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.app.Dialog;
import android.app.TimePickerDialog;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.TimePicker;

import java.text.SimpleDateFormat;
import java.util.Date;

import ua.lorletor.kassir.db.DBConnector;

public class DocShapka extends Activity {
	EditText mDATE_DOCS;
	EditText mCOMMENT;
	EditText mKLIENT;
	EditText mSklad;
	/**
	 * Id of the chosen Sklad; 0 when the "SkladID" extra is absent.
	 */
	long mSkladID;

	long idDoc;
	String mKlientCode;
	Intent intent;

	private int year;
	private int month;
	private int day;
	private int hour;
	private int minute;
	private int sec;

	static final int DATE_DIALOG_ID = 888;
	static final int TIME_DIALOG_ID = 999;
	public static final int REQ_KLIENT = 1;
	public static final int REQ_SKLAD = 2;
	private DatePickerDialog.OnDateSetListener datePickerListener = new DatePickerDialog.OnDateSetListener() {
		// when dialog box is closed, below method will be called.
		public void onDateSet(DatePicker view, int selectedYear,
				int selectedMonth, int selectedDay) {
			year = selectedYear;
			month = selectedMonth;
			day = selectedDay;
			SimpleDateFormat dateFormat = new SimpleDateFormat(
					"yyyy-MM-dd HH:mm:ss");
			// Years since 1900 and a zero-based month, as the deprecated Date constructor
			// requires; seconds carry over from the incoming date.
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

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.docshapka);
		mDATE_DOCS = (EditText) findViewById(R.id.shapka_date);
		mCOMMENT = (EditText) findViewById(R.id.shapka_comment);
		mKLIENT = (EditText) findViewById(R.id.shapka_klient);
		mSklad = (EditText) findViewById(R.id.shapka_sklad);

		intent = getIntent();
		idDoc = intent.getLongExtra("id", 0);

		mCOMMENT.setText(intent.getStringExtra("oComment"));

		mDATE_DOCS.setText(intent.getStringExtra("oDate"));

		mKlientCode = intent.getStringExtra("oKlient");
		mKLIENT.setText(DBConnector.instance(this).getKlientName(mKlientCode));

		mSkladID = intent.getLongExtra("SkladID", 0);
		mSklad.setText(DBConnector.instance(this).getSkladName(mSkladID));

		// The "oDate" extra must be exactly "yyyy-MM-dd HH:mm:ss". Year, month, day, hour and
		// minute are cut at fixed offsets, and seconds run from 17 to the end. A missing or
		// shorter text throws here.
		year = Integer.parseInt(mDATE_DOCS.getText().toString()
				.substring(0, 4));
		month = Integer.parseInt(mDATE_DOCS.getText().toString()
				.substring(5, 7)) - 1;
		day = Integer.parseInt(mDATE_DOCS.getText().toString().substring(8, 10));
		hour = Integer.parseInt(mDATE_DOCS.getText().toString()
				.substring(11, 13));
		minute = Integer.parseInt(mDATE_DOCS.getText().toString()
				.substring(14, 16));
		sec = Integer.parseInt(mDATE_DOCS.getText().toString().substring(17));

	}

	public void selectKlient(View v) {
		Intent mIntent = new Intent(this, KlientsActivity.class);
		mIntent.putExtra("forpodbor", 1);
		startActivityForResult(mIntent, REQ_KLIENT);

	}

	public void selectSklad(View v) {
		Intent mIntent = new Intent(this, SkladListActivity.class);
		mIntent.putExtra("forpodbor", 1);
		startActivityForResult(mIntent, REQ_SKLAD);

	}

	/**
	 * The request code tells the two pickers apart; a cancelled pick changes nothing.
	 */
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		if (resultCode == RESULT_OK && requestCode == REQ_KLIENT) {
			mKLIENT.setText(data.getStringExtra("oName"));
			mKlientCode = data.getStringExtra("oCode");
		} else if (resultCode == RESULT_OK && requestCode == REQ_SKLAD) {
			mSklad.setText(data.getStringExtra("oName"));
			// Takes the id from the result's "SkladID" extra, defaulting to 0.
			mSkladID = data.getLongExtra("SkladID", 0);
		}
	}

	/**
	 * Passes the current fields to updDocShapka without checking them, so an empty client code or
	 * a Sklad id of 0 is written as it stands.
	 */
	public void SaveShapka(View v) {
		//save changed shapka
		DBConnector
				.instance(this)
				.updDocShapka(idDoc, mCOMMENT.getText().toString(),
						mKlientCode, mDATE_DOCS.getText().toString(), mSkladID);
		// The result carries only the extras the activity was started with; the edited values are
		// not added to it.
		setResult(RESULT_OK, intent);
		this.finish();

	}

	public void CancelDocSave(View v) {
		this.finish();
	}

	// datum/vremia
	public void openDatePick(View v) {
		showDialog(DATE_DIALOG_ID);
	}

	public void openTimePick(View v) {
		showDialog(TIME_DIALOG_ID);
	}

	/**
	 * Managed-dialog hook: each dialog is built once from the current date fields and reused when
	 * showDialog is called again.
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
