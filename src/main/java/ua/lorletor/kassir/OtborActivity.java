/*
 * An activity edits a four-row filter: begin date, end date, goods and nomenclature group. It
 * returns that filter to its caller. onCreate keeps the launching intent, and initAdapter fills
 * the rows from its extras. Dates are changed through the picker dialogs from onCreateDialog;
 * goods and group come back from child activities in onActivityResult. setSuperFiltr writes the
 * rows into the same intent and finishes with RESULT_OK. Each step addresses rows by fixed index
 * into otborList, so its order must match what OtborAdapter builds.
 */
package ua.lorletor.kassir;

import android.app.Activity;
import android.app.DatePickerDialog;
import android.app.Dialog;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.DatePicker;
import android.widget.ListView;

import java.util.ArrayList;

import ua.lorletor.kassir.utils.ActivityHelper;
import ua.lorletor.kassir.utils.DateHelper;
import ua.lorletor.kassir.utils.OtborAdapter;
import ua.lorletor.kassir.utils.OtborFields;

public class OtborActivity extends Activity {

	
	ListView otborListView;
	OtborAdapter adapter;
	/**
	 * Indexed by row: 0 begin date, 1 end date, 2 goods, 3 group.
	 */
	ArrayList<OtborFields> otborList;
	
	/**
	 * Kept from onCreate and reused as the result, so any extras this screen does not touch go
	 * back to the caller unchanged.
	 */
	Intent intent;
	
	/**
	 * Dialog ids 1 and 2 and request codes 3 and 4; OtborAdapter passes them as literals (the row's
	 * position + 1), so keep them in step.
	 */
	public static final byte DATE_BEGIN = 1;
	public static final byte DATE_END = 2;
	public static final byte GOODS = 3;
	public static final byte NOMGRPUPS = 4;
	
	
	/**
	 * Filled from the date string in onCreateDialog just before a picker is built.
	 */
	private int year;
	private int month;
	private int day;
	
	private DatePickerDialog.OnDateSetListener datePickerListenerBegin 
    		= new DatePickerDialog.OnDateSetListener() 
	{

		// when dialog box is closed, below method will be called.
		public void onDateSet(DatePicker view, int selectedYear,
				int selectedMonth, int selectedDay) {
			
			// The picked date is stored as both display text and code, so row 0 shows it and
			// setSuperFiltr returns it.
			otborList.get(0).setValue_str(DateHelper.formatFromPicker(selectedYear, 
					selectedMonth, selectedDay));
			
			otborList.get(0).setValue_code(DateHelper.formatFromPicker(selectedYear, 
					selectedMonth, selectedDay));
			
			adapter.notifyDataSetChanged();
		}
	};
	private DatePickerDialog.OnDateSetListener datePickerListenerEnd 
			= new DatePickerDialog.OnDateSetListener() 
	{

		// when dialog box is closed, below method will be called.
		public void onDateSet(DatePicker view, int selectedYear,
				int selectedMonth, int selectedDay) {
			
			// Same as the begin listener, but for row 1.
			otborList.get(1).setValue_str(DateHelper.formatFromPicker(selectedYear, 
					selectedMonth, selectedDay));
			
			otborList.get(1).setValue_code(DateHelper.formatFromPicker(selectedYear, 
					selectedMonth, selectedDay));
			
			adapter.notifyDataSetChanged();
		}
	};
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.otboractivity);
		
		otborListView = (ListView)findViewById(R.id.otborListView);
		intent = getIntent();
		// initAdapter needs both otborListView and intent, so it must run after they are set.
		initAdapter();
	}
	public void initAdapter(){
		// формируем обьекты для списка
		otborList = new ArrayList<OtborFields>();
		adapter = new OtborAdapter(this, otborList);
		
		
		
		// Rows are addressed by position: 0 begin date, 1 end date, 2 goods, 3 group. The
		// OtborAdapter constructor has just added these four entries to the list.
		otborList.get(2).setValue_str(this.intent.getStringExtra("goods_name"));
		otborList.get(2).setValue_code(this.intent.getStringExtra("goods_code"));
		
		otborList.get(3).setValue_str(this.intent.getStringExtra("nomgrp_name"));
		otborList.get(3).setValue_code(this.intent.getStringExtra("nomgrp_code"));
		
		// Dates get only their display text here; setSuperFiltr also reads only that text back for
		// them.
		otborList.get(0).setValue_str(this.intent.getStringExtra("dateBegin"));
		otborList.get(1).setValue_str(this.intent.getStringExtra("dateEnd"));
		
		
		
		otborListView.setAdapter(adapter);
		// Both are handed to ActivityHelper's static setters, so they stay reachable from outside
		// this class.
		ActivityHelper.setActivity(this);
		ActivityHelper.setAdapter(adapter);
	}
	
	public void setSuperFiltr(View v){
		
		// Dates return their text only; goods and group return both name and code.
		intent.putExtra("dateBegin", otborList.get(0).getValue_str());
		intent.putExtra("dateEnd", otborList.get(1).getValue_str());
		
		intent.putExtra("goods_code", otborList.get(2).getValue_code());
		intent.putExtra("goods_name", otborList.get(2).getValue_str());
		
		intent.putExtra("nomgrp_name", otborList.get(3).getValue_str());
		intent.putExtra("nomgrp_code", otborList.get(3).getValue_code());
		
		
		 setResult(Activity.RESULT_OK, intent);
		 finish();
	}
	
	@Override
	protected Dialog onCreateDialog(int id, Bundle extras){
		// Managed dialogs are built once per id and reused by Activity, so this runs on the first
		// showDialog for each id only.
		switch (id){
		case DATE_BEGIN:
			String nowDateBegin = extras.getString("date1");
			// A null, empty or one-character string falls back to today's formatted date.
			if ( nowDateBegin == null || nowDateBegin.length() < 2   ){
				nowDateBegin = DateHelper.getNowFormatedDate();
			}
			// The string is cut by position: year from chars 0–3, month from 5–6 minus 1 because
			// DatePicker months start at zero, day from 8–9. A string shorter than ten chars
			// throws.
			year = Integer.parseInt(nowDateBegin.substring(0, 4));
			month = Integer.parseInt(nowDateBegin.substring(5, 7)) - 1;
			day = Integer.parseInt(nowDateBegin.substring(8, 10));
			return new DatePickerDialog(this, datePickerListenerBegin, year, month, day);
		case DATE_END:
			String nowDateEnd = extras.getString("date1");
			if ( nowDateEnd == null || nowDateEnd.length() < 2   ){
				nowDateEnd = DateHelper.getNowFormatedDate();
				}
			year = Integer.parseInt(nowDateEnd.substring(0, 4));
			month = Integer.parseInt(nowDateEnd.substring(5, 7)) - 1;
			day = Integer.parseInt(nowDateEnd.substring(8, 10));
			return new DatePickerDialog(this, datePickerListenerEnd, year, month, day);
		}
		// Ids other than the two dates get no dialog.
		return null;
	}
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
	  super.onActivityResult(requestCode, resultCode, data);
	  
	  // A cancelled result changes nothing. Goods take their code from "oCode", while the group
	  // takes its code from "oID".
	  if (resultCode == RESULT_OK && requestCode == GOODS){
		  otborList.get(2).setValue_str(data.getStringExtra("oName"));
		  otborList.get(2).setValue_code(data.getStringExtra("oCode"));
		  adapter.notifyDataSetChanged();
	  }
	  else if (resultCode == RESULT_OK && requestCode == NOMGRPUPS){
		  otborList.get(3).setValue_str(data.getStringExtra("oName"));
		  otborList.get(3).setValue_code(data.getStringExtra("oID"));
		  adapter.notifyDataSetChanged();
	  }
	}
}
