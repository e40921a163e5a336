/*
 * Edits one good's fields and saves them. The start values come from the host activity's intent:
 * an id above 0 loads an existing good, and otherwise the form starts empty with balance "0".
 * While the view exists, a receiver for BARCODE_COME broadcasts writes each scanned barcode into
 * the barcode field. The group is picked in NomenGroupsActivity, and its id comes back through
 * onActivityResult into mGroupId. SaveGood writes the good through DBConnector.saveGood and then
 * links the barcode with newBarcode, closing the activity unless the barcode is refused.
 */
package ua.lorletor.kassir;

import android.content.BroadcastReceiver;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.text.InputFilter;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Toast;

import ua.lorletor.kassir.db.DBConnector;
import ua.lorletor.kassir.utils.DecimalDigitsInputFilter;

public class GoodElFrag1 extends Fragment {

	public static final int REQ_NOMGRP = 1;
	
	EditText mCode, mName, mPrice, mGroup,mBalance, mBarNew, mInputPrice;
	Button sBut, cancelBut;
	/**
	 * mGroupId is "0" for a new good and the intent's "oNomGrpID" for an existing one, and that
	 * extra may be absent; SaveGood writes it unchanged into goods_nomgrp.
	 */
	String mAction = "", mGroupId, rCode;
	
	Intent intent;
	/**
	 * A missing "id" extra reads as 0, which the code treats as a new record.
	 */
	long idForOpen;
	
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {

		View viewThis = null;

		// With no container no view is built, no receiver is registered and mBarNew stays null,
		// which is what onDestroy checks.
		if (container == null) {
		    return null;
		}
			
		viewThis = inflater.inflate(R.layout.goodelement, container, false);

		rCode = "";
		
		mBalance = (EditText) viewThis.findViewById(R.id.goodelement_balance);
		mBalance.setFilters(new InputFilter[] {new DecimalDigitsInputFilter(12,3)});
		
		mName = (EditText) viewThis.findViewById(R.id.goodelement_name);
		mPrice = (EditText) viewThis.findViewById(R.id.goodelement_price);
		mPrice.setFilters(new InputFilter[] {new DecimalDigitsInputFilter(10,2)});
		
		mInputPrice = (EditText) viewThis.findViewById(R.id.goodelement_inputprice);
		mInputPrice.setFilters(new InputFilter[] {new DecimalDigitsInputFilter(10,2)});
		
		mBarNew = (EditText) viewThis.findViewById(R.id.goodelement_bar);
		mGroupId = "0";
		mGroup = (EditText) viewThis.findViewById(R.id.goodelement_group);
		intent = super.getActivity().getIntent();
		idForOpen = intent.getLongExtra("id", 0);
		mBarNew.setText(intent.getStringExtra("oBar"));
		mAction = intent.getStringExtra("oAction");
		
		if (idForOpen > 0) { // eсли не новая запись
			rCode = intent.getStringExtra("oCode");
			mName.setText(intent.getStringExtra("oName"));
			mPrice.setText(intent.getStringExtra("oPrice"));
			mInputPrice.setText(intent.getStringExtra("oInputPrice"));
			mBalance.setText(intent.getStringExtra("oBalance"));
			mGroupId = intent.getStringExtra("oNomGrpID");
			if ((mGroupId != null) && (mGroupId.length() != 0)) // назначена группа
			{
				// The group name is looked up in t_nomengroups by the numeric id, and Long.valueOf
				// throws NumberFormatException if the stored id text is not a number.
				mGroup.setText(DBConnector.instance(super.getActivity()).getNameById("t_nomengroups", "ng_name", Long.valueOf(mGroupId).longValue()));
			};
		} else {
			mBalance.setText("0");
		}
		
		// The group field is filled only through the picker, because a typed name would not change
		// mGroupId.
		mGroup.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				selectGroup(view);
			}
		});
		
		sBut = (Button) viewThis.findViewById(R.id.goodelement_save);
		sBut.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				SaveGood(view);
			}
		});
		
		cancelBut = (Button) viewThis.findViewById(R.id.goodelement_cancel);
		cancelBut.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				CancelSave(view);
			}
		});

		IntentFilter filter = new IntentFilter();
	    filter.addAction("BARCODE_COME");
	    // The receiver is registered on the activity, not the fragment, so it must be unregistered
	    // there in onDestroy.
	    super.getActivity().registerReceiver(receiver, new IntentFilter(filter));
		
		return viewThis;
		
	};
	
	
	/**
	 * Saves the good first, then links the typed barcode to the code that saveGood returns. For a
	 * new good rCode is "" until the first save; then it holds the new code, so a save repeated
	 * after a refused barcode updates that good.
	 */
	public void SaveGood(View v) 
	{
		String oPrice = mPrice.getText().toString();
		String oInputPrice = mInputPrice.getText().toString();
		String oName = mName.getText().toString();
		// Empty price fields are stored and returned as "0".
		if (oPrice.length() == 0) oPrice = "0";
		if (oInputPrice.length() == 0) oInputPrice = "0";
		
		// "сохраняем" товар
		ContentValues cv = new ContentValues();
		cv.put("goods_code", rCode);
		cv.put("goods_name", oName);
		cv.put("LNAME", oName.toLowerCase());
		cv.put("goods_price", oPrice);
		cv.put("goods_inputprice", oInputPrice);
		cv.put("goods_balance", mBalance.getText().toString());
		cv.put("goods_nomgrp", mGroupId);
		String resGoodCode = DBConnector.instance(super.getActivity()).saveGood(cv);
		rCode = resGoodCode;

		// также в зависимости от результатов "сохраняем" штрихкод
		String inputedBar = mBarNew.getText().toString();
		if (inputedBar.length() > 0) { // если что-то введено
			// A result of -1 is taken as a duplicate barcode, and the activity stays open so the
			// user can change the barcode and save again.
			if (DBConnector.instance(super.getActivity()).newBarcode(resGoodCode, inputedBar) == -1) 
			{
				// если дубль - сообщаем пользователю..
				Toast.makeText(super.getActivity(), getString(R.string.db_barcode_exist), Toast.LENGTH_SHORT).show();
			} else 
			{
				// если дубля нет и результат положительный - закрываемся.
				// результат отдаём назад только для действия ADDBARCODE
				if (mAction != null) 
				{
					// Only an ADDBARCODE caller gets the saved code, name and prices back, in the
					// same intent that opened this screen; other callers see the activity finish
					// without setResult.
					if (mAction.equals("ADDBARCODE") ) {
						intent.putExtra("oCode", resGoodCode);
						intent.putExtra("oName", oName);
						intent.putExtra("oPrice", oPrice);
						intent.putExtra("oInputPrice", oInputPrice);
						super.getActivity().setResult(super.getActivity().RESULT_OK, intent);
					}
				}
				super.getActivity().finish();				
			}
		} else {
			// если не введен штрихкод - просто закрываемся
			if (mAction != null) 
			{
				// This is the same result hand-back as the barcode branch, for when no barcode was
				// typed.
				if (mAction.equals("ADDBARCODE") ) {
					intent.putExtra("oCode", resGoodCode);
					intent.putExtra("oName", oName);
					intent.putExtra("oPrice", oPrice);
					intent.putExtra("oInputPrice", oInputPrice);
					super.getActivity().setResult(super.getActivity().RESULT_OK, intent);
				}
			}
			super.getActivity().finish();				
		}
		
	}

	public void selectGroup(View v)
	{
		Intent mIntent = new Intent( super.getActivity(),NomenGroupsActivity.class);
		mIntent.putExtra("forpodbor", 1);
		// REQ_NOMGRP is how onActivityResult tells this reply apart.
		startActivityForResult(mIntent, REQ_NOMGRP);
	}
	
	
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		
		// A cancelled picker leaves both the shown group name and mGroupId as they were.
		if (resultCode == super.getActivity().RESULT_OK) {
			if (requestCode == REQ_NOMGRP) { 
				mGroup.setText(data.getStringExtra("oName"));
				mGroupId = data.getStringExtra("oID");
				Log.d("NOMG", mGroupId);
			}

		} 
	}
	
	public void CancelSave(View v) 
	{
		// The activity closes without writing, but a good already saved by a refused-barcode
		// attempt stays in the database.
		super.getActivity().finish();				
	}

	
	
	@Override
	public void onDestroy() {
		super.onDestroy();
		// The receiver is registered only when onCreateView built the view (mBarNew is set then).
		if (mBarNew != null)
			super.getActivity().unregisterReceiver(receiver);
	}

	/**
	 * Each broadcast replaces whatever is in the barcode field with its "barcode" extra.
	 */
	private BroadcastReceiver receiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			
			String bar = intent.getStringExtra("barcode");
			
			mBarNew.setText(bar);
			
		}
	};
	
}
