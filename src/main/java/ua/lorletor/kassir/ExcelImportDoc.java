/*
 * Lets the user map spreadsheet columns to goods fields, then imports the rows of an .xls file as
 * lines of the document whose id comes in the starting intent. Mapping settings are kept as a
 * 12-field semicolon string, loaded from the "importuniversal" preferences in onCreate and saved
 * or restored through DialogSaveNastr. StartImport checks the mapping and copies it into fields.
 * initReadAndStartPorsion then reads the file in chunks of 500 rows and passes each chunk to
 * importByCode or importByBar, depending on the chosen sync key. Each chunk runs in its own
 * database transaction, and the activity returns RESULT_OK with the original intent when done.
 */
package ua.lorletor.kassir;

import android.app.Activity;
import android.content.ContentValues;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.os.Bundle;
import android.os.Environment;
import android.util.Log;
import android.view.View;
import android.view.WindowManager;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.Toast;

import java.io.File;
import java.util.Map;

import ua.lorletor.kassir.db.DBConnector;
import ua.lorletor.kassir.utils.lic;

@SuppressWarnings("deprecation")
public class ExcelImportDoc extends Activity {

	/**
	 * Column numbers are spinner positions, where 0 means no column is mapped; SearchBy is the
	 * sync spinner position (0 for code, 1 for barcode). All of these are set only in StartImport,
	 * before any import runs.
	 */
	int mFlagDvig, nBar, nCode, nName, nQty, nPrice, nSum, SearchBy;
	long mDocId;
	/**
	 * Snapshots of the mapping and checkboxes taken in StartImport, so the import methods never
	 * read the widgets while processing rows.
	 */
	boolean hasBarCode, hasCode, hasName, mustCreateGood, mustUpdPrice,
			mustUpdZakup, mustUpdProd;
	/**
	 * defPriceForNewGood names which price column of a newly created good receives the row's
	 * price; the other column is set to "0".
	 */
	String defPriceForNewGood, mDocType, currentNastr;
	public static final int REQ_SAVE = 17;
	public static final int REQ_RESTORE = 18;

	Spinner spinSinhro, spinBar, spinCode, spinName, spinQty, spinPrice,
			spinSum;
	EditText firstLine, iFileName;
	CheckBox impCreateGood, impEditPrice, impZakup, impProdag;
	Intent inputIntent;
	LinearLayout impPriceLay;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.unixlsdocimp);

		inputIntent = this.getIntent();
		// mFlagDvig decides the default price column below: 0 with a doctype containing "inv"
		// gives the input price, any other 0 gives the sale price, a positive value gives the
		// input price and a negative value gives the sale price.
		mDocId = inputIntent.getLongExtra("DocID", 0);
		mFlagDvig = inputIntent.getIntExtra("mFlagDvig", 0);
		mDocType = "";
		mDocType = inputIntent.getStringExtra("doctype");
		if (mFlagDvig == 0) {
			if (mDocType.contains("inv")) {
				defPriceForNewGood = "goods_inputprice";
			} else {
				defPriceForNewGood = "goods_price";
			}
		} else if (mFlagDvig > 0) {
			defPriceForNewGood = "goods_inputprice";
		} else {
			defPriceForNewGood = "goods_price";
		}

		// Position n in these spinners stands for spreadsheet column n, so the selected position
		// itself is used as the column number and position 0 means unmapped.
		String vals[] = { "0", "1(A)", "2(B)", "3(C)", "4(D)", "5(E)", "6(F)",
				"7(G)", "8(H)", "9(I)", "10(J)", "11(K)", "12(L)", "13(M)",
				"14(N)", "15(O)", "16(P)", "17(Q)", "18(R)", "19(S)" };

		String[] sinhroVal = { "Код товара", "Штрих-код" };

		spinSinhro = (Spinner) findViewById(R.id.spinsinhro);
		spinCode = (Spinner) findViewById(R.id.spin_code);
		spinBar = (Spinner) findViewById(R.id.spin_bar);
		spinName = (Spinner) findViewById(R.id.spin_name);
		spinQty = (Spinner) findViewById(R.id.spin_qty);
		spinPrice = (Spinner) findViewById(R.id.spin_price);
		spinSum = (Spinner) findViewById(R.id.spin_sum);
		impCreateGood = (CheckBox) findViewById(R.id.impCreateGood);
		impEditPrice = (CheckBox) findViewById(R.id.impEditPrice);
		impPriceLay = (LinearLayout) findViewById(R.id.impPriceLay);
		impZakup = (CheckBox) findViewById(R.id.impZakup);
		impProdag = (CheckBox) findViewById(R.id.impProdag);
		firstLine = (EditText) findViewById(R.id.mFirstLine);
		iFileName = (EditText) findViewById(R.id.mFileToImport);

		ArrayAdapter<String> adapterSinh = new ArrayAdapter<String>(this,
				android.R.layout.simple_spinner_item, sinhroVal);
		adapterSinh
				.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);

		ArrayAdapter<String> adapter = new ArrayAdapter<String>(this,
				android.R.layout.simple_spinner_item, vals);
		adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		spinSinhro.setAdapter(adapterSinh);
		spinCode.setAdapter(adapter);
		spinBar.setAdapter(adapter);
		spinName.setAdapter(adapter);
		spinQty.setAdapter(adapter);
		spinPrice.setAdapter(adapter);
		spinSum.setAdapter(adapter);
		getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN);

		// грузим настройки
		SharedPreferences spNastr;
		spNastr = getSharedPreferences("importuniversal", MODE_PRIVATE);
		Map<String, ?> NastroikiHash = spNastr.getAll();
		// The first launch stores the defaults under "Основная", so later launches read back
		// whatever was last written under that key.
		if (NastroikiHash.isEmpty() || (!NastroikiHash.containsKey("Основная"))) {
			currentNastr = getDefValues();
			SharedPreferences.Editor e = spNastr.edit();
			e.putString("Основная", currentNastr);
			e.commit();

		} else {
			currentNastr = spNastr.getString("Основная", getDefValues());
		}
		// The settings string must hold at least 12 fields in the order used by getFormValues,
		// because setFormsValues indexes params[0] to params[11].
		String[] arr = currentNastr.split(";");
		setFormsValues(arr);

	}

	public String getDefValues() {
		// 0-sinhro 1-bar 2-code 3-name 4-qty 5-price 6-sum 7-createnew
		// 8-updprice 9-zakup 10-prodag 11-firstline

		return "0;0;2;3;4;5;6;false;false;false;false;4";
	}

	/**
	 * Builds the same 12-field string that setFormsValues and getDefValues use. It is passed to
	 * DialogSaveNastr as "dataToSave".
	 */
	public String getFormValues() {
		return String.valueOf(spinSinhro.getSelectedItemPosition()) + ";"
				+ String.valueOf(spinBar.getSelectedItemPosition()) + ";"
				+ String.valueOf(spinCode.getSelectedItemPosition()) + ";"
				+ String.valueOf(spinName.getSelectedItemPosition()) + ";"
				+ String.valueOf(spinQty.getSelectedItemPosition()) + ";"
				+ String.valueOf(spinPrice.getSelectedItemPosition()) + ";"
				+ String.valueOf(spinSum.getSelectedItemPosition()) + ";"
				+ String.valueOf(impCreateGood.isChecked()) + ";"
				+ String.valueOf(impEditPrice.isChecked()) + ";"
				+ String.valueOf(impZakup.isChecked()) + ";"
				+ String.valueOf(impProdag.isChecked()) + ";"
				+ firstLine.getText().toString();
	}

	/**
	 * Each field is parsed as an int position or a boolean, except the last, which is the
	 * first-line text. RewritePriceClick is called at the end so the price-options layout matches
	 * the restored checkbox.
	 */
	public void setFormsValues(String[] params) {
		spinSinhro.setSelection(Integer.parseInt(params[0]));
		spinBar.setSelection(Integer.parseInt(params[1]));
		spinCode.setSelection(Integer.parseInt(params[2]));
		spinName.setSelection(Integer.parseInt(params[3]));
		spinQty.setSelection(Integer.parseInt(params[4]));
		spinPrice.setSelection(Integer.parseInt(params[5]));
		spinSum.setSelection(Integer.parseInt(params[6]));
		impCreateGood.setChecked(Boolean.valueOf(params[7]));
		impEditPrice.setChecked(Boolean.valueOf(params[8]));
		impZakup.setChecked(Boolean.valueOf(params[9]));
		impProdag.setChecked(Boolean.valueOf(params[10]));
		firstLine.setText(params[11]);
		RewritePriceClick(impEditPrice);
	}

	public void StartImport(View v) {
		nBar = spinBar.getSelectedItemPosition();
		nCode = spinCode.getSelectedItemPosition();
		nName = spinName.getSelectedItemPosition();
		nQty = spinQty.getSelectedItemPosition();
		nPrice = spinPrice.getSelectedItemPosition();
		nSum = spinSum.getSelectedItemPosition();
		// The first line is 1-based and must be given and at least 1. It becomes a 0-based start
		// index in initReadAndStartPorsion.
		if (firstLine.getText().length() == 0 || Integer.parseInt(firstLine.getText().toString()) < 1) {
			Toast.makeText(this, "Не указана 1-я строка файла !",
					Toast.LENGTH_SHORT).show();
			return;
		}
		if (iFileName.getText().toString().length() < 2) {
			Toast.makeText(this, "Выберите файл !", Toast.LENGTH_SHORT).show();
			return;
		}
		// Only the column needed as the search key is required: code for position 0, barcode for
		// position 1. Quantity, price and sum are always required.
		if (spinSinhro.getSelectedItemPosition() == 0) {
			if (nCode == 0) {
				Toast.makeText(this, "Укажите номер колонки КОД !",
						Toast.LENGTH_SHORT).show();
				return;
			}
		} else if (spinSinhro.getSelectedItemPosition() == 1) {
			if (nBar == 0) {
				Toast.makeText(this,
						"Укажите номер колонки ШТРИХКОД !", Toast.LENGTH_SHORT)
						.show();
				return;
			}
		} else if (spinSinhro.getSelectedItemPosition() == 2) {
			if (nName == 0) {
				Toast.makeText(this,
						"Укажите номер колонки НАИМЕНОВАНИЕ !",
						Toast.LENGTH_SHORT).show();
				return;
			}
		}
		if (nQty == 0) {
			Toast.makeText(this, "Не указана колонка КОЛИЧЕСТВО !",
					Toast.LENGTH_SHORT).show();
			return;
		}
		if (nPrice == 0) {
			Toast.makeText(this, "Не указана колонка ЦЕНА !", Toast.LENGTH_SHORT)
					.show();
			return;
		}
		if (nSum == 0) {
			Toast.makeText(this, "Не указана колонка СУММА !",
					Toast.LENGTH_SHORT).show();
			return;
		}

		SearchBy = spinSinhro.getSelectedItemPosition();
		hasBarCode = (nBar > 0) ? true : false;
		hasCode = (nCode > 0) ? true : false;
		hasName = (nName > 0) ? true : false;
		mustCreateGood = impCreateGood.isChecked();
		mustUpdPrice = impEditPrice.isChecked();
		mustUpdZakup = impZakup.isChecked();
		mustUpdProd = impProdag.isChecked();
		
		// Import goes ahead when mFlagDvig is 0 and the doctype contains "inv". For any other
		// document, it goes ahead only when lic.checkLic1 returns true; otherwise a message is
		// shown and nothing is read.
		if (mFlagDvig==0 && mDocType.contains("inv")){
			this.initReadAndStartPorsion();
		} else if (!lic.checkLic1(getApplicationContext())) {
			Toast.makeText(this, "В бесплатной версии только в Инвентаризацию!",
					Toast.LENGTH_LONG).show();
			return;
		} else {
		this.initReadAndStartPorsion();
		}
	}

	/**
	 * Also called from setFormsValues with the checkbox as the view. Only the checkbox state
	 * matters, not the view passed in.
	 */
	public void RewritePriceClick(View v) {
		if (impEditPrice.isChecked()){
			impPriceLay.setVisibility(View.VISIBLE);
		} else { 
			impPriceLay.setVisibility(View.GONE);
		}
	}
	

	/**
	 * Opens a picker for .xls files under the "89Account" folder of external storage. The path
	 * field is filled on dismiss, and only when the dialog's selectedFileName is longer than one
	 * character.
	 */
	public void chooseFile(View v) {
		final String fullFileName[] = { "" };
		String mDefDir;
		mDefDir = Environment.getExternalStorageDirectory().getPath()
				+ "/89Account/";
		final OpenFileDlg mFileDlg = new OpenFileDlg(this, mDefDir,
				new String[] { ".xls" },
				new OpenFileDlg.OnFileSelectedListener() {

					@Override
					public void onFileSelected(File f) {
						fullFileName[0] = f.getAbsolutePath();

					}
				});

		mFileDlg.setOnDismissListener(new DialogInterface.OnDismissListener() {
			public void onDismiss(DialogInterface dialogInterface) {
				if (mFileDlg.selectedFileName.length() > 1) {
					iFileName.setText(mFileDlg.selectedFileName);
				}
				return;
			}
		});
		mFileDlg.show();

	}

	public void initReadAndStartPorsion() {
		final int MAX_PORC = 500;
		int porcions, lastPorsTot, totalFRows, startFrom;
		startFrom = Integer.parseInt(firstLine.getText().toString())-1;

		String[][] rows;
		ReadExcel reader = new ReadExcel();
		reader.setInputFile(iFileName.getText().toString());
		reader.initForLongRead();
		totalFRows = reader.getTotalRowsInFile();

		// Example: 1234 rows gives 2 full chunks and 234 left over. The chunks read 3..500 (when
		// startFrom is 3), then 500..1000, then 1000..1234.
		porcions = totalFRows / MAX_PORC;
		lastPorsTot = totalFRows % MAX_PORC;

		// With fewer than 500 rows, a single read runs from startFrom to the total row count, e.g.
		// rows 3..120 for 120 rows.
		if (porcions == 0) {
			rows = reader.readPorsion(startFrom, lastPorsTot, nCode, nBar, nName,
					nQty, nPrice, nSum);
			if (SearchBy == 0) {
				importByCode(rows);
			} else if (SearchBy == 1) {
				importByBar(rows);
			}

		} else {

			for (int i = 0; i < porcions; i++) {
				// прочитали и вернута матрица с нужными данными
				rows = reader.readPorsion(i * MAX_PORC + startFrom, i * MAX_PORC
						+ MAX_PORC, nCode, nBar, nName, nQty, nPrice, nSum);
				if (SearchBy == 0) {
					importByCode(rows);
				} else if (SearchBy == 1) {
					importByBar(rows);
				}
				// The start offset applies only to the first chunk; later chunks begin exactly at
				// their multiple of 500.
				startFrom = 0; // первая строка
			} // for

			// The remainder chunk starts at porcions * MAX_PORC with no start offset, so it
			// follows straight on from the last full chunk.
			if (lastPorsTot > 0) {
				rows = reader.readPorsion(porcions * MAX_PORC, porcions * MAX_PORC
						+ lastPorsTot, nCode, nBar, nName, nQty, nPrice, nSum);
				if (SearchBy == 0) {
					importByCode(rows);
				} else if (SearchBy == 1) {
					importByBar(rows);
				}

			} // if
		} // if

		// Reached after all chunks, even if some were rolled back, because exceptions are caught
		// inside the import methods; each rolled-back chunk has shown its error.
		setResult(RESULT_OK, inputIntent);
		finish();

	}

	public void importByCode(String[][] rows) {
		String workingCode;
		Cursor cur1;
		
		// One transaction covers one chunk. Any exception, including a price that Float.parseFloat
		// cannot read, skips setTransactionSuccessful and is shown. endTransaction then rolls back
		// the whole chunk, while chunks already imported stay committed.
		DBConnector.instance(this).getDB().beginTransaction();
		try {
			for (String[] currow : rows) {
				
				// Each row array is indexed as 0 code, 1 barcode, 2 name, 3 quantity, 4 price, 5
				// sum, matching the column order passed to readPorsion.
				workingCode = currow[0];
				if ((workingCode == null) || (workingCode.length() < 1)) {
					//пустой код. переход на новую строчку
					continue;
				}
				
				cur1 = DBConnector.instance(this).getGoodByCode(workingCode);
				
				
				
				// workingCode /\ = goods_code
				
				if (cur1.getCount() > 0) {
					// есть такой товар по коду. найден!
					cur1.close();
					
						// мы должны добавить штрихкод к этому товару
					if (hasBarCode && currow[1]!=null && currow[1].length()>0) {
						// An existing good found by code gets the row's barcode attached whenever
						// a barcode column is mapped and the cell is not empty.
						DBConnector.instance(this).newBarcode(workingCode, currow[1]);
					}
					// The same price from column 4 is passed for both the purchase and the sale
					// value; mustUpdZakup and mustUpdProd are passed along to choose which of them
					// apply.
					if (mustUpdPrice && currow[4]!=null && currow[4].length()>0) {
						DBConnector.instance(this).setNewGoodPrices(
								workingCode, mustUpdZakup, mustUpdProd,
								Float.parseFloat(currow[4]),
								Float.parseFloat(currow[4]));
					}
					DBConnector.instance(this).saveDocLine(setCVforDocLine(currow,
							workingCode), mFlagDvig);
					

				} else {
					cur1.close();
					// не нашли товар по коду, а что если по штрих коду???
					if (hasBarCode) {
						// может это штрихкод
						if (currow[1]!=null && currow[1].length()>0) {
							cur1 = DBConnector.instance(this).getGoodByBarcode(currow[1]);
							if (cur1.getCount() > 0) {
								//есть товар по этому штрихкоду
								cur1.moveToFirst();
								// A good found by barcode replaces workingCode with its own code
								// from the cursor's first column. The equals test below uses this
								// to tell the barcode match apart from the create-new case.
								workingCode = cur1.getString(0);
								cur1.close();
							} else {
								cur1.close();
							}
						}
						// A row whose code and barcode are both unknown is imported only when
						// creating goods is allowed and the row has a name. Otherwise the row is
						// skipped and no document line is written.
						if (!workingCode.equals(currow[0])) {
							// найден по штрихкоду: строка идет на этот товар
						} else if ((mustCreateGood)
								&& (currow[2]!=null && currow[2].length() > 0)) {
							// новый товар с кодом
							DBConnector.instance(this).insertGoodWithCode(
									setCVforNewWithCode(currow));
							// A newly created good keeps the row's code and also gets the row's
							// barcode attached, which may be an empty or null cell here.
							DBConnector.instance(this).newBarcode(workingCode, currow[1]);
						} else continue;
					} else {
						if ((mustCreateGood)
								&& (currow[2]!=null && currow[2].length() > 0)) {
							// новый товар с кодом
							DBConnector.instance(this).insertGoodWithCode(setCVforNewWithCode(currow));
						} else continue;
					}
					
					// Both the barcode match and the new-good cases fall through to here, so
					// prices are updated and the document line is written against workingCode.
					if (mustUpdPrice && currow[4]!=null && currow[4].length()>0) {
						DBConnector.instance(this).setNewGoodPrices(
								workingCode, mustUpdZakup, mustUpdProd,
								Float.parseFloat(currow[4]),
								Float.parseFloat(currow[4]));
					}

					DBConnector.instance(this).saveDocLine(
							setCVforDocLine(currow, workingCode), mFlagDvig);	

				}
			}
			DBConnector.instance(this).getDB().setTransactionSuccessful();
		} catch (Exception e) {
			Log.d("ERROR", e.toString());
			Toast.makeText(this, "Ошибка, часть строк не загружена: " + e.toString(), Toast.LENGTH_LONG).show();
		} finally {
			DBConnector.instance(this).getDB().endTransaction();
		}
	
	}

	/**
	 * Mirrors importByCode with the barcode as the primary key. Rows with an empty barcode are
	 * skipped before any lookup, and all rows of the chunk share one transaction that
	 * endTransaction rolls back on any exception.
	 */
	public void importByBar(String[][] rows) {
		String curBar, workingCode;
		Cursor cur1;
		
		DBConnector.instance(this).getDB().beginTransaction();
		try {

			for (String[] currow : rows) {
				
				curBar = currow[1];
				if ((curBar == null) || (curBar.length() < 1)) {
					//пустой штрихкод. переход на новую строчку
					continue;
				}
				
				cur1 = DBConnector.instance(this).getGoodByBarcode(currow[1]);
				
				
				
				
				if (cur1.getCount() > 0) {
					// есть такой товар по штрикоду. найден!
					cur1.moveToFirst();
					// The document line is booked against the code stored with the barcode, not
					// the code cell of the row.
					workingCode = cur1.getString(0);
					cur1.close();
						
					if (mustUpdPrice && currow[4]!=null && currow[4].length()>0) {
						DBConnector.instance(this).setNewGoodPrices(
								workingCode, mustUpdZakup, mustUpdProd,
								Float.parseFloat(currow[4]),
								Float.parseFloat(currow[4]));
					}

					DBConnector.instance(this).saveDocLine(
							setCVforDocLine(currow, workingCode), mFlagDvig);		

				} else {
					cur1.close();
					// не нашли по штрих коду, а что если по коду???
					if (hasCode) {
						// может это код
						workingCode = currow[0];
						if ((workingCode == null) || (workingCode.length() < 1)) {
							//пустой код. переход на новую строчку
							continue;
						}
						
						cur1 = DBConnector.instance(this).getGoodByCode(workingCode);
						if (cur1.getCount() > 0) {
							// есть такой товар по коду. найден!
							// мы должны добавить штрихкод к этому товару
							cur1.close();
							// A good found by code gets the row's barcode attached, so later
							// imports by barcode find it directly.
							DBConnector.instance(this).newBarcode(workingCode, currow[1]);
							if (mustUpdPrice && currow[4]!=null && currow[4].length()>0) {
								DBConnector.instance(this).setNewGoodPrices(
										workingCode, mustUpdZakup, mustUpdProd,
										Float.parseFloat(currow[4]),
										Float.parseFloat(currow[4]));
							}
							DBConnector.instance(this).saveDocLine(setCVforDocLine(currow,
									workingCode), mFlagDvig);
							
						} else {
							//не нашли по коду наверное НОВЫЙ ТОВАР с кодом и шрихкодом
							cur1.close();
							if ((mustCreateGood) && (currow[2]!=null && currow[2].length() > 0)){
								//новый товар
								
								DBConnector.instance(this).insertGoodWithCode(setCVforNewWithCode(currow));
								// The new good is created with the row's code and then given the
								// row's barcode before its document line is written.
								DBConnector.instance(this).newBarcode(workingCode, currow[1]);
								DBConnector.instance(this).saveDocLine(setCVforDocLine(currow,
										workingCode), mFlagDvig);
							} else continue;
							
						}
						
					} else {
						// Without a code column, a new good is stored with an empty code, and the
						// code returned by saveGood is what the document line refers to.
						if ((mustCreateGood) && (currow[2]!=null && currow[2].length() > 0)){
							// новый товар с штрихкодом
							workingCode = DBConnector.instance(this).saveGood(setCVforNewNOCode(currow));
							DBConnector.instance(this).saveDocLine(setCVforDocLine(currow,
									workingCode), mFlagDvig);
						}
							else continue;
					}

				}
			}
			DBConnector.instance(this).getDB().setTransactionSuccessful();
		} catch (Exception e) {
			Toast.makeText(this, "Ошибка, часть строк не загружена: " + e.toString(), Toast.LENGTH_LONG).show();
		} finally{
			DBConnector.instance(this).getDB().endTransaction();
		}
		

	}

	/**
	 * Builds the insert values for a new good. The name is also stored lower-cased in LNAME, and
	 * the row's price goes only into the column named by defPriceForNewGood. Balance and group
	 * start at "0".
	 */
	public ContentValues setCVforNewWithCode(String[] currow) {
		ContentValues cv = new ContentValues();
		cv.put("goods_code", currow[0]);
		cv.put("goods_name", currow[2]);
		cv.put("LNAME", currow[2].toLowerCase());
		
		if (defPriceForNewGood.equals("goods_price")) {
			cv.put("goods_price", currow[4]);
		} else {
			cv.put("goods_price", "0");
		}
		if (defPriceForNewGood.equals("goods_inputprice")) {
			cv.put("goods_inputprice", currow[4]);
		} else {
			cv.put("goods_inputprice", "0");
		}
		cv.put("goods_balance", "0");
		cv.put("goods_nomgrp", "0");
		return cv;		
	}
	
	/**
	 * Same as setCVforNewWithCode except goods_code is left empty; it is used only where no code
	 * column is mapped.
	 */
	public ContentValues setCVforNewNOCode(String[] currow) {
		ContentValues cv = new ContentValues();
		cv.put("goods_code", "");
		cv.put("goods_name", currow[2]);
		cv.put("LNAME", currow[2].toLowerCase());
		
		if (defPriceForNewGood.equals("goods_price")) {
			cv.put("goods_price", currow[4]);
		} else {
			cv.put("goods_price", "0");
		}
		if (defPriceForNewGood.equals("goods_inputprice")) {
			cv.put("goods_inputprice", currow[4]);
		} else {
			cv.put("goods_inputprice", "0");
		}
		cv.put("goods_balance", "0");
		cv.put("goods_nomgrp", "0");
		return cv;		
	}
	
	/**
	 * Builds one document line for mDocId. Quantity, price and sum are stored as the cell strings
	 * read from the file, and rowdocs_disk is always "0".
	 */
	public ContentValues setCVforDocLine(String[] currow, String goodsCode ) {
		ContentValues to_db = new ContentValues();
		to_db.put("rowdocs_docs_id", mDocId);
		to_db.put("row_goods_code", goodsCode);
		to_db.put("rowdocs_qty", currow[3]);
		to_db.put("rowdocs_price", currow[4]);
		to_db.put("rowdocs_sum", currow[5]);
		to_db.put("rowdocs_disk", "0");
		return to_db;		
	}
	
	/**
	 * Hands the current form string to DialogSaveNastr. On a RESULT_OK result with REQ_SAVE,
	 * onActivityResult does nothing more.
	 */
	public void saveNastr(View v) {
		Intent saveIntent = new Intent(this, DialogSaveNastr.class);
		saveIntent.putExtra("save", true);
		saveIntent.putExtra("dataToSave", getFormValues());
		startActivityForResult(saveIntent, REQ_SAVE);
	}

	/**
	 * Opens the same dialog in restore mode. The chosen settings come back in onActivityResult
	 * under "dataRestore".
	 */
	public void restoreNastr(View v) {
		Intent saveIntent = new Intent(this, DialogSaveNastr.class);
		saveIntent.putExtra("save", false);
		startActivityForResult(saveIntent, REQ_RESTORE);
		
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);

		if ((resultCode == RESULT_OK) && (requestCode == REQ_SAVE)) {
			return;
		} else if ((resultCode == RESULT_OK) && (requestCode == REQ_RESTORE)) {

				currentNastr = data.getStringExtra("dataRestore");
				// A restored string is applied only when it is non-null, longer than one character
				// and splits into at least 12 fields. The window title is then set to the returned
				// settings name.
				if (currentNastr != null && currentNastr.length() > 1){
					String[] arr = currentNastr.split(";");
					if (arr.length>=12){
						setFormsValues(arr);
						setTitle(data.getStringExtra("nameNastr"));
					} 
				}
				
		}

	}

	@Override
	protected void onResume() {
		super.onResume();
	}

}
