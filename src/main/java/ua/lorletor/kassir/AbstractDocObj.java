/*
 * Runs an Android screen that edits one stored document's lines: goods arrive from a typed or
 * keypad code, a broadcast, a camera scan or a name search, are looked up through DBConnector, and
 * become rows in myRows shown by the list adapter. Every row change is written straight to the
 * database with the document discount applied, and reCalculateAdapter then redraws the totals.
 * Results from Keypanel, goods and settings screens come back through onActivityResult keyed by
 * the REQ_ codes. The document can also be refilled from stock or an Excel file, exported to an
 * .xls file to send or print, and on destroy its totals are posted as register records.
 */
package ua.lorletor.kassir;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.DialogInterface.OnClickListener;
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

import jxl.Range;
import jxl.format.CellFormat;
import jxl.write.Label;
import jxl.write.WritableCell;
import jxl.write.WritableCellFormat;
import jxl.write.WritableSheet;

import ua.lorletor.kassir.db.DBConnector;
import ua.lorletor.kassir.utils.DateHelper;
import ua.lorletor.kassir.utils.lic;

/**
 * Subclasses must call setmDocId, setmDocType and setmDocName before this class's onCreate runs,
 * because onCreate opens the line cursor for mDocId and restoreShapka/updateDocTitle read mDocType
 * and mDocName.
 */
abstract public class AbstractDocObj extends Activity {
	/**
	 * Request codes for startActivityForResult; onActivityResult dispatches on them, and
	 * REQ_BARCODE and REQ_FULLCODE are also sent as the "req" extra to Keypanel.
	 */
	public static final int REQ_KVO = 1;
	public static final int REQ_BARCODE = 2;
	public static final int REQ_DISCOUNT = 3;
	public static final int REQ_PHOTO = 4;
	public static final int REQ_NAME = 5;
	public static final int REQ_NAME_AFTERBAR = 6;
	public static final int REQ_SHAPKA = 7;
	public static final int REQ_PRICE = 8;
	public static final int REQ_IMPORT = 789;
	/**
	 * REQ_FULLCODE travels only as the "req" extra of a REQ_BARCODE request, so its shared value
	 * with REQ_NAME never reaches the requestCode checks in onActivityResult.
	 */
	public static final int REQ_FULLCODE = 5;

	/**
	 * Document type markers; code tests them with contains(), so any mDocType holding the marker
	 * text matches, and updateDocTitle checks order, pnak, rnak, then inv, taking the first hit.
	 */
	public static final String TYPE_INVENT = "inv";
	public static final String TYPE_PRIHOD = "pnak";
	public static final String TYPE_RASHOD = "rnak";
	public static final String TYPE_ORDER = "order";

	private TextView totalSumm;
	private TextView totalSummNoDiskont;
	private TextView totalDiskont;
    /**
     * Percent applied to every row sum; read from docs_persent in restoreShapka and replaced by
     * the REQ_DISCOUNT result.
     */
    private double mDocDiscountPercent =0;
    private String mDocComent = "";
    /**
     * Scratch map reused by populateAdapter and the add methods; each add stores a fresh map in
     * myRows, so the field only holds the last row built.
     */
    private  HashMap<String, String> row;
    /**
     * Line cursor for mDocId; populateAdapter closes it, so each refill first reassigns it with
     * getDocTable.
     */
    private Cursor mCursor;
    private SimpleAdapter adapter;
    private ListView docListView;
    private Context mContext;
    private EditText inputBarcodeField;
    private DecimalFormat df;
    /**
     * Backing list of the adapter; each map holds one document line under the ROW* keys, all
     * values as strings.
     */
    private ArrayList<HashMap<String, String>> myRows;
    private String mDocDate;
    Button exportFromExcel;
    private String mDocName;
    private String mDocType;
    private long mDocId;
    /**
     * Set by the caller before the screen resumes; onResume opens the document parameters once
     * when it is true and then clears it.
     */
    boolean isNew;
    boolean askForQty;
    boolean askForPrice;
    boolean cicleScanByCamera;
    String serverIP;
    boolean defSearchByBarcode;
    String serverPort;
	boolean regimPoiska;
	/**
	 * With forQtyPanelJustClosed this drives the camera loop: set when a scan result arrives and
	 * cleared when the next scan is posted, so only a scan started by the camera restarts the
	 * camera.
	 */
	boolean cameraBarJustClosed;
	boolean forQtyPanelJustClosed;
    LinearLayout topPanel;
    boolean isRemoteBase;
    private long mSklad;

	/**
	 * Movement flag of the document from docs_prihrash; 1 makes lookups take price column 3 or the
	 * oInputPrice extra, other values take column 2 or oPrice, 0 with a non-order type selects the
	 * inventory menu, and a non-zero value posts registers in onDestroy.
	 */
	private int mFlagDvigFromDB;
    private String mKlient;

    /**
     * Posts cicleScanCamera so the next scan starts after the current result handling returns
     * instead of from inside it.
     */
    private final Handler mScanCameraHandler = new Handler();
    /**
     * Same request code IntentIntegrator uses for initiateScan, so the scan result is caught by
     * this value in onActivityResult.
     */
    public static final int REQUEST_CODE = 49374;
    private IntentIntegrator integrator;
	/**
	 * Options of the barcode-not-found dialog; index 0, 1 and 2 match the branches in
	 * showBarNotFoundDlg's click handler.
	 */
	final CharSequence[] itemsBarNotFound = new CharSequence[3];


	/**
	 * Keys of each row map in myRows; addNewGoodToDoc uses the same texts as string literals, so
	 * renaming a constant means changing those literals too.
	 */
	private static final String ROWPRICE = "rowprice";
	private static final String ROWQTY = "rowqty";
	private static final String ROWSUM = "rowsum";
	private static final String ROWSUMNODISKONT = "rowsumnodiskont";


	/**
	 * ROWID holds the database _id of the line as text, parsed back with Long.parseLong before
	 * update or delete.
	 */
	private static final String ROWID = "rowid";
	private static final String ROWGOODSCODE = "rowgoodscode";
    private static final String ROWGOODSNAME = "rowgoodname";



	/**
	 * Reads settings, binds views, loads the document header and lines, then wires the list
	 * clicks, the barcode broadcast and the Enter key of the hidden barcode field.
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		regimPoiska = false;

		itemsBarNotFound[0] = getString(R.string.dlg_actionForBarNewGood);
		itemsBarNotFound[1] = getString(R.string.dlg_actionForBarExistGood);
		itemsBarNotFound[2] = "Cancel (Отмена)";


		cameraBarJustClosed = false;
		forQtyPanelJustClosed = false;

		mContext = this;

		askForQty = PreferenceManager.getDefaultSharedPreferences(getApplicationContext())
				.getBoolean("askForQtyPref", false);

		askForPrice = PreferenceManager.getDefaultSharedPreferences(getApplicationContext())
				.getBoolean("askForPricePref", false);

		defSearchByBarcode = PreferenceManager.getDefaultSharedPreferences(getApplicationContext())
				.getBoolean("defSearchByBarcode", true);

		cicleScanByCamera = PreferenceManager.getDefaultSharedPreferences(getApplicationContext())
				.getBoolean("cicleScanByCamera", true);


        isRemoteBase = PreferenceManager.getDefaultSharedPreferences(getApplicationContext())
                .getBoolean("workWithRemoteDB", false);

        serverIP = PreferenceManager.getDefaultSharedPreferences(getApplicationContext())
                .getString("serverIP","192.168.64.1");

        serverPort = PreferenceManager.getDefaultSharedPreferences(getApplicationContext())
                .getString("serverPort","1234");

		// "###.00" with US symbols always prints a dot and no grouping, e.g. 1234.5 as "1234.50"
		// and 0.5 as ".50", so reCalculateAdapter can read the strings back with
		// Double.parseDouble.
		df = new DecimalFormat("###.00", new DecimalFormatSymbols(
				Locale.US));

		setContentView(R.layout.backupped);

		topPanel = (LinearLayout) findViewById(R.id.linearLayout1);

		exportFromExcel = (Button) findViewById(R.id.buttonexcel);
		totalSumm = (TextView) findViewById(R.id.valueTotal);
		totalSummNoDiskont = (TextView) findViewById(R.id.valueTotalNoDiskont);
		totalDiskont = (TextView) findViewById(R.id.valueDiskont);
		docListView = (ListView) findViewById(R.id.docObjListView);

		// ALWAYS_SCROLL jumps the list to its end on every data change so a newly added row is
		// visible; the click handlers switch it off before editing an existing row.
		docListView.setTranscriptMode(ListView.TRANSCRIPT_MODE_ALWAYS_SCROLL);


		inputBarcodeField = (EditText) findViewById(R.id.inputBarcodeFocusText);

        // Must run after mDocId is set; restoreShapka below must also run before populateAdapter,
        // because the header fills mFlagDvigFromDB and the discount used later.
        mCursor = DBConnector.instance(this).getDocTable(mDocId);

		restoreShapka();

		// myRows must exist before initAdapter binds it, and populateAdapter appends to it and
		// ends with reCalculateAdapter.
		myRows = new ArrayList<HashMap<String, String>>();
		initAdapter();
		populateAdapter();


        // Receives barcodes sent as the "barcode" extra of a "BARCODE_COME" broadcast; onDestroy
        // unregisters the same receiver.
        final IntentFilter filter = new IntentFilter();
        filter.addAction("BARCODE_COME");
        registerReceiver(receiver, new IntentFilter(filter));


		docListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			public void onItemClick(AdapterView<?> parent, View arg1,
									int position, long id) {
				// Transcript mode is turned off so that updating this row does not scroll the list
				// away to its end.
				docListView.setTranscriptMode(ListView.TRANSCRIPT_MODE_DISABLED);

				openKeyPanelForQTY(position);

			}
		});

		docListView.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener(){

					public boolean onItemLongClick(AdapterView<?> adapterView, View view, int pos, long l) {

						docListView.setTranscriptMode(ListView.TRANSCRIPT_MODE_DISABLED);

						showLongClickRowMenu(pos, l);

						return true;
					}



				}
		);

		// IME_NULL is the action id reported for the Enter key, so a keyboard or wedge scanner
		// ending its text with Enter submits the code; every action returns true and is consumed.
		inputBarcodeField.setOnEditorActionListener(new TextView.OnEditorActionListener() {

			public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {

				if (actionId == EditorInfo.IME_NULL) {
					String barForSearch = inputBarcodeField.getText()
							.toString().trim();
					// The field is emptied in both branches so the next scan starts on a blank
					// field; blank input is simply dropped.
					if (barForSearch.length() == 0) {
						inputBarcodeField.setText(null);
					} else {
						inputBarcodeField.setText(null);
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

    /**
     * Performs no remote lookup: it only shows a toast asking to set the database type to local
     * and returns false.
     */
    public boolean addGoodFromRemote(String bar){

        Toast.makeText(mContext, "В настройках укажите Database type - local",
                Toast.LENGTH_SHORT).show();

        return false;
    }


    /**
     * Looks up the barcode and adds the first matching good as a new line with quantity 1; no
     * match opens the not-found dialog.
     */
    public void addGoodFromLocal(String bar){
        Cursor cur1 = DBConnector.instance(mContext).getGoodByBarcode(bar);
        if (cur1.moveToFirst()){
            String[] res = new String[3];
            res[0] = cur1.getString(0);
            res[1] = cur1.getString(1);
            // Price column depends on the document flag: 1 reads column 3, -1 and 0 read column 2.
            if (mFlagDvigFromDB == 1){
                res[2] = cur1.getString(3);
            }else if (mFlagDvigFromDB == -1){
                res[2] = cur1.getString(2);
            }else if (mFlagDvigFromDB == 0){
                res[2] = cur1.getString(2);
            }
            addObjectToAdapter(res);
        }else{
            showBarNotFoundDlg(bar);
        }
        cur1.close();
    }



	/**
	 * Long-press menu for a row: item 0 opens the price keypad, item 1 deletes by recalculating
	 * the row with quantity "0", item 2 closes.
	 */
	private void showLongClickRowMenu(final int mPos, long mId) {

		HashMap<String, String> o = (HashMap<String, String>) adapter
				.getItem(mPos);
		final String s = o.get(ROWGOODSNAME);
		final String s1 = o.get(ROWGOODSCODE);
		final String s2 = o.get(ROWQTY);
		final String s3 = o.get(ROWPRICE);

		final CharSequence[] itemsMenu = { getString(R.string.dlg_EditPrice), getString(R.string.act_deletequestion), "Cancel" };

		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setTitle(getString(R.string.dlg_chooseAction));
		builder.setItems(itemsMenu, new DialogInterface.OnClickListener() {

			public void onClick(DialogInterface dialog, int item) {
				if (item == 0) {

					openKeyPanelForPrice(mPos);

				} else if (item == 1) {

					 // reCalculateRow treats a zero quantity as removal, deleting the row from
					 // myRows and the database and refreshing totals.
					 reCalculateRow(mPos, "0","");

				} else if (item == 2) {
					dialog.cancel();
				}
			}
		});
		AlertDialog alert = builder.create();
		alert.show();

	}

	/**
	 * Plays the ringtone chosen in settings while the dialog is open and offers to create a new
	 * good or attach the barcode to an existing one; both choices return through
	 * REQ_NAME_AFTERBAR, which adds the chosen good as a line.
	 */
	private void showBarNotFoundDlg(final String barcode) {

		Ringtone r = null;

		// A NullPointerException while building the ringtone leaves r null, so the dialog still
		// shows, only without sound.
		try {
			String strRingtonePreference = PreferenceManager.getDefaultSharedPreferences(getApplicationContext())
					.getString("ring_tone_pref","DEFAULT_SOUND");

			Uri music = Uri.parse( strRingtonePreference );

			r = RingtoneManager.getRingtone(getApplicationContext(), music);

		}catch (NullPointerException ex){
			r = null;
		}



		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setTitle(getString(R.string.dlg_actionForBarNotFound));

		final Ringtone finalR = r;
		builder.setItems(itemsBarNotFound, new OnClickListener() {

			public void onClick(DialogInterface dialog, int item) {
				if (item == 0) {
					Intent intent = new Intent(mContext, GoodElemActivity.class);
					intent.putExtra("oBar", barcode);
					intent.putExtra("oAction", "ADDBARCODE");
					startActivityForResult(intent, REQ_NAME_AFTERBAR);
				} else if (item == 1) {
					Intent intent = new Intent(mContext, GoodsActivity.class);
					intent.putExtra("oBar", barcode);
					intent.putExtra("oAction", "ADDBARCODE");
					startActivityForResult(intent, REQ_NAME_AFTERBAR);

				} else if (item == 2) {
					dialog.cancel();
				}
			}
		});
		AlertDialog alert = builder.create();

		// Stops the sound whichever way the dialog closes, including back or outside touch.
		alert.setOnDismissListener(new DialogInterface.OnDismissListener() {
			@Override
			public void onDismiss(DialogInterface dialogInterface) {
				if (finalR != null){
					finalR.stop();
				}
			}
		});

		alert.show();

		if (r != null){
			r.play();
		}

	}

	/**
	 * Shows one of two menus; the click handlers map item positions to actions, so the order of
	 * itemsMenu and itemsMenuForInvent must stay in step with the item checks below.
	 */
	public void showDocMenudDlg(View v) {

		final CharSequence[] itemsMenu = {
				getString(R.string.dlg_docParams),
				getString(R.string.act_send),
				getString(R.string.act_search),
				"Print",
				getString(R.string.dlg_updPrice),
				getString(R.string.dlg_docClose)};

		final CharSequence[] itemsMenuForInvent = {
				getString(R.string.dlg_docParams),
				getString(R.string.act_filinventost),
				getString(R.string.act_minfilinvent),
				getString(R.string.act_send),
				getString(R.string.act_svertka),
				getString(R.string.act_search),
				getString(R.string.dlg_docClose)};

		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setTitle(getString(R.string.dlg_chooseAction));
		// Flag 0 for a non-order type gets the inventory menu, which adds stock fill, svertka and
		// barcode export; all others get send, print and price update.
		if ((mFlagDvigFromDB == 0) && (!mDocType.contains(TYPE_ORDER))) {
			builder.setItems(itemsMenuForInvent, new OnClickListener() {

				public void onClick(DialogInterface dialog, int item) {
					if (item == 0) {
						openShapka();
					} else if (item == 1) {

						fillInvent(1);


					} else if (item == 2) {

						fillInvent(-1);

					} else if (item == 3) {
						// Totals are saved first because the export reads docs_sum from the
						// database, not from the screen.
						saveDocTotals();
						String klMail = DBConnector.instance(mContext).getKlientMail(mKlient);
						String pathToF = exportToExcelInvent(mDocId);
						Intent sendIntent = getSendAttachXlsIntent(pathToF, klMail);
						startActivity(Intent.createChooser(sendIntent, getString(R.string.dlg_chooseAction)));
					}else if (item == 4) {

                        // On success the lines are reloaded from the database, clearing myRows
                        // first since populateAdapter appends.
                        boolean res = DBConnector.instance(mContext).getSvertkaDocTable(mDocId);

                        if (res) {
                            myRows.clear();
                            mCursor = DBConnector.instance(mContext).getDocTable(mDocId);
                            populateAdapter();


                        } else {
                            Toast.makeText(mContext, "Error !", Toast.LENGTH_SHORT).show();
                        }

					} else if (item == 5) {
						// Toggles search mode; while on, added goods are only located in the list
						// via findByCode and the top panel is shown red instead of green.
						if (regimPoiska){
							regimPoiska = false;
							topPanel.setBackgroundColor(0xFF9ACD32);

						}else{
							regimPoiska = true;
							topPanel.setBackgroundColor(0xFFFF0000);
						}
					} else if (item == 6) {
						saveDoc();
					}
				}
			});

		}else{
			builder.setItems(itemsMenu, new OnClickListener() {

				public void onClick(DialogInterface dialog, int item) {

					if (item == 0) {
						openShapka();
					} else if (item == 1) {

						saveDocTotals();
						String pathToF;
						// For flag -1 the check template is used when tmplts/check.xls exists on
						// external storage; otherwise the plain table export is used.
						if (mFlagDvigFromDB == -1){
							String pathChek = Environment.getExternalStorageDirectory()
									.getPath() + "/89Account/tmplts/check.xls";
							File fTmpltsCheck = new File(pathChek);
							if (fTmpltsCheck.exists()){
								pathToF = exportToExcelCheck(mDocId);
							}else{
								pathToF = exportToExcel(mDocId);
							}
						}else{
							pathToF = exportToExcel(mDocId);
						}
						String klMail = DBConnector.instance(mContext)
								.getKlientMail(mKlient);
						Intent sendIntent = getSendAttachXlsIntent(pathToF, klMail);
						startActivity(Intent.createChooser(sendIntent, getString(R.string.dlg_chooseAction)));

					} else if (item == 2) {
						if (regimPoiska){
							regimPoiska = false;
							topPanel.setBackgroundColor(0xFF9ACD32);
						}else{
							regimPoiska = true;
							topPanel.setBackgroundColor(0xFFFF0000);
						}
					} else if (item == 3) {


						saveDocTotals();
						String pathToF;
						if (mFlagDvigFromDB == -1){
							String pathChek = Environment.getExternalStorageDirectory()
									.getPath() + "/89Account/tmplts/check.xls";
							File fTmpltsCheck = new File(pathChek);
							if (fTmpltsCheck.exists()){
								pathToF = exportToExcelCheck(mDocId);
							}else{
								pathToF = exportToExcel(mDocId);
							}
						}else{
							pathToF = exportToExcel(mDocId);
						}


						// An export failure returns "", which still builds a file Uri and starts
						// the print screen.
						Uri docUri = Uri.fromFile(new File(pathToF));
						Intent printIntent = new Intent(mContext,PrintDialogActivity.class);
						printIntent.setDataAndType(docUri, "application/vnd.ms-excel");
						printIntent.putExtra("title", "Печать");
						startActivity(printIntent);

					} else if (item == 4) {

						updPriceDlg();

					} else if (item == 5) {

						saveDoc();

					}
				}
			});

		}
		AlertDialog alert = builder.create();
		alert.show();

	}

	/**
	 * Asks for confirmation before overwriting catalog prices with the prices in this document.
	 */
	public void updPriceDlg() {
		AlertDialog.Builder b = new AlertDialog.Builder(this)
				.setMessage("Перезаписать цены в справочнике ?")
				.setPositiveButton("Ok", new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int whichButton) {
								updPrice();
							}
						}
				)
				.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int whichButton) {

							}
						}
				);
		AlertDialog dialog = b.create();
		dialog.show();
	}

	/**
	 * Order documents always pass -1 to updPriceFromDoc; other types pass their own movement flag.
	 */
	public void updPrice() {
		if (mDocType.contains(TYPE_ORDER)) {
			DBConnector.instance(this).updPriceFromDoc(mDocId, -1);
		} else {
			DBConnector.instance(this).updPriceFromDoc(mDocId, mFlagDvigFromDB);
		}
		Toast.makeText(this, "Справочник обновлен !!!", Toast.LENGTH_SHORT).show();
	}

	/**
	 * Builds a send intent with the .xls file attached; recipients are the defemail setting, which
	 * defaults to "", and the client's mail, and the subject joins the app name and the document
	 * comment with ";".
	 */
	private Intent getSendAttachXlsIntent(String fileName, String mTo) {
		Uri uri = Uri.fromFile(new File(fileName));

		Intent sendIntent = new Intent(Intent.ACTION_SEND);

		String defMail = PreferenceManager.getDefaultSharedPreferences(getApplicationContext()).getString("defemail","");

		sendIntent.putExtra(Intent.EXTRA_EMAIL, new String[] { defMail, mTo });

		sendIntent.putExtra(Intent.EXTRA_SUBJECT, getString(R.string.app_name) + ";" + mDocComent);
		sendIntent.putExtra(Intent.EXTRA_TEXT, "");
		sendIntent.putExtra(Intent.EXTRA_STREAM, uri);
		sendIntent.setType("application/vnd.ms-excel");
		return sendIntent;
	}


	/**
	 * Replaces every line with stock data: the document table is cleared in the database and in
	 * myRows before refilling, so on failure the document is left empty and only a toast is shown;
	 * mHow is 1 or -1 from the menu.
	 */
	private void fillInvent(int mHow) {

        DBConnector.instance(this).clearDocTable(String.valueOf(mDocId));
        myRows.clear();


        boolean res;

        // The warehouse-specific fill is used only when lic.checkLic1 returns true and mSklad is
        // non-zero; every other case uses fillDocByOstatok.
        if (lic.checkLic1(getApplicationContext())) {
            if (mSklad == 0) {
                res = DBConnector.instance(mContext).fillDocByOstatok(mDocId, mHow);
            } else {
                res = DBConnector.instance(mContext).fillDocByOstatokTEST(mDocId, mHow, mSklad);
            }
        }else{
            res = DBConnector.instance(mContext).fillDocByOstatok(mDocId, mHow);
        }

        if (res) {
            mCursor = DBConnector.instance(this).getDocTable(mDocId);
            populateAdapter();
        } else {
            Toast.makeText(mContext, "Error !", Toast.LENGTH_SHORT).show();
        }


	}

	/**
	 * Loads the header fields of mDocId; if the document row is missing, the fields keep their
	 * previous values and only the title is refreshed.
	 */
	private void restoreShapka() {

		Cursor mDocCursor = DBConnector.instance(this).getDocData(mDocId);
		if (mDocCursor.moveToFirst()) {
			mDocDiscountPercent = mDocCursor.getDouble(mDocCursor.getColumnIndex("docs_persent"));
			mDocComent = mDocCursor.getString(mDocCursor.getColumnIndex("docs_comment"));
			mDocDate = mDocCursor.getString(mDocCursor.getColumnIndex("docs_date"));
            mFlagDvigFromDB = mDocCursor.getInt(mDocCursor.getColumnIndex("docs_prihrash"));
            mKlient = mDocCursor.getString(mDocCursor.getColumnIndex("docs_klient"));
            mSklad = mDocCursor.getLong(mDocCursor.getColumnIndex("docs_sklad"));
		}
		mDocCursor.close();

		updateDocTitle();

	}

	public void setmDocId(long mId) {
		this.mDocId = mId;
	}

	public void setmDocName(String mName) {
		this.mDocName = mName;
	}

	public void setmDocType(String mType) {
		this.mDocType = mType;
	}

	public void setIsNew(boolean mIsNew) {
		this.isNew = mIsNew;
	}

	public void setmDocDate(String mDate) {
		this.mDocDate = mDate;
	}

	/**
	 * Order, pnak and rnak titles add the client name and the discount percent; inv shows only
	 * name and comment; a type matching none leaves the title unchanged.
	 */
	public void updateDocTitle() {
		String klName = DBConnector.instance(this).getKlientName(mKlient);
		if (mDocType.contains(TYPE_ORDER)) {
			setTitle(mDocName + " " + mDocComent + " " + klName + ": % = "
					+ mDocDiscountPercent);
		}else if (mDocType.contains(TYPE_PRIHOD)) {
			setTitle(mDocName + " " + mDocComent + " " + klName + ": % = "
					+ mDocDiscountPercent);
		} else if (mDocType.contains(TYPE_RASHOD)) {
			setTitle(mDocName + " " + mDocComent + " " + klName + ": % = "
					+ mDocDiscountPercent);
		} else if (mDocType.contains(TYPE_INVENT)) {
			setTitle(mDocName + " " + mDocComent);
		}
	}

    /**
     * Totals are persisted on every pause, so the database sum follows whatever the total view
     * shows at that moment.
     */
    protected void onPause() {
        super.onPause();
        saveDocTotals();
    }

	/**
	 * Saves the header with the total taken from the totalSumm text, which is the df-formatted
	 * value set by reCalculateAdapter.
	 */
	public void saveDocTotals() {
		DBConnector.instance(this).saveDoc(mDocName, mDocComent,
                totalSumm.getText().toString(),
                String.valueOf(mDocDiscountPercent), mDocId, mDocDate,
                mFlagDvigFromDB, mKlient,mSklad);
	}

	/**
	 * Only closes the screen; the document is persisted by onPause and the register record by
	 * onDestroy.
	 */
	public void saveDoc() {
        this.finish();
	}

	/**
	 * Binds the row keys to the row layout views in order: quantity, name, price, sum without
	 * discount, sum.
	 */
	public void initAdapter() {

		adapter = new ColoredAdater (
				this, myRows, R.layout.rowobject,
				new String[] { ROWQTY, ROWGOODSNAME, ROWPRICE, ROWSUMNODISKONT,
						ROWSUM }, new int[] {
						R.id.rowGoodsQty, R.id.rowgoodsname,
						R.id.rowGoodsPrice, R.id.rowGoodsSumNoDiskont,
						R.id.rowGoodsSum });

		docListView.setAdapter(adapter);

		docListView.setChoiceMode(ListView.CHOICE_MODE_SINGLE);


	}

	/**
	 * Sums ROWSUM and ROWSUMNODISKONT over all rows, rounds each to cents and shows the difference
	 * as the discount; restartCameraScan is not read, and the camera is restarted from here only
	 * when the quantity panel just closed after a camera scan with looping enabled.
	 */
	public void reCalculateAdapter(Boolean restartCameraScan) {

		double totSum = 0;
		double totSumNoDisk = 0;

		for (int i = 0; i < myRows.size(); i++) {

			totSum = totSum + Double.parseDouble(myRows.get(i).get(ROWSUM));
			totSumNoDisk = totSumNoDisk
					+ Double.parseDouble(myRows.get(i).get(ROWSUMNODISKONT));
		}
		// Rounding the totals before subtracting keeps the shown discount consistent with the two
		// shown sums, e.g. 25.00 and 23.75 give 1.25.
		totSum = Math.round(totSum * 100) / 100.0;
		totSumNoDisk = Math.round(totSumNoDisk * 100) / 100.0;
		double totDisk = Math.round((totSumNoDisk - totSum) * 100) / 100.0;

		totalSumm.setText(df.format(totSum));
		totalSummNoDiskont.setText(df.format(totSumNoDisk));
		totalDiskont.setText(df.format(totDisk));



		// Both flags are cleared before posting so the next reCalculateAdapter call, which every
		// row change triggers, does not start a second scan.
		if (forQtyPanelJustClosed){
			forQtyPanelJustClosed = false;
			if (cicleScanByCamera){
				if (cameraBarJustClosed){
					cameraBarJustClosed = false;
					mScanCameraHandler.post(cicleScanCamera);
				}
			}

		}


	}

	/**
	 * Posted through mScanCameraHandler to start the next camera scan when continuous scanning is
	 * on.
	 */
	private Runnable cicleScanCamera = new Runnable() {
		public void run() {
			InitScanCamera();
		}
	};


	/**
	 * Reapplies mDocDiscountPercent to every row after the discount changes, keeping the stored
	 * undiscounted sum; e.g. 40.00 at 10% gives a discount of 4.00 and a sum of 36.00, written to
	 * both the row map and the database.
	 */
	public void batchReCalcRows() {

		for (HashMap<String, String> el : myRows) {
			long rowId = Long.parseLong(el.get("rowid"));
			double sumNoDisk = Math.round(Double.parseDouble(el.get(ROWSUMNODISKONT))*100)/100.0;
			double sumDiskRow = Math.round( ((mDocDiscountPercent * sumNoDisk) / 100)*100)/100.0;
			double sum = Math.round((sumNoDisk-sumDiskRow)*100)/100.0;
			el.put(ROWSUM, df.format(sum));

			// OLDKVO equals the current quantity here because only money values change, not
			// quantities.
			ContentValues to_db = new ContentValues();
			to_db.put("_id", rowId);
			to_db.put("rowdocs_docs_id", mDocId);
			to_db.put("row_goods_code", el.get(ROWGOODSCODE));
			to_db.put("rowdocs_qty", el.get(ROWQTY));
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
	 * Sets a row's quantity and optionally its price, then rewrites the row and its database line;
	 * a quantity that rounds to zero thousandths deletes the row instead, and the return value
	 * tells callers whether that happened.
	 */
	public boolean reCalculateRow(int pos, String nwKvo, String NewPrice) {

        boolean isDeleted = false;
		HashMap<String, String> o = (HashMap<String, String>) adapter
				.getItem(pos);


		long rowId = Long.parseLong(o.get(ROWID));
		float oldKvo = Float.parseFloat(o.get(ROWQTY));
		long lKvo;
		double fKvo;
		// Quantity becomes an integer count of thousandths: "2.5" gives 2500 and "3" gives 3000,
		// while "0.0004" rounds to 0 and deletes the row.
		if (nwKvo.contains(".")) {
			fKvo = Double.parseDouble(nwKvo);
			lKvo = Math.round(1000 * fKvo);
		} else {
			lKvo = Integer.parseInt(nwKvo) * 1000;
		}

		if (lKvo == 0) {
			myRows.remove(pos);

			DBConnector.instance(mContext).delDocLine(rowId, oldKvo,
					o.get(ROWGOODSCODE), mFlagDvigFromDB);
			adapter.notifyDataSetChanged();
			reCalculateAdapter(false);
            isDeleted=true;
		} else {
			String workingPrice;
			// The quantity paths pass the literal "" to keep the row's stored price; any other
			// value, such as the price keypad result, becomes the new price.
			if (NewPrice == ""){
				workingPrice = o.get(ROWPRICE);
			}else{
				workingPrice = NewPrice;
			}
			// Money is computed in integers: price in cents times quantity in thousandths, e.g.
			// 10.00 and 2.5 give 1000 * 2500 = 2500000, divided by 1000 to 2500 cents, then by 100
			// to 25.00.
			long lWorkPrice = Math.round((Float.parseFloat(workingPrice)) * 100);
			long lSum =  lWorkPrice * lKvo;
			double sumnodisk = lSum / 1000.0;
			sumnodisk = Math.round((sumnodisk))/100.0;
			float flWorkingPrice = Math.round((Float.parseFloat(workingPrice)) * 100)/100.0f;

			// Discount is rounded to cents before subtracting, e.g. 5% of 25.00 gives 1.25 and a
			// sum of 23.75.
			double diskount = Math.round((mDocDiscountPercent * sumnodisk / 100)*100)/100.0;
			double sum = Math.round((sumnodisk - diskount)*100)/100.0;

            Log.d("sum", String.valueOf(sum));
            Log.d("Fsum", df.format(sum));
            Log.d("FsumNODisk", df.format(sumnodisk));

			// The map keeps the quantity text as typed, while the prices and sums are reformatted
			// with df.
			o.put(ROWQTY, nwKvo);
			o.put(ROWSUMNODISKONT, df.format(sumnodisk));
			o.put(ROWSUM, df.format(sum));
			o.put(ROWPRICE, df.format(flWorkingPrice));

			// OLDKVO carries the quantity before the change so replaceDocLine receives both the
			// old and the new quantity.
			ContentValues to_db = new ContentValues();
			to_db.put("_id", rowId);
			to_db.put("rowdocs_docs_id", mDocId);
			to_db.put("row_goods_code", o.get(ROWGOODSCODE));
			to_db.put("rowdocs_qty", nwKvo);
			to_db.put("rowdocs_price", workingPrice);
			to_db.put("rowdocs_sum", df.format(sum));
			to_db.put("rowdocs_disk", df.format(diskount));
			to_db.put("OLDKVO", oldKvo);
			// replaceDocLine returning -1 is reported with a toast; the row map has already been
			// changed and is redrawn anyway.
			Long resLine = DBConnector.instance(mContext).replaceDocLine(to_db,	mFlagDvigFromDB);
			if (resLine == -1) {
				Toast.makeText(mContext, "Error on insert", Toast.LENGTH_SHORT).show();
            }


			adapter.notifyDataSetChanged();
			reCalculateAdapter(false);
		}
        return isDeleted;
	}



	/**
	 * Appends one map per cursor line to myRows without clearing it, closes mCursor, then redraws
	 * and totals; callers clear myRows and reopen mCursor before calling again.
	 */
	public void populateAdapter() {

		mCursor.moveToFirst();
		while (mCursor.isAfterLast() == false) {
			row = new HashMap<String, String>();

			double diskount = mCursor.getDouble(mCursor.getColumnIndex("rowdocs_disk"));
			double sumStr = mCursor.getDouble(mCursor.getColumnIndex("rowdocs_sum"));
			double price = mCursor.getDouble(mCursor.getColumnIndex("rowdocs_price"));
			// The sum without discount is not stored per line, so it is rebuilt as stored sum plus
			// stored discount.
			double summnodisk = diskount + sumStr;

			row.put(ROWID, mCursor.getString(mCursor
					.getColumnIndex("_id")));
			row.put(ROWGOODSCODE, mCursor.getString(mCursor
					.getColumnIndex("row_goods_code")));
			row.put(ROWGOODSNAME, mCursor.getString(mCursor
					.getColumnIndex("goods_name")));
			row.put(ROWPRICE, df.format(price));
			row.put(ROWQTY, mCursor.getString(mCursor
					.getColumnIndex("rowdocs_qty")));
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
	 * Adds a line with the given quantity text, used by the Excel import; unlike
	 * addObjectToAdapter it does not check for "ERROR", search mode, or open keypads.
	 */
	public void addNewGoodToDoc(String[] dataList, String kvo) {

		String mPrice = dataList[2];

		double qty = Double.parseDouble(kvo);
		double price = Double.parseDouble(mPrice);
		// The undiscounted sum is stored unrounded as String.valueOf, while the discounted sum is
		// rounded to cents and formatted with df.
		double summ = qty * price;
		double diskount =  Math.round((mDocDiscountPercent * summ / 100)*100)/100.0;
		double sum = Math.round((summ - diskount)*100)/100.0;


		row = new HashMap<String, String>();
		row.put("rowgoodscode", dataList[0]);
		row.put("rowgoodname", dataList[1]);
		row.put("rowprice", String.valueOf(price));
		row.put("rowqty", kvo);
		row.put("rowsumnodiskont", String.valueOf(summ));
		row.put("rowsum", df.format(sum));
		ContentValues to_db = new ContentValues();


		to_db.put("rowdocs_docs_id", mDocId);
		to_db.put("row_goods_code", dataList[0]);
		to_db.put("rowdocs_qty", kvo);
		to_db.put("rowdocs_price", mPrice);
		to_db.put("rowdocs_sum", String.valueOf(sum));
		to_db.put("rowdocs_disk", String.valueOf(diskount));

		// saveDocLine returns the new row id, which becomes ROWID so later edits and deletes
		// address this database line.
		long rowId = DBConnector.instance(mContext).saveDocLine(to_db,mFlagDvigFromDB);
		row.put("rowid", String.valueOf(rowId));

		myRows.add(row);
		adapter.notifyDataSetChanged();
		reCalculateAdapter(false);
		docListView.clearFocus();

	}

	/**
	 * Scrolls to the first row whose goods code equals cCode, checking rows in order; no match
	 * shows a toast.
	 */
	public void findByCode(String cCode) {

		String mCodes;
		int myPos = -1;

		for (int i = 0; i < myRows.size(); i++) {
			mCodes = myRows.get(i).get("rowgoodscode");
			if (mCodes.equals(cCode)) {
				myPos = i;
				break;
			}
		}

		if (myPos >=0){
			docListView.smoothScrollToPosition(myPos);
		}else{
			Toast.makeText(mContext, "Товар в документе не найден",
					Toast.LENGTH_SHORT).show();
		}


	}

	/**
	 * Adds one unit of a good given as code, name and price, or in search mode only scrolls to it;
	 * afterwards it either opens a keypad or restarts the camera scan, depending on settings and
	 * the movement flag.
	 */
	public void addObjectToAdapter(String[] dataList) {

		// A code of "ERROR" is ignored entirely, so no row is added and no keypad or scan is
		// started.
		if (! (dataList[0].equals("ERROR"))) {

			if (regimPoiska){
				findByCode(dataList[0]);
			}else{

			docListView.setTranscriptMode(ListView.TRANSCRIPT_MODE_ALWAYS_SCROLL);

			// An empty price counts as 0 and a comma decimal is accepted, e.g. "12,5" is parsed as
			// 12.5.
			String mPrice = dataList[2];
			if (mPrice.length() == 0) {
				mPrice = "0";
			}
			mPrice = mPrice.replace(",", ".");

			double price = Double.parseDouble(mPrice);
			// For one unit the undiscounted sum equals the price; e.g. 12.5 at 5% gives
			// round(62.5)/100 = 0.63 discount and 11.87 sum.
			double diskount =  Math.round((mDocDiscountPercent * price / 100)*100)/100.0;
			double sum = Math.round((price - diskount)*100)/100.0;


			row = new HashMap<String, String>();
			row.put(ROWGOODSCODE, dataList[0]);
			row.put(ROWGOODSNAME, dataList[1]);
			row.put(ROWPRICE, String.valueOf(price));
			row.put(ROWQTY, "1");
			row.put(ROWSUMNODISKONT, String.valueOf(price));
			row.put(ROWSUM, df.format(sum));
			ContentValues to_db = new ContentValues();


			to_db.put("rowdocs_docs_id", mDocId);
			to_db.put("row_goods_code", dataList[0]);
			to_db.put("rowdocs_qty", "1");
			to_db.put("rowdocs_price", mPrice);
			to_db.put("rowdocs_sum", String.valueOf(sum));
			to_db.put("rowdocs_disk", String.valueOf(diskount));

			long rowId = DBConnector.instance(mContext).saveDocLine(to_db,
					mFlagDvigFromDB);
			row.put("rowid", String.valueOf(rowId));

			myRows.add(row);

			adapter.notifyDataSetChanged();
			reCalculateAdapter(false);
			docListView.clearFocus();

			// With askForQty the quantity keypad opens for the new last row and the camera restart
			// waits for its result; with flag 1 and askForPrice the price keypad opens instead;
			// otherwise a camera-started add posts the next scan right away.
			if ((askForQty)){
				openKeyPanelForQTY(adapter.getCount()-1);
			}else{
				if (mFlagDvigFromDB == 1){
					if (askForPrice){
						openKeyPanelForPrice(adapter.getCount()-1);
					}else{
						if (cicleScanByCamera){
							if (cameraBarJustClosed){
								cameraBarJustClosed = false;
								mScanCameraHandler.post(cicleScanCamera);
							}
						}

					}
				}else{
					if (cicleScanByCamera){
						if (cameraBarJustClosed){
							cameraBarJustClosed = false;
							mScanCameraHandler.post(cicleScanCamera);
						}
					}
				}
			}



			}

		}

	}



	/**
	 * Both modes use the REQ_BARCODE request code; the "req" extra tells onActivityResult whether
	 * the entered text is a short barcode or a full goods code.
	 */
	public void startKeyBoardBarcode4(View v) {
		Intent intent = new Intent(this, Keypanel.class);

		if (defSearchByBarcode){
			intent.putExtra("req", REQ_BARCODE);
			intent.putExtra("input_value", getResources().getText(R.string.input_barcode));
			startActivityForResult(intent, REQ_BARCODE);
		}else{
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

	/**
	 * The keypad result is parsed as the new discount percent and reapplied to all rows by
	 * batchReCalcRows.
	 */
	public void giveDiscount(View v) {

		Intent intent = new Intent(this, Keypanel.class);
		intent.putExtra("req", REQ_DISCOUNT);
		intent.putExtra("input_value", "Введите скидку");
		startActivityForResult(intent, REQ_DISCOUNT);

	}

	/**
	 * Passes the row's position, code, quantity and price to the keypad; the REQ_KVO result uses
	 * "pos" to find the row again.
	 */
	public void openKeyPanelForQTY(int pos) {
		HashMap<String, String> o = (HashMap<String, String>) adapter
				.getItem(pos);
		String oName = o.get(ROWGOODSNAME);
		String oCode = o.get(ROWGOODSCODE);
		String oQty = o.get(ROWQTY);
		String oPrice = o.get(ROWPRICE);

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
	 * The REQ_PRICE result reads back "goodsqty" and "pos" as well as the new price, so the keypad
	 * must return these extras.
	 */
	public void openKeyPanelForPrice(int pos) {
		HashMap<String, String> o = (HashMap<String, String>) adapter
				.getItem(pos);
		String oName = o.get(ROWGOODSNAME);
		String oCode = o.get(ROWGOODSCODE);
		String oQty = o.get(ROWQTY);
		String oPrice = o.get(ROWPRICE);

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
	 * Creates the scanner helper on first use; InitScanCamera does the same, since the camera loop
	 * can call it directly.
	 */
	public void ScanByCamera(View v) {
		if (integrator==null) {
			integrator=new IntentIntegrator(this);
		}
		InitScanCamera();
	}

	public void InitScanCamera() {
		if (integrator==null) {
			integrator=new IntentIntegrator(this);
		}
		integrator.initiateScan();
	}

	/**
	 * Dispatches on requestCode; every branch except the camera scan requires RESULT_OK, and each
	 * successful add ends in addObjectToAdapter or reCalculateRow.
	 */
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		if (resultCode == Activity.RESULT_OK && requestCode == REQ_KVO) {

            forQtyPanelJustClosed = true;

            String out = data.getStringExtra("output");
            int pos = data.getIntExtra("pos", 0);

			// For flag 1 with askForPrice the quantity is applied first and the price keypad
			// opened next; forQtyPanelJustClosed is cleared during the recalculation so the camera
			// does not restart before the price has been entered, and is set again so the price
			// result can restart it.
			if (mFlagDvigFromDB == 1){
				if (askForPrice){
                    forQtyPanelJustClosed = false;
                    boolean strDeleted = reCalculateRow(pos, out, "");
                    forQtyPanelJustClosed = true;
                    if (!strDeleted) {
                        // No price keypad is opened when the new quantity deleted the row, because
                        // the position no longer refers to that row.
                        openKeyPanelForPrice(pos);
                    }
				}else{
					reCalculateRow(pos, out, "");
				}
			}else{
				reCalculateRow(pos, out, "");
			}

		} else if (resultCode == Activity.RESULT_OK && requestCode == REQ_PRICE) {

			String out = data.getStringExtra("output");
			String kvo = data.getStringExtra("goodsqty");
			int pos = data.getIntExtra("pos", 0);
			reCalculateRow(pos, kvo, out);


		} else if (resultCode == Activity.RESULT_OK && requestCode == REQ_BARCODE) {

			// The default 1 matches neither branch, so a result without the "req" extra adds
			// nothing.
			int searchInd = data.getIntExtra("req", 1);
			if (searchInd == REQ_BARCODE) {
				String bar = data.getStringExtra("output");
				// Exactly one match is added at once; several matches open a chooser that adds the
				// picked good; none shows a toast.
				Cursor cur1 = DBConnector.instance(mContext).getGoodsBy4Dig(bar);
				int countres = cur1.getCount();
				if (countres == 1) {
					cur1.moveToFirst();
					String[] res = new String[3];
					res[0] = cur1.getString(0);
					res[1] = cur1.getString(1);
					if (mFlagDvigFromDB == 1){
						res[2] = cur1.getString(3);
					}else{
						res[2] = cur1.getString(2);
					}

					addObjectToAdapter(res);
				} else if (countres > 1) {

					// vals keeps code, name and price per match in cursor order, so the chooser
					// index selects the same good after cur1 is closed.
					final CharSequence[] items = new CharSequence[countres];
					final String[][] vals = new String[countres][3];

					int iCounter = 0;
					cur1.moveToFirst();
					while (cur1.isAfterLast() == false) {

						vals[iCounter][0] = cur1.getString(0);
						vals[iCounter][1] = cur1.getString(1);
						if (mFlagDvigFromDB == 1) {
							vals[iCounter][2] = cur1.getString(3);
						} else {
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
							String[] res = {vals[item][0], vals[item][1], vals[item][2]};
							addObjectToAdapter(res);
						}
					});
					AlertDialog alert = builder.create();
					alert.show();

				} else {
					Toast.makeText(mContext, "ШК4 " + bar + " не найден",
							Toast.LENGTH_SHORT).show();
				}

				cur1.close();
			} else if (searchInd == REQ_FULLCODE) {

				// Same handling as the barcode branch, but the lookup is by full goods code.
				String codeGoood = data.getStringExtra("output");

				Cursor cur1 = DBConnector.instance(mContext).getGoodByCode(codeGoood);
				int countres = cur1.getCount();
				if (countres == 1) {
					cur1.moveToFirst();
					String[] res = new String[3];
					res[0] = cur1.getString(0);
					res[1] = cur1.getString(1);
					if (mFlagDvigFromDB == 1){
						res[2] = cur1.getString(3);
					}else{
						res[2] = cur1.getString(2);
					}
					addObjectToAdapter(res);
				} else if (countres > 1) {

					final CharSequence[] items = new CharSequence[countres];
					final String[][] vals = new String[countres][3];

					int iCounter = 0;
					cur1.moveToFirst();
					while (cur1.isAfterLast() == false) {

						vals[iCounter][0] = cur1.getString(0);
						vals[iCounter][1] = cur1.getString(1);
						if (mFlagDvigFromDB == 1) {
							vals[iCounter][2] = cur1.getString(3);
						} else {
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
							String[] res = {vals[item][0], vals[item][1], vals[item][2]};
							addObjectToAdapter(res);
						}
					});
					AlertDialog alert = builder.create();
					alert.show();

				} else {
					Toast.makeText(mContext, "Код товара " + codeGoood + " не найден",
							Toast.LENGTH_SHORT).show();
				}

				cur1.close();
			}
		} else if (resultCode == Activity.RESULT_OK && requestCode == REQ_NAME) {
			// Goods screens return the code, the name and both prices; flag 1 takes oInputPrice,
			// other flags take oPrice.
			String[] res = new String[3];
			res[0] = data.getStringExtra("oCode");
			res[1] = data.getStringExtra("oName");
			if (mFlagDvigFromDB == 1) {
				res[2] = data.getStringExtra("oInputPrice");
			} else {
				res[2] = data.getStringExtra("oPrice");
			}

			addObjectToAdapter(res);

		} else if (resultCode == Activity.RESULT_OK
				&& requestCode == REQ_NAME_AFTERBAR) {

			String[] res = new String[3];
			res[0] = data.getStringExtra("oCode");
			res[1] = data.getStringExtra("oName");
			if (mFlagDvigFromDB == 1) {
				res[2] = data.getStringExtra("oInputPrice");
			} else {
				res[2] = data.getStringExtra("oPrice");
			}

			addObjectToAdapter(res);

		}else if (resultCode == Activity.RESULT_OK && requestCode == REQ_DISCOUNT) {
			// The percent is parsed with Float.parseFloat, so a value like "7.5" is accepted and
			// widened to double.
			mDocDiscountPercent = Float.parseFloat(data
					.getStringExtra("output"));
			updateDocTitle();
			batchReCalcRows();

		} else if (resultCode == Activity.RESULT_OK && requestCode == REQ_SHAPKA) {
			restoreShapka();
		} else if (resultCode == Activity.RESULT_OK && requestCode == REQ_IMPORT) {

            // After an import the lines are reloaded; when lic.checkLic1 is false this happens
            // only for flag 0 inventory documents, and other types show a toast instead.
            if (lic.checkLic1(getApplicationContext())) {

                mCursor = DBConnector.instance(this).getDocTable(mDocId);
                myRows.clear();
                initAdapter();
                populateAdapter();

            }else if ( (mFlagDvigFromDB == 0) && (mDocType.contains(TYPE_INVENT))) {
                    mCursor = DBConnector.instance(this).getDocTable(mDocId);
                    myRows.clear();
                    initAdapter();
                    populateAdapter();
            } else {
                Toast.makeText(this, "Приход,Расход и Заказ загружаются только в платной версии!",
                        Toast.LENGTH_LONG).show();
            }

		} else if (requestCode == REQUEST_CODE) {

			// parseActivityResult is called for any result code; when contents is null nothing is
			// added and no new scan is posted, so the camera loop stops.
			IntentResult scanResult = IntentIntegrator.parseActivityResult(requestCode, resultCode, data);

			if (scanResult != null) {
				String contents = scanResult.getContents();
				if (contents != null) {

					// Marking the add as camera-started lets addObjectToAdapter or
					// reCalculateAdapter post the next scan; without askForQty a stale quantity
					// flag is cleared so it cannot trigger an extra restart.
					cameraBarJustClosed = true;
					if (!askForQty){
						forQtyPanelJustClosed = false;
					}

                    if (isRemoteBase) {
                        addGoodFromRemote(contents);
                    }else{
                        addGoodFromLocal(contents);
                    }

				}
			}
		}

	}


	/**
	 * Unregisters the barcode receiver, clears the goods group filter and, for documents with a
	 * non-zero movement flag, saves a register record with the total shown on screen.
	 */
	@Override
	protected void onDestroy() {
		super.onDestroy();
        unregisterReceiver(receiver);

		SharedPreferences spFiltrs = getSharedPreferences("good_filters", MODE_PRIVATE);
		SharedPreferences.Editor editor = spFiltrs.edit();
		editor.putString("filtrNomGrpName","");
		editor.putLong("filtrNomGrpId", 0);
		editor.commit();

        // запись движений
        if (mFlagDvigFromDB != 0) {
            // The record uses the document name as doc type and the totalSumm text as the amount.
            ContentValues to_dvigenia = new ContentValues();
            to_dvigenia.put("vz_docid", mDocId);
            to_dvigenia.put("vz_date", mDocDate);
            to_dvigenia.put("vz_client_code", mKlient);
            to_dvigenia.put("vz_doctype", mDocName);
            to_dvigenia.put("vzaim_sum", totalSumm.getText().toString());
            DBConnector.instance(mContext).saveDocRegisters(to_dvigenia, mFlagDvigFromDB);
        }

	}

	/**
	 * Settings are read again because they may have changed in the settings screen while this one
	 * was paused.
	 */
	@Override
	protected void onResume() {
		super.onResume();

		askForQty = PreferenceManager.getDefaultSharedPreferences(getApplicationContext())
				.getBoolean("askForQtyPref", false);

		askForPrice = PreferenceManager.getDefaultSharedPreferences(getApplicationContext())
				.getBoolean("askForPricePref", false);

        isRemoteBase = PreferenceManager.getDefaultSharedPreferences(getApplicationContext())
                .getBoolean("workWithRemoteDB", false);

        serverIP = PreferenceManager.getDefaultSharedPreferences(getApplicationContext())
                .getString("serverIP","192.168.64.1");

        serverPort = PreferenceManager.getDefaultSharedPreferences(getApplicationContext())
                .getString("serverPort","1234");

		cicleScanByCamera = PreferenceManager.getDefaultSharedPreferences(getApplicationContext())
				.getBoolean("cicleScanByCamera", true);

		defSearchByBarcode = PreferenceManager.getDefaultSharedPreferences(getApplicationContext())
				.getBoolean("defSearchByBarcode", true);

		if (isNew) {
			isNew = false;
			openShapka();
		}

	}


	/**
	 * Opens the Excel import screen with the document id, flag and type; its REQ_IMPORT result
	 * reloads the lines.
	 */
	public void fillFromExcel(View v) {

		Intent uInten = new Intent(this, ExcelImportDoc.class);
		uInten.putExtra("DocID", mDocId);
		uInten.putExtra("mFlagDvig", mFlagDvigFromDB);
		uInten.putExtra("doctype", mDocType);
		startActivityForResult(uInten, REQ_IMPORT);

	}



	/**
	 * Writes the document to an .xls file named from the first four characters of the document
	 * name and the comment, and returns its path, or "" when the folder cannot be made or writing
	 * fails.
	 */
	public String exportToExcel(long docId) {

		WriteExcel docSheet = new WriteExcel();

		String docPath;
		// Paths are built on external storage; mkdirs may fail silently, so existence is checked
		// right after.
		String path = Environment.getExternalStorageDirectory().getPath() + "/89Account/";

		File dir = new File(path);
		dir.mkdirs();

		if (!dir.exists()) {
			Toast.makeText(this, "Каталог 89Account не существует на карте",
					Toast.LENGTH_LONG).show();
			docPath = "";
		} else {
			Cursor mCursor = DBConnector.instance(this).getDocData(docId);
			mCursor.moveToFirst();
			double docSum = mCursor.getFloat(mCursor.getColumnIndex("docs_sum"));

            String docDate = mCursor.getString(mCursor.getColumnIndex("docs_date"));
			String docName = mCursor.getString(mCursor.getColumnIndex("docs_name"));
			String docTag = mCursor.getString(mCursor.getColumnIndex("docs_comment"));
			mCursor.close();

			// docName must have at least four characters, since substring(0, 4) runs before the
			// try block and is not caught there; e.g. name "Sale 15" and comment "A7" give
			// "Sale_A7.xls".
			docPath = path + docName.substring(0, 4) + "_" + docTag + ".xls";

			try {
				docSheet.setOutputFile(docPath);
				WritableSheet excelSheet = docSheet.init("Sheet1");

				String sDocTitle = docName + " " + docTag + "  " + docDate;
				docSheet.addlabelNoBorder(excelSheet, 2, 0, sDocTitle);
				docSheet.setDoubleHeight(0);

				docSheet.addLabelCenter(excelSheet, 1, 2, "Код");
				docSheet.addLabelCenter(excelSheet, 2, 2,
						"Наименование товара/услуги");
				docSheet.addLabelCenter(excelSheet, 3, 2, "Кол-во");
				docSheet.addLabelCenter(excelSheet, 4, 2, "Цена");
				docSheet.addLabelCenter(excelSheet, 5, 2, "Сумма");
				docSheet.addLabelCenter(excelSheet, 6, 2, "Скидка");

				double totDiskount = 0;

				Cursor mCursorRow = DBConnector.instance(this).getDocTable(docId);
				mCursorRow.moveToFirst();

				// Title goes in row 0, headers in row 2, lines from row 3 down in columns 1 to 6;
				// col names the goods name column.
				int col = 2;
				int row = 3;
				while (mCursorRow.isAfterLast() == false) {

                    String s1 = mCursorRow.getString(mCursorRow.getColumnIndex("row_goods_code"));
                    docSheet.addLabel(excelSheet, 1, row, s1);

					String s11 = mCursorRow.getString(mCursorRow.getColumnIndex("goods_name"));
					docSheet.addLabel(excelSheet, col, row, s11);
					double s2 = mCursorRow.getFloat(mCursorRow.getColumnIndex("rowdocs_qty"));
					docSheet.addNumber3(excelSheet, 3, row, s2);
					double s3 = mCursorRow.getFloat(mCursorRow.getColumnIndex("rowdocs_price"));
					docSheet.addNumber2(excelSheet, 4, row, s3);
					double s4 = mCursorRow.getFloat(mCursorRow.getColumnIndex("rowdocs_sum"));
					docSheet.addNumber2(excelSheet, 5, row, s4);
					double s5 = mCursorRow.getFloat(mCursorRow.getColumnIndex("rowdocs_disk"));
					totDiskount = totDiskount + s5;
					docSheet.addNumber2(excelSheet, 6, row, s5);

					// Names longer than 30 characters get a double-height row.
					if (s11.length()>30){
						docSheet.setDoubleHeight(row);
					}

					row++;
					mCursorRow.moveToNext();

				}

				// The total sum is docs_sum read from the database, while the discount total is
				// summed from the written lines.
				docSheet.addlabelNoBorder(excelSheet, 4, row, "Итого");
				docSheet.addNumber2Total(excelSheet, 5, row, docSum);
				docSheet.addNumber2Total(excelSheet, 6, row, totDiskount);

				docSheet.close();
				mCursorRow.close();

			} catch (Exception e) {
				docPath = "";
				e.printStackTrace();
				Toast.makeText(this, "Ошибка записи файла: " + e.toString(), Toast.LENGTH_LONG).show();
			}

		}
		return docPath;
	}

	/**
	 * Same layout as exportToExcel, except column 6 holds the first barcode of each good instead
	 * of the discount, and no discount total is written.
	 */
	public String exportToExcelInvent(long docId) {

		WriteExcel docSheet = new WriteExcel();

		String docPath;
		String path = Environment.getExternalStorageDirectory().getPath() + "/89Account/";

		File dir = new File(path);
		dir.mkdirs();

		if (!dir.exists()) {
			Toast.makeText(this, "Каталог 89Account не существует на карте",
					Toast.LENGTH_LONG).show();
			docPath = "";
		} else {
			Cursor mCursor = DBConnector.instance(this).getDocData(docId);
			mCursor.moveToFirst();
			double docSum = mCursor.getFloat(mCursor.getColumnIndex("docs_sum"));
			String docDate = mCursor.getString(mCursor.getColumnIndex("docs_date"));
			String docName = mCursor.getString(mCursor.getColumnIndex("docs_name"));
			String docTag = mCursor.getString(mCursor.getColumnIndex("docs_comment"));
			mCursor.close();

			docPath = path + docName.substring(0, 4) + "_" + docTag + ".xls";

			try {
				docSheet.setOutputFile(docPath);
				WritableSheet excelSheet = docSheet.init("Sheet1");

				String sDocTitle = docName + " " + docTag + "  " + docDate;
				docSheet.addlabelNoBorder(excelSheet, 2, 0, sDocTitle);
				docSheet.setDoubleHeight(0);

				docSheet.addLabelCenter(excelSheet, 1, 2, "Код");
				docSheet.addLabelCenter(excelSheet, 2, 2,
						"Наименование товара/услуги");
				docSheet.addLabelCenter(excelSheet, 3, 2, "Кол-во");
				docSheet.addLabelCenter(excelSheet, 4, 2, "Цена");
				docSheet.addLabelCenter(excelSheet, 5, 2, "Сумма");
				docSheet.addLabelCenter(excelSheet, 6, 2, "Штрихкод");

				Cursor mCursorRow = DBConnector.instance(this).getDocTable(docId);
				mCursorRow.moveToFirst();

				int col = 2;
				int row = 3;
				while (mCursorRow.isAfterLast() == false) {

                    String s1 = mCursorRow.getString(mCursorRow.getColumnIndex("row_goods_code"));
                    docSheet.addLabel(excelSheet, 1, row, s1);

					String s11 = mCursorRow.getString(mCursorRow.getColumnIndex("goods_name"));
					docSheet.addLabel(excelSheet, col, row, s11);
					double s2 = mCursorRow.getFloat(mCursorRow.getColumnIndex("rowdocs_qty"));
					docSheet.addNumber3(excelSheet, 3, row, s2);
					double s3 = mCursorRow.getFloat(mCursorRow.getColumnIndex("rowdocs_price"));
					docSheet.addNumber2(excelSheet, 4, row, s3);
					double s4 = mCursorRow.getFloat(mCursorRow.getColumnIndex("rowdocs_sum"));
					docSheet.addNumber2(excelSheet, 5, row, s4);

                    // One extra database lookup per line fetches that good's first barcode.
                    String s5 = DBConnector.instance(this).getBarFirstByGoodsCode(s1);

					docSheet.addLabel(excelSheet, 6, row, s5);

					if (s11.length()>30){
						docSheet.setDoubleHeight(row);
					}

					row++;
					mCursorRow.moveToNext();

				}

				docSheet.addlabelNoBorder(excelSheet, 4, row, "Итого");
				docSheet.addNumber2Total(excelSheet, 5, row, docSum);


				docSheet.close();
				mCursorRow.close();

			} catch (Exception e) {
				docPath = "";
				e.printStackTrace();
				Toast.makeText(this, "Ошибка записи файла: " + e.toString(), Toast.LENGTH_LONG).show();
			}

		}

		return docPath;
	}

	/**
	 * Fills a workbook that initCheck opens, using three named ranges: Shapka gets the number and
	 * date placeholders, Stroka is the one-row line pattern copied once per line, and Podval is
	 * taken from the second sheet and appended under the lines. Returns the file path or "" on any
	 * failure.
	 */
	public String exportToExcelCheck(long docId) {

		String docPath;
		String path = Environment.getExternalStorageDirectory().getPath() + "/89Account/";

		File dir = new File(path);
		dir.mkdirs();

		if (!dir.exists()) {
			Toast.makeText(this, "Каталог 89Account не существует на карте",
					Toast.LENGTH_LONG).show();
			docPath = "";
		} else {
			Cursor mCursor = DBConnector.instance(this).getDocData(docId);
			mCursor.moveToFirst();
			double docSum = mCursor.getFloat(mCursor.getColumnIndex("docs_sum"));
			String docDate = mCursor.getString(mCursor.getColumnIndex("docs_date"));
			String docName = mCursor.getString(mCursor.getColumnIndex("docs_name"));
			String docTag = mCursor.getString(mCursor.getColumnIndex("docs_comment"));
			mCursor.close();

			docPath = path + docName.substring(0, 4) + "_" + docTag + ".xls";

			WriteExcel docSheet = new WriteExcel();
			try {
				docSheet.setOutputFile(docPath);
				WritableSheet excelSheet = docSheet.initCheck("Sheet1");

				// Template columns are found by placeholder text; a column left at -1 is simply
				// not written.
				int colNN = -1;
				int colTovar = -1;
				int colCode = -1;
				int colQTY = -1;
				int colPrice = -1;
				int colSum = -1;
				int colDisk = -1;

				// Шапка
				Range[] rangeShap = docSheet.getWorkbook().findByName("Shapka");
				// Header placeholders: [numdoc] takes the comment and [datedoc] the document date
				// converted by DateHelper.
				HashMap<String, String> tmplts = new HashMap<String, String>();
				tmplts.put("[numdoc]", docTag);
				tmplts.put("[datedoc]", DateHelper.getDateOurFormat(docDate));

				docSheet.replaceInTmpltLabel(excelSheet,rangeShap,tmplts);

				double totDiskount = 0;
				Cursor mCursorRow = DBConnector.instance(this).getDocTable(docId);

				Range[] range = docSheet.getWorkbook().findByName("Stroka");

				// Only the first range named Stroka is used, and only its top row and its column
				// span.
				int row = range[0].getTopLeft().getRow();
				int startcol = range[0].getTopLeft().getColumn();
				int stopcol = range[0].getBottomRight().getColumn();

				for (int i=startcol; i<=stopcol; i++){
					String cellText = excelSheet.getWritableCell(i,row).getContents();
					if (cellText != null){
						if  (cellText.contains("[tovar]")){
							colTovar = i;
						} else if (cellText.contains("[qty]")){
							colQTY = i;
						}else if (cellText.contains("[price]")){
							colPrice = i;
						}else if (cellText.contains("[sum]")){
							colSum = i;
						}else if (cellText.contains("[nn]")){
							colNN = i;
						}else if (cellText.contains("[code]")){
							colCode = i;
						}else if (cellText.contains("[discount]")){
							colDisk = i;
						}
					}
				}

				// Flat list of column pairs (first, last) for each merge that starts on the
				// pattern row, so the same merges can be repeated on the copied rows.
				ArrayList<Integer> mergedArr = new ArrayList<Integer>();

				Range[] rangeMerged = excelSheet.getMergedCells();

				for(Range curMerged : rangeMerged){
					if (curMerged.getTopLeft().getRow()==row){
						mergedArr.add(curMerged.getTopLeft().getColumn());
						mergedArr.add(curMerged.getBottomRight().getColumn());
					}
				}

				// Copying starts at r = 1 because the pattern row itself holds the first line;
				// e.g. 3 lines with the pattern at row 10 add rows 11 and 12.
				int r = 1;
				int CursCount = mCursorRow.getCount();
				int co3, r03, co2, ro2, mergInd;
				// copy the template row, with its merges and formats, once per further document line
				while (r<CursCount) {
                    excelSheet.setRowView(row + r, excelSheet.getSettings().getDefaultRowHeight());

                    // The index advances by two each pass to read one first/last column pair.
                    for (mergInd = 0; mergInd < mergedArr.size(); mergInd++, mergInd++) {
                        excelSheet.mergeCells(mergedArr.get(mergInd), row + r, mergedArr.get(mergInd + 1), row + r);
                    }

					for (int coll = startcol; coll <= stopcol; coll++) {

						// copyTo keeps the placeholder content, so the fill loop below can cast
						// these cells to Label and overwrite them.
						WritableCell newCellTov = excelSheet.getWritableCell(coll, row).copyTo(coll, row + r);

                        newCellTov.setCellFormat(excelSheet.getWritableCell(coll, row).getCellFormat());

                        excelSheet.addCell(newCellTov);
					}

					r++;
				}


				// insertedrow counts written lines; curworkrow ends on the last line's row, and
				// the footer is placed after it.
				int insertedrow = 0;
				int curworkrow =0;

				mCursorRow.moveToFirst();
				while (mCursorRow.isAfterLast() == false) {

					curworkrow = row + insertedrow;

					if (colCode != -1) {
						String sCode = mCursorRow.getString(mCursorRow.getColumnIndex("row_goods_code"));
						// The code, name and numbering cells are cast to Label, so the template
						// must keep text there; another cell type throws and the method returns
						// "".
						Label newCellCode = (Label) excelSheet.getWritableCell(colCode, curworkrow);
						newCellCode.setString(sCode);
					}

					String s11 = mCursorRow.getString(mCursorRow.getColumnIndex("goods_name"));
					if (colTovar != -1) {
						Label newCellTov = (Label) excelSheet.getWritableCell(colTovar, curworkrow);
						newCellTov.setString(s11);
					}

					double s2 = mCursorRow.getFloat(mCursorRow.getColumnIndex("rowdocs_qty"));
					if (colQTY != -1) {
						docSheet.addNumber3(excelSheet, colQTY, curworkrow, s2);
					}
					double s3 = mCursorRow.getFloat(mCursorRow.getColumnIndex("rowdocs_price"));
					if (colPrice != -1) {
						docSheet.addNumber2(excelSheet, colPrice, curworkrow, s3);
					}
					double s4 = mCursorRow.getFloat(mCursorRow.getColumnIndex("rowdocs_sum"));
					if (colSum != -1) {
						docSheet.addNumber2(excelSheet, colSum, curworkrow, s4);
					}
					double s5 = mCursorRow.getFloat(mCursorRow.getColumnIndex("rowdocs_disk"));
					totDiskount = totDiskount + s5;
					if (colDisk != -1) {
						docSheet.addNumber2(excelSheet, colDisk, curworkrow, s5);
					}
					if (s11.length() > 40) {
						docSheet.setDoubleHeight(curworkrow);
					}
					// Numbering is 1-based because the counter is raised before it is written.
					insertedrow++;
					if (colNN != -1) {
						Label newCellNN = (Label) excelSheet.getWritableCell(colNN, curworkrow);
						newCellNN.setString(String.valueOf(insertedrow));
					}

					mCursorRow.moveToNext();
				}

				// Подвал


				WritableSheet excelSheetSec = docSheet.excelSheetSecond;
				// The footer is copied only when the second sheet is present; afterwards that
				// sheet is removed so the file keeps only the filled sheet.
				if (excelSheetSec != null){

                    HashMap<String, String> tmpltsPod = new HashMap<String, String>();
                    tmpltsPod.put("[total]", df.format(docSum));

                    // Footer rows start right below the last line, one output row per Podval row.
                    int nowRow = curworkrow+1;

                    Range[] rangePod = docSheet.getWorkbook().findByName("Podval");

					int rowStartPod = rangePod[0].getTopLeft().getRow();
					int rowEndPod = rangePod[0].getBottomRight().getRow();
					int startcolPod = rangePod[0].getTopLeft().getColumn();
                    int stopcolPod = rangePod[0].getBottomRight().getColumn();

                    for (int i=rowStartPod; i<=rowEndPod;i++ ){
                        for (int j=startcolPod; j<=stopcolPod; j++ ){

                            WritableCell readCell = excelSheetSec.getWritableCell(j, i);

                            CellFormat readFormat = readCell.getCellFormat();

                            // Only cells with a format are copied; [total] and [total_discount]
                            // are replaced with df-formatted sums, other cells are copied as they
                            // are.
                            if (readFormat != null) {
                                WritableCellFormat newFormat = new WritableCellFormat(readFormat);
                                String cont = readCell.getContents();

                                if ((cont.contains("[total]")) || (cont.contains("[total_discount]"))) {
                                    cont = cont.replace("[total]", df.format(docSum));
                                    cont = cont.replace("[total_discount]", df.format(totDiskount));
                                    Label newCell = new Label(j, nowRow, cont, newFormat);
                                    excelSheet.addCell(newCell);
                                } else {
                                    WritableCell newCellToCopy = readCell.copyTo(j, nowRow);
                                    newCellToCopy.setCellFormat(newFormat);
                                    excelSheet.addCell(newCellToCopy);
                                }
                            }
                        }
						nowRow ++;
                    }

                    // Every merge of the second sheet is repeated on the main sheet, shifted down
                    // by curworkrow + 1 rows.
                    Range[] rangeMerged2 = excelSheetSec.getMergedCells();

                    for(Range curMerged : rangeMerged2){
						 ro2 = curMerged.getTopLeft().getRow();
						 co2 = curMerged.getTopLeft().getColumn();
						 r03 = curMerged.getBottomRight().getRow();
						 co3 = curMerged.getBottomRight().getColumn();

                        excelSheet.mergeCells(co2, ro2 + curworkrow + 1, co3, r03 + curworkrow + 1);
                    }

                    docSheet.getWorkbook().removeSheet(1);
                }


				docSheet.close();
				mCursorRow.close();

			} catch (Exception e) {
				docPath = "";
				Log.d("EXCEL ERROR", e.toString());
				e.printStackTrace();
				Toast.makeText(this, "Ошибка записи файла: " + e.toString(), Toast.LENGTH_LONG).show();
			}

		}
		return docPath;
	}

    /**
     * Takes a ProgressDialog created by the caller, so the caller keeps the reference it later
     * dismisses.
     */
    void startProgressDlg(final ProgressDialog progressDialog) {
        // Shown on the UI thread, where fillDocFromExcel runs and dismisses it
        runOnUiThread(new Runnable() {
            public void run() {
                progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
                progressDialog.setMessage("Загружаем из файла...");
                progressDialog.setCancelable(false);
                progressDialog.show();
            }
        });
    }


    /**
     * Reads the file into rows of strings, looks up column 0 as a goods code and adds each single
     * match with column 1 as its quantity; rows with an empty code are skipped, and no match or
     * several matches give a toast.
     */
    public void fillDocFromExcel(String fName) throws IOException {

        docListView.setTranscriptMode(ListView.TRANSCRIPT_MODE_DISABLED);

        final ProgressDialog progressDialog = new ProgressDialog(mContext);
        startProgressDlg(progressDialog);

        ReadExcel reader = new ReadExcel();
        reader.setInputFile(fName);
        String[][] rows = reader.read();

        for (String[] currow : rows) {

            if (currow[0].length() != 0) {
                Cursor cur1 = DBConnector.instance(this).getGoodByCode(currow[0]);

                int countres = cur1.getCount();
                if (countres == 1) {
                    cur1.moveToFirst();
                    String[] res = new String[3];
                    res[0] = cur1.getString(0);
                    res[1] = cur1.getString(1);
                    // Flag 1 reads the price from column 3 of the goods cursor, other flags from
                    // column 2.
                    res[2] = cur1.getString(mFlagDvigFromDB == 1 ? 3 : 2);
                    addNewGoodToDoc(res, currow[1]);
                } else {
                    Toast.makeText(getApplicationContext(), "NOT FOUND " + currow[0], Toast.LENGTH_SHORT).show();
                }

                cur1.close();
            }
        }
        progressDialog.dismiss();
    }


	/**
	 * Opens the document parameter screen with the current header values; a RESULT_OK return
	 * reloads them through restoreShapka.
	 */
	public void openShapka() {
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


    /**
     * Handles barcodes from the BARCODE_COME broadcast the same way as the barcode field and the
     * camera.
     */
    private BroadcastReceiver receiver = new BroadcastReceiver(){
        @Override
        public void onReceive(Context context, Intent intent) {
            String bar = intent.getStringExtra("barcode");
            if (isRemoteBase) {
                addGoodFromRemote(bar);
            }else{
                addGoodFromLocal(bar);
            }
        }
    };

}
