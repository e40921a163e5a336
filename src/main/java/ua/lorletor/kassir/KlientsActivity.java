/*
 * Shows the client list from DBConnector and narrows it as the user types into the search field. A
 * tap on a row does one of two things. When the activity was started with the extra "forpodbor"
 * equal to 1, it returns that client's code and name to the caller. Otherwise it opens
 * ViewPagerFragKlients with that row's fields. Each edit of the search text goes into the
 * adapter's filter, whose query provider calls getAllKlients with the typed text, so the cursor
 * behind the list is replaced on every search. onResume reloads the data and reapplies the current
 * search text.
 */
package ua.lorletor.kassir;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.FilterQueryProvider;
import android.widget.ListView;
import android.widget.SimpleCursorAdapter;

import ua.lorletor.kassir.db.DBConnector;

/** Клиенты */
public class KlientsActivity extends Activity {
	 
	/**
	 * After the first search this adapter holds a cursor other than mCursor, so code that reads
	 * rows goes through the adapter.
	 */
	private SimpleCursorAdapter listAdapter;
	private ListView klientsListView;
	private EditText klientsLikeSearch;
	private Cursor mCursor;
	/**
	 * 1 means the screen was opened to pick a client; when the extra is missing it defaults to 0.
	 */
	private int isPodbor;
	/**
	 * In pick mode this same launching intent is sent back as the result, so any extras the caller
	 * put in return along with oCode and oName.
	 */
	Intent intent;
	private Context mContext;
	
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mContext = this;
        setContentView(R.layout.klientslist);
    	intent = getIntent();     
    	isPodbor = intent.getIntExtra("forpodbor", 0);
   	  
    	klientsListView = (ListView) findViewById(R.id.klientsListView); 
    	klientsListView.setOnItemClickListener(new AdapterView.OnItemClickListener(){
			@Override
			public void onItemClick(AdapterView<?> parent, View v,int position, long id){
				// Rows are read from the adapter's current cursor rather than mCursor, so the
				// position matches the filtered list the user sees.
				Cursor cur = ((SimpleCursorAdapter)parent.getAdapter()).getCursor();
	            cur.moveToPosition(position);
				String oCode = cur.getString(cur.getColumnIndex("kl_code"));
				String oName = cur.getString(cur.getColumnIndex("kl_name"));
	            String oBalance = cur.getString(cur.getColumnIndex("kl_balance"));
	            String oPhone = cur.getString(cur.getColumnIndex("kl_phone"));
	            String oEmail = cur.getString(cur.getColumnIndex("kl_email"));
				// The "_id" column becomes the "id" extra for the detail screen.
				long klientId = cur.getLong(cur.getColumnIndex("_id"));
				if (isPodbor==1){
					intent.putExtra("oCode", oCode);
					intent.putExtra("oName", oName);
					setResult(RESULT_OK, intent);
		        	finish();
				}else{
				    openKlientElement(klientId, oCode, oName, oBalance, oPhone, oEmail);
				}
    		}
        });
        
        klientsLikeSearch = (EditText) findViewById(R.id.klientsLikeSearch);
        klientsLikeSearch.addTextChangedListener(filterTextWatcher);
        
        // The filter calls this same query later; here it gets an empty pattern for the first
        // load.
        mCursor = DBConnector.instance(this).getAllKlients("");
        initAdapter();
        
        imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
    }
        
 // Filter Class
    private TextWatcher filterTextWatcher = new TextWatcher() {
        public void afterTextChanged(Editable s) {
        	listAdapter.getFilter().filter(s.toString());
        }
        public void beforeTextChanged(CharSequence s, int start, int count,int after) {
        }
        public void onTextChanged(CharSequence s, int start, int before,int count) {       
        }
    };
    
    public void initAdapter(){
    	listAdapter = new ColoredClientsAdapter(this, R.layout.klientsitem, mCursor, 
				new String[] {"kl_name", "kl_balance", "kl_email", "kl_phone", "kl_code"}, 
				new int[] {R.id.klientName, R.id.klientBalance, R.id.klientEmail, R.id.klientPhone });
		                
        klientsListView.setAdapter(listAdapter);
        // The adapter's filter calls runQuery off the main thread and swaps the returned cursor
        // into the adapter, closing the one it replaces.
        listAdapter.setFilterQueryProvider(new FilterQueryProvider() {
			public Cursor runQuery(CharSequence constraint) {
        		// The constraint always comes from filter(String) calls in this class, so it is
        		// the plain search text.
        		String partialVal = constraint.toString();
				return DBConnector.instance(mContext).getAllKlients(partialVal);
			}
        });
    }
    
    /**
     * Besides the row's fields, the detail screen gets the table name "table_klients" through the
     * "oTableName" extra.
     */
    public void openKlientElement(long klID, String oCode, String oName, String oBalance, String oPhone, String oEmail){
    	Intent intent = new Intent(this, ViewPagerFragKlients.class);
    	intent.putExtra("id", klID);
	    intent.putExtra("oCode", oCode);
	    intent.putExtra("oName", oName);
	    intent.putExtra("oTableName", "table_klients");
	    intent.putExtra("oBalance", oBalance);
	    intent.putExtra("oPhone", oPhone);
	    intent.putExtra("oEmail", oEmail);
     	startActivity(intent);
    }
    
    public void backBtn(View v) {
        finish();
    }
   
    @Override
    protected void onDestroy() {
    	// Each search swaps in a new cursor; the adapter's current one is closed here.
    	listAdapter.changeCursor(null);
    	mCursor.close();
        super.onDestroy();
    }
    
    public void addNewKlient(View v) {
    	Intent intent = new Intent(this, KlientElemActivity.class);    	
    	startActivity(intent);
    }
    
    /**
     * Set in onCreate; onPause relies on it already being set.
     */
    InputMethodManager imm;
    @Override
    protected void onPause() {
		// Hides the keyboard that the search field opened when the screen leaves the foreground.
		imm.hideSoftInputFromWindow(klientsLikeSearch.getWindowToken(), 0);
        super.onPause();
    }

    
    @Override
    protected void onResume() {
    	super.onResume();
    	// mCursor is reloaded first, then the filter runs again with the current text, so a
    	// filtered list also gets fresh rows.
    	mCursor.requery();
    	listAdapter.notifyDataSetChanged();
        listAdapter.getFilter().filter(klientsLikeSearch.getText().toString());
    }  
}
