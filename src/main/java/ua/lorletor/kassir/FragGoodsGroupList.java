/*
 * Lists goods from DBConnector.getAllGoods, with a search box that re-queries on each edit. The
 * host intent picks what a tap does: with "forpodbor" 1 the good is returned to the caller; with
 * oAction "ADDBARCODE" the user is asked to attach the intent's barcode to it; otherwise the
 * good's screen opens. A long press offers deletion, which is refused while getGoodRefsInDocs
 * finds rows. isOnlyOstatki goes into every query. In forpodbor mode it is loaded from and saved
 * to the "good_filters" preferences under the document's name, and it changes on a REQ_FILTER
 * result.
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
import android.support.v4.app.Fragment;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.FilterQueryProvider;
import android.widget.ListView;
import android.widget.SimpleCursorAdapter;
import android.widget.TextView;
import android.widget.Toast;

import ua.lorletor.kassir.db.DBConnector;

public class FragGoodsGroupList extends Fragment {
	private EditText goodsLikeSearch;
	private ListView goodsListView;
	private Cursor mCursor;
	private Context mContext;	
	/**
	 * 1 when the screen is opened to pick a good for a caller; any other value, including the
	 * default 0, means browsing.
	 */
	private int isPodbor;
	private SimpleCursorAdapter listAdapter;
	
	private Activity mSuperAct;
	Intent intent;
	/**
	 * Only oAction "ADDBARCODE" is checked; oBar is then the barcode attached to the tapped good.
	 */
	private String oAction, oBar;

	/**
	 * Every getAllGoods call reads this flag, so a change affects the next query, not rows already
	 * shown.
	 */
	boolean isOnlyOstatki;
	public static final int REQ_FILTER = 201;
	TextView filterpanel;
	
	/**
	 * Action code for showDialogs; its switch handles only this value.
	 */
	private static final int DLG_DEL_ONE = 101;

	String openedFromDoc;  //Приходится использовать для того, чтобы у документов
		                   //был свой собственный фильтр для списка товаров
	SharedPreferences sp;
	SharedPreferences spFiltrs;
	String curUser;
	InputMethodManager imm;

	@Override
	public View onCreateView(LayoutInflater inflater, final ViewGroup container, Bundle savedInstanceState) {
		
		View viewThis = null;
		if ( container == null )
		{ // Нет родительской View
			return null;
		}

		viewThis = inflater.inflate(R.layout.goodslist, container, false);

		mContext = super.getActivity();
		
		mSuperAct = super.getActivity();
		
		filterpanel = (TextView) viewThis.findViewById(R.id.filterpaneltitle);
		
		// Defaults for browsing; replaced below only when isPodbor is 1.
		openedFromDoc = "";
		isOnlyOstatki = false;

		intent = super.getActivity().getIntent();
		
	    isPodbor = intent.getIntExtra("forpodbor", 0);
	    if (isPodbor == 1) {
	    	openedFromDoc = intent.getStringExtra("docname");
	    	// The key is the "docname" extra, so each document keeps its own filter choice,
	    	// defaulting to false.
	    	spFiltrs = super.getActivity().getSharedPreferences("good_filters", mContext.MODE_PRIVATE);
	    	isOnlyOstatki = spFiltrs.getBoolean(openedFromDoc, false);
	    	setFilterText();
	    }
	    
	    //Получаем значения, если есть, для действий над товарами через штрих-коды
	    oAction = intent.getStringExtra("oAction");
	    oBar = intent.getStringExtra("oBar");
	    	    
		goodsListView = (ListView) viewThis.findViewById(R.id.goodsListView);
		goodsListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				
				SimpleCursorAdapter sca = (SimpleCursorAdapter) parent.getAdapter();
				Cursor cur = sca.getCursor();
				// The adapter's cursor comes from the latest search, so position indexes the
				// filtered rows.
				cur.moveToPosition(position);  
				String oCode = cur.getString(cur.getColumnIndex("goods_code"));
				String oName = cur.getString(cur.getColumnIndex("goods_name"));
				String oPrice = cur.getString(cur.getColumnIndex("goods_price"));
				String oInputPrice = cur.getString(cur.getColumnIndex("goods_inputprice"));
				String oBalance = cur.getString(cur.getColumnIndex("goods_balance"));
				String oNomGrpID = cur.getString(cur.getColumnIndex("goods_nomgrp"));
				long goodId = cur.getLong(cur.getColumnIndex("_id"));
				
				// Pick mode wins over the barcode action; the good's screen opens only when
				// neither applies.
				if (isPodbor == 1) {
					// Adds the chosen good to the intent that started the activity and returns it.
					// The balance is not included.
					intent.putExtra("oCode", oCode);
					intent.putExtra("oName", oName);
					intent.putExtra("oPrice", oPrice);
					intent.putExtra("oInputPrice", oInputPrice);
					intent.putExtra("oNomGrpID", oNomGrpID);
					mSuperAct.setResult(mSuperAct.RESULT_OK, intent);
					mSuperAct.finish();
				}
				else if ("ADDBARCODE".equals(oAction)) {
					confirmAddBarToGood(oBar, oCode, oName, oPrice, oInputPrice);
				}
				else openGoodElement(goodId, oCode, oName, oPrice, oBalance, oInputPrice, oNomGrpID);
		}
		});
		
		goodsListView.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
			
			public boolean onItemLongClick(AdapterView<?> parent, View view, int mPos, long mId) {

				long goodId;
				String oCode;
				
				SimpleCursorAdapter sca = (SimpleCursorAdapter) parent.getAdapter();
				Cursor cur = sca.getCursor();
				cur.moveToPosition(mPos); 
	    		goodId = cur.getLong(cur.getColumnIndex("_id"));
	    		oCode = cur.getString(cur.getColumnIndex("goods_code"));

				showDialogs("Удалить товар?", FragGoodsGroupList.DLG_DEL_ONE, goodId, oCode);
				
				// Consumes the long press, so the item click does not also fire.
				return true;
			}
		});

		goodsLikeSearch = (EditText) viewThis.findViewById(R.id.goodsLikeSearch);
		goodsLikeSearch.addTextChangedListener(filterTextWatcher);
		// First query with an empty search and the same other arguments as runQuery.
		mCursor = DBConnector.instance(mContext).getAllGoods("", isOnlyOstatki, 0);
       
		initAdapter();
        
        imm = (InputMethodManager) super.getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
		
		return viewThis;
	}
	
	public void initAdapter() {
	       listAdapter = new ColoredCursorAdapter(super.getActivity(), R.layout.goodsitem, mCursor, 
	    		   new String[]{"goods_name", "goods_price", "goods_balance", "goods_inputprice", "goods_code"}, 
	    		   new int[]{R.id.goodName, R.id.goodPrice, R.id.goodBalance, R.id.goodInputPrice});
	      
	       goodsListView.setAdapter(listAdapter);
	       //Указываем ListView-у, откуда ему брать данные (адаптер будет вызывать ф-цию runQuery(), 
		   //в которой находим и возвращаем нужную курсор)
	       listAdapter.setFilterQueryProvider(new FilterQueryProvider(){
	    	   public Cursor runQuery(CharSequence partialVal) {
	   			// Runs on the filter's worker thread. The cursor it returns replaces the adapter's
	   			// current one, and the adapter closes the old cursor.
	   			return DBConnector.instance(mContext).getAllGoods(partialVal.toString(), isOnlyOstatki, 0);
	   		}});
	}
	
	private TextWatcher filterTextWatcher = new TextWatcher() {

        public void beforeTextChanged(CharSequence s, int start, int count, int after) {
        }

        public void onTextChanged(CharSequence s, int start, int before, int count) {
        }

        public void afterTextChanged(Editable s) {
        	// Each edit filters with the whole text; a newer request replaces any that have not
        	// yet run.
        	listAdapter.getFilter().filter(s.toString());
        }


		
	};
	
	private void showDialogs(String mes, int action, long mId, String mGoodCode) {
		AlertDialog.Builder b = new AlertDialog.Builder(mContext)
			   .setMessage(mes)
			   .setPositiveButton("Ok",new DialogInterface.OnClickListener() {
			       public void onClick(DialogInterface dialog, int whichButton){
			    	   switch (action) {
			    	   case DLG_DEL_ONE:
			    		   // The good is deleted only when this cursor has no rows; otherwise a
			    		   // toast is shown and nothing changes. The cursor is closed in both
			    		   // branches.
			    		   Cursor c = DBConnector.instance(mContext).getGoodRefsInDocs(mGoodCode);
			    		   if (c.getCount() != 0 && c != null)
			    			   Toast.makeText(mContext, "Есть ссылки. Удаление невозможно!", Toast.LENGTH_SHORT).show();
			    		   else {
			    		   DBConnector.instance(mContext).delGood(mId, mGoodCode);
			    		   // Re-runs the current search, so the deleted good leaves the list.
			    		   listAdapter.getFilter().filter(goodsLikeSearch.getText().toString());
			    		   }
			    		   c.close();
			    		   break;
			    	   }
			       }
			   })
			   .setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
					}
			   });
		AlertDialog dialog = b.create();
		dialog.show();
	}

	@Override
	public void onDestroyView() {
		super.onDestroyView();
		// Closes the cursor the list shows now (each search swaps in a new one).
		if (listAdapter != null) listAdapter.changeCursor(null);
	}

	public void setFilterText() {
		// Called when the filter is loaded in onCreateView and after a REQ_FILTER result.
		if (isOnlyOstatki) filterpanel.setText(getString(R.string.filtr_ostatki));
		else filterpanel.setText(getString(R.string.filtr_tap));
	}
	
    public void openGoodElement(long goodID, String oCode, String oName, String oPrice, String oBalance, String oInputPrice, String oNomGrpID)
    {
		// A separate intent, so browsing leaves the field intent, which the activity may return,
		// untouched.
		Intent intent = new Intent(mContext, ViewPagerFragGoods.class);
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
	 * Because the dialog is not cancelable, only Yes or No closes it. Yes always finishes the
	 * activity: RESULT_CANCELED when newBarcode returns -1, otherwise RESULT_OK with the good's
	 * extras. No only closes the dialog.
	 */
	private void confirmAddBarToGood(String bar, final String oCode, final String oName, 
			final String oPrice, final String oInputPrice) {
		AlertDialog.Builder builder = new AlertDialog.Builder(mContext);
		builder.setMessage("Добавить штрих-код к товару " + oName)
           .setCancelable(false)
           .setPositiveButton("Yes", new DialogInterface.OnClickListener() {
               public void onClick(DialogInterface dialog, int id) {
            		if (DBConnector.instance(mContext).newBarcode(oCode, bar) == -1) {
    					mSuperAct.setResult(mSuperAct.RESULT_CANCELED, intent);
    					Toast.makeText(mContext, "Ошибка добавления штрихкода!", Toast.LENGTH_SHORT).show();
    				}
    				else {
						intent.putExtra("oCode", oCode);
						intent.putExtra("oName", oName);
						intent.putExtra("oPrice", oPrice);
						intent.putExtra("oInputPrice", oInputPrice);
    					mSuperAct.setResult(mSuperAct.RESULT_OK, intent);
    				}
					mSuperAct.finish();
               }
           })
           .setNegativeButton("No", new DialogInterface.OnClickListener() {
               public void onClick(DialogInterface dialog, int id) {
                    dialog.cancel();
               }
           });
		AlertDialog alert = builder.create();
		alert.show();
	}	
    
	@Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);     
		// Only a RESULT_OK reply to REQ_FILTER is handled, and a missing "filtr_ostatki" reads as
		// false. Nothing is re-queried here, so the new flag applies from the next search.
		if (resultCode == mSuperAct.RESULT_OK && requestCode == REQ_FILTER) {
			isOnlyOstatki = data.getBooleanExtra("filtr_ostatki", false);
			setFilterText();
			//Если метод вызван из раздела товаров, то isPodbor != 1
			if (isPodbor == 1) {
				// Uses the same docname key read in onCreateView; commit writes synchronously.
				spFiltrs = super.getActivity().getSharedPreferences("good_filters", mContext.MODE_PRIVATE);
				SharedPreferences.Editor editor = spFiltrs.edit();
				editor.putBoolean(openedFromDoc, isOnlyOstatki);
				editor.commit();
			}
		}
	}
}
