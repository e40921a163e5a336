/*
 * Report screen that lists document lines per goods item over a date range in an expandable list.
 * Filters arrive from the launching Intent or from OtborActivity's result. createZapros stores
 * them in fields and builds the SQL fragment zaprosWhere. makeReport passes the dates and fragment
 * to DBConnector.KartaDvigeniaTovara, and initAdapter groups the first returned cursor into group
 * and child maps for DetailsAdapter. onCreate runs createZapros first, so makeReport always has
 * the fields set.
 */
package ua.lorletor.kassir;

import android.app.Activity;
import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
import android.view.View;
import android.widget.ExpandableListView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import ua.lorletor.kassir.db.DBConnector;
import ua.lorletor.kassir.utils.ActivityHelper;
import ua.lorletor.kassir.utils.DetailsAdapter;

public class ReportsSuper extends Activity{

	/**
	 * Current filter values; showRepMenudDlg sends them back so the filter screen opens with them.
	 */
	String		goods_code 		= "";
	String		goods_name 		= "";
	String		nomgrp_code 	= "";
	String		nomgrp_name		= "";
	String		zaprosWhere		= "";
	String		dateBegin		= "";
	String		dateEnd			= "";
	
	private Cursor 	mCursor;
	private Cursor[]  mCursorArr;
	
	TextView		paramsText;
	ExpandableListView	reportListView;
	Intent 				intent;
	
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.reportssuper);
		
		reportListView = (ExpandableListView) findViewById(R.id.reportsuperView);
		paramsText = (TextView) findViewById(R.id.rep_supertitle_param);
		intent = getIntent();
		createZapros(intent);
	}

	/**
	 * Request code 0 is what onActivityResult checks before applying the new filter.
	 */
	public void showRepMenudDlg(View v) {
		Intent mIntent = new Intent(this, OtborActivity.class);

		mIntent.putExtra("goods_name", goods_name);
		mIntent.putExtra("goods_code", goods_code);
		mIntent.putExtra("nomgrp_name", nomgrp_name);
		mIntent.putExtra("nomgrp_code", nomgrp_code);
		mIntent.putExtra("dateBegin",  dateBegin);
		mIntent.putExtra("dateEnd",  dateEnd);

		startActivityForResult(mIntent, 0);
	}

	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// если вернулись нажав кнопку OK (а не кнопку BACK на экране 
		// дополнительной настройки!).
		if (resultCode == RESULT_OK) {
			if (requestCode == 0) {
				createZapros(data);

			}
		}
	}

	/**
	 * Overwrites every filter field from the Intent, so an extra missing from it becomes null.
	 * Each condition added starts with " AND ", and single quotes are doubled to stay inside the
	 * SQL literal: goods_code O'K gives " AND goods_code = 'O''K' ".
	 */
	void createZapros(Intent data){
		zaprosWhere = "";
		String textForParams = "";
		
		dateBegin		= data.getStringExtra("dateBegin");
		dateEnd			= data.getStringExtra("dateEnd");
		goods_code 		= data.getStringExtra("goods_code");
		goods_name 		= data.getStringExtra("goods_name");
		nomgrp_name		= data.getStringExtra("nomgrp_name");
		nomgrp_code		= data.getStringExtra("nomgrp_code");
		
		if (goods_code != null && goods_code.length()>0 ){
			zaprosWhere	= zaprosWhere+" AND goods_code = '" + goods_code.replace("'", "''")+"' ";
			textForParams = textForParams + "Товар: " +goods_name + "\n";
		}
		// The condition is chosen by whether a name is present but compares the code; a null code
		// compares goods_nomgrp with ''.
		if (nomgrp_name != null && nomgrp_name.length()>0 ){
			zaprosWhere	= zaprosWhere+" AND goods_nomgrp = '" + (nomgrp_code == null ? "" : nomgrp_code.replace("'", "''"))+"' ";
			textForParams = textForParams + "Группа: " + nomgrp_name;
		}
		paramsText.setText(textForParams);
	}

	public void makeReport(View v){
		
		mCursorArr 		= DBConnector.instance(this).
				KartaDvigeniaTovara(dateBegin, dateEnd, zaprosWhere);
		// Only the first cursor of the returned array is shown.
		mCursor 		= mCursorArr[0];
		initAdapter();
		
	}
	
	/**
	 * Builds one group per run of adjacent cursor rows sharing column 0, so rows of one ID that
	 * are not adjacent form separate groups. PRIHRASH 1 adds QTY and SUM to the PRIHOD totals; any
	 * other value adds them to the RASHOD totals. Example for one ID: rows (1, qty 5, sum 50), (0,
	 * 2, 20), (1, 3, 30) give PRIHODQTY "8.0", PRIHODSUM "80.0", RASHODQTY "2.0", RASHODSUM
	 * "20.0".
	 */
	public void initAdapter()
	{
		ArrayList<Map<String, String>> groups = new ArrayList<Map<String, String>>();
		ArrayList<Map<String, String>> childItem = new ArrayList<Map<String, String>>();
		ArrayList<ArrayList<Map<String, String>>> childs = new ArrayList<ArrayList<Map<String, String>>>();
		int currentIndGrp = 0;
		// The first row opens group 0 outside the loop, so the loop only has to compare against
		// curId.
		if (mCursor.moveToFirst()) {
			String curId = mCursor.getString(0);
			Map<String, String> hm = new HashMap<String, String>();
			hm.put("ID", curId);
			hm.put("CODE", mCursor.getString(mCursor.getColumnIndex("CODE")));
			hm.put("TOVAR", mCursor.getString(mCursor.getColumnIndex("TOVAR")));
			if (mCursor.getInt(mCursor.getColumnIndex("PRIHRASH"))==1){
				hm.put("PRIHODQTY", mCursor.getString(mCursor.getColumnIndex("QTY")));
				hm.put("PRIHODSUM", mCursor.getString(mCursor.getColumnIndex("SUM")));
				hm.put("RASHODQTY","0.0");
				hm.put("RASHODSUM","0.0");
			}else{
				hm.put("RASHODQTY", mCursor.getString(mCursor.getColumnIndex("QTY")));
				hm.put("RASHODSUM", mCursor.getString(mCursor.getColumnIndex("SUM")));
				hm.put("PRIHODQTY","0.0");
				hm.put("PRIHODSUM","0.0");
			}
			groups.add(currentIndGrp, hm);
			Map<String, String> childhm = new HashMap<String, String>();

			childhm.put("ID", curId);
			childhm.put("CODE", mCursor.getString(mCursor.getColumnIndex("CODE")));
			childhm.put("TOVAR", mCursor.getString(mCursor.getColumnIndex("TOVAR")));
			childhm.put("DOCID", mCursor.getString(mCursor.getColumnIndex("DOCID")));
			childhm.put("DATEDOC", mCursor.getString(mCursor.getColumnIndex("DATEDOC")));
			childhm.put("QTY", mCursor.getString(mCursor.getColumnIndex("QTY")));
			childhm.put("PRICE", mCursor.getString(mCursor.getColumnIndex("PRICE")));
			childhm.put("SUM", mCursor.getString(mCursor.getColumnIndex("SUM")));
			childhm.put("PRIHRASH", mCursor.getString(mCursor.getColumnIndex("PRIHRASH")));
			childhm.put("DOCTYPE", mCursor.getString(mCursor.getColumnIndex("DOCTYPE")));
			childhm.put("COMMENT", mCursor.getString(mCursor.getColumnIndex("COMMENT")));
			childhm.put("SKLAD",  mCursor.getString(mCursor.getColumnIndex("SKLAD")));
			childhm.put("KLIENT",  mCursor.getString(mCursor.getColumnIndex("KLIENT")));
			childItem.add(childhm);

			// childs must stay index-aligned with groups. The finished childItem list is added
			// before a new group starts, and the last one is added after the loop.
			while (mCursor.moveToNext()){
				if (curId.equals(mCursor.getString(0))){
					Map<String, String> group = groups.get(currentIndGrp);
					// Totals are kept as strings, parsed back to float for each added row and
					// written again with String.valueOf.
					float pr = Float.parseFloat(group.get("PRIHODQTY"));
					float rash = Float.parseFloat(group.get("RASHODQTY"));
					float prSum = Float.parseFloat(group.get("PRIHODSUM"));
					float rashSum = Float.parseFloat(group.get("RASHODSUM"));
					if (mCursor.getInt(mCursor.getColumnIndex("PRIHRASH"))==1){
						group.put("PRIHODQTY", String.valueOf(mCursor.getFloat(mCursor.getColumnIndex("QTY"))+pr));
						group.put("PRIHODSUM", String.valueOf(mCursor.getFloat(mCursor.getColumnIndex("SUM"))+prSum));
					}else{
						group.put("RASHODQTY", String.valueOf(mCursor.getFloat(mCursor.getColumnIndex("QTY"))+rash));
						group.put("RASHODSUM", String.valueOf(mCursor.getFloat(mCursor.getColumnIndex("SUM"))+rashSum));
					}

					Map<String, String> childhm1 = new HashMap<String, String>();
					childhm1.put("ID", curId);
					childhm1.put("CODE", mCursor.getString(mCursor.getColumnIndex("CODE")));
					childhm1.put("TOVAR", mCursor.getString(mCursor.getColumnIndex("TOVAR")));
					childhm1.put("DOCID", mCursor.getString(mCursor.getColumnIndex("DOCID")));
					childhm1.put("DATEDOC", mCursor.getString(mCursor.getColumnIndex("DATEDOC")));
					childhm1.put("QTY", mCursor.getString(mCursor.getColumnIndex("QTY")));
					childhm1.put("PRICE", mCursor.getString(mCursor.getColumnIndex("PRICE")));
					childhm1.put("SUM", mCursor.getString(mCursor.getColumnIndex("SUM")));
					childhm1.put("PRIHRASH", mCursor.getString(mCursor.getColumnIndex("PRIHRASH")));
					childhm1.put("DOCTYPE", mCursor.getString(mCursor.getColumnIndex("DOCTYPE")));
					childhm1.put("COMMENT", mCursor.getString(mCursor.getColumnIndex("COMMENT")));
					childhm1.put("SKLAD",  mCursor.getString(mCursor.getColumnIndex("SKLAD")));
					childhm1.put("KLIENT",  mCursor.getString(mCursor.getColumnIndex("KLIENT")));
					childItem.add(childhm1);
				}else{
					childs.add(childItem);
					childItem = new ArrayList<Map<String, String>>();
					currentIndGrp++;
					curId = mCursor.getString(0);
					Map<String, String> hm1 = new HashMap<String, String>();
					hm1.put("ID", curId);
					hm1.put("CODE", mCursor.getString(mCursor.getColumnIndex("CODE")));
					hm1.put("TOVAR", mCursor.getString(mCursor.getColumnIndex("TOVAR")));
					if (mCursor.getInt(mCursor.getColumnIndex("PRIHRASH"))==1){
						hm1.put("PRIHODQTY", mCursor.getString(mCursor.getColumnIndex("QTY")));
						hm1.put("PRIHODSUM", mCursor.getString(mCursor.getColumnIndex("SUM")));
						hm1.put("RASHODQTY","0.0");
						hm1.put("RASHODSUM","0.0");
					}else{
						hm1.put("RASHODQTY", mCursor.getString(mCursor.getColumnIndex("QTY")));
						hm1.put("RASHODSUM", mCursor.getString(mCursor.getColumnIndex("SUM")));
						hm1.put("PRIHODQTY","0.0");
						hm1.put("PRIHODSUM","0.0");
					}
					groups.add(currentIndGrp, hm1);
					Map<String, String> childhm1 = new HashMap<String, String>();
					childhm1.put("ID", curId);
					childhm1.put("CODE", mCursor.getString(mCursor.getColumnIndex("CODE")));
					childhm1.put("TOVAR", mCursor.getString(mCursor.getColumnIndex("TOVAR")));
					childhm1.put("DOCID", mCursor.getString(mCursor.getColumnIndex("DOCID")));
					childhm1.put("DATEDOC", mCursor.getString(mCursor.getColumnIndex("DATEDOC")));
					childhm1.put("QTY", mCursor.getString(mCursor.getColumnIndex("QTY")));
					childhm1.put("PRICE", mCursor.getString(mCursor.getColumnIndex("PRICE")));
					childhm1.put("SUM", mCursor.getString(mCursor.getColumnIndex("SUM")));
					childhm1.put("PRIHRASH", mCursor.getString(mCursor.getColumnIndex("PRIHRASH")));
					childhm1.put("DOCTYPE", mCursor.getString(mCursor.getColumnIndex("DOCTYPE")));
					childhm1.put("COMMENT", mCursor.getString(mCursor.getColumnIndex("COMMENT")));
					childhm1.put("SKLAD",  mCursor.getString(mCursor.getColumnIndex("SKLAD")));
					childhm1.put("KLIENT",  mCursor.getString(mCursor.getColumnIndex("KLIENT")));
					childItem.add(childhm1);
				}
			}
			childs.add(childItem);
			mCursor.close();

			final DetailsAdapter adapter = new DetailsAdapter(this, groups, childs);
			reportListView.setAdapter( adapter);
			ActivityHelper.setActivity(this);
		}else{
			final DetailsAdapter adapter = new DetailsAdapter(this, groups, childs);
			reportListView.setAdapter( adapter);
			mCursor.close();
		}
	}
}
