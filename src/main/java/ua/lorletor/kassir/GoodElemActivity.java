/*
 * Edits one good, or creates one, and saves it together with an optional barcode. When the "id"
 * extra is above 0 the fields are filled from the intent's extras; otherwise the balance starts at
 * "0". The group is picked on NomenGroupsActivity, and its returned id is kept in mGroupId until
 * save. The barcode field takes the "oBar" extra and any later "BARCODE_COME" broadcast. That
 * receiver is registered in onCreate and unregistered in onDestroy. SaveGood writes the good
 * first, then the barcode, and in "ADDBARCODE" mode hands the good's data back to the caller.
 */
package ua.lorletor.kassir;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.text.InputFilter;
import android.util.Log;
import android.view.View;
import android.widget.EditText;
import android.widget.Toast;

import ua.lorletor.kassir.db.DBConnector;
import ua.lorletor.kassir.utils.DecimalDigitsInputFilter;

public class GoodElemActivity extends Activity {
	public static final int REQ_NOMGRP = 1;
	EditText mName, mCode, mPrice, mInputPrice, mBalance, mGroup;
	/**
	 * Starts at "0" and changes only when a group pick returns RESULT_OK, so an edited good is
	 * saved with "0" unless a group is chosen again.
	 */
	String mGroupId; 
	long idForOpen;
	Intent intent;
	String mAction, rCode;
	EditText mBarNew;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
	    super.onCreate(savedInstanceState);
	    setContentView(R.layout.goodelement);
	    // Holds the good's code; after each save it is replaced by the code that saveGood returns.
	    rCode="";
	    mBalance = (EditText) findViewById(R.id.goodelement_balance);
	    
	    mBalance.setFilters(new InputFilter[] { new DecimalDigitsInputFilter(12, 3) });
	    
	    mName = (EditText) findViewById(R.id.goodelement_name);
	    mPrice = (EditText) findViewById(R.id.goodelement_price);
	    mPrice.setFilters(new InputFilter[] { new DecimalDigitsInputFilter(10, 2) });
	    mInputPrice = (EditText) findViewById(R.id.goodelement_inputprice);
	    mInputPrice.setFilters(new InputFilter[] { new DecimalDigitsInputFilter(10, 2) });
	    mBarNew= (EditText) findViewById(R.id.goodelement_bar);
	    
	    mGroupId="0"; 
	    mGroup = (EditText) findViewById(R.id.goodelement_group);
	    mGroup.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				selectGroup(v);
			}
		});
	    
	    intent = getIntent();	    
	    // A missing "id" extra reads as 0, which this screen treats as a new good.
	    idForOpen = intent.getLongExtra("id", 0);
	    mBarNew.setText(intent.getStringExtra("oBar"));
	    mAction = intent.getStringExtra("oAction");
	    
	    if (idForOpen > 0) {
	    	rCode = intent.getStringExtra("oCode");
	    	mName.setText(intent.getStringExtra("oName"));
	    	mPrice.setText(intent.getStringExtra("oPrice"));
	    	mInputPrice.setText(intent.getStringExtra("oInputPrice"));
	    	mBalance.setText(intent.getStringExtra("oBalance"));
	    	} else {
	    		mBalance.setText("0");
	    		}
	    
	
		IntentFilter iF = new IntentFilter();
		iF.addAction("BARCODE_COME");
		// The receiver fills the barcode field while the screen is alive; it must stay paired with
		// the unregisterReceiver call in onDestroy.
		registerReceiver(receiver, new IntentFilter(iF));   

	}
	
    public void selectGroup(View v) {
    	Intent mIntent = new Intent(this, NomenGroupsActivity.class); 
        mIntent.putExtra("forpodbor", 1);
        startActivityForResult(mIntent, REQ_NOMGRP);
    }    
	
    public void SaveGood(View v) {
	    String oPrice = mPrice.getText().toString(); 
	    String oInputPrice = mInputPrice.getText().toString();
	    String oName = mName.getText().toString();
	    // Empty price fields are stored as "0". The balance, by contrast, is stored exactly as
	    // typed.
	    if (oPrice.length() == 0) {
	    	oPrice = "0";
	    }
	    if (oInputPrice.length() == 0) {
	    	oInputPrice = "0";
	    }
    	
	    ContentValues cv = new ContentValues();
    	cv.put("goods_code", rCode);
    	cv.put("goods_name", oName);
    	cv.put("LNAME", oName.toLowerCase());
    	cv.put("goods_price", oPrice);
    	cv.put("goods_inputprice", oInputPrice);
    	cv.put("goods_balance", mBalance.getText().toString());
    	cv.put("goods_nomgrp",mGroupId);
    	// The good is saved before the barcode is tried. A rejected barcode therefore leaves the
    	// good saved and the screen open; its code is kept, so the next save updates that good.
    	String resGoodCode = DBConnector.instance(this).saveGood(cv);
    	rCode = resGoodCode;
    	
    	String inputedBar = mBarNew.getText().toString();
    	if (inputedBar.length() > 0) {
    		// A result of -1 from newBarcode counts as a rejected barcode; returning here skips
    		// both the result and finish().
    		if (DBConnector.instance(this).newBarcode(resGoodCode, inputedBar)==-1) {
    			Toast.makeText(this, getString(R.string.db_barcode_exist), Toast.LENGTH_SHORT).show();
    			return;
    		}
    	}
	    
	    // The null check is needed because the screen can be opened without an "oAction" extra, as
	    // GoodsActivity.addNewGood does.
	    if (mAction!=null && mAction.equals("ADDBARCODE")) {
			// The launching intent is reused as the result, so the caller also gets back the
			// extras it sent.
			intent.putExtra("oCode", resGoodCode);
			intent.putExtra("oName", oName);
			intent.putExtra("oPrice", oPrice);
			intent.putExtra("oInputPrice", oInputPrice);
			setResult(RESULT_OK, intent);
	    }
	    
	   finish();
	}
    
    @Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
    	
    	super.onActivityResult(requestCode, resultCode, data);
		
		// A cancelled pick leaves both the shown group name and mGroupId unchanged.
		if (resultCode == RESULT_OK) {
			
		    if (requestCode == REQ_NOMGRP) {
		    	mGroup.setText(data.getStringExtra("oName"));
		    	mGroupId = data.getStringExtra("oID"); 
		    	Log.d("NOMG",mGroupId);
		    }
		}
    }    
	
	public void CancelSave(View v) {
	    finish();
	}
	
	private BroadcastReceiver receiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
	    	// This intent parameter is the broadcast, not the activity's intent field.
	    	String bar = intent.getStringExtra("barcode");
	    	mBarNew.setText(bar);
	    }
	};	
	
    @Override
    protected void onDestroy() {
        super.onDestroy();
        unregisterReceiver(receiver);
    }   

	@Override
	protected void onPause() {
	    super.onPause();
	}
	
	@Override
	protected void onResume() {
		super.onResume();
	}

	
}
