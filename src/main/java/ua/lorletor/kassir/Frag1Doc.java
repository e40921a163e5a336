/*
 * Lets the user edit the header of one document: its date and time, a comment, a klient and a
 * sklad. Starting values come from the extras of the host activity's intent. The date text is
 * split into year, month, day, hour, minute and sec, and these fields feed the date and time
 * pickers. Choosing a klient or a sklad starts a list activity for a result, and onActivityResult
 * stores the returned name and code or id. Saving sends idDoc, the comment, mKlientCode, the date
 * text and mSkladID to DBConnector.updDocShapka, returns RESULT_OK and finishes the activity.
 */
package ua.lorletor.kassir;

import android.app.DatePickerDialog;
import android.app.TimePickerDialog;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.TimePicker;

import java.text.SimpleDateFormat;
import java.util.Date;

import ua.lorletor.kassir.db.DBConnector;

public class Frag1Doc extends Fragment 
{
    EditText mDATE_DOCS, mCOMMENT, mKLIENT, mSklad;
	Button btnSave, btnCansel, btnDate, btnTime;
	/**
	 * Hold the date and time shown in mDATE_DOCS. The month is zero-based, as the pickers and Date
	 * use it, so text month "03" is stored as 2. Both picker listeners read all six fields, so
	 * picking a date keeps the time and picking a time keeps the date.
	 */
	private int year, month, day, hour, minute, sec;
	Intent intent;	
	String mKlientCode;
	/**
	 * idDoc is the row that updDocShapka updates. mKlientCode and mSkladID start from the intent
	 * extras and are replaced by picker results.
	 */
	long mSkladID, idDoc;
	
	/**
	 * Tells onActivityResult which list activity is replying.
	 */
	public static final int REQ_KLIENT = 1;
    public static final int REQ_SKLAD = 2; 

    //обработчик выбора даты из всплывающего DatePickerDialog
	private DatePickerDialog.OnDateSetListener datePickerListener = new DatePickerDialog.OnDateSetListener() {
		@Override
		public void onDateSet(DatePicker view, int selectedYear,
			int selectedMonth, int selectedDay) 
		{
			year = selectedYear;
			month = selectedMonth;
			day = selectedDay;
			String pattern = "yyyy-MM-dd HH:mm:ss";
			SimpleDateFormat dateFormat = new SimpleDateFormat(pattern);
			// The constructor counts years from 1900 and takes a zero-based month, so the fields
			// are passed as stored except for the year offset. sec is kept from the parsed text
			// because neither picker sets seconds.
			Date calendar = new Date(year-1900, month, day, hour, minute, sec);
			mDATE_DOCS.setText(dateFormat.format(calendar));
		}		
	};
	
	//обработчик выбора времени 
	private TimePickerDialog.OnTimeSetListener timePickerListener = new TimePickerDialog.OnTimeSetListener() {
		
		@Override
		public void onTimeSet(TimePicker timePicker, int selhour, int selmin) {
			// Only the hour and minute change; the day still comes from the fields, so the text
			// keeps the date chosen before.
			hour = selhour;
			minute = selmin;
			String pattern = "yyyy-MM-dd HH:mm:ss";
			SimpleDateFormat dateFormat = new SimpleDateFormat(pattern);
			Date calendar = new Date(year-1900, month, day, hour, minute, sec);
			mDATE_DOCS.setText(dateFormat.format(calendar));
		}
	};	

	@Override
	public View onCreateView(LayoutInflater inflater, final ViewGroup container, Bundle savedInstanceState) {
		
		View viewThis = null;
		// With no container there is nothing to attach to, so no view is built and every view
		// field stays null.
		if ( container == null )
		{ // Нет родительской View
			return null;
		}

		viewThis = inflater.inflate(R.layout.docshapka, container, false);
		
        mDATE_DOCS = (EditText) viewThis.findViewById(R.id.shapka_date);
        mCOMMENT = (EditText) viewThis.findViewById(R.id.shapka_comment);
        mKLIENT = (EditText) viewThis.findViewById(R.id.shapka_klient);
        mSklad = (EditText) viewThis.findViewById(R.id.shapka_sklad);

	    intent = super.getActivity().getIntent();
	    // A missing "id" or "SkladID" extra reads as 0.
	    idDoc = intent.getLongExtra("id", 0);
	    mCOMMENT.setText(intent.getStringExtra("oComment"));
	    mDATE_DOCS.setText(intent.getStringExtra("oDate"));
	    
	    mKlientCode = intent.getStringExtra("oKlient");
	    // Only the name looked up from the code is shown; mKlientCode is what gets saved.
	    mKLIENT.setText(DBConnector.instance(super.getActivity()).getKlientName(mKlientCode));

		mSkladID = intent.getLongExtra("SkladID", 0);
		mSklad.setText(DBConnector.instance(super.getActivity()).getSkladName(mSkladID));
		
		// Requires the "oDate" text to be exactly "yyyy-MM-dd HH:mm:ss". Fixed offsets pick each
		// part, and a missing or shorter text throws here.
		year  = Integer.parseInt(mDATE_DOCS.getText().toString().substring(0, 4));
		month = Integer.parseInt(mDATE_DOCS.getText().toString().substring(5, 7))-1;
		day   = Integer.parseInt(mDATE_DOCS.getText().toString().substring(8, 10));
		hour  = Integer.parseInt(mDATE_DOCS.getText().toString().substring(11, 13));
		minute  = Integer.parseInt(mDATE_DOCS.getText().toString().substring(14, 16));
		sec  = Integer.parseInt(mDATE_DOCS.getText().toString().substring(17));

		btnSave = (Button) viewThis.findViewById(R.id.shapka_save);
	    btnCansel = (Button) viewThis.findViewById(R.id.shapka_cancel);
	    btnDate = (Button) viewThis.findViewById(R.id.shapka_setdate);
	    btnTime = (Button) viewThis.findViewById(R.id.shapka_settime);

	    btnSave.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                    SaveShapka(view);
            }
       });		

	    btnCansel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
            	CancelDocSave(view);
            }
       });
	    
	    mKLIENT.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
            	selectKlient(view);
            }
       });
	    
	    mSklad.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
            	selectSklad(view);
            }
       });

	    btnDate.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
            	openDatePick(view);
            }
       });	    
	    
	    btnTime.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                    openTimePick(view);
            }
            });	    

		return viewThis;
	}		
	
	public void selectKlient(View v) 
	{
		Intent mIntent = new Intent(super.getActivity(), KlientsActivity.class);
		//Так как одна и та же активити используется и для списка с возможностью возврата и без
		mIntent.putExtra("forpodbor", 1);
		// The chosen klient comes back through onActivityResult under REQ_KLIENT.
		startActivityForResult(mIntent, REQ_KLIENT);
	}

	public void selectSklad(View v) {
		Intent mIntent = new Intent(super.getActivity(), SkladListActivity.class);
		//Так как одна и та же активити используется и для списка с возможностью возврата и без
		mIntent.putExtra("forpodbor", 1);
		// The chosen sklad comes back under REQ_SKLAD.
		startActivityForResult(mIntent, REQ_SKLAD);
	}
	
	@Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);     
		// Only RESULT_OK replies are applied, so a cancelled pick keeps the old value. A sklad
		// reply without "SkladID" sets the id to 0.
		if (resultCode == super.getActivity().RESULT_OK && requestCode == REQ_KLIENT) 
		{
			mKLIENT.setText(data.getStringExtra("oName"));
			mKlientCode = data.getStringExtra("oCode"); 	
		}
		else if (resultCode == super.getActivity().RESULT_OK && requestCode == REQ_SKLAD) {
			mSklad.setText(data.getStringExtra("oName"));
			mSkladID = data.getLongExtra("SkladID", 0);
		}
	}
	
	public void SaveShapka(View v) {
		// Every value is read from the fields at click time, so the date written is the text the
		// pickers or the user last left.
		DBConnector.instance(super.getActivity()).updDocShapka(idDoc, mCOMMENT.getText().toString(), 
				mKlientCode, mDATE_DOCS.getText().toString(), mSkladID);
		// Returns the intent the activity was started with, so the caller gets back its own
		// extras.
		super.getActivity().setResult(super.getActivity().RESULT_OK, intent);
		super.getActivity().finish();
	}
	
	public void CancelDocSave(View v) {
        // Nothing is written. The caller gets the default result unless it was set elsewhere.
        super.getActivity().finish();		
	}
	
	public void openDatePick(View v) {
		// Opens on the stored year, zero-based month and day, so the picker starts at the date in
		// the text.
		DatePickerDialog dateDlg = new DatePickerDialog(super.getActivity(), datePickerListener, year, month, day);	
		dateDlg.show();
	}
	
	public void openTimePick(View v) {
		// true gives a 24-hour picker, matching the HH pattern.
		TimePickerDialog tmDlg = new TimePickerDialog(super.getActivity(), timePickerListener, hour, minute, true);		
		tmDlg.show();
	}	
	
	@Override
	public void onDestroy() {
		super.onDestroy();
	};

	@Override
	public void onPause() {
		super.onPause();
	};

	@Override
	public void onResume() {
		super.onResume();
	};

}
