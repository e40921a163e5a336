/*
 * Numeric keypad screen that returns the typed text to its caller as the "output" extra. The "req"
 * extra, defaulting to 1, picks the mode: 1 enters a quantity and 8 a price, both showing the
 * item's stock and line quantity; 2 and 5 search by barcode or code; 3 enters a discount percent.
 * The result is sent back on the same intent the screen was started with, so the caller also gets
 * its own extras and, after switchSearch, an updated "req".
 */
package ua.lorletor.kassir;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import ua.lorletor.kassir.db.DBConnector;

public class Keypanel extends Activity {
	TextView input;
	TextView valueText;
	TextView helpText;
	TextView mBalance;
	TextView mInLine;

	Button btnSwitchSearch;
	Button btnPoint;

	Intent intent;

	/**
	 * Set only in price mode 8, where the switch button shows the line price instead of toggling
	 * the search type.
	 */
	boolean forPrice;
	
	public static final int SEARCH_BAR=1;
	public static final int SEARCH_CODE=-1;
	/**
	 * Holds SEARCH_BAR or SEARCH_CODE in search modes; it stays 0 in other modes, where
	 * switchSearch is either hidden or routed through forPrice.
	 */
	private int currentSearch = 0;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		forPrice = false;
		setContentView(R.layout.keypanel);

		intent = getIntent();
		btnSwitchSearch = (Button) findViewById(R.id.btnSwitchSearch);
        btnPoint = (Button) findViewById(R.id.btnPoint);
        
		input = (TextView) findViewById(R.id.inputText);
		helpText = (TextView) findViewById(R.id.helpText);
		valueText = (TextView) findViewById(R.id.infoText);

		String msg = intent.getStringExtra("input_value");
		valueText.setText(msg);

		if (intent.getIntExtra("req", 1) == 1){
			btnSwitchSearch.setVisibility(View.INVISIBLE);
			helpText.setText(R.string.input_kvo);
			mBalance = (TextView) findViewById(R.id.keypanel_balance);
			mInLine = (TextView) findViewById(R.id.keypanel_line);
			
			String oCode = intent.getStringExtra("goodscode");
			String oInLine = intent.getStringExtra("goodsqty");
			String oLinePrice = intent.getStringExtra("goodsprice");
			
			// Element 0 of the returned array is the stock balance shown on screen; elements 1 and
			// 2 are the two prices.
			String[] balAndPrices = DBConnector.instance(this).getBalanceAndPricesByCode(oCode);
			mBalance.setText("Ост. " + balAndPrices[0]);
			String price1 = balAndPrices[1];
			String price2 = balAndPrices[2];
			
			mInLine.setText("В строке: " + oInLine);
            

		}else if (intent.getIntExtra("req", 1) == 2){
			btnPoint.setVisibility(View.INVISIBLE);
			helpText.setText("...");
			currentSearch = SEARCH_BAR;
			btnSwitchSearch.setText(getResources().getText(R.string.search_by_4bar));
		}else if (intent.getIntExtra("req", 1) == 3){
			btnPoint.setVisibility(View.INVISIBLE);
			btnSwitchSearch.setVisibility(View.INVISIBLE);
			helpText.setText("Введите скидку процентом");
        }else if (intent.getIntExtra("req", 1) == 5){
			btnPoint.setVisibility(View.INVISIBLE);
			helpText.setText("...");
			currentSearch = SEARCH_CODE;
			btnSwitchSearch.setText(getResources().getText(R.string.search_by_code));
        }else if (intent.getIntExtra("req", 1) == 8){
        	forPrice = true;
			helpText.setText(R.string.input_price);
			mBalance = (TextView) findViewById(R.id.keypanel_balance);
			mInLine = (TextView) findViewById(R.id.keypanel_line);
			
			String oCode = intent.getStringExtra("goodscode");
			String oInLine = intent.getStringExtra("goodsqty");
			String oLinePrice = intent.getStringExtra("goodsprice");
			
			String[] balAndPrices = DBConnector.instance(this).getBalanceAndPricesByCode(oCode);
			mBalance.setText("Ост. " + balAndPrices[0]);
			String price1 = balAndPrices[1];
			String price2 = balAndPrices[2];
			
			mInLine.setText("В строке: " + oInLine);
			
			// The current line price is shown on the switch button; tapping it copies the price
			// into the input.
			btnSwitchSearch.setText(oLinePrice);
        }
        ClearInput();
	}

	@Override
	protected void onResume() {
		super.onResume();
	}

	@Override
	protected void onPause() {
		super.onPause();
	}

	@Override
	protected void onStop() {
		super.onStop();
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
	}

	/**
	 * Appends the pressed button's label, so each key's text is the character it enters.
	 */
	public void NumBtnClick(View target) {
		TextView button = (TextView) target;
		CharSequence text = button.getText();
		String old = input.getText().toString();
		String newS = old + text.toString();
		input.setText(newS);
	}

	public void ClearBtnClick(View target) {
		ClearInput();
	}

	public void switchSearch(View target) {
		if (forPrice){
			input.setText(btnSwitchSearch.getText());
		}else{
			// Flipping the sign swaps the mode, for example SEARCH_BAR 1 becomes -1, which is
			// SEARCH_CODE, and "req" on the result intent is changed to match, 2 or 5.
			currentSearch *= -1;
			if (currentSearch == SEARCH_BAR) {
				valueText.setText(getResources().getText(R.string.input_barcode));
				intent.putExtra("req",2);
				btnSwitchSearch.setText(getResources().getText(R.string.search_by_4bar));
			} else if (currentSearch == SEARCH_CODE) {
				valueText.setText(getResources().getText(R.string.input_code));
				intent.putExtra("req",5);
				btnSwitchSearch.setText(getResources().getText(R.string.search_by_code));
			}
		}
	}

    /**
     * Opens the stock Android calculator by its explicit component; on devices without it,
     * ActivityNotFoundException leads to a toast.
     */
    public void openCalc(View v) {

    	try {
            Intent i = new Intent();
            i.setAction(Intent.ACTION_MAIN);
            i.addCategory(Intent.CATEGORY_LAUNCHER);
            i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK
                            | Intent.FLAG_ACTIVITY_RESET_TASK_IF_NEEDED);
            i.setComponent(new ComponentName(
            		"com.android.calculator2",
                            "com.android.calculator2.Calculator"));
            startActivity(i);
    	} catch (ActivityNotFoundException e) {
    		Toast.makeText(this, "Устройство не имеет калькулятора по умолчанию", Toast.LENGTH_SHORT).show();
    	}

    }
    
	public void OKBtnClick(View target) {
		String out = input.getText().toString();
		// Empty input is ignored and the keypad stays open, so the caller never receives an empty
		// "output".
		if (out.length() != 0) {
			intent.putExtra("output", out);
			setResult(RESULT_OK, intent);
			finish();
		}
	}

	public void ClearInput() {
		input.setText(null);
	}
}
