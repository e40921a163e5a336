/*
 * Shows and edits an element's extra attributes and, for goods, its barcodes. The id, name, table
 * name and code come from the activity intent, and only an id above 0 loads the two cursors and
 * binds them in initAdapter. Tapping an attribute opens a text, number or date dialog chosen by
 * its type column. A long tap, or the clear button, asks for confirmation and then deletes one
 * attribute or all of them. Barcodes can be edited or deleted from a long-press menu. Every change
 * is written through DBConnector, and the affected cursor is then requeried so the list redraws;
 * onDestroy closes both cursors.
 */
package ua.lorletor.kassir;

import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.text.InputType;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.SimpleCursorAdapter;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;

import ua.lorletor.kassir.db.DBConnector;

public class GoodElFrag2 extends Fragment {

	/**
	 * Both adapters stay null for a new element, because initAdapter runs only when idForOpen is
	 * above 0.
	 */
	SimpleCursorAdapter listAdapter, listAdapterBar;
	ListView doprekListView, barkListView;
	Cursor mCursor, mCursorBar;

	String mTableName, mName, rCode;
	/**
	 * mCurAttrID and mCurValueID carry the tapped row's ids from inputStrDlg or inputDateDlg to
	 * the OK or date-set handler that runs later.
	 */
	long mCurAttrID,mCurValueID, idForOpen;
	
	public static final int DLG_DEL_ITEM = 23;
	public static final int DLG_CLEAR_ITEMS = 24;

	Context mContext;
	Button btnAdd, btnDel;
	Intent intent;

	/**
	 * month is zero-based, as in Calendar and DatePicker.
	 */
	private int day;
	private int month;
	private int year;
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

		
		View viewThis = null;

		if (container == null) {
		    return null;
		}
			
		viewThis = inflater.inflate(R.layout.goodelement_dopreklist, container, false);
		
		doprekListView = (ListView) viewThis.findViewById(R.id.dopRekListView);
		doprekListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position,
					long id) {
				
				Cursor o = (Cursor) listAdapter.getItem(position);
				String mType = o.getString(2);
				// Column 2 holds the type name and is matched by substring in this order, so a
				// type containing none of the three words does nothing on tap.
				if (mType.contains("String")) {
					inputStrDlg(position, false);
				} else if (mType.contains("Date"))
				{
					inputDateDlg(position);
				} else if (mType.contains("Number"))
				{
					inputStrDlg(position, true);
				}
			
			}
		});
	
		doprekListView.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
			@Override
			public boolean onItemLongClick(AdapterView<?> parent, View view,
					int position, long id) {
				Cursor o = (Cursor) listAdapter.getItem(position);
				// The adapter row id goes to delDopRek, and the prompt warns that this removes the
				// attribute for all elements.
				showDialogs("Удалить реквизит "+o.getString(1)+" для всех элементов ?", DLG_DEL_ITEM, id);
				return true;
			}
		});
		
		btnAdd = (Button) viewThis.findViewById(R.id.btn_adddoprek);
		btnDel = (Button) viewThis.findViewById(R.id.btn_cleardoprek);
		
		mContext = super.getActivity();
		
		btnAdd.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View view) {
				Intent mIntent = new Intent(mContext,DopRekForm.class);
				mIntent.putExtra("id", idForOpen);
				mIntent.putExtra("oTableName",mTableName);
				// Request code 1 is refreshed in onActivityResult.
				startActivityForResult(mIntent, 1);
			}
		});
		btnDel.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View view) {
				// A new element (id 0) has no list yet, so there is nothing to clear.
				if (listAdapter != null && !listAdapter.isEmpty()) {
					showDialogs("Очистить все данные для "+mName+" ?", DLG_CLEAR_ITEMS, -1);
				}
			}
		});
		
		// получаем параметры элемента из интента
		intent = super.getActivity().getIntent();
		idForOpen = intent.getLongExtra("id", 0);
		mName = intent.getStringExtra("oName");
		mTableName = intent.getStringExtra("oTableName");
		rCode = intent.getStringExtra("oCode");
		super.getActivity().setTitle(mName);
		
		barkListView = (ListView) viewThis.findViewById(R.id.barcodeskListView);
		barkListView.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
			public boolean onItemLongClick(AdapterView<?> parent,View v, int position, long id) {
				showLongClickRowMenu(position, id);
				return true;
			}
		});
		
		
		if ((idForOpen > 0)) 
		{
			mCursor = DBConnector.instance(super.getActivity()).getDopReksById(idForOpen, mTableName);
			// включаем заполнение данных; barcodes belong to goods only (a client's code is no good's)
			mCursorBar = DBConnector.instance(super.getActivity()).getBarcodesByGood("table_goods".equals(mTableName) ? rCode : "");
			initAdapter();
			
		} 
		else
		{

			mCursor = null;

		}
		
		
		return viewThis;
		
	};

	/**
	 * An mId of 0 opens an empty "add" dialog and any other id opens a prefilled edit; both paths
	 * end in updateBarCode(mId, value).
	 */
	public void dlgAddEdit (final long mId, String bar) {
		
		  AlertDialog.Builder alert = new AlertDialog.Builder(super.getActivity());
		  final EditText input = new EditText(super.getActivity());

		  if (mId == 0) {
			  	alert.setTitle("Штрих-код");
			  	alert.setMessage("Добавление");
		  } else {
			    alert.setTitle("Штрих-код");
				alert.setMessage("Редактирование");
				input.setText(bar);
		  }
		  alert.setView(input);
		
		  alert.setPositiveButton("Ok", new DialogInterface.OnClickListener() {
		  public void onClick(DialogInterface dialog, int whichButton) {
		  String value = input.getText().toString();
		  DBConnector.instance(getActivity()).updateBarCode(mId, value);
		  // Requerying refreshes the barcode list behind listAdapterBar.
		  mCursorBar.requery();
		  }});

		  alert.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
		  public void onClick(DialogInterface dialog, int whichButton) {
		    
		  }});

		  alert.show();
	}

	
	
	private void showLongClickRowMenu(int mPos, final long mId) 
	{
		Cursor c = (Cursor) listAdapterBar.getItem(mPos);
		final String oBar = c.getString(1); // место значения !!!
		
		// The menu indices match this array: 0 edits, 1 deletes and 2 cancels.
		CharSequence[] menuItems = {getString(R.string.act_edit),getString(R.string.act_delete), "Cancel"};

		AlertDialog.Builder builder = new AlertDialog.Builder(super.getActivity() );
		builder.setItems(menuItems, new DialogInterface.OnClickListener() {
		    public void onClick(DialogInterface dialog, int item) {

		    	if (item == 0) 
		    	{
		    		// редактируем штрих код
		    		dlgAddEdit(mId, oBar);
		    		
		    	} else if (item == 1) 
		    	{
		            // удаляем штрих код
		    		
					AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
					// Deletion needs a second, non-cancelable confirmation before delBarCodeById
					// runs.
					builder.setMessage(getString(R.string.act_deletequestion))
					       .setCancelable(false)
					       .setPositiveButton("Yes", new DialogInterface.OnClickListener() {
					           public void onClick(DialogInterface dialog, int id) {
					                 DBConnector.instance(mContext).delBarCodeById(mId);
					            	 mCursorBar.requery();
					           }
					       })
					       .setNegativeButton("No", new DialogInterface.OnClickListener() {
					           public void onClick(DialogInterface dialog, int id) {
					                dialog.cancel();
					           }
					       });
					AlertDialog alert = builder.create();
					alert.show();		    		

					
				} else if (item == 2) 
		    	{
		            dialog.cancel();
		    	};
		    	
		    }
		});

		AlertDialog alert = builder.create();
		alert.show();

	}	
	
	
	/**
	 * Columns 0 and 4 give the attribute and value ids, and an empty value id becomes 0. They are kept
	 * in fields because the OK handler reads them after this method returns. Long.parseLong throws
	 * on non-numeric text.
	 */
	public void inputStrDlg (int mPos, boolean onlyNumber) {
		
		Cursor o = (Cursor) listAdapter.getItem(mPos);
		mCurAttrID = Long.parseLong(o.getString(0)); 
		String tmpId = o.getString(4);
		// An empty value id means the attribute has no stored value for this element yet, and it
		// is passed on as 0.
		if (tmpId.length() > 0) 
		{
			mCurValueID = Long.parseLong(tmpId);
		} else {
			mCurValueID = 0;
		}
		
		AlertDialog.Builder alert = new AlertDialog.Builder(mContext);
		alert.setTitle(mName);
		alert.setMessage(o.getString(1));

		// Set an EditText view to get user input 
		final EditText input = new EditText(mContext);
		
		// The number type only switches to a signed decimal keyboard; the text is not otherwise
		// checked before it is saved.
		if (onlyNumber)
			input.setInputType(InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_FLAG_SIGNED | InputType.TYPE_NUMBER_FLAG_DECIMAL);
		
		alert.setView(input);

		alert.setPositiveButton("Ok", new DialogInterface.OnClickListener() {
		public void onClick(DialogInterface dialog, int whichButton) {
		  String value = input.getText().toString();
		  DBConnector.instance(mContext).updOrInsDopRek(value, idForOpen, mCurAttrID, mCurValueID);
		  // The cursor is requeried before notifyDataSetChanged so that the adapter redraws from
		  // fresh rows.
		  mCursor.requery();
		  listAdapter.notifyDataSetChanged();
		  }
		});

		alert.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
		  public void onClick(DialogInterface dialog, int whichButton) {
		    
		  }
		});

		alert.show();

	}
	
	
	
	public void inputDateDlg (int mPos) {
		Cursor o = (Cursor) listAdapter.getItem(mPos);
		mCurAttrID = Long.parseLong(o.getString(0)); 
		String tmpId = o.getString(4);
		if (tmpId.length() > 0) 
		{
			mCurValueID = Long.parseLong(tmpId);
		} else {
			mCurValueID = 0;
		}
		
		// parsing stored date (yyyy-MM-dd)
		String OldData = o.getString(3);
		// A stored value is read by fixed positions, with characters 0–3 as the year, 5–6 as the
		// month and 8–9 as the day; the month is then lowered by one, so a stored "03" opens the
		// picker at index 2.
		if (OldData.length() > 0) {
				year = Integer.parseInt(OldData.substring(0, 4)); 
				month = Integer.parseInt(OldData.substring(5, 7)); 
				day = Integer.parseInt(OldData.substring(8, 10)); 

				month = month - 1;
		} else {
			// With no stored date the picker opens at today's date.
			Calendar cal = Calendar.getInstance();
			day = cal.get(Calendar.DAY_OF_MONTH);
			month = cal.get(Calendar.MONTH);
			year = cal.get(Calendar.YEAR);
		}
				
		
		DatePickerDialog dateDlg = new DatePickerDialog(mContext, datePickerListener,
				year, month, day);
		dateDlg.show();
		
	}
	
	private DatePickerDialog.OnDateSetListener datePickerListener = new DatePickerDialog.OnDateSetListener()
	{
		public void onDateSet(DatePicker view, int selectedYear,
				int selectedMonth, int selectedDay)
		{
			year = selectedYear;
			month = selectedMonth;
			day = selectedDay;

			SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd");
			// The Date constructor counts years from 1900 and months from 0, so the picker values
			// fit directly; picker month 2 is formatted back as "03".
			Date curOpDate = new Date(year - 1900, month, day, 0, 0, 0);
			
			// The attribute and value ids are the ones set by inputDateDlg for the tapped row.
			DBConnector.instance(mContext).updOrInsDopRek(sdf.format(curOpDate), idForOpen, mCurAttrID, mCurValueID);
			
		    mCursor.requery();
			listAdapter.notifyDataSetChanged();
			
		}
	};	


	// привязываем курсоры к спискам
	public void initAdapter()
	{
		
		// The list shows drr_name and rdr_val, while the handlers read columns by index: 0 is the
		// attribute id, 1 the name, 2 the type, 3 the value and 4 the value id.
		listAdapter = new ColoredCursorAdapter(super.getActivity(), R.layout.goodelement2, mCursor,
				new String[] {
						"drr_name",
						"rdr_val" }, 
				new int[] { R.id.doprekname, R.id.doprekval });
		
		doprekListView.setAdapter(listAdapter);

		listAdapterBar = new ColoredCursorAdapter(super.getActivity(), R.layout.simpleitem, mCursorBar,
				new String[] {"barcodes_barcode" },
				new int[] { R.id.simpleitem1 });

		barkListView.setAdapter(listAdapterBar);

	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		// закрываем курсоры
	    if (mCursor != null) {
	    	if (!mCursor.isClosed())
	    		mCursor.close();
	    }
	    if (mCursorBar != null) {
	    	if (!mCursorBar.isClosed())
	    		mCursorBar.close();
	    }
	    
		
	}	
	
	public void showDialogs(String mes, final int action, final long itemId)
	{
		 AlertDialog.Builder b = new AlertDialog.Builder(mContext);
		 b.setMessage(mes);
		 b.setCancelable(false);
		 b.setPositiveButton("Ok", new DialogInterface.OnClickListener()
				 {
				   public void onClick(DialogInterface dialog, int whichButton)
				   {
					 // DLG_DEL_ITEM deletes one attribute by row id, while DLG_CLEAR_ITEMS deletes
					 // everything for idForOpen in mTableName and ignores itemId, which is passed
					 // as -1.
					 switch (action) 
					 {
					 
		              case DLG_DEL_ITEM:
		                    DBConnector.instance(mContext).delDopRek(itemId);
		                    break;
		 
		              case DLG_CLEAR_ITEMS:
		                    DBConnector.instance(mContext).delDopRekById(idForOpen, mTableName);
		                    break;
					 }
					 
					   mCursor.requery();
					   
					   // и переустановим адаптер !!!
					   listAdapter.notifyDataSetChanged();
					   // The adapter is set again after the requery so the list is rebuilt from
					   // the changed cursor.
					   doprekListView.setAdapter(listAdapter);
					 
				   }
				 });
		
		 b.setNegativeButton("Cancel", new DialogInterface.OnClickListener()
				 {
				   public void onClick(DialogInterface dialog, int whichButton)
				   {
					   
				     dialog.cancel();
					   
				   }
				 });
		 
		 AlertDialog dialog = b.create();
		 dialog.show();
		
	}	
	
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		
		if (resultCode == super.getActivity().RESULT_OK) {
			// Code 1 matches the DopRekForm request started by the add button. A new element
			// (id 0) has no list to refresh.
			if (requestCode == 1 && mCursor != null) { // добавление реквизита
				mCursor.requery();
				listAdapter.notifyDataSetChanged();
			} 

		} 
	

		
	}
	
	
}
