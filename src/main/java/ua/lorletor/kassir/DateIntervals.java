/*
 * Lets the user choose a date interval and an optional client filter for the object named by the
 * docname extra, and saves both to shared preferences. The incoming extras preselect one of three
 * variants (1 for the last N days, 2 for the last N months, 3 for free dates) and fill the fields.
 * Dates are set through DatePickerDialogs built in onCreateDialog, and the client comes back from
 * KlientsActivity through onActivityResult. setDatesAndClose writes the interval under the docname
 * key in intervals_db and the client into the docname_otbors file. The only result ever set is
 * RESULT_CANCELED, so the chosen values reach other code through preferences only.
 */
package ua.lorletor.kassir;

import android.app.Activity;
import android.app.DatePickerDialog;
import android.app.Dialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.View;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.RadioButton;
import android.widget.RadioGroup;

import ua.lorletor.kassir.utils.DateHelper;

 public class DateIntervals extends Activity {
		
		    EditText klientName; 			    		
		    Intent intent;
		    RadioGroup grpVariant;
		    EditText datesBefore,monthBefore,dateBegin,dateEnd;
			String nowDate;
			/**
			 * Also serves as the preference key in intervals_db and as the prefix of the file name
			 * that holds the client filter.
			 */
			String objName;// так один класс обслуживает все объекты	
			/**
			 * Code of the chosen client; it is an empty string after clearKlient and is saved as
			 * it is.
			 */
			String mKlientCode; 
			/**
			 * The dialog ids are the cases of onCreateDialog; any other id gets no dialog.
			 */
			static final int DATE_DIALOG_BEGIN = 98;
			static final int DATE_DIALOG_END = 99;
			public static final int REQ_KLIENT = 77;
			
			/**
			 * Scratch values filled in onCreateDialog just before a picker is built; month is
			 * 0-based, as DatePickerDialog expects.
			 */
			private int year,month,day;
			
			@Override
		    protected void onCreate(Bundle savedInstanceState) {
		        super.onCreate(savedInstanceState);						        						
		        intent = getIntent();
		        // Set at once so that leaving by Back also returns RESULT_CANCELED with the
		        // original intent.
		        setResult(RESULT_CANCELED, intent); //на всякий пожарный
			    objName = intent.getStringExtra("docname");
			    
 			    setTitle(getTitle()+objName);
 			    
		        setContentView(R.layout.dateintervals);
		        		    
		        grpVariant = (RadioGroup)findViewById(R.id.radio_grpvardates);
		        datesBefore = (EditText)findViewById(R.id.last_days);
		        monthBefore = (EditText)findViewById(R.id.last_month);
		        dateBegin = (EditText)findViewById(R.id.some_date1);
		        dateEnd = (EditText)findViewById(R.id.some_date2);
		        klientName = (EditText)findViewById(R.id.klient_otbor);
		     
		        // A missing extra defaults to variant 3; any value other than 1, 2 or 3 leaves no
		        // radio button checked.
		        int mVariant = intent.getIntExtra("intervalVariant",3);
		        if(mVariant==1) {
		        	grpVariant.check(R.id.radio_days);
		      		// A missing count defaults to 1, for example "1" in the days field.
		      		datesBefore.setText(String.valueOf(intent.getIntExtra("valueForDayMonth", 1)));
		        }else if(mVariant==2) {
		        	grpVariant.check(R.id.radio_month);
		       		monthBefore.setText(String.valueOf(intent.getIntExtra("valueForDayMonth", 1)));
		        }else if(mVariant==3) {
		        	grpVariant.check(R.id.radio_free);		  
		        	dateBegin.setText(intent.getStringExtra("date1"));
		        	dateEnd.setText(intent.getStringExtra("date2"));
		        }
		       
		        klientName.setText(intent.getStringExtra("klient_name"));
		        mKlientCode = intent.getStringExtra("klient_code");
		        // Parsed in onCreateDialog with the same substring offsets as the fields, as the
		        // fallback date.
		        nowDate = DateHelper.getNowFormatedDate();
		    }
					
			 /**
			  * The chosen variant is read from grpVariant when saving, not here, so every case
			  * only breaks.
			  */
			 public void onRadioButtonClicked(View view) {
			        boolean checked = ((RadioButton) view).isChecked();
			        switch(view.getId()) {
			        case R.id.radio_days:			       
			            break;
			        case R.id.radio_month:			         
			            break;
			        case R.id.radio_free:			  
			            break;
			        }
			    }
			
			 public void setDateBegin(View view){
			        removeDialog(DATE_DIALOG_BEGIN); // made anew, so it starts from the field's current date
			        showDialog(DATE_DIALOG_BEGIN);	
			}
			 
			 public void setDateEnd(View view){
			        // Rebuilt for the same reason as the begin dialog, so it opens on the end
			        // field's current date.
			        removeDialog(DATE_DIALOG_END);
			        showDialog(DATE_DIALOG_END);				
			}
			 public void clearDateBegin(View view){
			        // An empty field makes the picker open on today and is saved as a single
			        // space.
			        dateBegin.setText("");				
			}
			 
			 public void clearDateEnd(View view){
				dateEnd.setText("");				
			}
			 
			 public void choseKlient(View view){
				 Intent mIntent = new Intent(this, KlientsActivity.class);
				 // The forpodbor extra is passed to KlientsActivity; its chosen client comes back
				 // under REQ_KLIENT.
				 mIntent.putExtra("forpodbor", 1);
				 startActivityForResult(mIntent,REQ_KLIENT);			       
			}
			 
			 public void clearKlient(View view){
				    // Both code and name are cleared, so the saved filter holds empty strings.
				    mKlientCode="";
				    klientName.setText("");				
			}
			 
			 private DatePickerDialog.OnDateSetListener datePickerListenerBegin 
				= new DatePickerDialog.OnDateSetListener() {

				// when dialog box is closed, below method will be called.
				public void onDateSet(DatePicker view, int selectedYear,
						                              int selectedMonth, int selectedDay) {
					
					   // formatFromPicker receives the picker's 0-based month unchanged.
					   dateBegin.setText(DateHelper.formatFromPicker(selectedYear, selectedMonth, selectedDay));	
				 }
			  };

			  private DatePickerDialog.OnDateSetListener datePickerListenerEnd 
				= new DatePickerDialog.OnDateSetListener() {

			  // when dialog box is closed, below method will be called.
			  public void onDateSet(DatePicker view, int selectedYear,
                                          int selectedMonth, int selectedDay) {
							     				 
				   dateEnd.setText(DateHelper.formatFromPicker(selectedYear, selectedMonth, selectedDay));	
				 }
			  };
			 
			 @Override
			 protected Dialog onCreateDialog(int id) {
				    
				    DatePickerDialog.OnDateSetListener listener = null;		
					
					switch (id) {
					
					       case DATE_DIALOG_BEGIN:
					       {							
							// Text in the layout YYYY?MM?DD is read with year from 0-3, month
							// from 5-6 and day from 8-9. The month is lowered by 1 for the
							// 0-based picker, so "03" becomes 2. Other text (shorter, or another
							// layout such as DD.MM.YYYY) falls back to today's date.
							if(dateBegin.getText().toString().matches("\\d{4}\\D\\d\\d\\D\\d\\d.*")){
								year = Integer.parseInt(dateBegin.getText().toString().substring(0,4));
								month = Integer.parseInt(dateBegin.getText().toString().substring(5,7))-1;
								day = Integer.parseInt(dateBegin.getText().toString().substring(8,10));
							}else{
								// Fallback: today's date, read with the same offsets and the same
								// month shift.
								year = Integer.parseInt(nowDate.substring(0,4));
								month = Integer.parseInt(nowDate.substring(5,7))-1;
								day = Integer.parseInt(nowDate.substring(8,10));
							}							 
											
								listener = datePickerListenerBegin;	
					           }
					           break;
				
					       case DATE_DIALOG_END:
					         {							
							if(dateEnd.getText().toString().matches("\\d{4}\\D\\d\\d\\D\\d\\d.*")){
								year = Integer.parseInt(dateEnd.getText().toString().substring(0,4));
								month = Integer.parseInt(dateEnd.getText().toString().substring(5,7))-1;
								day = Integer.parseInt(dateEnd.getText().toString().substring(8,10));
							}else{
								year = Integer.parseInt(nowDate.substring(0,4));
								month = Integer.parseInt(nowDate.substring(5,7))-1;
								day = Integer.parseInt(nowDate.substring(8,10));
							}
						
								listener = datePickerListenerEnd;								
					           }
					           break;
					
					       default:
					           return null;
				    }
					
					// Uses the year, month and day just set in the matching case.
					return new DatePickerDialog(this, listener, year, month,day);
			
			 }
			 
			 @Override
			 protected void onActivityResult(int requestCode, int resultCode, Intent data) {
			        super.onActivityResult(requestCode, resultCode, data); 
			        // Only an OK result replaces the client; after a cancel the previous choice
			        // stays.
			        if (resultCode == Activity.RESULT_OK && requestCode == REQ_KLIENT) {
				      klientName.setText(data.getStringExtra("oName"));
				      mKlientCode = data.getStringExtra("oCode");			    
			        }
			 }
			 			 
			  public void setDatesAndClose(View view){	      		   	        
				  SharedPreferences spIntervals = getSharedPreferences("intervals_db",MODE_PRIVATE);
				  SharedPreferences spDocOtbors = getSharedPreferences(objName+"_otbors",MODE_PRIVATE);
				  SharedPreferences.Editor e = spIntervals.edit();
				  SharedPreferences.Editor eOtbor = spDocOtbors.edit();
				  
				  // If no button is checked, no interval is written, but the client filter below
				  // is still saved.
				  if(grpVariant.getCheckedRadioButtonId()==R.id.radio_days){
		              // For example, 7 days is stored as "1;7;".
		              e.putString(objName,""+"1"+";"+datesBefore.getText().toString()+";");
		              e.commit();		              
			  }else if(grpVariant.getCheckedRadioButtonId()==R.id.radio_month){
				  // For example, 3 months is stored as "2;3;".
				  e.putString(objName,""+"2"+";"+monthBefore.getText().toString()+";");
	              e.commit();
			  }else if(grpVariant.getCheckedRadioButtonId()==R.id.radio_free){	
				  
				  String beg = dateBegin.getText().toString();
				  // An empty date becomes a single space, so no date part of the stored value is
				  // empty; for example, both dates empty gives "3; ; ".
				  if(beg==null||beg.length()==0)beg=" ";
				  
				  String end = dateEnd.getText().toString();
				  if(end==null||end.length()==0)end=" ";
				  
				  e.putString(objName,""+"3"+";"+beg+";"+end); 
	              e.commit();
			  }
				  
				  // Saved whatever the variant, into the file named from objName.
				  eOtbor.putString("klient_code", mKlientCode);
				  eOtbor.putString("klient_name", klientName.getText().toString());
				  eOtbor.commit();
				  
				  // Finishes with the RESULT_CANCELED set in onCreate.
				  finish();	
			  }

}
