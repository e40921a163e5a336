/*
 * Shows the lines of one order in a list. onCreate reads the ofic_id, zal_id and stol_id extras
 * from the host activity's intent and starts ReadOrder, which sends a semicolon-separated request
 * through Socket1C and collects the reply lines. onCreateView inflates the list and binds a
 * SimpleAdapter to orderRows. When the reply arrives, populateAdapter splits each line into a row
 * map, appends it to orderRows and refreshes the adapter, so it relies on onCreateView having set
 * the adapter.
 */
package ua.lorletor.kassir.orders;

import android.content.Intent;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.SimpleAdapter;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import ua.lorletor.kassir.R;
import ua.lorletor.kassir.Socket1C;

public class OrderFragment extends Fragment {

    private static final String ROWID = "rowid";
    private static final String ROWGOODSCODE = "goodscode";
    private static final String ROWGOODSNAME = "goodsname";
    private static final String ROWPRICE = "price";
    private static final String ROWSUM = "sum";
    private static final String ROWQTY = "qty";
    private SimpleAdapter adapter;
    private ArrayList<HashMap<String, String>> orderRows;
    ListView orderLW;

	@Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Created before the task starts so populateAdapter always has a list to append to; the
        // same instance is later given to the adapter.
        orderRows = new ArrayList<HashMap<String,String>>();


        Intent intent = getActivity().getIntent();
        String ofic = intent.getStringExtra("ofic_id");
        String zal = intent.getStringExtra("zal_id");
        String stol = intent.getStringExtra("stol_id");

        ReadOrder myTask = new ReadOrder();
        // The request is the fields joined with ';' plus a trailing 0, e.g. ids 1, 2 and 5 give
        // "order;1;2;5;0"; a missing extra is written as "null".
        myTask.execute("order;" + ofic + ";" + zal + ";" + stol + ";" + 0);
	}	

	@Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		
		View viewThis = inflater.inflate(R.layout.doc_order_frag_tbl, container, false);
        orderLW = (ListView) viewThis.findViewById(R.id.listOrder);
        initAdapter();
		return viewThis;
	}

    public void initAdapter() {
        // Keys map to views by position: quantity, goods name, price and sum fill the four text
        // views of doc_order_item, while the id and goods code are stored but not shown.
        adapter = new SimpleAdapter(getActivity(), orderRows,
                R.layout.doc_order_item, new String[]{
                ROWQTY, ROWGOODSNAME, ROWPRICE, ROWSUM
        },
                new int[]{
                        R.id.orderQTY,
                        R.id.orderGoodsName,
                        R.id.orderPrice,
                        R.id.orderSum
                });
        orderLW.setAdapter(adapter);
    }

    public void populateAdapter(List<String> remoteData) {

        // Each reply line needs at least nine ';'-separated fields: 0 id, 1 goods code, 2 name, 6
        // price, 7 sum, 8 quantity, with fields 3 to 5 skipped; rows are appended, so a second
        // call adds to the existing ones.
        for (String s :remoteData) {
            String [] rowarr = s.split(";");
            HashMap<String, String> row = new HashMap<String, String>();
            row.put(ROWID, rowarr[0]);
            row.put(ROWGOODSCODE, rowarr[1]);
            row.put(ROWGOODSNAME, rowarr[2]);
            row.put(ROWPRICE, rowarr[6]);
            row.put(ROWSUM, rowarr[7]);
            row.put(ROWQTY, rowarr[8]);
            orderRows.add(row);
        }
        // Needed because orderRows is the adapter's own list and was changed in place.
        adapter.notifyDataSetChanged();
    }

    class ReadOrder extends AsyncTask<String, Void, List<String>> {

        @Override
        protected void onPreExecute(){
            super.onPreExecute();
        }

        @Override
        protected List<String> doInBackground (String... strings){
            List<String> data = new ArrayList<String>();
            // Server address and port come from the default preferences as strings, with fixed
            // defaults when unset.
            SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getActivity());
            // Each request string gets its own exchange, and the reply lines are joined in request
            // order.
            for (String s : strings){
                data.addAll(Socket1C.writeToSocketAndGetLines(prefs.getString("serverIP", "192.168.64.1"), prefs.getString("serverPort", "1234"), s));
            }

            return data;
        }

        @Override
        protected void onPostExecute(List<String> result){
            super.onPostExecute(result);
            // Runs on the UI thread, so the adapter can be changed here.
            populateAdapter(result);
        }
    }
}
