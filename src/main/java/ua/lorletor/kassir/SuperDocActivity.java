/*
 * Edits the line items of one stored document and keeps the screen, the row maps and the database
 * in step. Goods arrive from a typed barcode, a "BARCODE_COME" broadcast, a camera scan, keypad
 * code lookups, a goods picker or an Excel file. Each good becomes a string map in myRows, which
 * the list adapter shows, and is written through DBConnector. The header loaded by restoreShapka
 * supplies the discount percent and the movement flag that pricing and saving depend on. Child
 * activities are started with request codes and their results routed back through
 * onActivityResult, and totals are saved on every pause.
 */
package ua.lorletor.kassir;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.media.Ringtone;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.SimpleAdapter;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.IOException;
import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Locale;

import com.google.zxing.integration.android.IntentIntegrator;
import com.google.zxing.integration.android.IntentResult;

import jxl.write.WritableSheet;

import ua.lorletor.kassir.db.DBConnector;

public class SuperDocActivity extends Activity {
	/**
	 * Request code checked in onActivityResult before the result is handed to
	 * IntentIntegrator.parseActivityResult for the camera scan.
	 */
	public static final int REQUEST_CODE = 49374;
	public static final int REQ_KVO = 1;
	public static final int REQ_BARCODE = 2;
	public static final int REQ_DISCOUNT = 3;
	public static final int REQ_PHOTO = 4;
	public static final int REQ_NAME = 5;
	public static final int REQ_NAME_AFTERBAR = 6;
	public static final int REQ_SHAPKA = 7;
	public static final int REQ_PRICE = 8;
	/**
	 * Shares the value 5 with REQ_NAME, but it only travels as the "req" extra to Keypanel while
	 * the activity request code stays REQ_BARCODE, so onActivityResult tells the two apart by
	 * branch.
	 */
	public static final int REQ_FULLCODE = 5;

	/**
	 * Keys of each row map in myRows; every value is a string, and ROWID holds the database id of
	 * the document line so edits can replace or delete it.
	 */
	private static final String ROWQTY = "rowqty";
	private static final String ROWGOODSCODE = "rowgoodscode";
	private static final String ROWGOODSNAME = "rowgoodname";
	private static final String ROWPRICE = "rowprice";
	private static final String ROWSUMNODISKONT = "rowsumnodiskont";
	private static final String ROWSUM = "rowsum";
	private static final String ROWID = "rowid";
	
	/**
	 * Formats money with two fraction digits and a dot separator; with no required integer digit,
	 * 0.5 is shown as ".50", which Double.parseDouble still reads back when totals are summed.
	 */
	private DecimalFormat df;
	
	private ListView docListView;
	private TextView totalSumm;
	private TextView totalSummNoDiskont;
	private TextView totalDiskont;
	private EditText inputBarcodeField;
	Button exportFromExcel;
	
	private Cursor mCursor;
	private SimpleAdapter adapter;
	/**
	 * Scratch map reused by populateAdapter, addNewGoodToDoc and addObjectToAdapter; a new map is
	 * created before each use, so rows already in myRows are never shared.
	 */
	private HashMap<String, String> row;
	/**
	 * Backing list of the adapter; its indices are the list positions passed to reCalculateRow and
	 * the keypad panels, so it must change only together with adapter.notifyDataSetChanged.
	 */
	private ArrayList<HashMap<String, String>> myRows;
	/**
	 * Percent taken off every row sum; loaded from the header in restoreShapka and replaced from
	 * the discount keypad.
	 */
	private double mDocDiscountPercent = 0;
	private String mDocComent = "";

	private long mDocId;
	private String mDocName;
	private String mDocDate;
	private Context mContext;
	private long mSklad;

	/**
	 * cameraBarJustClosed marks that the last good came from the camera, and forQtyPanelJustClosed
	 * that the quantity keypad just returned; reCalculateAdapter and addObjectToAdapter use both
	 * to decide whether to start the next camera scan.
	 */
	boolean cameraBarJustClosed;
	boolean askForQty;
	boolean forQtyPanelJustClosed;
	boolean defSearchByBarcode;
	boolean cicleScanByCamera;
	/**
	 * While true, scanned or chosen goods are located in the list instead of being added as new
	 * rows.
	 */
	boolean regimPoiska;
	
	private String mKlient;
	/**
	 * Header movement flag: 1 makes lookups take the price from cursor column 3 (or the
	 * "oInputPrice" extra) instead of column 2, and 0 selects the inventory menu and leaves the
	 * Excel import button visible.
	 */
	private int mFlagDvigFromDB;
	private IntentIntegrator integrator;
	String serverIP;
	String serverPort;
	boolean isRemoteBase;
	
	LinearLayout topPanel;
	
	/**
	 * Posting the rescan lets the current result callback finish before the scanner activity is
	 * launched again.
	 */
	private final Handler mScanCameraHandler = new Handler();
	/**
	 * Choices of the not-found dialog, filled in onCreate because getString needs the created
	 * activity.
	 */
	final CharSequence[] itemsBarNotFound = new CharSequence[3];
	
	/**
	 * Sends the barcode to the server and expects code, name and price at indexes 0 to 2 of the
	 * reply, the layout addObjectToAdapter reads; returns false when the first element contains
	 * "ERROR".
	 */
	public boolean addGoodFromRemote(String bar){
		boolean res=false;
		String[] resFrom1c=Socket1C.writeToSocketAndGetSimpleLine(serverIP,serverPort, bar);
		if(resFrom1c[0].contains("ERROR")){
			Toast.makeText(mContext, "ШК "+bar+" не найден", Toast.LENGTH_SHORT).show();
		}else{
			addObjectToAdapter(resFrom1c);
			res=true;
		}
		return res;
	}
	
	/**
	 * Uses only the first matching good: column 0 is the code, column 1 the name, and the price
	 * comes from column 3 or 2 by the movement flag; no match opens the not-found dialog, and the
	 * cursor is closed in both cases.
	 */
	public void addGoodFromLocal(String bar){
	 	Cursor cur1;
        cur1 = DBConnector.instance(mContext).getGoodByBarcode(bar);
		if (cur1.moveToFirst() ){
			String[] res = new String[3];
		 	res[0]=cur1.getString(0);
		 	res[1]=cur1.getString(1);
		 	if (mFlagDvigFromDB==1){
			 	res[2]=cur1.getString(3);
		 	}else{
			 	res[2]=cur1.getString(2);
		 	}
			addObjectToAdapter(res);
		}else{
			showBarNotFoundDlg(bar);	
            }
		cur1.close();
	}
	
	/**
	 * Registered in onCreate for the "BARCODE_COME" action and unregistered in onDestroy; the
	 * "barcode" extra goes to the remote or local lookup chosen by the current preference.
	 */
	private BroadcastReceiver receiver = new BroadcastReceiver() {

	   @Override
	   public void onReceive(Context context, Intent intent) {
	      String bar = intent.getStringExtra("barcode");
	      if (isRemoteBase){
	    	  addGoodFromRemote(bar);
	      }else{
	    	  addGoodFromLocal(bar);
	      }
	   }
	};
	
	/**
	 * Item 1 deletes the line by recalculating it with quantity "0", which reCalculateRow treats
	 * as removal of the row and its database line.
	 */
	private void showLongClickRowMenu(final int mPos,final long mId) {
		final HashMap<String, String> rowMap=(HashMap<String, String>)adapter.getItem(mPos);
		final String sName = rowMap.get(ROWGOODSNAME);
		final String sCode = rowMap.get(ROWGOODSCODE);
		final String sQty = rowMap.get(ROWQTY);
		final String sPrice = rowMap.get(ROWPRICE);

		final CharSequence[] dialogItems = { getString(R.string.dlg_EditPrice), getString(R.string.act_deletequestion), "Cancel" };
		
		AlertDialog.Builder builderDlgLine = new AlertDialog.Builder(this);
		builderDlgLine.setTitle(getString(R.string.dlg_chooseAction));
		builderDlgLine.setItems(dialogItems,
				new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int item) {
						if (item == 0) {
							openKeyPanelForPrice(mPos);
						}else if (item == 1) {
							reCalculateRow(mPos, "0", "");
						}else if (item == 2) {
							dialog.cancel();
						}
					}
				});
		AlertDialog alert = builderDlgLine.create();
		alert.show();
	}
	/**
	 * Both goods choices start a child activity with the barcode and action "ADDBARCODE" under
	 * REQ_NAME_AFTERBAR, so the good created or picked there is added to the document in
	 * onActivityResult.
	 */
	private void showBarNotFoundDlg(final String barcode) {
		AlertDialog.Builder builderShtrih = new AlertDialog.Builder(this);
		builderShtrih.setTitle(getString(R.string.dlg_actionForBarNotFound));
		builderShtrih.setItems(itemsBarNotFound,
				new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int item) {
						if (item == 0) {
							Intent intent = new Intent(mContext, GoodElemActivity.class);
							intent.putExtra("oBar", barcode);
							intent.putExtra("oAction", "ADDBARCODE");
							startActivityForResult(intent, REQ_NAME_AFTERBAR);
						}else if (item == 1) {
							Intent intent = new Intent(mContext, GoodsActivity.class);
							intent.putExtra("oBar", barcode);
							intent.putExtra("oAction", "ADDBARCODE");
							startActivityForResult(intent, REQ_NAME_AFTERBAR);
						}else if (item == 2) {
							dialog.cancel();
						}
					}
				});
		AlertDialog alert = builderShtrih.create();
		alert.show();
		
		try {
			// The stored preference is parsed as a sound URI; RingtoneManager may return null for
			// it, and a NullPointerException on the way is swallowed so a missing sound never
			// blocks the dialog.
			String strRingtonePreference = PreferenceManager.getDefaultSharedPreferences(getApplicationContext()).getString("ring_tone_pref", "DEFAULT_SOUND");
			Uri music = Uri.parse(strRingtonePreference);  
			Ringtone r = RingtoneManager.getRingtone(getApplicationContext(), music);
			if (r != null) {
				r.play();
			}
		}catch (NullPointerException e) {
		}
	}
	
	/**
	 * Offers one of two menus by the movement flag; item numbers differ between them, so each
	 * listener maps its own indexes, and the shared actions (header, send, search mode, close)
	 * call the same code.
	 */
	public void showDocMenudDlg(View v) {
		final CharSequence[] itemsMenu = {getString(R.string.dlg_docParams), getString(R.string.act_send),
				getString(R.string.act_search),"Print",getString(R.string.dlg_docClose) };
		final CharSequence[] itemsMenuForInvent = { getString(R.string.dlg_docParams), getString(R.string.act_filinventost),getString(R.string.act_minfilinvent), getString(R.string.act_send),getString(R.string.act_svertka),getString(R.string.act_search), getString(R.string.dlg_docClose)};
		AlertDialog.Builder builderMainMenu = new AlertDialog.Builder(this);
		builderMainMenu.setTitle(getString(R.string.dlg_chooseAction));
		if (mFlagDvigFromDB != 0) {
			builderMainMenu.setItems(itemsMenu,
					new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int item) {
							if (item == 0) {
								openShapka();
							}else if (item == 1) {
							    // Totals are saved first because exportToExcel reads docs_sum for
							    // its total row from the database, not from the screen.
							    saveDocTotals();
							    String klMail = DBConnector.instance(mContext).getKlientMail(mKlient);
								String pathToF = exportToExcel(mDocId);
								Intent sendIntent = getSendAttachXlsIntent(pathToF, klMail);
								startActivity(Intent.createChooser(sendIntent, getString(R.string.dlg_chooseAction)));
							}else if (item == 2) {
								// The top panel colour shows the state of search mode, so the user
								// can see whether scans add rows or only locate them.
								if (regimPoiska){
									regimPoiska=false;
									topPanel.setBackgroundColor(0xFF9ACD32);
								}else{
									regimPoiska=true;
									topPanel.setBackgroundColor(0xffff0000);
								}
							}else if (item == 3) {
							    saveDocTotals();
								String pathToF = exportToExcel(mDocId);
								// Print reuses the exported file: its URI and spreadsheet MIME
								// type are handed to PrintDialogActivity.
								Uri docUri = Uri.fromFile(new File(pathToF));
								Intent printIntent = new Intent(mContext, PrintDialogActivity.class);
								printIntent.setDataAndType(docUri,"application/vnd.ms-excel");
								printIntent.putExtra("title", "Печать");
								startActivity(printIntent);
							}else if (item == 4) {
								saveDoc();
							}
						}
					});
		}else{
			builderMainMenu.setItems(itemsMenuForInvent,
					new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int item) {
							if (item == 0) {
								openShapka();
							}else if (item == 1) {
								fillInvent(1);
							}else if (item == 2) {
								fillInvent(-1);
							}else if (item == 3) {
							    saveDocTotals();
							    String klMail = DBConnector.instance(mContext).getKlientMail(mKlient);
								String pathToF = exportToExcel(mDocId);
								Intent sendIntent = getSendAttachXlsIntent(pathToF, klMail);
								startActivity(Intent.createChooser(sendIntent, getString(R.string.dlg_chooseAction)));
							}else if (item == 4) {
								// After the merge in getSvertkaDocTable succeeds, the list is
								// emptied and rebuilt from a fresh cursor, because populateAdapter
								// appends to myRows and closes the cursor it reads.
								boolean res=DBConnector.instance(mContext).getSvertkaDocTable(mDocId);
								if (res){
									myRows.clear();
									mCursor = DBConnector.instance(mContext).getDocTable(mDocId);
									populateAdapter();
								}else{
									Toast.makeText(mContext, "Error !", Toast.LENGTH_SHORT).show();
								}
							}else if (item == 5) {
								if (regimPoiska){
									regimPoiska=false;
									topPanel.setBackgroundColor(0xFF9ACD32);
								}else{
									regimPoiska=true;
									topPanel.setBackgroundColor(0xffff0000);
								}
							}else if (item == 6) {
								saveDoc();
							}
						}
					});
		}
		AlertDialog alertMenu = builderMainMenu.create();
		alertMenu.show();
	}

	/**
	 * Addresses the mail to both the default address from preferences and the client's address;
	 * the subject joins the app name and the document comment with ";".
	 */
	private Intent getSendAttachXlsIntent(String filePath, String mTo) {
		Uri uri = Uri.fromFile(new File(filePath));
		Intent sendIntent = new Intent(Intent.ACTION_SEND);
	    String defMail = PreferenceManager.getDefaultSharedPreferences(getApplicationContext()).getString("defemail", "");
		sendIntent.putExtra(Intent.EXTRA_EMAIL, new String[] {defMail , mTo});
		sendIntent.putExtra(Intent.EXTRA_SUBJECT, getString(R.string.app_name) + ";" + mDocComent);
		sendIntent.putExtra(Intent.EXTRA_TEXT, "");
		sendIntent.putExtra(Intent.EXTRA_STREAM, uri);
		sendIntent.setType("application/vnd.ms-excel");
		return sendIntent;
	}

	/**
	 * Clears the stored lines and the list before fillDocByOstatok fills the document from stock
	 * with mode 1 or -1; on failure the table stays cleared and only a toast is shown.
	 */
	private void fillInvent(int mHow) {
		DBConnector.instance(this).clearDocTable(String.valueOf(mDocId));
		myRows.clear();
		boolean res=DBConnector.instance(mContext).fillDocByOstatok(mDocId,mHow);
		if (res){
		  mCursor = DBConnector.instance(this).getDocTable(mDocId);
		  populateAdapter();
		}else{
			Toast.makeText(mContext, "Error !", Toast.LENGTH_SHORT).show();
		}
	}

	/**
	 * Reads the header row; if it is missing, the fields keep their previous values, so
	 * mFlagDvigFromDB stays 0 on a fresh activity. A non-zero flag hides the Excel import button,
	 * and the title is rebuilt from the loaded values.
	 */
	private void restoreShapka() {
		Cursor mDocCursor;
		mDocCursor = DBConnector.instance(this).getDocData(mDocId);
		if (mDocCursor.moveToFirst()){
			mDocDiscountPercent = mDocCursor.getDouble(mDocCursor.getColumnIndex("docs_persent"));
			mDocComent = mDocCursor.getString(mDocCursor.getColumnIndex("docs_comment"));
			mDocDate = mDocCursor.getString(mDocCursor.getColumnIndex("docs_date"));
			mFlagDvigFromDB = mDocCursor.getInt(mDocCursor.getColumnIndex("docs_prihrash"));
			mKlient = mDocCursor.getString(mDocCursor.getColumnIndex("docs_klient"));
			mSklad = mDocCursor.getLong(mDocCursor.getColumnIndex("docs_sklad"));
		}
        if (mFlagDvigFromDB!=0){
    		exportFromExcel.setVisibility(View.INVISIBLE);
        }
		mDocCursor.close();
		updateDocTitle();
	}
	
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Preferences and header state are read before the layout and the adapter are built,
        // because later steps (row pricing, menus, button visibility) read them.
        regimPoiska=false;
        itemsBarNotFound[0] = getString(R.string.dlg_actionForBarNewGood);
        itemsBarNotFound[1] = getString(R.string.dlg_actionForBarExistGood);
        itemsBarNotFound[2] = "Cancel (Отмена)";
        cameraBarJustClosed = false;
        forQtyPanelJustClosed = false;
        mContext = this;
        // the document to edit comes with the launch intent, as DocObj's does
        mDocId = getIntent().getLongExtra("docid", mDocId);
        mDocName = getIntent().getStringExtra("docname");
        askForQty = PreferenceManager.getDefaultSharedPreferences(getApplicationContext()).getBoolean("askForQtyPref", false);
        defSearchByBarcode = PreferenceManager.getDefaultSharedPreferences(getApplicationContext()).getBoolean("defSearchByBarcode", true);
        cicleScanByCamera = PreferenceManager.getDefaultSharedPreferences(getApplicationContext()).getBoolean("cicleScanByCamera", true);
        isRemoteBase = PreferenceManager.getDefaultSharedPreferences(getApplicationContext()).getBoolean("workWithRemoteDB",false);
        serverIP = PreferenceManager.getDefaultSharedPreferences(getApplicationContext()).getString("serverIP","192.168.64.1");
        serverPort = PreferenceManager.getDefaultSharedPreferences(getApplicationContext()).getString("serverPort","1234");
       
        // Locale.US pins the decimal separator to a dot, so formatted values can be parsed back
        // with Double.parseDouble and Float.parseFloat.
        df =new DecimalFormat("###.00",new DecimalFormatSymbols(Locale.US));
        
        setContentView(R.layout.backupped);
        
        topPanel=(LinearLayout)findViewById(R.id.linearLayout1);
        exportFromExcel = (Button)findViewById(R.id.buttonexcel);
        totalSumm = (TextView)findViewById(R.id.valueTotal);
        totalSummNoDiskont = (TextView)findViewById(R.id.valueTotalNoDiskont);
        totalDiskont = (TextView)findViewById(R.id.valueDiskont);
        docListView = (ListView)findViewById(R.id.docObjListView);
        // Always-scroll keeps newly added rows in view; the click handlers below switch it off so
        // editing a row does not jump the list to the end.
        docListView.setTranscriptMode(ListView.TRANSCRIPT_MODE_ALWAYS_SCROLL);
        inputBarcodeField = (EditText)findViewById(R.id.inputBarcodeFocusText);

        // The cursor must be assigned before restoreShapka and populateAdapter; initAdapter runs
        // before populateAdapter because filling notifies the adapter.
        mCursor = DBConnector.instance(this).getDocTable(mDocId);
        
        restoreShapka();
        myRows=new ArrayList<HashMap<String, String>>();
        initAdapter();
        populateAdapter();
        
    	IntentFilter filter = new IntentFilter();
		filter.addAction("BARCODE_COME");
		registerReceiver(receiver, new IntentFilter(filter));

		docListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			public void onItemClick(AdapterView<?> parent, View arg1, int position, long id) {
		       docListView.setTranscriptMode(ListView.TRANSCRIPT_MODE_DISABLED);
		       openKeyPanelForQTY(position);
			}
		});	

		docListView.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
			@Override
			public boolean onItemLongClick(AdapterView<?> adapterView, View view,
	                                       int pos, long l) {
	             docListView.setTranscriptMode(ListView.TRANSCRIPT_MODE_DISABLED);
	             showLongClickRowMenu(pos, l);
	             return true;
	         }
		});		
        
    	inputBarcodeField.setOnEditorActionListener(new TextView.OnEditorActionListener() {
			public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
				if (actionId == EditorInfo.IME_NULL){ //IME_NULL for ENTER
					// Typed input is cleared before the lookup, so the field is ready for the next
					// scan even when the good is not found; returning true consumes every editor
					// action.
					String barForSearch = inputBarcodeField.getText().toString().trim();
					if (barForSearch.length()==0){
						inputBarcodeField.setText(null); 
					}else{
						inputBarcodeField.setText(null); //clear input value
						if (isRemoteBase) {
							addGoodFromRemote(barForSearch);
						}else{
							addGoodFromLocal(barForSearch);
						}
					}
				}
				return true;
			}
		});
    }
    
	public void setmDocId(long mId) {
		mDocId = mId;
	}

	public void setmDocName(String mName) {
		mDocName = mName;
	}

	public void setmDocDate(String mDate) {
		mDocDate = mDate;
	}

	/**
	 * Title combines the document comment, the client name looked up by mKlient, a label and the
	 * current discount percent.
	 */
	public void updateDocTitle() {
		String klName = DBConnector.instance(this).getKlientName(mKlient);
		setTitle(mDocComent + " " + klName + " C\u043a\u0438\u0434\u043a\u0430 "+mDocDiscountPercent + "%");
	}
	
	public void initAdapter(){
		 // ColoredAdater binds the five row-map keys to the five views of the row layout; it holds
		 // myRows itself, so changes to the list show after notifyDataSetChanged.
		 adapter = new ColoredAdater(this, myRows, R.layout.rowobject, //
         		new String[] { ROWQTY, ROWGOODSNAME, ROWPRICE, ROWSUMNODISKONT, ROWSUM }, //
         	    new int[] {R.id.rowGoodsQty, R.id.rowgoodsname, R.id.rowGoodsPrice, R.id.rowGoodsSumNoDiskont, R.id.rowGoodsSum });
         docListView.setAdapter(adapter);
         
         docListView.setChoiceMode(ListView.CHOICE_MODE_SINGLE);
	}
	
	/**
	 * Recomputes the footer from the row strings: e.g. rows 10.00/9.50 and 5.00/4.75 give 15.00
	 * without discount, 14.25 to pay and 0.75 discount, each rounded to cents. The camera is
	 * restarted only when the quantity keypad just closed after a camera scan and cyclic scanning
	 * is on.
	 */
	public void reCalculateAdapter(Boolean restartCameraScan) {
		double totSum = 0;
		double totSumNoDisk = 0;
		for (int i = 0; i < myRows.size(); i++) {
			totSum += Double.parseDouble(myRows.get(i).get(ROWSUM));
			totSumNoDisk += Double.parseDouble(myRows.get(i).get(ROWSUMNODISKONT));
		}
		totSum=Math.round(totSum*100)/100.0;
		totSumNoDisk=Math.round(totSumNoDisk*100)/100.0;
		double totDisk=Math.round((totSumNoDisk-totSum)*100)/100.0;
		totalSumm.setText(df.format(totSum));
		totalSummNoDiskont.setText(df.format(totSumNoDisk));
		totalDiskont.setText(df.format(totDisk));
		if (forQtyPanelJustClosed){
			forQtyPanelJustClosed = false;
			if (cicleScanByCamera && cameraBarJustClosed){
				cameraBarJustClosed = false;
				mScanCameraHandler.post(cicleScanCamera);
			}
		}
	}
	
	/**
	 * Started only after a camera result has set cameraBarJustClosed, and ScanByCamera creates
	 * integrator before the first camera scan, so it is set by the time this runs.
	 */
	private Runnable cicleScanCamera = new Runnable() {
		  public void run() {
		    InitScanCamera();
		  }

	};
	
	/**
	 * Applies a new discount percent to every row from its stored no-discount sum, e.g. 200.00 at
	 * 5% gives 10.00 discount and 190.00 to pay. Each line is replaced in the database with OLDKVO
	 * equal to its current quantity, since only the sums change.
	 */
	public void batchReCalcRows(){
		  for (HashMap<String, String> el : myRows) {
			  long rowId = Long.parseLong(el.get(ROWID));
				double sumNoDisk = Math.round(Double.parseDouble(el.get(ROWSUMNODISKONT))*100)/100.0;
				double sumDiskRow = Math.round(mDocDiscountPercent*sumNoDisk/100*100)/100.0;
				double sum = Math.round((sumNoDisk-sumDiskRow)*100)/100.0;
				el.put(ROWSUM, df.format(sum));
				
				//save document line to DB
				ContentValues to_db = new ContentValues();
				to_db.put("_id", rowId);
			     to_db.put("rowdocs_docs_id", mDocId);
			     to_db.put("row_goods_code", el.get(ROWGOODSCODE));
			     to_db.put("rowdocs_qty",el.get(ROWQTY));
			     to_db.put("rowdocs_price", el.get(ROWPRICE));
			     to_db.put("rowdocs_sum", String.valueOf(sum));
			     to_db.put("rowdocs_disk", String.valueOf(sumDiskRow));
			     to_db.put("OLDKVO", el.get(ROWQTY));
			     DBConnector.instance(mContext).replaceDocLine(to_db, mFlagDvigFromDB);
			}

		  adapter.notifyDataSetChanged();
		  reCalculateAdapter(false);
		}
	

	/**
	 * Quantity is kept in thousandths and price in cents to limit float error: "1.5" at 12.34
	 * gives 1500 × 1234 = 1851000, then /1000 and rounding give 18.51. A 10% discount then gives
	 * 1.85 and a sum of 16.66. A quantity that rounds to 0, such as "0" or "0.0004", removes the
	 * row instead.
	 */
	public void reCalculateRow(int pos, String sKvo, String mNewPrice) {
			HashMap<String, String> rowMap=(HashMap<String, String>)adapter.getItem(pos);
			long rowId = Long.parseLong(rowMap.get(ROWID));
			float oldKvo = Float.parseFloat(rowMap.get(ROWQTY));
			
			long lKvo;
			if (sKvo.contains(".")){
				double fKvo=Double.parseDouble(sKvo) ;
				lKvo=Math.round(1000*fKvo);
			}else{
				// Without a dot the string must be a whole number, or Integer.parseInt throws.
				lKvo=Integer.parseInt(sKvo)*1000;
			}
		  
		    if (lKvo==0){
		        // The row is removed from the list first and the database line deleted with the
		        // old quantity and code, then the totals are redrawn.
		        myRows.remove(pos);
				DBConnector.instance(mContext).delDocLine(rowId, oldKvo, rowMap.get(ROWGOODSCODE), mFlagDvigFromDB); 

				adapter.notifyDataSetChanged();
				reCalculateAdapter(false);
		    } else {
			  String workingPrice;
			  // An empty new price means keep the row's current price; the price panel passes its
			  // entered value here instead.
			  if (mNewPrice=="") {
				  workingPrice=rowMap.get(ROWPRICE);
			  }else{
				  workingPrice=mNewPrice;
			  }
			  
			  long lWorkPrice=Math.round(Float.parseFloat(workingPrice)*100);
			  
		      long lSum=lWorkPrice*lKvo;
		      double sumnodisk=lSum/1000.0;
		      sumnodisk=Math.round(sumnodisk)/100.0;
		      float flWorkingPrice = Math.round(Float.parseFloat(workingPrice) *100)/100.0f;
		      
		      double diskount=Math.round(mDocDiscountPercent*sumnodisk/100*100)/100.0;
		      double sum=Math.round((sumnodisk-diskount)*100)/100.0;
		      
		      Log.d("sum", String.valueOf(sum));
		      Log.d("Fsum", df.format(sum));
		      Log.d("FsumNODisk", df.format(sumnodisk));
		      
		      // The row map keeps the quantity string as typed, while the sums and price are
		      // stored in df format.
		      rowMap.put(ROWQTY, sKvo);
		      rowMap.put(ROWSUMNODISKONT, df.format(sumnodisk));
		      rowMap.put(ROWSUM, df.format(sum));
			  rowMap.put(ROWPRICE, df.format(flWorkingPrice));
				
			     //save document line to DB
				ContentValues to_db = new ContentValues();
				to_db.put("_id", rowId);
			     to_db.put("rowdocs_docs_id", mDocId);
			     to_db.put("row_goods_code", rowMap.get(ROWGOODSCODE));
			     to_db.put("rowdocs_qty",sKvo);
			     to_db.put("rowdocs_price", workingPrice);
			     to_db.put("rowdocs_sum", df.format(sum));
			     to_db.put("rowdocs_disk", df.format(diskount));
			     // Passes the quantity as it was before the edit together with the new one in
			     // rowdocs_qty.
			     to_db.put("OLDKVO",oldKvo);
			     Long resLine = DBConnector.instance(mContext).replaceDocLine(to_db, mFlagDvigFromDB);
			     // A result of -1 means the replace failed; the row map has already been updated,
			     // so only a toast reports it.
			     if (resLine ==-1){
			    	 Toast.makeText(mContext, "Error on insert", Toast.LENGTH_SHORT).show();	
		         }
			     adapter.notifyDataSetChanged();
			     reCalculateAdapter(false);
		 }	
	}
	
	/**
	 * Appends one map per row of mCursor and closes it afterwards, so each caller must assign a
	 * fresh cursor and clear myRows when reloading. The no-discount sum is rebuilt as discount
	 * plus sum, since both are stored separately.
	 */
	public void populateAdapter() {
			mCursor.moveToFirst();
			while (!mCursor.isAfterLast()) {
				row = new HashMap<String, String>();
				double diskount = mCursor.getDouble(mCursor.getColumnIndex("rowdocs_disk"));
				double sumStr = mCursor.getDouble(mCursor.getColumnIndex("rowdocs_sum"));
				double price = mCursor.getDouble(mCursor.getColumnIndex("rowdocs_price"));
				double summnodisk = diskount+sumStr;
				row.put(ROWID, mCursor.getString(mCursor.getColumnIndex("_id")));
			    row.put(ROWGOODSCODE, mCursor.getString(mCursor.getColumnIndex("row_goods_code")));
				row.put(ROWGOODSNAME, mCursor.getString(mCursor.getColumnIndex("goods_name")));
				row.put(ROWPRICE, df.format(price));
				row.put(ROWQTY, mCursor.getString(mCursor.getColumnIndex("rowdocs_qty")));
				row.put(ROWSUMNODISKONT, df.format(summnodisk));
				row.put(ROWSUM, df.format(sumStr));

				myRows.add(row);
				mCursor.moveToNext();
			}
			mCursor.close();
			adapter.notifyDataSetChanged();
			reCalculateAdapter(false);
	}
	
	/**
	 * Adds a row with a given quantity for the Excel import: qty 3 at 2.50 gives 7.50, and a 10%
	 * discount gives 0.75 and 6.75. The id returned by saveDocLine becomes ROWID so later edits
	 * can replace this line.
	 */
	public void addNewGoodToDoc(String[] dataList, String qty) {
		    String mPrice=dataList[2];
		    
		    double qtyF=Double.parseDouble(qty);
		    double priceF=Double.parseDouble(mPrice) ;
		  
		    double summF=qtyF*priceF;
		    //round
		    double diskount=Math.round(mDocDiscountPercent*summF/100*100)/100.0;
		    double sum=Math.round((summF-diskount)*100)/100.0;

		    row = new HashMap<String, String>();
			row.put(ROWGOODSCODE, dataList[0]);
			row.put(ROWGOODSNAME, dataList[1]);
			row.put(ROWPRICE, String.valueOf(priceF));
			row.put(ROWQTY, qty);
			// The no-discount sum is stored unformatted here, unlike the other sums, and is parsed
			// back as a double by reCalculateAdapter.
			row.put(ROWSUMNODISKONT, String.valueOf(summF));
			row.put(ROWSUM, df.format(sum));
			
			//save document line to DB
			ContentValues to_db = new ContentValues();
		     to_db.put("rowdocs_docs_id", mDocId);
		     to_db.put("row_goods_code", dataList[0]);
		     to_db.put("rowdocs_qty",qty);
		     to_db.put("rowdocs_price", mPrice);
		     to_db.put("rowdocs_sum", String.valueOf(sum));
		     to_db.put("rowdocs_disk", String.valueOf(diskount));
		     long rowId = DBConnector.instance(mContext).saveDocLine(to_db,mFlagDvigFromDB);
			row.put(ROWID, String.valueOf(rowId));
			myRows.add(row);

			adapter.notifyDataSetChanged();
			reCalculateAdapter(false);
			docListView.clearFocus();
	}

	/**
	 * Scrolls to the first row whose goods code equals the given one; -1 stays when nothing
	 * matches, which shows a toast instead.
	 */
	public void findByCode(String cCode){
		String mCodes;
		int myPos = -1; //e.g. not found
		for (int i=0; i < myRows.size(); i++) {
			mCodes = myRows.get(i).get(ROWGOODSCODE);
	    	if (mCodes.equals(cCode)) {
	    		myPos = i;
	    		break;
	    	}else{
	    		continue;
	    	}
		}
		if (myPos>=0){
			docListView.smoothScrollToPosition(myPos);
		}else{
			Toast.makeText(mContext, "Товар в документе не найден", Toast.LENGTH_SHORT).show();
		}
	}
	
	/**
	 * Expects code, name and price at indexes 0 to 2 and ignores a code equal to "ERROR". In
	 * search mode it only locates the good; otherwise each call adds a new row with quantity 1,
	 * even when the same code is already in the list.
	 */
	public void addObjectToAdapter(String[] dataList) {
		if (!dataList[0].equals("ERROR")) {
			if (regimPoiska){
				findByCode(dataList[0]);
			}else{
				//add new barcode to adapter
				docListView.setTranscriptMode(ListView.TRANSCRIPT_MODE_ALWAYS_SCROLL);
				String mPrice=dataList[2];
				
				// An empty price from the lookup is treated as 0, so parsing cannot fail on it.
				if (mPrice.length()==0){
					mPrice="0";
				}
					
				double priceF=Double.parseDouble(mPrice) ;
			    //round
			    double diskount=Math.round(mDocDiscountPercent*priceF/100*100)/100.0;
			    double sum=Math.round((priceF-diskount)*100)/100.0;

				row = new HashMap<String, String>();
				row.put(ROWGOODSCODE, dataList[0]);
				row.put(ROWGOODSNAME, dataList[1]);
				row.put(ROWPRICE, String.valueOf(priceF));
				row.put(ROWQTY, "1");
				row.put(ROWSUMNODISKONT, String.valueOf(priceF));
				row.put(ROWSUM, df.format(sum));
				
				//save document line to DB
				ContentValues to_db = new ContentValues();
			     to_db.put("rowdocs_docs_id", mDocId);
			     to_db.put("row_goods_code", dataList[0]);
			     to_db.put("rowdocs_qty","1");
			     to_db.put("rowdocs_price", mPrice);
			     to_db.put("rowdocs_sum", String.valueOf(sum));
			     to_db.put("rowdocs_disk", String.valueOf(diskount));
			     long rowId = DBConnector.instance(mContext).saveDocLine(to_db,mFlagDvigFromDB);
				row.put(ROWID, String.valueOf(rowId));
				myRows.add(row);

				adapter.notifyDataSetChanged();
				reCalculateAdapter(false);
				docListView.clearFocus();
				
				// When a quantity is asked for, the next camera scan waits until the keypad result
				// reaches reCalculateAdapter; otherwise it is started right away.
				if (askForQty){
					openKeyPanelForQTY(adapter.getCount()-1);
				}else{
					if (cicleScanByCamera && cameraBarJustClosed){
						cameraBarJustClosed = false;
						mScanCameraHandler.post(cicleScanCamera);
					}
				}
			}
		}
	}
	
	/**
	 * The "req" extra chooses between a short-barcode search and a full-code search; both return
	 * under REQ_BARCODE, and onActivityResult reads "req" back from the result to pick the lookup.
	 */
	public void startKeyBoardBarcode4(View v) {
		Intent intent = new Intent(this, Keypanel.class);
		if (defSearchByBarcode){
			intent.putExtra("req", REQ_BARCODE);
			intent.putExtra("input_value", getResources().getText(R.string.input_barcode));
			startActivityForResult(intent, REQ_BARCODE);
		} else {
			intent.putExtra("req", REQ_FULLCODE);
			intent.putExtra("input_value", getResources().getText(R.string.input_code));
			startActivityForResult(intent, REQ_BARCODE);
		}
	}

	public void startSearchByName(View v) {
		Intent intent = new Intent(this, GoodsActivity.class);
		intent.putExtra("req", REQ_NAME);
		intent.putExtra("forpodbor", 1);
		intent.putExtra("docname", mDocName);
		startActivityForResult(intent, REQ_NAME);
	}

	public void giveDiscount(View v) {
		Intent intent = new Intent(this, Keypanel.class);
		intent.putExtra("req", REQ_DISCOUNT);
		intent.putExtra("input_value", "Введите скидку");
		startActivityForResult(intent, REQ_DISCOUNT);
	}

	/**
	 * The list position travels to the keypad and back in "pos", so the result is applied to the
	 * row that was at that position when the panel opened.
	 */
	public void openKeyPanelForQTY(int pos) {
		HashMap<String, String> rowMap = (HashMap<String, String>) adapter.getItem(pos);
		String oName = rowMap.get(ROWGOODSNAME);
		String oCode = rowMap.get(ROWGOODSCODE);
		String oQty = rowMap.get(ROWQTY);
		String oPrice = rowMap.get(ROWPRICE);

		Intent intent = new Intent(this, Keypanel.class);
		intent.putExtra("req", REQ_KVO);
		intent.putExtra("input_value", oName);
		intent.putExtra("pos", pos);
		intent.putExtra("goodscode", oCode);
		intent.putExtra("goodsqty", oQty);
		intent.putExtra("goodsprice", oPrice);
		startActivityForResult(intent, REQ_KVO);
	}

	/**
	 * The current quantity is sent along because onActivityResult reads "goodsqty" back and
	 * recalculates the row with it and the new price.
	 */
	public void openKeyPanelForPrice(int pos) {
		HashMap<String, String> rowMap = (HashMap<String, String>)adapter.getItem(pos);
		String oName = rowMap.get(ROWGOODSNAME);
		String oCode = rowMap.get(ROWGOODSCODE);
		String oQty = rowMap.get(ROWQTY);
		String oPrice = rowMap.get(ROWPRICE);

		Intent intent = new Intent(this, Keypanel.class);
		intent.putExtra("req", REQ_PRICE);
		intent.putExtra("input_value", oName);
		intent.putExtra("pos", pos);
		intent.putExtra("goodscode", oCode);
		intent.putExtra("goodsqty", oQty);
		intent.putExtra("goodsprice", oPrice);
		startActivityForResult(intent, REQ_PRICE);
	}
	
	/**
	 * The integrator is created once, on the first camera button press, and reused by later scans
	 * and by the automatic rescan.
	 */
	public void ScanByCamera(View v) {
		if (integrator == null) {
			integrator = new IntentIntegrator(this);
		}
		InitScanCamera();
	}

	public void InitScanCamera() {
		integrator.initiateScan();
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Branches on the request code; all branches except the camera one run only on RESULT_OK,
		// and a missing "pos" extra falls back to row 0.
		super.onActivityResult(requestCode, resultCode, data);
		if (resultCode==Activity.RESULT_OK && requestCode==REQ_KVO){
			// Set before the recalculation so reCalculateAdapter, which it calls, can start the
			// next camera scan.
			forQtyPanelJustClosed = true;
			String out = data.getStringExtra("output");
			int pos = data.getIntExtra("pos", 0);
			reCalculateRow(pos, out, "");
		}else if (resultCode==Activity.RESULT_OK && requestCode==REQ_PRICE){
			String out = data.getStringExtra("output"); //it is new price
			String kvo = data.getStringExtra("goodsqty");
			int pos = data.getIntExtra("pos", 0);
			reCalculateRow(pos, kvo, out);
		}else if (resultCode==Activity.RESULT_OK && requestCode==REQ_BARCODE){
			int searchInd=data.getIntExtra("req", 1);
			Cursor cur1;
			int countres;
			if (searchInd==REQ_BARCODE){
				String bar = data.getStringExtra("output");
				// One match is added directly; several open a choice dialog, and none shows a
				// toast. The values are copied into arrays because the cursor is closed before the
				// user picks an item.
				cur1 = DBConnector.instance(mContext).getGoodsBy4Dig(bar);
				countres=cur1.getCount();
				if (countres==1){
					cur1.moveToFirst();
					String[] res = new String[3];
					res[0]=cur1.getString(0);
					res[1]=cur1.getString(1);
					if (mFlagDvigFromDB==1){
						res[2]=cur1.getString(3);
					}else{
						res[2]=cur1.getString(2);
					}
					addObjectToAdapter(res);
			    }else if (countres>1){
					int iCounter = 0; 
					 final CharSequence[] items = new CharSequence[countres];
					 final String[][] vals = new String[countres][3];
					 cur1.moveToFirst();
					 while (!cur1.isAfterLast()) {
					        vals[iCounter][0] = cur1.getString(0);
					        vals[iCounter][1] = cur1.getString(1);
						 	if (mFlagDvigFromDB==1){
						        vals[iCounter][2] = cur1.getString(3);
						 	}else{
						        vals[iCounter][2] = cur1.getString(2);
						 	}
				 		    items[iCounter] = cur1.getString(1);
					 		cur1.moveToNext();
					 		iCounter++;
					}
					 
					AlertDialog.Builder builder = new AlertDialog.Builder(this);
				    builder.setTitle("Выберите товар");
				    builder.setItems(items, new DialogInterface.OnClickListener() {
				        public void onClick(DialogInterface dialog, int item) {
				        	String[] res = new String[3];
				        	res[0]=vals[item][0];
				        	res[1]=vals[item][1];
				        	res[2]=vals[item][2];
				        	addObjectToAdapter(res);
				        }
				    });
				    AlertDialog alert = builder.create();
				    alert.show();
				}else {
					Toast.makeText(mContext, "ШК4 "+bar+" не найден", Toast.LENGTH_SHORT).show();
				}
				cur1.close();
			}else if (searchInd==REQ_FULLCODE){
				String codeGoood = data.getStringExtra("output");
				// Same handling as the short-barcode search, but matching on the full goods code.
				cur1 = DBConnector.instance(mContext).getGoodByCode(codeGoood);
				countres=cur1.getCount();
				if (countres==1){
					cur1.moveToFirst();
					String[] res = new String[3];
					res[0]=cur1.getString(0);
					res[1]=cur1.getString(1);
					if (mFlagDvigFromDB==1){
						res[2]=cur1.getString(3);
					}else{
						res[2]=cur1.getString(2);
					}
					addObjectToAdapter(res);
				}else if (countres>1){
					int iCounter = 0; 
				    final CharSequence[] items = new CharSequence[countres];
				    final String[][] vals = new String[countres][3];
					 cur1.moveToFirst();
					 while (!cur1.isAfterLast()) {
					        vals[iCounter][0] = cur1.getString(0);
					        vals[iCounter][1] = cur1.getString(1);
						 	if (mFlagDvigFromDB==1){
						        vals[iCounter][2] = cur1.getString(3);
						 	}else{
						        vals[iCounter][2] = cur1.getString(2);
						 	}
				 		    items[iCounter] = cur1.getString(1);
					 		cur1.moveToNext();
					 		iCounter++;
					}
					AlertDialog.Builder builder = new AlertDialog.Builder(this);
				    builder.setTitle("Выберите товар");
				    builder.setItems(items, new DialogInterface.OnClickListener() {
				        public void onClick(DialogInterface dialog, int item) {
				        	String[] res = new String[3];
				        	res[0]=vals[item][0];
				        	res[1]=vals[item][1];
				        	res[2]=vals[item][2];
				        	addObjectToAdapter(res);
				        }
				    });
				    AlertDialog alert = builder.create();
				    alert.show();
				}else {
					Toast.makeText(mContext, "Код товара "+codeGoood+ " не найден", Toast.LENGTH_SHORT).show();
				}
				cur1.close();
			}
		}else if (resultCode==Activity.RESULT_OK && requestCode==REQ_NAME){
			String[] res = new String[3];
			res[0] = data.getStringExtra("oCode");
			res[1] = data.getStringExtra("oName");
			if (mFlagDvigFromDB==1){
				// Chooses the picker's price extra by the movement flag, the same rule the cursor
				// lookups apply to columns 3 and 2.
				res[2] = data.getStringExtra("oInputPrice"); //если из прихода - то с входной цены считаем
			} else{
				res[2] = data.getStringExtra("oPrice"); //если из реализации или чег иное
			}
			addObjectToAdapter(res);
		}else if (resultCode==Activity.RESULT_OK && requestCode==REQ_NAME_AFTERBAR){
			String[] res = new String[3];
			res[0]=data.getStringExtra("oCode");
			res[1]=data.getStringExtra("oName");
			if (mFlagDvigFromDB==1){
				res[2]=data.getStringExtra("oInputPrice");
			}else{
				res[2]=data.getStringExtra("oPrice");
			}
			addObjectToAdapter(res);
		}else if (resultCode==Activity.RESULT_OK && requestCode==REQ_DISCOUNT){
			// The new percent is shown in the title first, then batchReCalcRows applies it to
			// every row and saves each line.
			mDocDiscountPercent =	 Float.parseFloat(data.getStringExtra("output")); 
			updateDocTitle();
			batchReCalcRows();
		}else if (resultCode==Activity.RESULT_OK && requestCode==REQ_SHAPKA){
			// The header editor may have changed the discount, client or flag, so the header is
			// reloaded from the database.
			restoreShapka();
		}else if (requestCode == REQUEST_CODE) {
			IntentResult scanResult = IntentIntegrator.parseActivityResult(requestCode, resultCode, data);
			if (scanResult != null) {
				String contents = scanResult.getContents();
				if (contents != null) {
					// Marks the good as coming from the camera so the add path can start the next
					// scan; without a quantity prompt the keypad flag is cleared so a stale value
					// cannot trigger an extra rescan.
					cameraBarJustClosed = true;
					if (!askForQty){
						forQtyPanelJustClosed = false;
					}
					if (isRemoteBase) {
						addGoodFromRemote(contents);
					}else{
						addGoodFromLocal(contents);
					}
					return;
				}
			}
		}
	}

	@Override
	protected void onPause() {
		super.onPause();
		saveDocTotals();
	}

	/**
	 * Saves the header together with the displayed total text, which is in df format.
	 */
	public void saveDocTotals() {
		DBConnector.instance(this).saveDoc(mDocName, mDocComent,
				totalSumm.getText().toString(), String.valueOf(mDocDiscountPercent), mDocId, mDocDate, mFlagDvigFromDB,mKlient, mSklad);
	}

	/**
	 * Only finishes the activity; the header and totals are stored by onPause on the way out.
	 */
	public void saveDoc() {
		finish();
	}
	
    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Matches the registration in onCreate, and resets the goods group filter stored in
        // "good_filters" so the next goods list opens unfiltered.
        unregisterReceiver(receiver);
        
        SharedPreferences spFiltrs = getSharedPreferences("good_filters", Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = spFiltrs.edit();
		editor.putString("filtrNomGrpName", "");
		editor.putLong("filtrNomGrpId", 0);
		editor.commit();
    }
	
	@Override
	protected void onResume() {
		// Preferences are read again because they may have been changed while another screen was
		// open.
		super.onResume();
		askForQty = PreferenceManager.getDefaultSharedPreferences(getApplicationContext()).getBoolean("askForQtyPref", false);
		isRemoteBase = PreferenceManager.getDefaultSharedPreferences(getApplicationContext()).getBoolean("workWithRemoteDB",false);
	    serverIP = PreferenceManager.getDefaultSharedPreferences(getApplicationContext()).getString("serverIP","192.168.64.1");
	    serverPort = PreferenceManager.getDefaultSharedPreferences(getApplicationContext()).getString("serverPort","1234");
	    cicleScanByCamera = PreferenceManager.getDefaultSharedPreferences(getApplicationContext()).getBoolean("cicleScanByCamera", true);
	    defSearchByBarcode = PreferenceManager.getDefaultSharedPreferences(getApplicationContext()).getBoolean("defSearchByBarcode", true);
	}
	
	/**
	 * Opens a file chooser for .xls files in the app folder on external storage; the import runs
	 * when the dialog is dismissed with a selected name longer than one character, and a read
	 * error is shown as a toast.
	 */
	public void fillFromExcel(View v){
        final String[] fullFileName={""};
        final OpenFileDlg mFileDlg;
        String mDefDir = Environment.getExternalStorageDirectory().getPath()+"/89Account/";
        final OpenFileDlg.OnFileSelectedListener fileListener;
        fileListener = new OpenFileDlg.OnFileSelectedListener() {
           public void onFileSelected(File f) {
              fullFileName[0] = f.getAbsolutePath();
           }
        };
        mFileDlg = new OpenFileDlg(this, mDefDir, new String[] { ".xls" }, fileListener);
        mFileDlg.setOnDismissListener(new DialogInterface.OnDismissListener() { 
           public void onDismiss(DialogInterface dialogInterface) { 
              if (mFileDlg.selectedFileName.length()>1) {
                try {  
				   fillDocFromExcel(mFileDlg.selectedFileName );
	            } catch (IOException e) {
					e.printStackTrace();
					Toast.makeText(mContext, "Ошибка чтения файла: " + e.toString(), Toast.LENGTH_LONG).show();
				}
              }
           } 
        }); 
        mFileDlg.show();
	}
	
	/**
	 * Writes the document to an .xls file named from the first four characters of the document
	 * name, "_" and the comment, and returns its path, or "" when the folder is missing or writing
	 * fails.
	 */
	public String exportToExcel(long docId) {
		String docPath = "";
		WriteExcel docSheet = new WriteExcel();
		String path=Environment.getExternalStorageDirectory().getPath()+"/89Account/";
		File dir = new File(path);
        // mkdirs is followed by an exists check because it also returns false when the folder
        // already exists.
        dir.mkdirs();
        if (!dir.exists()) {
        	Toast.makeText(this, "Каталог 89Account не существует на карте", Toast.LENGTH_LONG).show();
        	docPath = "";
        }else{
        	Cursor mCursor=DBConnector.instance(this).getDocData(docId);
        	mCursor.moveToFirst();
        	double docSum=mCursor.getFloat(mCursor.getColumnIndex("docs_sum"));
        	String docDate=mCursor.getString(mCursor.getColumnIndex("docs_date"));
        	String docName=mCursor.getString(mCursor.getColumnIndex("docs_name"));
        	String docTag=mCursor.getString(mCursor.getColumnIndex("docs_comment"));
        	
        	mCursor.close();
        	
        	docPath=path+docName.substring(0, 4)+"_"+docTag+".xls";
        	
			try {			
				docSheet.setOutputFile(docPath);
				WritableSheet excelSheet = docSheet.init("Sheet1");
				String sDocTitle=docName + " "+ docTag +"  " +  docDate; 
				// Sheet layout: title in row 0, column headers in row 2 (columns 1 to 6), lines
				// from row 3 on, and the totals row just below the last line, e.g. row 6 for three
				// lines.
				docSheet.addlabelNoBorder(excelSheet, 2, 0, sDocTitle);
				docSheet.setDoubleHeight(0);
				docSheet.addLabelCenter(excelSheet, 1, 2, "Код");
				docSheet.addLabelCenter(excelSheet, 2, 2, "Наименование товара/услуги");
				docSheet.addLabelCenter(excelSheet, 3, 2, "Кол-во");
				docSheet.addLabelCenter(excelSheet, 4, 2, "Цена");
				docSheet.addLabelCenter(excelSheet, 5, 2, "Сумма");
				docSheet.addLabelCenter(excelSheet, 6, 2, "Скидка");
				
				double totDiskount=0;
				
				Cursor mCursorRow=DBConnector.instance(this).getDocTable(docId);
				mCursorRow.moveToFirst();
				int col = 2;
				int row = 3;
				while (!mCursorRow.isAfterLast()) {
					String s1=mCursorRow.getString(mCursorRow.getColumnIndex("row_goods_code"));
					docSheet.addLabel(excelSheet,1, row, s1);
					String s11=mCursorRow.getString(mCursorRow.getColumnIndex("goods_name"));
					docSheet.addLabel(excelSheet, col, row, s11);
					double s2=mCursorRow.getFloat(mCursorRow.getColumnIndex("rowdocs_qty"));
					// Quantity is written through addNumber3 and the money columns through
					// addNumber2.
					docSheet.addNumber3(excelSheet, 3, row, s2);
					double s3=mCursorRow.getFloat(mCursorRow.getColumnIndex("rowdocs_price"));
					docSheet.addNumber2(excelSheet, 4, row, s3);
					double s4=mCursorRow.getFloat(mCursorRow.getColumnIndex("rowdocs_sum"));
					docSheet.addNumber2(excelSheet, 5, row, s4);
					double s5=mCursorRow.getFloat(mCursorRow.getColumnIndex("rowdocs_disk"));
					totDiskount=totDiskount+s5;
					docSheet.addNumber2(excelSheet, 6, row, s5);
					// Names longer than 30 characters get a double-height row.
					if (s11.length()>30){
						docSheet.setDoubleHeight(row);
					}
					row++;
					mCursorRow.moveToNext();
				}
				
				docSheet.addlabelNoBorder(excelSheet, 4, row, "Итого");
				// The sum total comes from the stored docs_sum, while the discount total is summed
				// from the rows here.
				docSheet.addNumber2Total(excelSheet, 5, row, docSum);
				docSheet.addNumber2Total(excelSheet, 6, row, totDiskount);
				
				docSheet.close();
	
				mCursorRow.close();
	        }catch(Exception e){
	        	docPath="";
				e.printStackTrace();
				Toast.makeText(this, "Ошибка записи файла: " + e.toString(), Toast.LENGTH_LONG).show();
			}
	    }
		
		return docPath;
	}
	
	void startProgressDlg(final ProgressDialog progressDialog){
        // shown on the UI thread, where fillDocFromExcel runs and dismisses it
        runOnUiThread(new Runnable() {
        	   public void run() {

    	 	                           // Spinner style, fixed message and no cancel, so the user
    	 	                           // cannot close the dialog while rows are being added.
    	 	                           progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);      
    	      progressDialog.setMessage("Загружаем из файла..."); 
    	      progressDialog.setCancelable(false);  	

    	    progressDialog.show();

    	    }
       });
	}
	
	/**
	 * Each sheet row with a non-empty code in column 0 is looked up by goods code, and exactly one
	 * match is added with the quantity from column 1; other rows produce a "NOT FOUND" toast.
	 */
	public void fillDocFromExcel(String fName) throws IOException {
		// Scrolling is switched off so the list does not jump to the end for each imported row.
		docListView.setTranscriptMode(ListView.TRANSCRIPT_MODE_DISABLED);
		final ProgressDialog progressDialog = new ProgressDialog(mContext);
		startProgressDlg(progressDialog);
		
		ReadExcel reader = new ReadExcel();
	    reader.setInputFile(fName);
	    String rows[][];
	    try {
	    	rows = reader.read();
	    } catch (IOException e) {
	    	// The progress dialog is closed before the read error is rethrown, so fillFromExcel
	    	// can report it without a stuck spinner.
	    	progressDialog.dismiss();
	    	throw e;
	    }
		Cursor cur1;
		for (String[] currow: rows){
			if (currow[0].length()!=0){
				cur1 = DBConnector.instance(this).getGoodByCode(currow[0]);
				if (cur1.getCount()==1){
					cur1.moveToFirst();
					// The price column follows the movement flag, as in the other lookups.
					String[] res = {cur1.getString(0), cur1.getString(1), cur1.getString(mFlagDvigFromDB==1 ? 3 : 2)};
					addNewGoodToDoc(res, currow[1]);
				}else{
					Toast.makeText(getApplicationContext(), "NOT FOUND "+currow[0], Toast.LENGTH_SHORT).show();
				}
		    	cur1.close();
			}
		}
		progressDialog.dismiss();
	}
	
	/**
	 * Opens the header editor for this document under REQ_SHAPKA; when it returns OK,
	 * restoreShapka reloads the header from the database.
	 */
	public void openShapka(){
		Intent mIntent = new Intent(mContext, ViewPagerFragDoc.class);
		mIntent.putExtra("id", mDocId);
		mIntent.putExtra("oDate", mDocDate);
		mIntent.putExtra("oKlient", mKlient);
		mIntent.putExtra("oName", mDocName);
		mIntent.putExtra("oTableName", "table_docs");
		mIntent.putExtra("oComment", mDocComent);
		mIntent.putExtra("SkladID", mSklad);
		startActivityForResult(mIntent, REQ_SHAPKA);
	}

}
