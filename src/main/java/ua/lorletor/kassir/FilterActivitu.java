/*
 * Shows a report filter form filled in from the launching intent, and returns the chosen values in
 * that same intent. Extras decide the layout. With ostatki_visible, the balance checkbox and
 * goods-group picker show and the dates hide; otherwise, with isinvent, the two inventory pickers
 * show and the dates hide; in any other case the layout's own visibility stands. Date fields open
 * pickers, while the inventory and group fields open list screens for a result. saveForResult
 * writes every field back and finishes with RESULT_OK; leaving any other way returns the
 * RESULT_CANCELED set at start.
 */
package ua.lorletor.kassir;

import android.app.Activity;
import android.app.DatePickerDialog;
import android.app.Dialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.LinearLayout;

import ua.lorletor.kassir.utils.DateHelper;

public class FilterActivitu  extends Activity{
	
	EditText dateBegin;
	EditText dateEnd;
	EditText factInvTitle;
	EditText uchetInvTitle;
	EditText nomenGroupView;
	CheckBox ostatki;
	
	final static int DATE_DIALOG_BEGIN = 101;
	final static int DATE_DIALOG_END = 102;
	final static int REQ_FACT = 33;
	final static int REQ_UCHET = 34;
	final static int REQ_NOMGRP = 61;
	
	private int year;
    private int month;
    private int day;
    /**
     * The launching intent, kept so that the result goes back with the caller's own extras plus
     * the chosen values.
     */
    Intent intent;
    /**
     * Ids of the chosen documents and goods group; 0 means nothing was chosen.
     */
    long uchetInvID;
    long factInvID;
    long nomenGroupID;
  
    Button btnNomGrpClear;
        
	LinearLayout laydate1;
	LinearLayout laydate2;
	
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		intent = getIntent();
		// Set before anything else, so a back press returns RESULT_CANCELED carrying the original
		// extras.
		setResult(RESULT_CANCELED, intent);
		
		super.onCreate(savedInstanceState);
		setContentView(R.layout.filtersreport);
		
		// регистрация елементов
		laydate1 = (LinearLayout) findViewById(R.id.laydate1);
		laydate2 = (LinearLayout) findViewById(R.id.laydate2);
		dateBegin = (EditText)findViewById(R.id.filtr_date1);
		dateEnd = (EditText)findViewById(R.id.filtr_date2);
		// даты берем из вызывающего intent
		dateBegin.setText(intent.getStringExtra("date1"));
		dateEnd.setText(intent.getStringExtra("date2"));
		// инвентаризация
		factInvTitle = (EditText)findViewById(R.id.filtr_factinvent);
	    uchetInvTitle = (EditText)findViewById(R.id.filtr_uchetinvent);
		// остатки
		ostatki = (CheckBox)findViewById(R.id.checkbox_ostatki);
		boolean ostatkiVisble = intent.getBooleanExtra("ostatki_visible", false);
		// группы
		nomenGroupView =(EditText)findViewById(R.id.filtr_nomgrp);
	    btnNomGrpClear =(Button)findViewById(R.id.btnClearNomGrp);
	    
	    
	    if (ostatkiVisble) {
	    	// видно выбор остатков
	    	ostatki.setVisibility(View.VISIBLE);
	    	nomenGroupView.setVisibility(View.VISIBLE);
	    	btnNomGrpClear.setVisibility(View.VISIBLE);

	    	ostatki.setChecked(intent.getBooleanExtra("filtr_ostatki", false));
	  
		    nomenGroupID = intent.getLongExtra("filtrNomGrpId", 0);
		    nomenGroupView.setText(intent.getStringExtra("filtrNomGrpName"));
		    
			// скрываем даты
			laydate1.setVisibility(View.GONE);
			laydate2.setVisibility(View.GONE);
	    } else {
	    	if (intent.getBooleanExtra("isinvent", false)) {
	    		// для операций инвентаризации
	    		// видно выбор инвентаризации
	    		factInvTitle.setVisibility(View.VISIBLE);
	    		uchetInvTitle.setVisibility(View.VISIBLE);
	    		
	    		// скрываем даты
	    		laydate1.setVisibility(View.GONE);
				laydate2.setVisibility(View.GONE);
			}
	    }
	    
	    // The screen title comes from the "variant" extra.
	    setTitle(intent.getStringExtra("variant"));
	    
	}

	public void setDateBegin(View v) {
		// showDialog manages the dialog, and onCreateDialog runs only on the first show of each
		// id, so later opens keep the date the picker was built with.
		showDialog(DATE_DIALOG_BEGIN);
	}
	
	public void setDateEnd(View v) {
		showDialog(DATE_DIALOG_END);
	}
	
	/**
	 * Both inventory choosers open DocList with the same extras. Only the request code differs,
	 * and onActivityResult uses it to decide which field gets the chosen document. docNameInv is
	 * read from the "global_db" preferences, or is empty if unset.
	 */
	public void chooseInventFact(View v) {
		Intent intent = new Intent(this, DocList.class);       
        intent.putExtra("forpodbor", 1);
        intent.putExtra("dvig", "0");

        SharedPreferences prefs = this.getSharedPreferences("global_db", MODE_PRIVATE);
        String docname = prefs.getString("docNameInv", "");
        intent.putExtra("docname", docname);
        startActivityForResult(intent, REQ_FACT);
	}
	
	public void chooseInventUchet(View v) {
		Intent intent = new Intent(this, DocList.class);       
        intent.putExtra("forpodbor", 1);
        intent.putExtra("dvig", "0");

        SharedPreferences prefs = this.getSharedPreferences("global_db", MODE_PRIVATE);
        String docname = prefs.getString("docNameInv", "");
        intent.putExtra("docname", docname);
        startActivityForResult(intent, REQ_UCHET);
	}

	// выбираем группу номенкл.
	public void chooseNomGrp(View v) {
		Intent intent = new Intent(this, NomenGroupsActivity.class);
		intent.putExtra("forpodbor", 1);
		startActivityForResult(intent, REQ_NOMGRP);				
		
	}

	public void clearNomGrp(View v) {
	      // An id of 0 with empty text is the same "no group" state that onActivityResult produces
	      // for an empty or invalid reply.
	      nomenGroupID = 0;
	      nomenGroupView.setText("");
	}

		
	@Override
	protected Dialog onCreateDialog(int id) {
		switch (id) {
		case DATE_DIALOG_BEGIN:
	        // создаем диалог выбора даты из значения поля (yyyy-MM-dd)
			year = Integer.parseInt(dateBegin.getText().toString().substring(0, 4));
			month = Integer.parseInt(dateBegin.getText().toString().substring(5, 7))-1;
			day = Integer.parseInt(dateBegin.getText().toString().substring(8, 10));
			return new DatePickerDialog(this,
	                datePickerListenerBegin, 
	                year, month,day);
		case DATE_DIALOG_END:
			
			year = Integer.parseInt(dateEnd.getText().toString().substring(0, 4));
			month = Integer.parseInt(dateEnd.getText().toString().substring(5, 7))-1;
			day = Integer.parseInt(dateEnd.getText().toString().substring(8, 10));
			return new DatePickerDialog(this,
	                datePickerListenerEnd, 
	                year, month,day);
		}
		return null;
	}
	
	private DatePickerDialog.OnDateSetListener datePickerListenerBegin = 
		      new DatePickerDialog.OnDateSetListener() {

		
		public void onDateSet(DatePicker view, int selectedYear,
	          int selectedMonth, int selectedDay) {

	        // The listener passes the picker's zero-based month as it is to DateHelper.
	        dateBegin.setText(DateHelper.formatFromPicker(selectedYear, selectedMonth, selectedDay));
	    }
	};
	
	private DatePickerDialog.OnDateSetListener datePickerListenerEnd = 
		      new DatePickerDialog.OnDateSetListener() {

		
		public void onDateSet(DatePicker view, int selectedYear,
	          int selectedMonth, int selectedDay) {

	        dateEnd.setText(DateHelper.formatFromPicker(selectedYear, selectedMonth, selectedDay));
	    }
	};
	

    public void onOstatkiClicked(View v){
       	
    }

	@Override
	public void onActivityResult(int requestCode,
            int resultCode, Intent data) {
	 switch(requestCode) {
	  case REQ_FACT:
		if (resultCode == RESULT_OK){
			// A missing docID reads as 0; the document's comment text is shown in the field.
			factInvID = data.getLongExtra("docID", 0);
			factInvTitle.setText(data.getStringExtra("comment"));
		    
		}
	   break;
	  case REQ_UCHET:
		if (resultCode == RESULT_OK){
			uchetInvID = data.getLongExtra("docID", 0);
			uchetInvTitle.setText(data.getStringExtra("comment"));
		    
		}
	   break;
	   
	 case REQ_NOMGRP:
		  if (resultCode == RESULT_OK){
			  String tmpGroupID = data.getStringExtra("oID");
			    // oID arrives as a string. A null, empty, "0" or non-numeric value all map to 0,
			    // meaning no group, while "15" gives 15.
			    if (tmpGroupID != null && tmpGroupID.length() != 0 && !tmpGroupID.equals("0")) {
				try {
					nomenGroupID = Long.valueOf(tmpGroupID);
				} catch (NumberFormatException e) {
					nomenGroupID = 0;
				}

				} else { 
				    nomenGroupID = 0; 
				}

			    
			  // The returned name is shown even when the id was reset to 0.
			  nomenGroupView.setText(data.getStringExtra("oName"));
			    
		  }  
	   break;	  
	   
	  default:
		  	break;
	 }
	}

	
	public void saveForResult(View v){
		// Every field is written whatever the mode, so hidden fields return their current values,
		// and ids never chosen return 0.
		intent.putExtra("date1", dateBegin.getText().toString());
		intent.putExtra("date2", dateEnd.getText().toString());
		intent.putExtra("filtr_ostatki", ostatki.isChecked());
		intent.putExtra("inventUchetID", uchetInvID);
		intent.putExtra("inventFactID", factInvID);
		 
		intent.putExtra("factInvTitle", factInvTitle.getText().toString());
		intent.putExtra("uchetInvTitle", uchetInvTitle.getText().toString());
		intent.putExtra("nomenGroupID", nomenGroupID);
		intent.putExtra("nomenGroupName", nomenGroupView.getText().toString());

        // Returns the launching intent itself, now carrying the new extras.
        setResult(RESULT_OK, this.intent);
        finish();

	}
	
	
}
