/*
 * Lists goods from DBConnector.getAllGoods, narrowed by the search text, isOnlyOstatki and
 * filtrNomGrpId, and reruns that query through the adapter's filter whenever the text changes or
 * the screen resumes. What a row tap does depends on how the screen was opened. With "forpodbor" 1
 * it returns the row to the caller. With "oAction" "ADDBARCODE" it offers to attach "oBar" to the
 * good. Otherwise it opens ViewPagerFragGoods. A long press offers the report, delete and photo
 * actions. Filters come back from FilterActivitu and are stored in the "good_filters" preferences
 * only in "forpodbor" mode.
 */
package ua.lorletor.kassir;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.database.Cursor;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.FilterQueryProvider;
import android.widget.ListView;
import android.widget.SimpleCursorAdapter;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;

import ua.lorletor.kassir.db.DBConnector;

public class GoodsActivity extends Activity {

	private SimpleCursorAdapter listAdapter;
	private EditText goodsLikeSearch;
	private ListView goodsListView;
	private int isPodbor;
	private String oBar, oAction;
	Intent intent;
	ProgressDialog progressDialog;

	private static final int DLG_DEL_ONE = 10;
	private Context mContext;
	private Cursor mCursor;
	
	InputMethodManager imm;
	
	public static final int REQ_FILTER = 20;
	boolean isOnlyOstatki;
	long filtrNomGrpId;
	String filtrNomGrpName;
	String openedFromDoc;

	SharedPreferences sp, spFiltrs;
	TextView filterpanel;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.goodslist);
		mContext = this;
		
		filterpanel = (TextView) findViewById(R.id.filterpaneltitle);
		
		openedFromDoc = "";
		isOnlyOstatki = false;
		filtrNomGrpId = 0; 
		
		intent = getIntent();
		
		// A value of 1 means the screen was opened for picking; 0 is used when the extra is
		// absent.
		isPodbor = intent.getIntExtra("forpodbor", 0);
		if (isPodbor == 1) {
			openedFromDoc = intent.getStringExtra("docname");
			spFiltrs = getSharedPreferences("good_filters", MODE_PRIVATE);
			// The isOnlyOstatki flag is keyed by the calling document's name, so each document
			// keeps its own flag, while the group filter keys are shared by all of them.
			isOnlyOstatki = spFiltrs.getBoolean(openedFromDoc, false);
			filtrNomGrpId = spFiltrs.getLong("filtrNomGrpId", 0);
			filtrNomGrpName = spFiltrs.getString("filtrNomGrpName", "");
			// Outside "forpodbor" mode the panel keeps its layout text until a filter result
			// arrives.
			setFilterText();
			}
		
		oAction = intent.getStringExtra("oAction");
		oBar = intent.getStringExtra("oBar");
		
		goodsListView = (ListView) findViewById(R.id.goodsListView);
		goodsListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				// The cursor is taken from the adapter because each filter run swaps in a new one,
				// so mCursor may no longer match the visible rows.
				Cursor cur = ((SimpleCursorAdapter) parent.getAdapter()).getCursor();
				cur.moveToPosition(position);
				String oCode = cur.getString(cur.getColumnIndex("goods_code"));
				String oName = cur.getString(cur.getColumnIndex("goods_name"));
				String oPrice = cur.getString(cur.getColumnIndex("goods_price"));
				String oInputPrice = cur.getString(cur.getColumnIndex("goods_inputprice"));
				String oBalance = cur.getString(cur.getColumnIndex("goods_balance"));
				String oNomGrpID = cur.getString(cur.getColumnIndex("goods_nomgrp"));
				long goodId = cur.getLong(cur.getColumnIndex("_id"));
				
				if (isPodbor == 1) {
					intent.putExtra("oCode", oCode);
					intent.putExtra("oName", oName);
					intent.putExtra("oPrice", oPrice);
					intent.putExtra("oInputPrice", oInputPrice);
					intent.putExtra("oNomGrpID", oNomGrpID);
					// The launching intent is reused as the result, so the extras the caller sent
					// come back along with the chosen good.
					setResult(RESULT_OK, intent);
					finish();
				} else {
					if (("ADDBARCODE".equals(oAction))) {
						confirmAddBarToGood(oBar, oCode, oName, oPrice, oInputPrice);
					} else {
						openGoodElement(goodId, oCode, oName, oPrice, oBalance, oInputPrice,oNomGrpID);
					}
				}
			}
		});


		goodsListView.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
			@Override
			public boolean onItemLongClick(AdapterView<?> parent, View view,
					int mPos, long mId) {
				Cursor cur = ((SimpleCursorAdapter) parent.getAdapter()).getCursor();
				cur.moveToPosition(mPos);
				long goodId = cur.getLong(cur.getColumnIndex("_id"));
				String oCode = cur.getString(cur.getColumnIndex("goods_code"));
				String oName = cur.getString(cur.getColumnIndex("goods_name"));
				// Returning true below marks the long press as handled, so no ordinary click
				// follows it.
				showLongClickRowMenu(goodId, oCode, oName);
				return true;
			}
		});

		
		// set EditText listener
		goodsLikeSearch = (EditText) findViewById(R.id.goodsLikeSearch);
		goodsLikeSearch.addTextChangedListener(filterTextWatcher);

		
		progressDialog = new ProgressDialog(this);
		
		// This is the first query; later ones come from the FilterQueryProvider set in
		// initAdapter.
		mCursor = DBConnector.instance(mContext).getAllGoods(goodsLikeSearch.getText().toString(), isOnlyOstatki, filtrNomGrpId);
		
		initAdapter();
	
        imm = (InputMethodManager)getSystemService(Context.INPUT_METHOD_SERVICE);		
	}

	private TextWatcher filterTextWatcher = new TextWatcher() {
        public void afterTextChanged(Editable s) {
        	// Each change runs the provider's runQuery with the full text, and the adapter then
        	// replaces its cursor with the new result.
        	listAdapter.getFilter().filter(s.toString());
        }

		public void beforeTextChanged(CharSequence s, int start,
				int count, int after) {
		}

		public void onTextChanged(CharSequence s, int start,
				int before, int count) {
		}
    };	
    
	private void showLongClickRowMenu(final long mId, final String mCode, final String mName) {

				// The click handler checks positions 0 to 4, so any reordering here must be
				// matched there.
				String[] menuItems = {
						"Карточка товара",
						getString(R.string.act_deletequestion),
						"Photo",
						"Make photo",
						"Cancel"
	    				};

				AlertDialog.Builder builder = new AlertDialog.Builder(this);
				builder.setTitle(getString(R.string.dlg_chooseAction));
				builder.setItems(menuItems,new DialogInterface.OnClickListener() {
	    			public void onClick(DialogInterface dialog, int item) {

	    				if (item == 0) {
	    					Intent mIntent = new Intent(GoodsActivity.this, ReportsSuper.class); 
	    				    mIntent.putExtra("goods_id", mId);
	    				    mIntent.putExtra("goods_code", mCode);
	    				    mIntent.putExtra("goods_name", mName);
	    				    startActivity(mIntent);
	    				}
	    					
	    				if (item == 1) {
	    			       showDialogs("Удалить товар ?", DLG_DEL_ONE, mId, mCode);
	    					}

	    				if (item == 2) {
	    					// The path is the stored directory joined directly to the code plus
	    					// ".jpg", so the directory must end with a separator; for example,
	    					// "/photos/" and code "A1" give "/photos/A1.jpg".
	    					String photoFile  = getPhotoDir()+ mCode+".jpg"; 
	    					File mFile = new File(photoFile);
	    					if (mFile.exists() == false) {
	    						Toast.makeText(mContext, "Нет фото !", Toast.LENGTH_SHORT).show();
	    					} else {
	    					    Intent mIntent = new Intent(GoodsActivity.this, GoodsImageActivity.class);
	    					    mIntent.putExtra("FileName", photoFile);
	    					    mIntent.putExtra("GoodsCode", mCode);
	    					    mIntent.putExtra("GoodsName", mName);
	    					    startActivity(mIntent);	    						
	    					}
	    				}

	    				if (item == 3) {
	    						
   						    // CameraDefActivity is opened only on devices that report a camera;
   						    // other devices get a toast instead.
   						    if (mContext.getPackageManager().hasSystemFeature(PackageManager.FEATURE_CAMERA)) {
	    					    Intent mIntent = new Intent(GoodsActivity.this, CameraDefActivity.class);
	    					    mIntent.putExtra("GoodsID", mCode);
	    					    mIntent.putExtra("GoodsName", mName);
	    					    startActivity(mIntent);
	    						    
	    					} else {
	    						Toast.makeText(mContext, "Нет фото !", Toast.LENGTH_SHORT).show();
	    					}
	    				}
	    				
	    				if (item == 4)
	                        dialog.cancel();
	    			}
				});
				AlertDialog alert = builder.create();
				alert.show();
			
	}    
    
	@Override
	protected void onStart() {
		super.onStart();
	}

	/* CONFIRM ADD BARCODE ON CLICK */
	private void confirmAddBarToGood(final String bar, final String oCode, final String oName, final String oPrice, final String oInputPrice) {

		// The dialog cannot be dismissed by tapping outside it. "No" only closes it. "Yes" always
		// finishes the screen, either with RESULT_OK and the good's data or with RESULT_CANCELED.
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setMessage("Добавить штрих-код к товару " + oName)
		       .setCancelable(false)
		       .setPositiveButton("Yes", new DialogInterface.OnClickListener() {
		    	   public void onClick(DialogInterface dialog, int id) 
		    	   {
				// A result of -1 from newBarcode is treated as a failure to add the barcode.
				if (DBConnector.instance(mContext).newBarcode(oCode, bar)==-1) 
						{
							setResult(RESULT_CANCELED, intent);
							Toast.makeText(mContext, "Ошибка добавления штрихкода!" , Toast.LENGTH_SHORT).show();
						} else 
						{
							intent.putExtra("oCode", oCode);
							intent.putExtra("oName", oName);
							intent.putExtra("oPrice", oPrice);
							intent.putExtra("oInputPrice", oInputPrice);
							setResult(RESULT_OK, intent);
						}
				finish();
		       }
		       })
		       .setNegativeButton("No", new DialogInterface.OnClickListener() 
		       {
		           public void onClick(DialogInterface dialog, int id) 
		           {
		    	        dialog.cancel();
		           }
			   });
		AlertDialog alert = builder.create();
		alert.show();
	}	
	
	public void initAdapter() {
		listAdapter = new ColoredCursorAdapter(this, 
			R.layout.goodsitem, 
			mCursor, 
			new String[] {"goods_name", "goods_price", "goods_balance", "goods_inputprice", "goods_code"},
			new int[] {R.id.goodName, R.id.goodPrice, R.id.goodBalance, R.id.goodInputPrice}
		);
		
		goodsListView.setAdapter(listAdapter);
		
	    // The query reads isOnlyOstatki and filtrNomGrpId at run time, so a new filter takes
	    // effect on the next filter call, such as the one in onResume.
	    listAdapter.setFilterQueryProvider(new FilterQueryProvider() {
	        public Cursor runQuery(CharSequence charSequence) {
	            String partialVal = charSequence.toString();
	            return DBConnector.instance(mContext).getAllGoods(partialVal, isOnlyOstatki, filtrNomGrpId);
	    		}
		});
	}

	public void openGoodElement(long goodID, String oCode, String oName, String oPrice, String oBalance, String oInputPrice, String oNomGrpID) {
		// This local intent shadows the field, so the activity's own launch intent is left
		// untouched.
		Intent intent = new Intent(this, ViewPagerFragGoods.class);
		intent.putExtra("id", goodID);
		intent.putExtra("oCode", oCode);
		intent.putExtra("oName", oName);
		intent.putExtra("oTableName", "table_goods");
		intent.putExtra("oPrice", oPrice);
		intent.putExtra("oInputPrice", oInputPrice);
		intent.putExtra("oBalance", oBalance);
		intent.putExtra("oNomGrpID", oNomGrpID);
		startActivity(intent);
	}	

	/**
	 * The action code chooses what "Ok" does; DLG_DEL_ONE is the only case handled.
	 */
	private void showDialogs( String mes, final int action, final long mId, final String mGoodCode){
		AlertDialog.Builder b = new AlertDialog.Builder(mContext)
	    .setMessage(mes)
	    .setPositiveButton("Ok",
	            new android.content.DialogInterface.OnClickListener() {
	                public void onClick(DialogInterface dialog, int whichButton) {
	                    switch(action) {
	                        case DLG_DEL_ONE:
	                        	// A good is deleted only when this query finds no references to
	                        	// its code in documents. After a deletion, calling onResume reruns
	                        	// the filter so the deleted row disappears.
	                        	Cursor c = DBConnector.instance(mContext).getGoodRefsInDocs(mGoodCode);
	                        	if (c.getCount() == 0 || c == null) {
	                        		DBConnector.instance(mContext).delGood(mId, mGoodCode);	                        		
	                        		onResume();
	                        		} else {
	                        			Toast.makeText(mContext, "Есть ссылки. Удаление невозможно!", Toast.LENGTH_SHORT).show();
	                        		}
	                        	c.close();
	                            break;
	                    	}
	                    }
	    		})
	    .setNegativeButton("Cancel",
	            new android.content.DialogInterface.OnClickListener() {
	                public void onClick(DialogInterface dialog, int whichButton) {
	                }
	            });
		AlertDialog dialog = b.create();
		dialog.show();
	}
	
	public void backBtn(View v) {
	    finish();
	}  
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		
		super.onActivityResult(requestCode, resultCode, data);
		
		if (resultCode == RESULT_OK) {
			// Android calls onActivityResult before onResume, so the filter re-run in onResume
			// already uses the values set here.
			if (requestCode == REQ_FILTER) {
				isOnlyOstatki = data.getBooleanExtra("filtr_ostatki", false);
				filtrNomGrpId = data.getLongExtra("nomenGroupID", 0);
				filtrNomGrpName = data.getStringExtra("nomenGroupName");
				setFilterText();
				// Outside "forpodbor" mode the chosen filter lasts only as long as this activity.
				if (isPodbor == 1) {
					// Запоминаем выбор в настройках good_filters
					spFiltrs = getSharedPreferences("good_filters", MODE_PRIVATE);
					SharedPreferences.Editor editor = spFiltrs.edit();
					editor.putBoolean(openedFromDoc, isOnlyOstatki);
					editor.putString ( "filtrNomGrpName", filtrNomGrpName );
					editor.putLong ( "filtrNomGrpId", filtrNomGrpId );
					editor.commit();			
				}
			}
		}
	}
	
	/**
	 * A nonzero filtrNomGrpId means a group filter is active. If both filters are set, the ostatki
	 * text is followed by a new line and the group name.
	 */
	public void setFilterText() {
		if (isOnlyOstatki == true) {
			filterpanel.setText(getString(R.string.filtr_ostatki));
			if (filtrNomGrpId != 0L ) {
				filterpanel.setText(filterpanel.getText().toString()+"\n"+" Ном.Группа: "+filtrNomGrpName);
			}
		} else {
			if (filtrNomGrpId != 0L ) {
				filterpanel.setText("Ном.Группа: "+filtrNomGrpName);
			} else {
				filterpanel.setText(getString(R.string.filtr_tap));
			}
		};		
	}

	@Override
	protected void onDestroy() {
		// Each search swaps in a new cursor; the adapter's current one is closed here.
		listAdapter.changeCursor(null);
		mCursor.close();
		super.onDestroy();
	}
	
    public void addNewGood(View v) {
  	    Intent intent = new Intent(this, GoodElemActivity.class);
  	    startActivity(intent);
  	}
  	
    public void openFilter(View v) {
	    // The current filter values are sent so the filter screen can open with them already
	    // selected.
	    Intent intent = new Intent(this, FilterActivitu.class);
  	    intent.putExtra("ostatki_visible", true);
  	    intent.putExtra("filtr_ostatki", isOnlyOstatki);
  	    intent.putExtra("variant", "Остатки");
  	    intent.putExtra("filtrNomGrpId", filtrNomGrpId);
  	    intent.putExtra("filtrNomGrpName", filtrNomGrpName);
	    startActivityForResult(intent, REQ_FILTER);
	}	
	

	@Override
	protected void onPause() {
		// Hides the soft keyboard opened for the search field before another screen takes over.
		imm.hideSoftInputFromWindow(goodsLikeSearch.getWindowToken(), 0);
		super.onPause();
	}	
	
	@Override
	protected void onResume() {
		super.onResume();
		// Rerunning the filter with the current search text refreshes the list after returning
		// from the edit, create or filter screens.
		listAdapter.notifyDataSetChanged();
		listAdapter.getFilter().filter(goodsLikeSearch.getText().toString());
		// getCount() is never negative, so for any non-null cursor the progress dialog is
		// dismissed.
		if (mCursor != null && mCursor.getCount() >= 0) {
			progressDialog.dismiss();			
		}		
		
		
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
		if(newConfig.orientation == Configuration.ORIENTATION_LANDSCAPE){
		} else if (newConfig.orientation==Configuration.ORIENTATION_PORTRAIT){
		}
	}	
	
	/**
	 * Reads "photoDir" from the default preferences, returning "" when it is unset.
	 */
	public String getPhotoDir(){
		SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
		return (sp.getString("photoDir", ""));
	}
	
}
