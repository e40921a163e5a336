/*
 * Lists the cash documents of one table (pko_docs or rko_docs, named in the starting intent) for a
 * date interval and an optional client filter, and shows their total sum. From this list the user
 * can open, add or delete documents. onResume rereads the interval and filter from shared
 * preferences, replaces the cursor with a fresh query, recalculates the sum and rebinds the
 * adapter. The click handlers and dialogs then reuse that cursor. When started with forpodbor
 * equal to 1, a tap returns the chosen document's id and comment to the caller instead of opening
 * the document. A document can be deleted only by its own user or Admin, and only Admin can delete
 * everything.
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

public class AbstractDocListNew extends Activity {
	/**
	 * Request code for the interval screen.
	 */
	private final static int REQ_DATE_SET = 20;
	private Cursor mCursor;
	private ListAdapter listAdapter;
	private ListView docListView;
	private TextView TextViewTotalSum;
	/**
	 * Total of z_sum over every row of the current cursor, rebuilt by reCalcSum.
	 */
	private double totalSum;
	private Context mContext;
	private String mDocName, mDocTableName;
	public static final String COL_NUMBER = "z_num";
	public static final String COL_DATE_DOCS = "z_date";
	public static final String COL_KLIENT_NAME = "kl_name";
	public static final String COL_SUM = "z_sum";
	public static final String COL_COMMENT = "z_comment";
	public static final String COL_USER = "z_user";
	
	/**
	 * A value of 1 puts the list into pick mode, where a tap returns the document instead of
	 * opening it; it defaults to 0 when the intent has no value.
	 */
	int forPodbor;
    String dateBegin,dateEnd;
    int intervalVariant; //1-день, 2-месяц,3-дата от-до
    /**
     * Number of days or months back for variants 1 and 2; restoreInterval subtracts one, so 1
     * means only the current day or month.
     */
    int valueForDayMonth;
    LinearLayout otborPane;
    TextView otborTxt;
    
    /**
     * Client filter restored from the "<docname>_otbors" preferences; an empty name hides the
     * filter pane.
     */
    String otbor_klientCode,otbor_klientName;
	Intent intentFrom;
    String curUser;
    SharedPreferences sp;
    private DecimalFormat df;
	
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        mContext = this;
        totalSum = 0;
        dateBegin = dateEnd = "";
        valueForDayMonth = 1;
        
        sp = getSharedPreferences("global_db", Context.MODE_PRIVATE);
        // Only with the useLogin setting on does curUser come from the last login; otherwise every
        // user acts as Admin, which has full delete rights.
        if (PreferenceManager.getDefaultSharedPreferences(this).getBoolean("useLogin", false))//использовать логин
        	curUser = sp.getString("lastLogin", "Admin");    	
        else
        	curUser = "Admin";
        
        Intent intent = getIntent();
        mDocName = intent.getStringExtra("docname");
        mDocTableName = intent.getStringExtra("doctablename");
        setForPodbor(intent.getIntExtra("forpodbor", 0));
        intentFrom = intent;
        
        setContentView(R.layout.doclist);
        otborPane = (LinearLayout) findViewById(R.id.docListOtbor);
        otborTxt = (TextView) findViewById(R.id.txtOtbor);
        TextViewTotalSum = (TextView) findViewById(R.id.AbstractDocList_totalSum);
        // Always uses a dot as separator, whatever the device locale; "###.00" formats 0.5 as
        // ".50" with no leading zero, and 1234.5 as "1234.50".
        df = new DecimalFormat("###.00", new DecimalFormatSymbols(Locale.US));
        docListView = (ListView) findViewById(R.id.docListView);
                
        
        docListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
    	    @Override
    	    public void onItemClick(AdapterView<?> parentView, View clickedView,
    	    		int position, long id) {
    	        
    	    	// Column indexes below are looked up on mCursor, the cursor the adapter was built
    	    	// on.
    	    	Cursor c = (Cursor) listAdapter.getItem(position);
    	        if (forPodbor == 1) {
    	        	// id is the row id given by the list adapter and is returned to the caller as
    	        	// docID.
    	        	intentFrom.putExtra("docID", id);
    	        	intentFrom.putExtra("comment", c.getString(mCursor.getColumnIndex(COL_COMMENT)));
    	        	setResult(RESULT_OK, intentFrom);
    	        	finish();
    	        } else {
	    	        // The document screen gets the table name and row id so it can load this
	    	        // document.
	    	        Intent intent = new Intent(mContext, DocPKO_RKO.class);
					intent.putExtra("docname", mDocName);
					intent.putExtra("doctablename", mDocTableName);
					intent.putExtra("docid", id);
					intent.putExtra("docnumber", c.getString(mCursor.getColumnIndex(COL_NUMBER)));
					intent.putExtra("docdate", c.getString(mCursor.getColumnIndex(COL_DATE_DOCS)));
					intent.putExtra("comment", c.getString(mCursor.getColumnIndex(COL_COMMENT)));
	                startActivity(intent);	
    	        }
    	    }
    	    
    	});
        

        docListView.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
        	
			@Override
            public boolean onItemLongClick(AdapterView<?> parentView, View clickedView,
				int position, long id) {
            	Cursor c=(Cursor)listAdapter.getItem(position);
                String docUserName=c.getString(mCursor.getColumnIndex(COL_USER));
                // Admin may delete any document; other users may delete only those whose z_user
                // matches their login.
                if (curUser.equals("Admin") || curUser.equals(docUserName))
                	showDialogs("Удалить документ ?", DLG_DEL_ONE, null, id);
                else {
                	 
                	AlertDialog.Builder builder = new AlertDialog.Builder(mContext);
                	builder.setMessage(getString(R.string.act_acsessdenied))
                	        .setCancelable(false)
                	        .setPositiveButton("OK", new DialogInterface.OnClickListener() {
                	            public void onClick(DialogInterface dialog, int whichButton) {
                	                dialog.cancel();
                	            }
                	        });
                	AlertDialog alert = builder.create();
                	alert.show();
                }
                 
				// Returning true consumes the long press, so the ordinary click does not also
				// fire.
				return true;
            }
		});
        
        // onResume replaces this title with one that includes the interval dates.
        setTitle(mDocName);
    }
    
    public String getDocName(){
    	return mDocName;
    }
    public void setForPodbor(int val){
    	forPodbor = val;
    }
    /**
     * Walks the cursor from first row to after-last, adding z_sum; an empty cursor leaves the
     * total at 0, shown as ".00". mCursor must already be set, and the cursor is left positioned
     * after the last row.
     */
    public void reCalcSum(){
    	totalSum = 0;
    	mCursor.moveToFirst();
    	while(mCursor.isAfterLast() == false){
    		totalSum += mCursor.getDouble(mCursor.getColumnIndex(COL_SUM));
    		mCursor.moveToNext();
    	}
		TextViewTotalSum.setText(df.format(totalSum));
    }

    /**
     * Columns and view ids are paired by array position, so both arrays must keep the same order
     * and length; for example, z_comment is shown in docsklad.
     */
    public void initAdapter(){
    	// Колонки, данные которых нужно отобразить
        String[] columns = new String[] {
                COL_DATE_DOCS, COL_NUMBER, COL_SUM, COL_KLIENT_NAME,
                COL_COMMENT
        };
        // Поля из list_item.xml, в которые будут помещены данные согласно columns[]
        int[] textViews = new int[] {
        		R.id.date, R.id.doctag, R.id.docsum,
                R.id.docklient, R.id.docsklad
        };
		listAdapter = new ColoredCursorAdapter(this, R.layout.list_item, mCursor, columns, textViews);
		docListView.setAdapter(listAdapter);
    }

    /**
     * Saves a new document row and opens it at once. With an empty tag, the row is first saved
     * with id 0 to create it, then saved again under the returned id with the tag "№ <id>", so id
     * 42 becomes "№ 42". Any other tag is stored as given in a single save. The date is left
     * empty.
     */
    public void addSaveAndOpenNewDoc(String docTag){
    	long rowId;
        String mDate = "";
		if("".equals(docTag)){
			rowId = DBConnector.instance(mContext).saveDocPKORKO(0, mDocTableName, mDate, "", "", "0", "");
			DBConnector.instance(mContext).saveDocPKORKO(rowId, mDocTableName, mDate, "№ " + String.valueOf(rowId), "", "0", "");
		} else {
			rowId = DBConnector.instance(mContext).saveDocPKORKO(0, mDocTableName, mDate, docTag, "", "0", "");
		}
		Intent intent = new Intent(mContext, DocPKO_RKO.class);
		intent.putExtra("docname", mDocName);
		intent.putExtra("doctablename", mDocTableName);
		intent.putExtra("docid", rowId);
		intent.putExtra("docdate", mDate);
        startActivity(intent);
    }
    
    public void addNew(View v){
    	// With autonumbering on, the tag prompt is skipped and an empty tag is passed.
    	boolean autonum = PreferenceManager.getDefaultSharedPreferences(this).getBoolean("autoNumDoc", false);
    	
    	EditText input;
    	SimpleDateFormat debugFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
    	if(autonum)
    		addSaveAndOpenNewDoc("");
    	else {
    		// This field becomes the dialog's view and is read when Ok is pressed.
    		input = new EditText(mContext);
    		showDialogs(getString(R.string.dlg_setTag), DLG_INPUT, input, 0);
    	}
    }
    
    /**
     * Passes the current interval and client filter so the interval screen opens with them filled
     * in.
     */
    public void setDateInterval(View v){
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
    
    public void setOtborTxt(){
    	// otbor_klientName is set by restoreInterval, which defaults it to "", so onResume must
    	// run restoreInterval before this.
    	if(otbor_klientName.length()>0){
    		otborTxt.setText(otbor_klientName);
    		otborPane.setVisibility(View.VISIBLE);
    	} else
    		otborPane.setVisibility(View.GONE);
    }
    
    /**
     * Clearing removes documents of all kinds, so only Admin is offered the confirmation.
     */
    public void delAllDoc(View v){
    	if(curUser.equals("Admin"))
    		showDialogs("Внимание! Будут удалены все документы всех видов.\nПРОДОЛЖИТЬ ?", DLG_DEL_ALL, null, 0);
    	else {
        	AlertDialog.Builder builder = new AlertDialog.Builder(mContext);
        	builder.setMessage(getString(R.string.act_acsessdenied))
        	        .setCancelable(false)
        	        .setPositiveButton("OK", new DialogInterface.OnClickListener() {
        	            public void onClick(DialogInterface dialog, int whichButton) {
        	                dialog.cancel();
        	            }
        	        });
        	AlertDialog alert = builder.create();
        	alert.show();
    	}
    }
    
    public void backBtn(View v){
    	finish();
    }
    
    /**
     * The stored value under the document name is "variant;count" or "variant;from;to". For
     * example, "1;7" gives the day variant with begin six days before today and end today, while
     * "2;1" passes 0 to getMonthBeforeNow, so the range covers only the current month.
     */
    public void restoreInterval() {
		SharedPreferences spIntervals = getSharedPreferences("intervals_db", Context.MODE_PRIVATE);
		String def_interval = spIntervals.getString(mDocName, "");
		if (def_interval.length() == 0) {// нет записи еще сохраняем
			SharedPreferences.Editor e = spIntervals.edit();
			// The first run stores the custom-interval variant with no dates.
			e.putString(mDocName, "3;;");
			e.commit();
			intervalVariant = 3;
		} else {
			// split drops trailing empty strings, so "3;;" yields one element, the case checked
			// below.
			String[] arr = def_interval.split(";");
			if (arr[0].equals("1")) {// интервал=день
				intervalVariant = 1;
				valueForDayMonth = Integer.parseInt(arr[1]);
				dateBegin = DateHelper.getDateBeforeNow(valueForDayMonth - 1);
	            dateEnd = DateHelper.getNowFormatedDate();
			} else if (arr[0].equals("2")) {// интервал=месяц
				intervalVariant = 2;
				valueForDayMonth = Integer.parseInt(arr[1]);
				dateBegin = DateHelper.getMonthBeforeNow(valueForDayMonth - 1);
	            dateEnd = DateHelper.getNowFormatedDate();
			} else if (arr[0].equals("3")) {// интервал=произвольный
				intervalVariant = 3;
					if (arr.length == 1) {//последнего выбора даты не было
						dateBegin = "";
				        dateEnd = "";
					} else {
				        dateBegin = arr[1];
				        dateEnd = arr[2];
					} 
			}
		}

        // восстанавливаем последний запомненный отбор
		SharedPreferences spOtbor = getSharedPreferences(mDocName + "_otbors", Context.MODE_PRIVATE);
		otbor_klientCode = spOtbor.getString("klient_code", "");
		otbor_klientName = spOtbor.getString("klient_name", "");
    }
    
    @Override
    protected void onResume() {
    	super.onResume();
    	
    	restoreInterval();
    	
    	// The previous query's cursor is closed before it is replaced, so each resume keeps one
    	// open cursor.
    	if(mCursor != null){
    		if(mCursor.isClosed() == false)
    			mCursor.close();
    	}
    	
    	// The table name decides which query runs; both queries take the interval and the client
    	// code.
    	if(mDocTableName.equals("pko_docs"))
        	mCursor = DBConnector.instance(this).getPKODocsList(dateBegin, dateEnd, otbor_klientCode);
        else if(mDocTableName.equals("rko_docs"))
        	mCursor = DBConnector.instance(this).getRKODocsList(dateBegin, dateEnd, otbor_klientCode);
        	
        // The sum is computed over the new cursor before the adapter is bound to it.
        reCalcSum();
        initAdapter();
        setTitle(mDocName + " " + dateBegin + " : "+ dateEnd);
        setOtborTxt();        
    }

    @Override
    protected void onDestroy() {
    	// Closes the cursor left open by the last onResume.
    	if(mCursor.isClosed() == false)
    		mCursor.close();
    	super.onDestroy();
    }
    
	private final static int DLG_DEL_ONE=1;
	private final static int DLG_DEL_ALL=9;
	private final static int DLG_INPUT=3;
    /**
     * Builds one confirmation dialog for three actions chosen by the action code; inputVal is used
     * only for DLG_INPUT and itemId only for DLG_DEL_ONE. After a delete, the cursor is requeried
     * and the sum recalculated so the list and total match the database.
     */
    private void showDialogs(String mes, final int action, final EditText inputVal, final long itemId){
		AlertDialog.Builder b = new AlertDialog.Builder(mContext)
		.setMessage(mes)
		.setPositiveButton("Ok", new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int whichButton){
				String value;
				switch(action){
					case DLG_INPUT:
						if(inputVal!=null)
							value = inputVal.getText().toString();
						else
							value = "";
						addSaveAndOpenNewDoc(value);	
						break;
					case DLG_DEL_ONE:
						DBConnector.instance(mContext).delPKORKO(itemId, mDocTableName, mDocName);
						mCursor.requery();
						reCalcSum();
						break;
					case DLG_DEL_ALL:
						DBConnector.instance(mContext).clearDocs();
						mCursor.requery();
						reCalcSum();
						break;
					}						    	
			}
		})
		.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int whichButton){}
		});
		// The soft keyboard is forced open only when the dialog has an input field.
		if(inputVal != null)
			b.setView(inputVal);
											
		AlertDialog dialog = b.create();
		if(inputVal != null)
			dialog.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE);
		dialog.show();
	} 	

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
    	// Only delegates; the interval and filter take effect through the preferences reread in
    	// onResume, which runs on return.
    	super.onActivityResult(requestCode, resultCode, data);
    }
}
