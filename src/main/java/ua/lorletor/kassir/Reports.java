/*
 * Builds sales, purchase, profit and inventory-discrepancy reports from DBConnector cursors, shows
 * them in a list and exports the current report to an .xls sheet that is handed to a send chooser.
 * A spinner picks the variant. Positions 0 to 2 query a date period set through FilterActivitu
 * under REQUEST_FILTER, and positions 3 to 5 query a pair of inventory IDs returned under
 * REQUEST_RASHOGDEN. makeReport runs the query and stores the rows in mCursor, plus the totals in
 * mCursorTotal for positions 0 to 2, then binds them through one of the initAdapter methods. The
 * export methods read mCursor, so a report must be built for the current variant before sending.
 * Cursors are closed when replaced in makeReport or in onDestroy.
 */
package ua.lorletor.kassir;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;

import jxl.write.WritableSheet;

import ua.lorletor.kassir.db.DBConnector;
import ua.lorletor.kassir.utils.DateHelper;

public class Reports extends Activity {
    /**
     * Rows of the report currently shown; the list adapter and every export method read it, and
     * makeReport closes it once a new report replaces it.
     */
    private Cursor mCursor;
    /**
     * Pair returned by the period queries: index 0 holds the rows and index 1 the totals, copied
     * into mCursor and mCursorTotal.
     */
    private Cursor[] mCursorArr;
    /**
     * Totals for period reports; inventory variants leave it untouched, so after one of them it
     * still belongs to the last period report.
     */
    private Cursor mCursorTotal;

    ListView reportListView;
    TextView mRepParams, mRepTotal;
    Spinner mRepVariant;
    /**
     * Spinner labels; their index is the variant number that every branch in this class tests, so
     * reordering them changes which query, adapter and export run.
     */
    String[] data = {"Продажи(Sale)",
    		         "Закупки(Purchase)",
    		         "Прибыль(Profit)",
    		         "Расхождения (Differences)", 
    		         "Недостачи", 
    		         "Излишки"};

    /**
     * Period bounds as text, from DateHelper at start or from the filter screen later; passed
     * unchanged to the period queries and into titles.
     */
    String dateBegin, dateEnd;
    private static final int REQUEST_FILTER = 1;
    private static final int REQUEST_RASHOGDEN = 2;
    /**
     * Zero means no inventory has been chosen; makeReport refuses variants 3 to 5 until both IDs
     * are nonzero.
     */
    long inventUchetID, inventFactID;
    String inventUchetTitle, inventFactTitle;
    
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.reports);
        
        // Holds two empty slots until a period query returns its own array, which replaces this
        // one.
        mCursorArr = new Cursor[2];       
        reportListView = (ListView) findViewById(R.id.reportsView);
        inventUchetID = 0L;
        inventFactID = 0L;
        
        // Both bounds start at today, so the first period report covers a single day.
        dateBegin = DateHelper.getNowFormatedDate();
        dateEnd = dateBegin;
        
        mRepTotal = (TextView) findViewById(R.id.repvalueTotal);
        mRepParams = (TextView) findViewById(R.id.rep_title_param);
        
        mRepVariant = (Spinner) findViewById(R.id.repvariant_spinner);
        // adapter
		ArrayAdapter<String> adapter = new ArrayAdapter<String>(this,
				android.R.layout.simple_spinner_item, data);
		adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        
        mRepVariant.setAdapter(adapter);
        mRepVariant.setPrompt("Выбор варианта"); 
        mRepVariant.setSelection(0);
        
        // Filled before the listener is attached so the parameter line is shown from the start.
        setTitleParams();

        mRepVariant.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id)
             {
            	// Switching the variant changes only the parameter line; the list keeps the old
            	// report until makeReport runs again.
            	setTitleParams();
             }
            
            public void onNothingSelected(AdapterView<?> parent) {
            }
        });
    }    
    
    public void setTitleParams(){
    	// Positions 0 to 2 are period reports; positions 3 to 5 list the chosen inventories.
    	if(mRepVariant.getSelectedItemPosition() <= 2)
    		mRepParams.setText("Период:" + dateBegin + " по " + dateEnd );
    	else
        if(mRepVariant.getSelectedItemPosition() >= 3){
        	// Until REQUEST_RASHOGDEN returns, both titles are null and string concatenation
        	// prints each of them as "null".
        	mRepParams.setText("Факт: "+ inventFactTitle + " Учет: "+inventUchetTitle);
    	    
        }
    }
    
    public String getRepNameToExcel(){
    	// Called only for positions 0 to 2, so the name always carries dateBegin and dateEnd; it
    	// serves both as the sheet title and in the mail subject.
    	return mRepVariant.getSelectedItem().toString() + " за период c " + dateBegin+" по "+ dateEnd;
    }    
    
    public void initAdapter(){
        // Binds TOVAR, QTY and SUM of each row to rep1, rep2 and rep3 of the reportitem layout.
        ListAdapter listAdapter = new ColoredCursorAdapter(this, R.layout.reportitem, mCursor, 
        		new String[] { "TOVAR", "QTY", "SUM" },
                new int[] { R.id.rep1, R.id.rep2, R.id.rep3 });
        reportListView.setAdapter(listAdapter);

        // The total is read from column index 3 of the first totals row; an empty totals cursor
        // shows 0.0 instead.
        if(mCursorTotal.moveToFirst())
         mRepTotal.setText(mCursorTotal.getString(3));
        else
    	 mRepTotal.setText("0.0");
    }
    public void initAdapterPribul(){
        ListAdapter listAdapter = new ColoredCursorAdapter(this, R.layout.reportitem, mCursor, 
        		new String[] { "TOVAR", "QTY", "SUM" },
                new int[] { R.id.rep1, R.id.rep2, R.id.rep3 });
        reportListView.setAdapter(listAdapter);
        // Same binding as initAdapter, but the profit total is read from column index 1 of the
        // totals row.
        if(mCursorTotal.moveToFirst())
            mRepTotal.setText(mCursorTotal.getString(1));
           else
       	    mRepTotal.setText("0.0");
    }
    public void initAdapterRashogd(){
        // Discrepancy rows show the counted quantity FACT and the difference RAZH in the places of
        // quantity and sum.
        ListAdapter listAdapter = new ColoredCursorAdapter(this, R.layout.reportitem, mCursor, 
        		new String[] { "TOVAR", "FACT", "RAZH"},
                new int[] { R.id.rep1, R.id.rep2, R.id.rep3});
        reportListView.setAdapter(listAdapter);
        // итогов нет
        mRepTotal.setText("0.0");
     	    
    }  
    public void initAdapterNedost(){
        // Shortages and surpluses share this four-column layout: name, difference, price and the
        // difference sum SUMRAS.
        ListAdapter listAdapter = new ColoredCursorAdapter(this, R.layout.reportitemuni,
        		mCursor, 
        		new String[] { "TOVAR", "RAZH", "PRICE","SUMRAS"},
                new int[] { R.id.rep1, R.id.rep2, R.id.rep3, R.id.rep4});
        reportListView.setAdapter(listAdapter);
        // итогов нет
        mRepTotal.setText("0.0");
     	    
    }      
    
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Each request code updates only its own parameters, and the intent is read only on
        // RESULT_OK, so a cancelled screen leaves them as they were. onResume runs after this
        // callback and redraws the parameter line.
        switch (requestCode) {
        case REQUEST_FILTER:
            if (resultCode == Activity.RESULT_OK) {
                dateBegin = data.getStringExtra("date1");
                dateEnd = data.getStringExtra("date2");
            } 
            break;
        case REQUEST_RASHOGDEN:
        	if (resultCode == Activity.RESULT_OK){
        		 // A missing extra falls back to 0, which makeReport treats as not chosen.
        		 inventUchetID = data.getLongExtra("inventUchetID", 0);
        		 inventFactID = data.getLongExtra("inventFactID", 0);
        		 inventUchetTitle = data.getStringExtra("uchetInvTitle");
        		 inventFactTitle = data.getStringExtra("factInvTitle");
        	 }
        	break;
        
        }
    }    
    
    public void makeReport(View v){
     // the cursors of the report shown so far; closed below once a new report replaces them
     Cursor oldCursor = mCursor, oldTotal = mCursorTotal;
     if(mRepVariant.getSelectedItemPosition() == 0){
    	mCursorArr = DBConnector.instance(this).ProdagiZakupkiTovara(dateBegin, dateEnd,-1);
    	mCursor = mCursorArr[0];
    	mCursorTotal = mCursorArr[1];
    	initAdapter();
    }
      else
      if(mRepVariant.getSelectedItemPosition() == 1){
      mCursorArr = DBConnector.instance(this).ProdagiZakupkiTovara(dateBegin, dateEnd,1);
   	  mCursor = mCursorArr[0];
   	  mCursorTotal = mCursorArr[1];
   	  initAdapter();
       }
      else
      if(mRepVariant.getSelectedItemPosition() == 2){
          // Profit uses its own query but returns the same two-cursor array.
          mCursorArr = DBConnector.instance(this).Pribil(dateBegin, dateEnd);
       	  mCursor = mCursorArr[0];
       	  mCursorTotal = mCursorArr[1];
       	  initAdapterPribul();
      }else
       if(mRepVariant.getSelectedItemPosition() == 3){
        // Inventory variants need both IDs; otherwise a toast is shown and mCursor keeps the
        // previous report.
        if(inventFactID != 0 && inventUchetID!=0){	   
          // Only the row cursor is replaced here; no totals cursor is queried for the inventory
          // variants.
          mCursor = DBConnector.instance(this).RashogdeniaInv(inventUchetID, inventFactID);
       	  initAdapterRashogd();
        }
        else
          Toast.makeText(this, "Не указаны  инвентаризации !", Toast.LENGTH_SHORT).show();	 
       	   
       } else
       if(mRepVariant.getSelectedItemPosition() == 4){
    	 if(inventFactID != 0 && inventUchetID!=0){
    	  mCursor = DBConnector.instance(this).RashogdeniaInvNedost(inventUchetID, inventFactID);
        	  initAdapterNedost();
         }
        else
            Toast.makeText(this, "Не указаны  инвентаризации !", Toast.LENGTH_SHORT).show();	       
       } else 
       if(mRepVariant.getSelectedItemPosition() == 5){
      	 if(inventFactID != 0 && inventUchetID!=0){
      	  mCursor = DBConnector.instance(this).RashogdeniaInvIzlish(inventUchetID, inventFactID);
          	  // Surpluses reuse the shortage adapter because their rows carry the same columns.
          	  initAdapterNedost();
       	}
        else
            Toast.makeText(this, "Не указаны  инвентаризации !", Toast.LENGTH_SHORT).show();	 
       	   	     	   
      }
     // The identity checks keep a cursor that is still bound from being closed: when the IDs are
     // missing mCursor is unchanged, so oldCursor equals it and stays open, and mCursorTotal stays
     // open after any inventory report.
     if (oldCursor != null && oldCursor != mCursor) oldCursor.close();
     if (oldTotal != null && oldTotal != mCursorTotal) oldTotal.close();
    }
    
    public void showRepMenudDlg(View v) {
    	// Item 0 opens the filter screen, item 1 exports the current report and sends it.
    	CharSequence[] itemsMenu = {getString(R.string.prefs), getString(R.string.act_send)};

    	AlertDialog.Builder builder = new AlertDialog.Builder(this);
    	builder.setTitle(getString(R.string.dlg_chooseAction));
    	builder.setItems(itemsMenu, new DialogInterface.OnClickListener() {
    	    public void onClick(DialogInterface dialog, int item) {
    	    	if(item == 0){ // вызов фильтра
    	    		Intent intent = new Intent(getBaseContext(), FilterActivitu.class);
    	    		// Period variants pass the current dates so the filter starts from them; new
    	    		// dates return under REQUEST_FILTER.
    	    		if(mRepVariant.getSelectedItemPosition() <= 2 ){
    	    		 intent.putExtra("date1", dateBegin);
    	    		 intent.putExtra("date2", dateEnd);
    	    		 intent.putExtra("variant",mRepVariant.getSelectedItem().toString());
    	    		 startActivityForResult(intent, REQUEST_FILTER);
    	    		}
    	    		else
    	    			if(mRepVariant.getSelectedItemPosition() >= 3){
    	    				// Inventory variants pass only the isinvent flag and expect both IDs
    	    				// and titles back under REQUEST_RASHOGDEN.
    	    				intent.putExtra("isinvent", true);
        				  intent.putExtra("variant",mRepVariant.getSelectedItem().toString());
        				  startActivityForResult(intent, REQUEST_RASHOGDEN);
    				  }
    	    		
    	    	}else
    	    	if(item ==1) { // отправка на "email", не обязательно он мыло	    		
					// Default recipient from preferences; empty when none has been set.
					String klMail = PreferenceManager.getDefaultSharedPreferences(getApplicationContext()).getString("defemail", "");

					String pathToF;					

					// Sales and purchases share exportToExcel and therefore the sales layout
					// written by writeSales.
					if(mRepVariant.getSelectedItemPosition() <= 1){
					  pathToF = exportToExcel(getRepNameToExcel());
					  Intent sendIntent = getSendAttachXlsIntent(pathToF, klMail, getRepNameToExcel());
					  startActivity(Intent.createChooser(sendIntent, getString(R.string.dlg_chooseAction)));					  
					}
					else 
					if(mRepVariant.getSelectedItemPosition() == 2) {
					  pathToF = exportToExcelPribil(getRepNameToExcel());
					  Intent sendIntent = getSendAttachXlsIntent(pathToF, klMail, getRepNameToExcel());
					  startActivity(Intent.createChooser(sendIntent, getString(R.string.dlg_chooseAction)));						  
					}
					else 
					if(mRepVariant.getSelectedItemPosition() == 3) {// расхождения
					  // Inventory sheets take their title from the parameter line, which names
					  // both inventories.
					  pathToF = exportToExcelRash("Расхождения: "+mRepParams.getText().toString());
					  Intent sendIntent = getSendAttachXlsIntent(pathToF, klMail,"Расхождения: "+mRepParams.getText().toString());
					  startActivity(Intent.createChooser(sendIntent, getString(R.string.dlg_chooseAction)));							 
					}else 
					if(mRepVariant.getSelectedItemPosition() == 4) {// недостачи
					  pathToF = exportToExcelNedostachi("Недостачи: "+mRepParams.getText().toString());
					  Intent sendIntent = getSendAttachXlsIntent(pathToF, klMail,"Недостачи: "+mRepParams.getText().toString());
					  startActivity(Intent.createChooser(sendIntent, getString(R.string.dlg_chooseAction)));							 
					}else 
					if(mRepVariant.getSelectedItemPosition() == 5) {// излишки
					  pathToF = exportToExcelIzlish("Излишки: "+mRepParams.getText().toString());
					  Intent sendIntent = getSendAttachXlsIntent(pathToF, klMail,"Излишки: "+mRepParams.getText().toString());
					  startActivity(Intent.createChooser(sendIntent, getString(R.string.dlg_chooseAction)));							 
					}
    	         }    		
    	    }
    	});
    	AlertDialog alert = builder.create();
    	alert.show();     
    }    
    
    public String exportToExcelIzlish(String repName){

    	  // Writes the rows of mCursor as a surplus sheet to 89Account/reports/izlishki.xls and
    	  // returns that path, or an empty string when the folder is missing or writing fails.
    	  WriteExcel docSheet = new WriteExcel();
    	  
    	  
    	  String path = Environment.getExternalStorageDirectory().getPath();
    	  path += "/89Account/reports/";
    	  File dir = new File(path);
    	  // mkdirs returns false when the folder already exists, so the exists check below decides
    	  // instead of its result.
    	  dir.mkdirs();
    	  String docPath = "";

    	  if(!dir.exists()){
    		  Toast toast = Toast.makeText(this, "Каталог 89Account/reports не существует на карте", Toast.LENGTH_LONG);
    		  toast.show(); 
    		  return docPath;
    	  }
    	  
    	  // The file name is fixed, so each surplus export replaces the previous file.
    	  docPath += path +"izlishki"+".xls";
    	  
    	  try{ 
    			docSheet.setOutputFile(docPath);
    			WritableSheet excelSheet = docSheet.init("Test");
    			int row = 0, col = 0;
    			
    			// The title goes at row 0, column 2; the header is row 2 and data starts at row 3.
    			docSheet.addlabelNoBorder(excelSheet, 2, row, repName);
                
    			row = 2;
    			col = 1;
    			// setDoubleHeight is applied to the title row here and to long-named data rows
    			// below.
    			docSheet.setDoubleHeight(0);    		
    			// шапка
    			docSheet.addLabel(excelSheet, col, row, "Код");
    			docSheet.addLabel(excelSheet, col+1, row, "Наименование");
    			docSheet.addLabel(excelSheet, col+1+1, row, "К-во");
    			docSheet.addLabel(excelSheet, col+1+1+1, row, "Цена");
    			docSheet.addLabel(excelSheet, col+1+1+1+1, row, "Сумма");
    			row++; // один раз переведем на след строку
    			col = 2; // колонка наименования
    			// On an empty cursor moveToFirst leaves it after the last row, so the loop is
    			// skipped and only the title and header are written.
    			mCursor.moveToFirst();  		
    			while (!mCursor.isAfterLast()){   			  
    				// CODE TOVAR SUMRAS RAZH PRICE
    				String code = mCursor.getString(mCursor.getColumnIndex("CODE"));
    				docSheet.addLabel(excelSheet, 1, row, code);

    				String tovar = mCursor.getString(mCursor.getColumnIndex("TOVAR"));
    				docSheet.addLabel(excelSheet, col, row, tovar);
    				
    				// Numbers are read with getFloat and widened to double, so they carry float
    				// precision.
    				double razh =  mCursor.getFloat(mCursor.getColumnIndex("RAZH")); 
    				docSheet.addNumber3(excelSheet, col+1, row, razh);
    				double price = mCursor.getFloat(mCursor.getColumnIndex("PRICE"));
    				docSheet.addNumber2(excelSheet, col+1+1, row, price);
    				double sumRas = mCursor.getFloat(mCursor.getColumnIndex("SUMRAS"));
    				docSheet.addNumber2(excelSheet, col+1+1+1, row, sumRas);

    				// A name longer than 30 characters gets setDoubleHeight on its row, e.g. a
    				// 31-character name on data row 3 marks row 3.
    				if(tovar.length() > 30)
    					docSheet.setDoubleHeight(row);
    				
    				row++;
    				mCursor.moveToNext();
    			}
    			// The sheet is finished only by close; an exception before it jumps to the catch
    			// and clears the path.
    			docSheet.close();

        	  
    	  } catch(Exception e){
    		  // Any failure, including a cursor from another variant whose columns differ, yields
    		  // an empty path that the caller still passes on.
    		  docPath = "";
    		  e.printStackTrace();
    	  }
    	  
    	return docPath;  	
    }    
    
    public String exportToExcelNedostachi(String repName){

  	  // Same layout as exportToExcelIzlish, written to 89Account/reports/nedostacha.xls with the
  	  // shortage title passed in.
  	  WriteExcel docSheet = new WriteExcel();
  	  
  	  
  	  String path = Environment.getExternalStorageDirectory().getPath();
  	  path += "/89Account/reports/";
  	  File dir = new File(path);
  	  dir.mkdirs();
  	  String docPath = "";

  	  if(!dir.exists()){
  		  Toast toast = Toast.makeText(this, "Каталог 89Account/reports не существует на карте", Toast.LENGTH_LONG);
  		  toast.show(); 
  		  return docPath;
  	  }
  	  
  	  // Fixed name, so each shortage export overwrites the last one.
  	  docPath += path +"nedostacha"+".xls";
  	  
  	  try{ 
  			docSheet.setOutputFile(docPath);
  			WritableSheet excelSheet = docSheet.init("Test");
  			int row = 0, col = 0;
  			
  			docSheet.addlabelNoBorder(excelSheet, 2, row, repName);
              
  			row = 2;
  			col = 1;
  			docSheet.setDoubleHeight(0);    		
  			// шапка
  			docSheet.addLabel(excelSheet, col, row, "Код");
  			docSheet.addLabel(excelSheet, col+1, row, "Наименование");
  			docSheet.addLabel(excelSheet, col+1+1, row, "К-во");
  			docSheet.addLabel(excelSheet, col+1+1+1, row, "Цена");
  			docSheet.addLabel(excelSheet, col+1+1+1+1, row, "Сумма");
  			row++; // один раз переведем на след строку
  			col = 2; // колонка наименования
  			// Reads the current mCursor, so the shortage report must have been built by makeReport
  			// first.
  			mCursor.moveToFirst();  		
  			while (!mCursor.isAfterLast()){   			  
  				// CODE TOVAR SUMRAS RAZH PRICE
  				String code = mCursor.getString(mCursor.getColumnIndex("CODE"));
  				docSheet.addLabel(excelSheet, 1, row, code);

  				String tovar = mCursor.getString(mCursor.getColumnIndex("TOVAR"));
  				docSheet.addLabel(excelSheet, col, row, tovar);
  				
  				double razh =  mCursor.getFloat(mCursor.getColumnIndex("RAZH")); 
  				docSheet.addNumber3(excelSheet, col+1, row, razh);
  				double price = mCursor.getFloat(mCursor.getColumnIndex("PRICE"));
  				docSheet.addNumber2(excelSheet, col+1+1, row, price);
  				double sumRas = mCursor.getFloat(mCursor.getColumnIndex("SUMRAS"));
  				docSheet.addNumber2(excelSheet, col+1+1+1, row, sumRas);

  				if(tovar.length() > 30)
  					docSheet.setDoubleHeight(row);
  				
  				row++;
  				mCursor.moveToNext();
  			}
  			// close ends the write; failures above clear docPath in the catch.
  			docSheet.close();

      	  
  	  } catch(Exception e){
  		  docPath = "";
  		  e.printStackTrace();
  	  }
  	  
  	return docPath;  	
  }    
    
    public String exportToExcelRash(String repName){

    	  // Writes the discrepancy sheet with code, name, FACT and RAZH to 89Account/tmprep.xls,
    	  // the same file the sales and profit exports use, so each overwrites the others.
    	  WriteExcel docSheet = new WriteExcel();
    	  
    	  
    	  String path = Environment.getExternalStorageDirectory().getPath();
    	  path += "/89Account/";
    	  File dir = new File(path);
    	  // As in the other exports, the exists check below decides whether the folder is usable.
    	  dir.mkdirs();
    	  String docPath = "";

    	  if(!dir.exists()){
    		  Toast toast = Toast.makeText(this, "Каталог 89Account не существует на карте", Toast.LENGTH_LONG);
    		  toast.show(); 
    		  return docPath;
    	  }
    	  
    	  docPath += path +"tmprep"+".xls";
    	  
    	  try{ 
    			docSheet.setOutputFile(docPath);
    			WritableSheet excelSheet = docSheet.init("Test");
    			int row = 0, col = 0;
    			
    			docSheet.addlabelNoBorder(excelSheet, 2, row, repName);
                
    			row = 2;
    			col = 1;
    			docSheet.setDoubleHeight(0);    		
    			// шапка
    			docSheet.addLabel(excelSheet, col, row, "Код");
    			docSheet.addLabel(excelSheet, col+1, row, "Наименование товара");
    			docSheet.addLabel(excelSheet, col+1+1, row, "Факт");
    			docSheet.addLabel(excelSheet, col+1+1+1, row, "(+/-)");
    			row++; // один раз переведем на след строку
    			col = 2; // колонка наименования
    			// Expects CODE, TOVAR, FACT and RAZH in the current cursor; a missing column
    			// throws and empties the path.
    			mCursor.moveToFirst();  		
    			while (!mCursor.isAfterLast()){   			  
    				// CODE TOVAR FACT RAZH
    				String code = mCursor.getString(mCursor.getColumnIndex("CODE"));
    				docSheet.addLabel(excelSheet, 1, row, code);

    				String tovar = mCursor.getString(mCursor.getColumnIndex("TOVAR"));
    				docSheet.addLabel(excelSheet, col, row, tovar);
    				
    				double fact =  mCursor.getFloat(mCursor.getColumnIndex("FACT")); 
    				// Both quantities use addNumber3, while money columns in the other sheets use
    				// addNumber2.
    				docSheet.addNumber3(excelSheet, col+1, row, fact);
    				double razh = mCursor.getFloat(mCursor.getColumnIndex("RAZH"));
    				docSheet.addNumber3(excelSheet, col+1+1, row, razh);

    				if(tovar.length() > 30)
    					docSheet.setDoubleHeight(row);
    				
    				row++;
    				mCursor.moveToNext();
    			}
    			// No total row is written for discrepancies.
    			docSheet.close();

        	  
    	  } catch(Exception e){
    		  docPath = "";
    		  e.printStackTrace();
    	  }
    	  
    	return docPath;  	
    }    
    
    public String exportToExcel(String repName){

    	  // Prepares the folder and the fixed tmprep.xls path, then delegates the whole sheet to
    	  // writeSales; returns the path, or an empty string on a missing folder or any failure.
    	  WriteExcel docSheet = new WriteExcel();
    	  
    	  
    	  String path = Environment.getExternalStorageDirectory().getPath();
    	  path += "/89Account/";
    	  File dir = new File(path);
    	  dir.mkdirs();
    	  String docPath = "";

    	  if(!dir.exists()){
    		  Toast toast = Toast.makeText(this, "Каталог 89Account не существует на карте", Toast.LENGTH_LONG);
    		  toast.show(); 
    		  return docPath;
    	  }
    	  
    	  docPath += path +"tmprep"+".xls";
    	  
    	  try{ 
    			docSheet.setOutputFile(docPath);
    			// writeSales closes the writer itself, so nothing else is written to docSheet
    			// afterwards.
    			writeSales(docSheet, mCursor, repName);
    	  } catch(Exception e){
    		  docPath = "";
    		  e.printStackTrace();
    	  }
    	  
    	return docPath;  	
    }

    // the sales sheet; the scheduled sales report (StaticReports.Prodagi) writes it too
    public static void writeSales(WriteExcel docSheet, Cursor mCursor, String repName) throws Exception {
    			// Expects the writer to have its output file set already; it writes one sheet and
    			// closes it, so the WriteExcel is not reusable after the call.
    			WritableSheet excelSheet = docSheet.init("Test");
    			int row = 0, col = 0;
    			
    			docSheet.addlabelNoBorder(excelSheet, 2, row, repName);
                
    			row = 2;
    			col = 1;
    			docSheet.setDoubleHeight(0);    		
    			// шапка
    			docSheet.addLabelCenter(excelSheet, col, row, "Код");
    			docSheet.addLabelCenter(excelSheet, col+1, row, "Наименование товара");
    			docSheet.addLabelCenter(excelSheet, col+1+1, row, "Кол-во");
    			docSheet.addLabelCenter(excelSheet, col+1+1+1, row, "Сумма");
    			docSheet.addLabelCenter(excelSheet, col+1+1+1+1, row, "Скидка");
    			row++; // один раз переведем на след строку
    			col = 2; // колонка наименования
    			mCursor.moveToFirst();  		
    			
    			// Running totals over all rows, kept separately for SUM and DISC.
    			double totDiskount = 0d;
    			double sumNoDiskount = 0d;
    			
    			while (!mCursor.isAfterLast()){   			  
    				// CODE TOVAR QTY SUM DISC
    				String code = mCursor.getString(mCursor.getColumnIndex("CODE"));
    				docSheet.addLabel(excelSheet, 1, row, code);

    				String tovar = mCursor.getString(mCursor.getColumnIndex("TOVAR"));
    				docSheet.addLabel(excelSheet, col, row, tovar);
    				
    				double qty =  mCursor.getFloat(mCursor.getColumnIndex("QTY")); 
    				docSheet.addNumber3(excelSheet, col+1, row, qty);
    				double sum = mCursor.getFloat(mCursor.getColumnIndex("SUM"));
    				docSheet.addNumber2(excelSheet, col+1+1, row, sum);
    				// Example: rows with SUM 100 and 50 and DISC 5 and 0 give a total row of 150
    				// and 5.
    				sumNoDiskount += sum;
    				double disc = mCursor.getFloat(mCursor.getColumnIndex("DISC"));
    				totDiskount += disc;
    				docSheet.addNumber2(excelSheet, col+1+1+1, row, disc);

    				if(tovar.length() > 30)
    					docSheet.setDoubleHeight(row);
    				
    				row++;
    				mCursor.moveToNext();
    			}
    			// итог
    			docSheet.addlabelNoBorder(excelSheet, col+1, row, "Итого");
    			docSheet.addNumber2Total(excelSheet, col+1+1, row, sumNoDiskount);
    			docSheet.addNumber2Total(excelSheet, col+1+1+1, row, totDiskount);

    			docSheet.close();
    }
    
    public String exportToExcelPribil(String repName){

  	  // Profit sheet with code, name, QTY and SUM per row and a total row of SUM; written to the
  	  // shared tmprep.xls.
  	  WriteExcel docSheet = new WriteExcel();
  	  
  	  
  	  String path = Environment.getExternalStorageDirectory().getPath();
  	  path += "/89Account/";
  	  File dir = new File(path);
  	  dir.mkdirs();
  	  String docPath = "";

  	  if(!dir.exists()){
  		  Toast toast = Toast.makeText(this, "Каталог 89Account не существует на карте", Toast.LENGTH_LONG);
  		  toast.show(); 
  		  return docPath;
  	  }
  	  
  	  docPath += path +"tmprep"+".xls";
  	  
  	  try{ 
  			docSheet.setOutputFile(docPath);
  			WritableSheet excelSheet = docSheet.init("Test");
  			int row = 0, col = 0;
  			
  			docSheet.addlabelNoBorder(excelSheet, 2, row, repName);
              
  			row = 2;
  			col = 1;
  			docSheet.setDoubleHeight(0);    		
  			// шапка
  			docSheet.addLabelCenter(excelSheet, col, row, "Код");
  			docSheet.addLabelCenter(excelSheet, col+1, row, "Наименование товара");
  			docSheet.addLabelCenter(excelSheet, col+1+1, row, "Кол-во");
  			docSheet.addLabelCenter(excelSheet, col+1+1+1, row, "Прибыль");
  			row++; // один раз переведем на след строку
  			col = 2; // колонка наименования
  			// Expects CODE, TOVAR, QTY and SUM, the columns of the profit cursor built by
  			// makeReport.
  			mCursor.moveToFirst();  		
  			
  			double totalSumPrib = 0d;
  			
  			while (!mCursor.isAfterLast()){   			  
  				// CODE TOVAR QTY SUM
  				String code = mCursor.getString(mCursor.getColumnIndex("CODE"));
  				docSheet.addLabel(excelSheet, 1, row, code);

  				String tovar = mCursor.getString(mCursor.getColumnIndex("TOVAR"));
  				docSheet.addLabel(excelSheet, col, row, tovar);
  				
  				double qty =  mCursor.getFloat(mCursor.getColumnIndex("QTY")); 
  				docSheet.addNumber3(excelSheet, col+1, row, qty);
  				double sum = mCursor.getFloat(mCursor.getColumnIndex("SUM"));
  				docSheet.addNumber2(excelSheet, col+1+1, row, sum);
  				// Example: row profits of 30 and -10 give a total of 20, negative rows reduce the
  				// sum.
  				totalSumPrib += sum;

  				if(tovar.length() > 30)
  					docSheet.setDoubleHeight(row);
  				
  				row++;
  				mCursor.moveToNext();
  			}
  			// итог
  			docSheet.addlabelNoBorder(excelSheet, col+1, row, "Итого");
  			// The total goes under the profit column, one row below the last data row.
  			docSheet.addNumber2Total(excelSheet, col+1+1, row, totalSumPrib);

  			docSheet.close();

      	  
  	  } catch(Exception e){
  		  docPath = "";
  		  e.printStackTrace();
  	  }
  	  
  	return docPath;  	
  }    
    
    private Intent getSendAttachXlsIntent(String filePath, String mTo, String repName){
		// File URI of the exported path; with an empty path it points at an empty file name.
		Uri uri = Uri.fromFile(new File(filePath));
		Intent sendIntent = new Intent(Intent.ACTION_SEND);  
		// EXTRA_EMAIL takes an array of addresses; here it holds the single preference value,
		// possibly empty.
		sendIntent.putExtra(Intent.EXTRA_EMAIL, new String[]{mTo});		  
		// Subject is the app name, a semicolon, then the report name.
		sendIntent.putExtra(Intent.EXTRA_SUBJECT, getString(R.string.app_name) + ";" + repName);
		sendIntent.putExtra(Intent.EXTRA_TEXT, "");
		sendIntent.putExtra(Intent.EXTRA_STREAM, uri);
		// The .xls MIME type lets the chooser offer apps that accept such attachments.
		sendIntent.setType("application/vnd.ms-excel");
    	
		return sendIntent;    	
    }
    
    
    @Override
    protected void onResume() {
    	super.onResume();
    	// Redraws the parameter line after returning from the filter screen, whose results
    	// onActivityResult has already stored.
    	setTitleParams();
    }
    
    @Override
    protected void onDestroy() {
    	super.onDestroy();
    	// Closes whichever cursors are still held; replaced ones were already closed in
    	// makeReport.
    	if (mCursor != null) mCursor.close();
    	if (mCursorTotal != null) mCursorTotal.close();
    }
    
}
