/*
 * Shows the documents of one kind, read from DBConnector, in a list with a total of their
 * docs_sum, filtered by a date interval and a client code kept in SharedPreferences. A subclass
 * supplies the name, type and flag through the setters; mDocName keys the query, the stored
 * interval and the title, so it must be set before onResume. Each onResume restores the filter,
 * reopens the cursor, recalculates the total and rebinds the adapter. A tap opens the document in
 * DocObj, or returns it to the caller when forPodbor is 1. A long press or delete-all goes through
 * showDialogs, which changes the database and requeries the same cursor.
 */
package ua.lorletor.kassir;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.util.Log;
import android.view.View;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.text.SimpleDateFormat;
import java.util.Locale;

import ua.lorletor.kassir.db.DBConnector;
import ua.lorletor.kassir.utils.DateHelper;

public abstract class AbsractDocList extends Activity {
	
	/**
	 * The launched DateIntervals result is not read here; the list picks up the new interval
	 * because onResume runs again when that activity returns and rereads the stored preferences.
	 */
	private static final int REQ_DATE_SET = 20; 
	/**
	 * Action codes that showDialogs switches on when Ok is pressed.
	 */
	private static final int DLG_DEL_ONE = 1;
	private static final int DLG_INPUT = 3;
	private static final int DLG_DEL_ALL = 9;
	
	private String mDocName;
	private String mDocType;
	/**
	 * Passed unchanged to saveDoc and DelDoc.
	 */
	private int mDocFlagDvigenii;
    private Context mContext;
    
    private Cursor mCursor;
	private ListAdapter listAdapter;
    private ListView docListView;
    private double totalSum;
    private TextView TextViewTotalSum;
    
    /**
     * intervalVariant is 1 for the last N days, 2 for the last N months or 3 for explicit dates,
     * with N held in valueForDayMonth; forPodbor equal to 1 turns a tap into returning the row to
     * the caller.
     */
    int intervalVariant, valueForDayMonth, forPodbor;
    String dateBegin, dateEnd, curUser, otbor_klientCode, otbor_klientName;
    TextView otborTxt;
    LinearLayout otborPane;
    
    protected abstract void updatePhysics();
    
    private DecimalFormat df;
    Intent intentFrom;
    SharedPreferences   sp;
    
    
    /** Called when the activity is first created. */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mContext = this;
        
        // Default preferences hold the useLogin and autoNumDoc switches, while global_db holds the
        // last login name.
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
        totalSum = 0;
        dateBegin = ""; dateEnd = "";
        valueForDayMonth = 1;
        
        // получим логин юзера
        sp = getSharedPreferences("global_db", MODE_PRIVATE);
        boolean useLogin = prefs.getBoolean("useLogin", false);
        if (useLogin) {
        	// If no login is stored, the fallback "Admin" is used, and it passes every ownership
        	// check below.
        	curUser = sp.getString("lastLogin", "Admin");
        } else curUser = "Admin";
        
        setContentView(R.layout.doclist);
        
        otborPane = (LinearLayout) findViewById(R.id.docListOtbor);
        otborTxt = (TextView) findViewById(R.id.txtOtbor);
        
        
        TextViewTotalSum = (TextView) findViewById(R.id.AbstractDocList_totalSum);
        // Locale.US forces a dot separator; "###.00" turns 1234.5 into "1234.50" and 0 into ".00".
        df = new DecimalFormat("###.00",new DecimalFormatSymbols(Locale.US));
        docListView = (ListView)this.findViewById(R.id.docListView);
        
        docListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
        	 public void onItemClick(AdapterView<?> parent, View itemClicked, int position, 
        			 long id) {
        		    
        		 // Columns are read by position, so they depend on the column order of
        		 // getDocsList: 3 is the comment, 7 is the document's user, 8 is the warehouse id
        		 // and 9 is its name.
        		 Cursor c = (Cursor) listAdapter.getItem(position);
        		 String docUserName = c.getString(7);
        		 long SkladID = c.getLong(8);      		 
        		 
        		 // In selection mode intentFrom must have been given through setIntentFrom,
        		 // because the result is written into it and returned with RESULT_OK.
        		 if (forPodbor == 1) {
        			 intentFrom.putExtra("docID", id);
        			 intentFrom.putExtra("SkladID", SkladID);
        			 intentFrom.putExtra("SkladName", c.getString(9));
        			 
        			 intentFrom.putExtra("comment", c.getString(3));
        			 intentFrom.putExtra("doctype", mDocType);
        			 setResult(RESULT_OK, intentFrom);
        			 finish();
        		 
        		 } else {
        		 
        		 // Only Admin or the user stored on the row may open the document; everyone else
        		 // gets an access-denied dialog.
        		 if (curUser.equals("Admin") || curUser.equals(docUserName)) {
        			 // вызываем DocObj
                   Intent intent = new Intent(mContext, DocObj.class);
                   intent.putExtra("docname", mDocName);
                   intent.putExtra("doctype", mDocType);
                   intent.putExtra("docid", id);
                   intent.putExtra("SkladID", SkladID);
        			 
       			 startActivity(intent);
       		 } else {
       		 // иначе показываем сообщение
       			AlertDialog.Builder builder = new AlertDialog.Builder(mContext);
       			builder.setMessage(getString(R.string.act_acsessdenied))
       			       .setCancelable(false)
       			       .setPositiveButton("OK", new DialogInterface.OnClickListener() {
       			           public void onClick(DialogInterface dialog, int id) {
       			                dialog.cancel();
       			           }
       			       });
       			AlertDialog alert = builder.create();
       			alert.show();
       		 }
        		 }
			}
        });
        docListView.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
        	public boolean onItemLongClick(AdapterView<?> parent, View itemClicked, int position, 
       			 long id) {
        		Cursor c = (Cursor) listAdapter.getItem(position);
        		 String docUserName = c.getString(7);
        		// Deleting follows the same rule as opening: Admin or the document's own user.
        		if (curUser.equals("Admin") || curUser.equals(docUserName)) {
        			showDialogs("Удалить документ ?", DLG_DEL_ONE, null, id);
        		}
        		else {
        			AlertDialog.Builder builder = new AlertDialog.Builder(mContext);
        			builder.setMessage(getString(R.string.act_acsessdenied))
        			       .setCancelable(false)
        			       .setPositiveButton("OK", new DialogInterface.OnClickListener() {
        			           public void onClick(DialogInterface dialog, int id) {
        			                dialog.cancel();
        			           }
        			       });
        			AlertDialog alert = builder.create();
        			alert.show();
        			}
       			// Returning true consumes the long press, so no normal click follows it.
       			return true;
        	}
        });
        
        // This title is temporary, because onResume replaces it with the name plus the date
        // interval.
        setTitle(mDocName);
    }
    
    public String getDocName() { return mDocName; }
    public void setDocName(String newDocName) { mDocName = newDocName; }
    public void setDocType(String docType) { mDocType = docType; }
    public void setFlagDvigenii(int mFlag) { mDocFlagDvigenii = mFlag; }
    public void setForPodbor(int val) { forPodbor = val; }
    public void setIntentFrom(Intent val) { intentFrom = val; }
    
    /**
     * Sums docs_sum over every row from first to last; an empty cursor gives 0, shown as ".00",
     * and rows of 10.5 and 2 give "12.50".
     */
    public void reCalcSum() {
    	totalSum = 0;
    	mCursor.moveToFirst();
		while (!mCursor.isAfterLast()) {
			totalSum = totalSum + mCursor.getDouble(mCursor.getColumnIndex("docs_sum"));
			mCursor.moveToNext();
		}
        TextViewTotalSum.setText(df.format(totalSum));
    }
    public void initAdapter() {
    	// The source columns map by position to the view ids, so both arrays must keep the same
    	// order and length.
    	listAdapter = new ColoredCursorAdapter (this,
                R.layout.list_item, 
                mCursor,
                new String[] {"docs_date", "docs_comment", "docs_sum","kl_name","docs_user", "skl_name"},
                new int[] {R.id.date, R.id.doctag, R.id.docsum, R.id.docklient, R.id.docuser, R.id.docsklad} );
        
        docListView.setAdapter(listAdapter);
    }
    
    public void addSaveAndOpenNewDoc(String docTag) {
    	long rowId;
        String mDate = "";
        String mKlient = "";
        // пустой тег - документ получает номер по своему id
        if ("".equals(docTag)) {
        	rowId =  DBConnector.instance(mContext).saveDoc(mDocName, "", "0", "0", 0, mDate, 
        			mDocFlagDvigenii, mKlient, 0);
	        DBConnector.instance(mContext).saveDoc(mDocName, "№ " + String.valueOf(rowId), "0", "0", rowId, mDate, 
	        		mDocFlagDvigenii, mKlient, 0);
        } else {
        	rowId = DBConnector.instance(mContext).saveDoc(mDocName, docTag, "0", "0", 0, mDate, 
        			mDocFlagDvigenii, mKlient, 0);	
        }
        
        // The new document opens with isnew set, an empty date and no SkladID, unlike the tap
        // path.
        Intent intent = new Intent(mContext, DocObj.class);
        intent.putExtra("docname", mDocName);
        intent.putExtra("docid", rowId);
        intent.putExtra("docdate", mDate);
        intent.putExtra("doctype", mDocType);
        intent.putExtra("isnew", true);
        
        startActivity(intent);
    }
    
    
    public void addNew(View v) {
    	SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
    	boolean autonum = prefs.getBoolean("autoNumDoc", false);
    	SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
    	
    	// With auto-numbering the document is created at once; otherwise the tag is asked for and
    	// DLG_INPUT hands it to addSaveAndOpenNewDoc, where empty text is also numbered by id.
    	if (autonum) {
        	addSaveAndOpenNewDoc("");
    	} else {
    		EditText input = new EditText(mContext);
    		showDialogs(getString(R.string.dlg_setTag), DLG_INPUT, input, 0);
    	}
    }
    
    public void setDateInterval(View v) {
    	// Sends the current interval and client filter so the date screen starts from what is
    	// shown now.
    	Intent intent = new Intent(mContext, DateIntervals.class);
        intent.putExtra("docname", mDocName);
        intent.putExtra("intervalVariant", intervalVariant);
        intent.putExtra("valueForDayMonth", valueForDayMonth);
        intent.putExtra("date1", dateBegin);
        intent.putExtra("date2", dateEnd);
        intent.putExtra("klient_code", otbor_klientCode);
        intent.putExtra("klient_name", otbor_klientName);
        
        startActivityForResult(intent, REQ_DATE_SET);
    }
    
    public void setOtborTxt() {
    	// An empty client name hides the filter bar; the name comes from restoreInterval.
    	if (otbor_klientName.length()>0) {
    		otborTxt.setText(otbor_klientName);
    		otborPane.setVisibility(View.VISIBLE);
    	} else otborPane.setVisibility(View.GONE);
    }
    
    public void delAllDoc(View v) {
    	// Only Admin may run clearDocs, which the prompt describes as removing documents of every
    	// kind.
    	if (curUser.equals("Admin")) {
    		showDialogs("Внимание! Будут удалены все документы всех видов.\nПРОДОЛЖИТЬ ?",
    				DLG_DEL_ALL, null, 0);
    	} else {
    		AlertDialog.Builder builder = new AlertDialog.Builder(mContext);
			builder.setMessage(getString(R.string.act_acsessdenied))
			       .setCancelable(false)
			       .setPositiveButton("OK", new DialogInterface.OnClickListener() {
			           public void onClick(DialogInterface dialog, int id) {
			                dialog.cancel();
			           }
			       });
			AlertDialog alert = builder.create();
			alert.show();    		
    	}
    }
    
    public void backBtn(View v) {
    	finish();        	
    }
    
    public void restoreInterval() {
    	SharedPreferences spIntervals = getSharedPreferences("intervals_db", MODE_PRIVATE);
    	String def_interval = spIntervals.getString(mDocName, "");
    	// The stored value has the form "variant;value" or "3;begin;end"; an empty or missing
    	// value is replaced by "3;;".
    	if (def_interval.length()==0) {
			//дать значение по умолчанию
    		SharedPreferences.Editor e = spIntervals.edit();
    		// split drops trailing empty parts, so "3;;" becomes just ["3"] and takes the
    		// arr.length==1 branch, leaving both dates empty.
    		e.putString(mDocName, "3;;");
    		e.commit();
    		intervalVariant = 3;
    	} else {
    		//разобрать строку и выставить значения
    		String[] arr = def_interval.split(";");
    		if (arr[0].equals("1")) {
    			intervalVariant = 1;
    			valueForDayMonth = Integer.parseInt(arr[1]);
    			// Subtracting one makes N include today: "1;7" starts six days back and ends
    			// today.
    			dateBegin = DateHelper.getDateBeforeNow(valueForDayMonth - 1);
    			dateEnd = DateHelper.getNowFormatedDate();
    			
    		} else if (arr[0].equals("2")) {
    			intervalVariant = 2;
    			valueForDayMonth = Integer.parseInt(arr[1]);
    			// Months work the same way, so "2;1" starts in the current month.
    			dateBegin = DateHelper.getMonthBeforeNow(valueForDayMonth - 1);
    			dateEnd = DateHelper.getNowFormatedDate();
    		}
    		
    		else if (arr[0].equals("3")) {
    			intervalVariant = 3;
    			if (arr.length==1) {
    				dateBegin = "";
    				dateEnd = "";
    			} else {
    				dateBegin = arr[1];
    				dateEnd = arr[2];
    			}
    		}
    	}
    	// отбор по контрагенту
    	SharedPreferences spOtbor = getSharedPreferences(mDocName + "_otbors", MODE_PRIVATE);
    	otbor_klientCode = spOtbor.getString("klient_code", "");
    	otbor_klientName = spOtbor.getString("klient_name", "");
    }
    
    @Override
    protected void onResume() {
    	super.onResume();
        // The interval must be restored before the query, because dateBegin, dateEnd and
        // otbor_klientCode feed getDocsList.
        restoreInterval();
        Log.d("BEG_END",dateBegin+"&&"+dateEnd);
		// The previous cursor is closed before a new one is opened on every resume.
		if (mCursor != null && !mCursor.isClosed()) mCursor.close();
        mCursor = DBConnector.instance(this).getDocsList(mDocName, dateBegin, dateEnd, otbor_klientCode);
        // The total is calculated before the adapter is created and bound.
        reCalcSum();
        initAdapter();
        setTitle(mDocName+" "+dateBegin+" : "+dateEnd);
        setOtborTxt();
    }
    @Override
    protected void onDestroy() {
    	if (!mCursor.isClosed()) mCursor.close();
    	super.onDestroy();
    }
    
    private void showDialogs(String mes, final int action,
    		final EditText inputVal, final long itemId) {
    	AlertDialog.Builder b = new AlertDialog.Builder ( mContext )
        .setMessage(mes)
        .setPositiveButton("Ok", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int whichButton){
            	switch(action) {
            	case DLG_DEL_ONE :
            		DBConnector.instance(mContext).DelDoc(itemId, mDocFlagDvigenii, mDocName);
            		// The existing cursor is requeried so the adapter bound to it refreshes, then
            		// the total is recalculated to match.
            		mCursor.requery();
                    reCalcSum();
            		break;
            	case DLG_INPUT :
            		String value;
            		if (inputVal!=null)
            			value = inputVal.getText().toString();
            		else value = "";
            		// A dialog without an EditText yields an empty tag, which leads to numbering
            		// by id.
            		addSaveAndOpenNewDoc(value);
            		break;
            	case DLG_DEL_ALL :
            		DBConnector.instance(mContext).clearDocs();
            		mCursor.requery();
                    reCalcSum();
            		break;
            	default: ;
            	}
            }
        })

        .setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
        	public void onClick(DialogInterface dialog, int whichButton){
        	}
    	 });
    	
    	 // Only the tag dialog passes an EditText; it becomes the dialog body and the soft
    	 // keyboard is shown at once.
    	 if (inputVal!=null) {
	    	 b.setView(inputVal);
    	 }
    	 
	    	AlertDialog dialog = b.create();
	    	if (inputVal!=null) 
	    		dialog.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE);

   		 	dialog.show();
    }
    
    @Override
    protected void onActivityResult(int requestCode, int resultCode,
            Intent data) {
    	super.onActivityResult(requestCode, resultCode, data);
    }
    
}
