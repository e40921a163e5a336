/*
 * Edits a klient record with name, balance, phone and email fields. When the host intent's "id" is
 * positive, the fields and rCode are filled from its extras. Otherwise the form starts empty with
 * balance "0" and an empty code. Saving packs the fields into ContentValues for
 * DBConnector.saveKlient and then finishes the activity; cancelling finishes without writing.
 */
package ua.lorletor.kassir;

import android.content.ContentValues;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.text.InputFilter;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;

import ua.lorletor.kassir.db.DBConnector;
import ua.lorletor.kassir.utils.DecimalDigitsInputFilter;

public class Frag1Klient extends Fragment
{
    EditText mName, mBalance, mPhone, mEmail;
	Button sBut, cancelBut;
	String rCode;
	Intent intent;
	long idForOpen;

	@Override
	public View onCreateView(LayoutInflater inflater, final ViewGroup container, Bundle savedInstanceState) {
		
		View viewThis = null;
		// With no container no view is built, so the save and cancel handlers are never wired.
		if ( container == null )
		{ // Нет родительской View
			return null;
		}

		viewThis = inflater.inflate(R.layout.klientelement, container, false);
		
		// Stays empty for a new record, so saveKlient receives an empty kl_code in that case.
		rCode = "";
        mBalance = (EditText) viewThis.findViewById(R.id.klientelement_balance);
        // setFilters replaces the whole filter array, so any filters set on this field in the
        // layout are dropped.
        mBalance.setFilters(new InputFilter[]{new DecimalDigitsInputFilter(12, 3)});
        mName = (EditText) viewThis.findViewById(R.id.klientelement_name);
        mEmail = (EditText) viewThis.findViewById(R.id.klientelement_email);
        mPhone = (EditText) viewThis.findViewById(R.id.klientelement_phone);

	    intent = super.getActivity().getIntent();
	    idForOpen = intent.getLongExtra("id", 0);
	    // An id of 0 or below, including a missing extra, means a new record.
	    if (idForOpen > 0)
	    {
	    rCode = intent.getStringExtra("oCode");
	    mName.setText(intent.getStringExtra("oName"));
	    mBalance.setText(intent.getStringExtra("oBalance"));
	    mPhone.setText(intent.getStringExtra("oPhone"));
	    mEmail.setText(intent.getStringExtra("oEmail"));
	    }
	    else
	    	mBalance.setText("0");
	    
		sBut = (Button) viewThis.findViewById(R.id.klientelement_save);
	    sBut.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                    SaveKlient(view);
            }
       });

		cancelBut = (Button) viewThis.findViewById(R.id.klientelement_cancel);
		cancelBut.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                    CancelSave(view);
            }
       });
		
		return viewThis;
	}	
	
	public void SaveKlient(View v) {
		ContentValues cv = new ContentValues();
		cv.put("kl_code", rCode);
		cv.put("kl_name", mName.getText().toString());
		// A lower-cased copy of the name is stored next to kl_name. toLowerCase uses the device's
		// default locale.
		cv.put("LNAME", mName.getText().toString().toLowerCase());
		cv.put("kl_phone", mPhone.getText().toString());
		cv.put("kl_email", mEmail.getText().toString());
		// The balance goes in as the field's raw text, not as a number.
		cv.put("kl_balance", mBalance.getText().toString());
		DBConnector.instance(super.getActivity()).saveKlient(cv);
		// Finishes straight after the save call, without setting a result.
		super.getActivity().finish();
	}

	public void CancelSave(View v) {
        super.getActivity().finish();		
	}

	
	@Override
	public void onDestroy() {
		super.onDestroy();
	};

}
