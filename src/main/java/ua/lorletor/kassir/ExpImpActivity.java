/*
 * Runs the app's data exchange screen. It imports a goods base from a semicolon-separated text
 * file, can fetch that file from a server first, exports each document to spreadsheet or text
 * files, and backs up, restores and sends the SQLite database. Long jobs run on plain worker
 * threads that report back through the handler field: values 0 to 100 set the progress bar, 101
 * and 102 end an import or export, and a message carrying text ends the job with a toast. The
 * server path chains its steps: the download writes importbase.txt, then posts through
 * mHandlerImportBase to the main thread, which starts the same import used for local files. Files
 * are read and written under 89Account on external storage, backups under 89Account/Backup.
 */
package ua.lorletor.kassir;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.DialogInterface.OnClickListener;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.view.View;
import android.widget.ProgressBar;
import android.widget.Toast;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.nio.channels.FileChannel;
import java.util.ArrayList;
import java.util.List;

import javax.mail.MessagingException;

import jxl.write.WritableSheet;

import org.apache.http.HttpHost;
import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.conn.params.ConnRoutePNames;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;

import ua.lorletor.kassir.db.DBConnector;
import ua.lorletor.kassir.dropbox.Auth;
import ua.lorletor.kassir.mail.EmailManager;
import ua.lorletor.kassir.tasks.TasksListsActivity;
import ua.lorletor.kassir.utils.DateHelper;
import ua.lorletor.kassir.utils.lic;

public class ExpImpActivity extends Activity {
	/**
	 * Default shared preferences, set in onCreate; read only for the server URL under key
	 * excgoodurl.
	 */
	private SharedPreferences prefs;

	/**
	 * Created on the main thread by runDownloadGoods just before the download thread starts, so
	 * the Runnables the worker posts to it run on the main thread, where runImportGoods may touch
	 * mProgress.
	 */
	private Handler mHandlerImportBase;
	/**
	 * Made visible when an import or export starts and hidden again by handler on a completion
	 * code or a text message.
	 */
	private ProgressBar mProgress;


	/**
	 * Body of the last server reply; reset before each request and read afterwards to fill
	 * importbase.txt.
	 */
	private String htmlServerResp = "";

	@Override	
	protected void onCreate(Bundle savedInstanceState) {		
		super.onCreate(savedInstanceState);
		prefs = PreferenceManager.getDefaultSharedPreferences(this);		
		setContentView(R.layout.expimp);
		mProgress = (ProgressBar) findViewById(R.id.progressBarExpImp);

	}

	/**
	 * Ok starts the import of the local file import.txt, and Help opens its help page.
	 */
	public void btnImportGoodsTxt(View v){
		AlertDialog.Builder b = new AlertDialog.Builder(this)
		.setMessage("Обновить базу товаров ?")
		.setPositiveButton("Ok", new OnClickListener() {
			public void onClick(DialogInterface dialog, int whichButton) {
				runImportGoods(true);
			}
		})
		.setNegativeButton("Cancel", new OnClickListener() {
			public void onClick(DialogInterface dialog, int whichButton) {
				// Do nothing.
			}
		}).setNeutralButton("Help", new OnClickListener() {
			public void onClick(DialogInterface dialog, int whichButton) {
				helpImportGoods();
			}
		});
		AlertDialog dialog = b.create();
		dialog.show();
	}

	/**
	 * Shows the progress bar on the calling thread, which must be the main thread, then imports on
	 * a new thread. mFromLocal true reads import.txt; false reads importbase.txt, written by
	 * downloadGoodsFromSever.
	 */
	private void runImportGoods(final Boolean mFromLocal){
		mProgress.setVisibility(View.VISIBLE);
		Thread thread = new Thread(new Runnable() {
			@Override
			public void run() {
				// The worker gets a Looper so code on it that needs one can create handlers.
				// Calling quit before loop makes loop return at once, so the thread ends after the
				// import.
				Looper.prepare();
				ImportGoods(mFromLocal);
				Looper.myLooper().quit();
				Looper.loop();
			}
		});
		thread.start();
	}


	/**
	 * Reads the chosen file from 89Account. The first line is skipped and the second gives the
	 * expected record count. Each later line is split on semicolons and handed to
	 * ExchangeAdapter.insertData in batches of 500. Every line read sends a percent to handler,
	 * and reaching the end sends 101. A missing file sends a text message; read errors end the
	 * thread without sending anything.
	 */
	private void ImportGoods(Boolean mFromLocal) {
		FileInputStream fileIS;

		String mFileName = "";
		if (mFromLocal){
			mFileName = "import.txt";
		}else{
			mFileName = "importbase.txt";
		}



		int counter = 0;
		int totalDownloaded = 0;
		List<String[]> dataList = new ArrayList<String[]>();
		try{			
			File dir = new File(Environment.getExternalStorageDirectory().getPath() + "/89Account/");
			dir.mkdirs();
			// The missing-directory message is sent but the method goes on; the file check below
			// then finds no file, reports it and returns.
			if (!dir.exists()){
				handler.obtainMessage(0, "Каталог " + "89Account" + " не существует на карте").sendToTarget();
			}

			File f= new File(dir, mFileName);
			if (!f.exists()){
				handler.obtainMessage(0, "файл " + mFileName + " не найден в папке "+ "89Account").sendToTarget();
				
				return;
			}
			
			ExchangeAdapter adapter_loader;
			adapter_loader = new ExchangeAdapter(DBConnector.instance(this).getDB());

			fileIS = new FileInputStream(f);
			BufferedReader buf = new BufferedReader(new InputStreamReader(fileIS));
			String readString = buf.readLine();
			if (readString != null) {
				// the second line holds the expected number of records
				readString = buf.readLine();
				if (readString != null) {
					// Fallback used when the second line is not a number, so progress still has a
					// divisor.
					long count_f = 1000;
					try{
						count_f = Long.parseLong(readString.trim());
					} catch(NumberFormatException nfe) {  
					}
					
					while ((readString = buf.readLine()) != null) {
						// Fields are not checked here. split drops trailing empty fields, so
						// "a;b;;" gives an array of two items.
						String[] item = readString.split(";");
						dataList.add(item);
						counter++;
						totalDownloaded++;
						// Example: 1,234 records are flushed at 500 and 1,000, and the remaining
						// 234 go in the call after the loop.
						if (counter == 500){
							adapter_loader.insertData(dataList);
							counter = 0;
							dataList.clear();
						}
						// Percent of the expected count: with count_f 2000, the 500th record gives
						// 500/2000*100 = 25. A count below the real number of lines gives values
						// above 100.
						int percent = (int) ((float) totalDownloaded/count_f *100);	    		
						handler.sendEmptyMessage(percent);		    		
					}
					if (counter > 0){
						adapter_loader.insertData(dataList);
						dataList.clear();
					}
					// 101 tells handler the import is complete; it is also sent for files with
					// fewer than three lines.
					handler.sendEmptyMessage(101);
				}else{
					handler.sendEmptyMessage(101);
				}
			}else{
				handler.sendEmptyMessage(101);
			}			
			fileIS.close();

		}catch(FileNotFoundException e){
			return;		
		} catch (IOException e) {
			return;
		}
	}

	/**
	 * Opens HelpActivity with the extra helpFile naming the help text to show.
	 */
	private void helpImportGoods() {
		Intent intent = new Intent(this, HelpActivity.class);
		intent.putExtra("helpFile", "import");
		startActivity(intent);
	}

	private void helpImportGoodsServ() {
		Intent intent = new Intent(this, HelpActivity.class);
		intent.putExtra("helpFile", "importFromServer");
		startActivity(intent);
	}

	/**
	 * Ok starts the network check and the download; Help opens the server-import help page.
	 */
	public void btnImportGoodsServer(View v){
		AlertDialog.Builder b = new AlertDialog.Builder(this)
		.setMessage("Обновить базу с сервера ?")
		.setPositiveButton("Ok", new OnClickListener() {
			public void onClick(DialogInterface dialog, int whichButton) {
				runDownloadGoods();	
			}
		})
		.setNegativeButton("Cancel", new OnClickListener() {
			public void onClick(DialogInterface dialog, int whichButton) {
				// Do nothing.
			}
		}).setNeutralButton("Help", new OnClickListener() {
			public void onClick(DialogInterface dialog, int whichButton) {
				helpImportGoodsServ();
			}
		});
		AlertDialog dialog = b.create();
		dialog.show();
	}


	/**
	 * Checks connectivity on the main thread, then runs the download on a worker. With no
	 * connected network, only a short toast is shown.
	 */
	void runDownloadGoods(){
		if (isNetworkAvailable()){
			mHandlerImportBase = new Handler();
			Thread thread = new Thread(new Runnable() {
				@Override
				public void run() {
					Looper.prepare();
					downloadGoodsFromSever();
					Looper.myLooper().quit();
					Looper.loop();
				}
			});
			thread.start();
		}else{
			Toast.makeText(getApplicationContext(), "Сеть недоступна !", Toast.LENGTH_SHORT ).show();
		}
	}

	/**
	 * Posts the device ANDROID_ID as form field uuid to the URL from preference excgoodurl and
	 * reads the reply as UTF-8. If the reply is longer than one character, it is written over
	 * 89Account/importbase.txt. Success posts runImportFromServer to start the import; an
	 * exception in the request or in the write posts the error toast instead.
	 */
	private void downloadGoodsFromSever() {   
		boolean mFileUpdated = false;

		BufferedReader reader;
		try
		{	
			// The flag starts true and only exceptions clear it. A reply of one character or less
			// still counts as success, so the import then reads whatever importbase.txt already
			// holds.
			mFileUpdated = true;
			htmlServerResp = "";
			String phoneID = Settings.Secure.getString(getContentResolver(),  Settings.Secure.ANDROID_ID);
			HttpClient client = new DefaultHttpClient();
			String mURL = prefs.getString("excgoodurl", "http://sync.example/upload/getdata");
			HttpPost post = new HttpPost(mURL);
			// A positive default proxy port means a system proxy is set; the request is then
			// routed through that host and port.
			int portOfProxy = android.net.Proxy.getDefaultPort();
			if (portOfProxy>0){
				HttpHost proxy = new HttpHost(android.net.Proxy.getDefaultHost(), portOfProxy);
				client.getParams().setParameter(ConnRoutePNames.DEFAULT_PROXY, proxy);
			}

			//Список параметров
			List<NameValuePair> pairs = new ArrayList<NameValuePair>();
			pairs.add(new BasicNameValuePair("uuid", phoneID));		    		    
			//Устанавливаем список параметров в http-запрос
			post.setEntity(new UrlEncodedFormEntity(pairs));
			//Выполняем запрос
			HttpResponse response = client.execute(post);

			//Получаем ответ от сервера
			reader = new BufferedReader(new InputStreamReader(response.getEntity().getContent(), "utf-8"));
			StringBuilder sb = new StringBuilder();
			String line = null;
			while ((line = reader.readLine()) != null) {
				// Lines are rejoined with the platform separator, so the saved file keeps one
				// record per line for ImportGoods.
				sb.append(line).append(System.getProperty("line.separator"));
			}		

			htmlServerResp = sb.toString();

		}
		catch(ClientProtocolException e) 
		{
			mFileUpdated = false;
			String errorText = "ClientProtocolException: " + e.getMessage();
		} 
		catch(IOException e) 
		{
			mFileUpdated = false;
			String errorText = "IOException: " + e.getMessage();
		}
		catch(Exception e) 
		{
			mFileUpdated = false;
			String errorText = "Exception: " + e.getMessage();
		}				 

		if (mFileUpdated)
			if (htmlServerResp.length() > 1){
				//обновим файл
				File dir = new File(Environment.getExternalStorageDirectory().getPath() + "/89Account/");
				dir.mkdirs();

				File f= new File(dir, "importbase.txt");

				try {
					// FileOutputStream replaces any previous importbase.txt in full.
					FileOutputStream fOut = new FileOutputStream(f);
					OutputStreamWriter osw = new OutputStreamWriter(fOut);
					osw.write(htmlServerResp);
					osw.flush();
					osw.close();

				} catch (FileNotFoundException e) {
					mFileUpdated = false;
					e.printStackTrace();
				} catch (IOException e) {
					mFileUpdated = false;
					e.printStackTrace();
				}	

			}
		// Both outcomes go through mHandlerImportBase, so the toast and runImportGoods run on the
		// main thread.
		if(mFileUpdated){
			mHandlerImportBase.post(runImportFromServer);
		}else{
			mHandlerImportBase.post(errorRunImportFromServer);
		}		    	
	}  


	/**
	 * Starts the import of importbase.txt; posted from the download thread.
	 */
	private final Runnable runImportFromServer = new Runnable() {
		public void run() {	        		
			runImportGoods(false);
		}
	};  

	private final Runnable errorRunImportFromServer = new Runnable() {
		public void run() {	        		
			Toast.makeText(getApplicationContext(), "Ошибка при обновлении базы. Данные не изменились  !", Toast.LENGTH_LONG ).show();
		}
	}; 


	public void btnDropClick(View v){
		Intent intent = new Intent(this, Auth.class);
		startActivity(intent);
	}

	/**
	 * Shows only a message; none of its three buttons starts any work.
	 */
	public void btnImportGoodsXls(View v){
		AlertDialog.Builder b = new AlertDialog.Builder(this)
		.setMessage("Доступно в платной версии!")
		.setPositiveButton("Ok", new OnClickListener() {
			public void onClick(DialogInterface dialog, int whichButton) {



			}
		})
		.setNegativeButton("Cancel", new OnClickListener() {
			public void onClick(DialogInterface dialog, int whichButton) {
				// Do nothing.
			}
		}).setNeutralButton("Help", new OnClickListener() {
			public void onClick(DialogInterface dialog, int whichButton) {

			}
		});
		AlertDialog dialog = b.create();
		dialog.show();
	}

	/**
	 * The progress bar is made visible here, before the worker starts; handler hides it when the
	 * export sends 102 or a text message. With mExportFormat set to true, the Excel export runs.
	 */
	public void ExportDocs(View v){
		boolean mExportFormat  = true;
		mProgress.setVisibility(View.VISIBLE);

		if (mExportFormat){
			Thread thread = new Thread(new Runnable() {
				@Override
				public void run() {
					Looper.prepare();
					ExportDocsToExcel();
					Looper.myLooper().quit();
					Looper.loop();
				}
			});
			thread.start();
		}else{
			Thread thread = new Thread(new Runnable() {
				@Override
				public void run() {
					Looper.prepare();
					ExportDocsToTxt();
					Looper.myLooper().quit();
					Looper.loop();
				}
			});
			thread.start();
		}		


	}

	//выгрузка документов в формате ТХТ	
	void ExportDocsToTxt(){
		String docName;
		int totalDownloaded = 0;

		String path  = Environment.getExternalStorageDirectory().getPath() + "/89Account/";
		File dir = new File(path);
		dir.mkdirs();
		// Unlike ImportGoods, a missing directory stops the export here, right after the message.
		if (!dir.exists()){
			handler.obtainMessage(0, "Каталог " + "89Account" + " не существует на карте").sendToTarget();
			return;
		}

		String eol = System.getProperty("line.separator");

		Cursor mCursor = DBConnector.instance(this).getDocsList("","","","");
		// Document count used as the divisor for progress: three documents give 33, 66 and 100.
		long count_f = mCursor.getCount();

		mCursor.moveToFirst();
		while ((!mCursor.isAfterLast()) ){
			docName = mCursor.getString(mCursor.getColumnIndex("docs_name") );
			Long docId =  mCursor.getLong(mCursor.getColumnIndex("_id"));
			String docTag =  mCursor.getString(mCursor.getColumnIndex("docs_comment")); 

			try {
				// The file name is the first four characters of docs_name, an underscore and
				// docs_comment. A name shorter than four characters makes substring throw, and
				// that document is skipped. Two documents with the same prefix and comment write
				// to the same file, the later one replacing the earlier.
				File myfile = new File(dir, docName.substring(0,4) + "_" + docTag + ".txt");
				FileWriter mywriter = new FileWriter(myfile);
				BufferedWriter writer = new BufferedWriter(mywriter);
				writer.write("TAG;" + docTag + eol);

				Cursor mCursorRow = DBConnector.instance(this).getDocTable(docId);

				mCursorRow.moveToFirst();
				while ((!mCursorRow.isAfterLast()) ){
					String goodsCode = mCursorRow.getString(mCursorRow.getColumnIndex("row_goods_code"));
					String qty = mCursorRow.getString(mCursorRow.getColumnIndex("rowdocs_qty"));
					String price = mCursorRow.getString(mCursorRow.getColumnIndex("rowdocs_price"));
					String sum = mCursorRow.getString(mCursorRow.getColumnIndex("rowdocs_sum"));
					String discount = mCursorRow.getString(mCursorRow.getColumnIndex("rowdocs_disk"));

					writer.write(goodsCode + ";" + qty + ";" + price + ";" + sum +";" + discount + eol);

					mCursorRow.moveToNext();
				}
				writer.close();
				mCursorRow.close();
				totalDownloaded++;

				int percent = (int) ((float) totalDownloaded/count_f *100);
				handler.sendEmptyMessage(percent);	

			} catch (Exception e) {
				e.printStackTrace();
			}
			mCursor.moveToNext();
		}
		mCursor.close();


		handler.sendEmptyMessage(102);
	}


	//выгрузка документов в формате ЕХСЕЛ	
	void ExportDocsToExcel(){		
		String docName, docDate;
		WriteExcel docSheet = new WriteExcel();		
		int totalDownloaded = 0;
		int failed = 0;

		String path  = Environment.getExternalStorageDirectory().getPath() + "/89Account/";
		File dir = new File(path);
		dir.mkdirs();
		if (!dir.exists()){
			handler.obtainMessage(0, "Каталог " + "89Account" + " не существует на карте").sendToTarget();
			return;
		}
		String eol = System.getProperty("line.separator");

		Cursor mCursor = DBConnector.instance(this).getDocsList("","","","");
		long count_f = mCursor.getCount();
		mCursor.moveToFirst();
		while ((!mCursor.isAfterLast()) ){
			// The total row shows docs_sum from the document record, not a sum of its rows.
			double docSum =  mCursor.getFloat(mCursor.getColumnIndex("docs_sum") );
			docDate = mCursor.getString(mCursor.getColumnIndex("docs_date") );
			docName = mCursor.getString(mCursor.getColumnIndex("docs_name") );
			Long docId =  mCursor.getLong(mCursor.getColumnIndex("_id"));
			String docTag =  mCursor.getString(mCursor.getColumnIndex("docs_comment")); 

			try {

				String docPath = path + docName.substring(0,4) + "_" + docTag + ".xls";
				docSheet.setOutputFile(docPath);
				WritableSheet excelSheet = docSheet.init("Test");
				String sDocTitle =  docName + " " + docTag + "  " + docDate;
				// Arguments are passed as column then row, matching curColumn and curRow below;
				// the title goes to column 2 of row 0.
				docSheet.addlabelNoBorder(excelSheet, 2, 0, sDocTitle);

				// Row 0 is made taller for the title; item rows with long names get the same
				// treatment further down.
				docSheet.setDoubleHeight(0);

				docSheet.addLabelCenter(excelSheet, 1, 2, "Код");
				docSheet.addLabelCenter(excelSheet, 2, 2, "Наименование товара/услуги");
				docSheet.addLabelCenter(excelSheet, 3, 2, "Кол-во");
				docSheet.addLabelCenter(excelSheet, 4, 2, "Цена");
				docSheet.addLabelCenter(excelSheet, 5, 2, "Сумма");
				docSheet.addLabelCenter(excelSheet, 6, 2, "Скидка");

				// Running total of row discounts: rows with 1.5 and 2 give 3.5 in the total row.
				double totDiskount = 0;
				Cursor mCursorRow = DBConnector.instance(this).getDocTable(docId);

				mCursorRow.moveToFirst();

				int curColumn = 2;
				int curRow = 3;
				while ((!mCursorRow.isAfterLast()) ){
					String goodsCode = mCursorRow.getString(mCursorRow.getColumnIndex("row_goods_code"));
					docSheet.addLabel(excelSheet, 1, curRow, goodsCode);
					String goodsName = mCursorRow.getString(mCursorRow.getColumnIndex("goods_name"));
					docSheet.addLabel(excelSheet, curColumn, curRow,  goodsName);
					double qty = mCursorRow.getFloat(mCursorRow.getColumnIndex("rowdocs_qty"));
					docSheet.addNumber3(excelSheet, 3, curRow, qty);
					double price = mCursorRow.getFloat(mCursorRow.getColumnIndex("rowdocs_price"));
					docSheet.addNumber2(excelSheet, 4, curRow, price);
					double sum = mCursorRow.getFloat(mCursorRow.getColumnIndex("rowdocs_sum"));
					docSheet.addNumber2(excelSheet, 5, curRow,  sum);
					double discount = mCursorRow.getFloat(mCursorRow.getColumnIndex("rowdocs_disk"));
					totDiskount = totDiskount + discount;
					docSheet.addNumber2(excelSheet, 6, curRow,  discount);
					// Names over 30 characters get a double-height row. A null goods_name throws
					// here, and that document counts as failed.
					if (goodsName.length()>30){
						docSheet.setDoubleHeight(curRow);
					}

					curRow++;					
					mCursorRow.moveToNext();
				}
				// The total row follows the last item: with two items in rows 3 and 4, it lands on
				// row 5.
				docSheet.addlabelNoBorder(excelSheet, 4, curRow, "Итого");
				docSheet.addNumber2Total(excelSheet, 5, curRow,  docSum);
				docSheet.addNumber2Total(excelSheet, 6, curRow,  totDiskount);

				docSheet.close();
				mCursorRow.close();
				totalDownloaded++;

				int percent = (int) ((float) totalDownloaded/count_f *100);
				handler.sendEmptyMessage(percent);	

			} catch (Exception e) {
				e.printStackTrace();
				failed++;
			}
			mCursor.moveToNext();
		}
		mCursor.close();


		// Failure and success both reset and hide the progress bar through handler; only the toast
		// text differs.
		if (failed > 0)
			handler.obtainMessage(0, "Не выгружено документов: " + failed).sendToTarget();
		else
			handler.sendEmptyMessage(102);
	}

	/**
	 * Static copy of the database to 89Account/Backup/backup.db, using the app context kept in
	 * Config.globContext. Returns null when lic.checkLic1 returns false or the copy throws,
	 * otherwise the backup file. Unlike BackUpDb, it keeps no count of saves.
	 */
	public static File BackUpDbStat(){
		 
		File fileRet;

		if (!lic.checkLic1(Config.globContext.getApplicationContext())){
			return null;
		}

		File dbFile=new File(DBConnector.instance(Config.globContext.getApplicationContext()).getDB().getPath());
		File dir = new File(Environment.getExternalStorageDirectory().getPath() + "/89Account/" + "Backup/");
		dir.mkdirs();
		File backupFile = new File(dir, "backup.db");

		try{
			backupFile.createNewFile();
			copyFile(dbFile,backupFile);
			fileRet = backupFile;
		}catch(IOException e){
			e.printStackTrace();
			fileRet = null;
		}
		return fileRet;
	}


	/**
	 * Copies the database to 89Account/Backup/backup.db on the main thread and offers to send it.
	 * When lic.checkLic1 returns false, the count TotalSavedDb in preferences global_db caps
	 * copies at five. The count grows only after a successful copy and never when the check
	 * passes.
	 */
	public void BackUpDb(View v){

		int TotalSavedDb = 0;
		final String dlgTitle; 

		SharedPreferences spGlob;
		spGlob = getSharedPreferences("global_db", 0);

		final boolean hasLicence; 

		if (!lic.checkLic1(getApplicationContext())){			
			hasLicence = false;		
			TotalSavedDb = spGlob.getInt("TotalSavedDb",0);

			// Shows the saves left after this one: with 2 already saved, the text says 2 (5-2-1).
			// The text is built before the limit check, which returns at 5 or more.
			dlgTitle = "Осталось " + String.valueOf(5-TotalSavedDb-1) + "сохранений. Отправить куда-нибудь ?";
			if (TotalSavedDb>=5){
				Toast.makeText(this, "В бесплатной версии не сохраняется более 5 раз !!!", Toast.LENGTH_SHORT ).show();			
				return;
			}

		}else{
			hasLicence = true;
			dlgTitle = "База сохранена. Отправить куда-нибудь ?";
		}

		File dbFile=new File(DBConnector.instance(this).getDB().getPath());
		File dir = new File(Environment.getExternalStorageDirectory().getPath() + "/89Account/" + "Backup/");
		dir.mkdirs();
		final File backupFile = new File(dir, "backup.db");
		boolean res = true;
		try{
			// createNewFile leaves an existing backup.db in place, and copyFile then overwrites
			// it, so each backup replaces the last.
			backupFile.createNewFile();
			copyFile(dbFile,backupFile);

			if(!hasLicence){
				SharedPreferences.Editor e = spGlob.edit();
				e.putInt("TotalSavedDb", TotalSavedDb+1);
				e.commit();	
			}

		}catch(IOException e){
			res = false;
			e.printStackTrace();
			Toast.makeText(this, "Ошибка сохранения базы!", Toast.LENGTH_SHORT).show();		   		
		}
		if (res){
			AlertDialog.Builder builder = new AlertDialog.Builder(this);
			builder.setMessage(dlgTitle)
			.setCancelable(false)
			.setPositiveButton("Yes", new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int id) {
					sendDBTO(backupFile.getAbsolutePath());


				}
			})
			.setNegativeButton("No", new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int id) {
				}
			});
			AlertDialog alert = builder.create();
			alert.show();
		}

		return;
	}

	/**
	 * Sends the file through a chooser, with preference defemail as the suggested recipient (empty
	 * when unset) and a subject built by getSendAttachIntent from the app name and the label
	 * passed here.
	 */
	public void  sendDBTO(String pathToDB){

		String adminMail = PreferenceManager.getDefaultSharedPreferences(getApplicationContext()).getString("defemail", "");
		Intent sendIntent = getSendAttachIntent(pathToDB,adminMail,"Архив");
		startActivity(Intent.createChooser(sendIntent, getString(R.string.dlg_chooseAction)));


	}

	public void RestoreDb(View v){
		AlertDialog.Builder b = new AlertDialog.Builder(this)
		.setMessage("Восстановить базу из 89Account/Backup/backup.db ?")
		.setPositiveButton("Ok", new OnClickListener() {
			public void onClick(DialogInterface dialog, int whichButton) {						
				startRestoreDb();
			}
		})
		.setNegativeButton("Cancel", new OnClickListener() {
			public void onClick(DialogInterface dialog, int whichButton) {
				// Do nothing.
			}
		});
		AlertDialog dialog = b.create();	
		dialog.show();
	}

	/**
	 * Replaces the live database file with 89Account/Backup/backup.db on the main thread. A
	 * missing backup only shows a toast and leaves the database unchanged.
	 */
	public void startRestoreDb() {

		File dbFile = new File(DBConnector.instance(this).getDB().getPath());
		File dir = new File(Environment.getExternalStorageDirectory().getPath() + "/89Account/" + "Backup/");
		dir.mkdirs();
		File restoreFile = new File(dir, "backup.db");
		if (restoreFile.exists()){
			try{
				dbFile.createNewFile();
				// the open connection goes first; the next DBConnector.instance() opens the copy
				DBConnector.close();
				copyFile(restoreFile,dbFile);
				Toast.makeText(this, "База успешно восстановлена" , Toast.LENGTH_SHORT).show();
			}catch(IOException e){
				e.printStackTrace();
				Toast.makeText(this, "Ошибка восстановления базы!", Toast.LENGTH_SHORT).show();		   		
			}
		}else{
			Toast.makeText(this, "Файл /89Account/Backup/backup.db не существует !", Toast.LENGTH_SHORT).show();
		}
	}

	/**
	 * Copies the whole source in one transferTo call. Opening the output truncates dst first, and
	 * both channels are closed even if the transfer throws.
	 */
	private static void copyFile(File src, File dst) throws IOException {
		FileChannel inChannel = new FileInputStream(src).getChannel();
		FileChannel outChannel = new FileOutputStream(dst).getChannel();
		try{
			inChannel.transferTo(0, inChannel.size(), outChannel);
		}finally{
			if (inChannel != null)
				inChannel.close();
			if (outChannel != null)
				outChannel.close();
		}
	}

	/**
	 * Builds an ACTION_SEND intent with the file as a file Uri stream and mTo as the single
	 * address. The subject is the app name, a semicolon and repName, and the MIME type is
	 * application/x-sqlite3.
	 */
	private Intent getSendAttachIntent(String filePath, String mTo, String repName) {    	
		Uri uri = Uri.fromFile(new File(filePath));
		Intent sendIntent = new Intent(Intent.ACTION_SEND);    	
		sendIntent.putExtra(Intent.EXTRA_EMAIL, new String[] {mTo});
		sendIntent.putExtra(Intent.EXTRA_SUBJECT, getString(R.string.app_name)+ ";" +repName);
		sendIntent.putExtra(Intent.EXTRA_TEXT, "");
		sendIntent.putExtra(Intent.EXTRA_STREAM, uri);
		sendIntent.setType("application/x-sqlite3");    	
		return sendIntent;
	}

	boolean isNetworkAvailable() {
		ConnectivityManager cm = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo networkInfo = cm.getActiveNetworkInfo();
		// if no network is available networkInfo will be null, otherwise check if we are connected
		if (networkInfo != null && networkInfo.isConnected()) {
			return true;
		}
		return false;
	}

	/**
	 * Created with the activity on the main thread, so workers can post to it and handleMessage
	 * runs where views may change. Codes 101 and 102 lie above the 0 to 100 range used for
	 * progress. Any other message with obj set is shown as a long toast, and the rest set the
	 * progress bar.
	 */
	private final Handler handler = new Handler() {
		public void handleMessage(Message msg) {
			if (msg.what == 101){
				mProgress.setProgress(0);
				mProgress.setVisibility(View.INVISIBLE);
				Toast.makeText(getApplicationContext(), "Загрузка завершена" , Toast.LENGTH_SHORT).show();
			}else if (msg.what == 102) {
				mProgress.setProgress(0);
				mProgress.setVisibility(View.INVISIBLE);
				Toast.makeText(getApplicationContext(), "Выгрузка документов завершена" , Toast.LENGTH_SHORT).show();
			}else if (msg.obj != null) {
				// a worker thread's message, such as why its job stopped
				mProgress.setProgress(0);
				mProgress.setVisibility(View.INVISIBLE);
				Toast.makeText(getApplicationContext(), (String) msg.obj, Toast.LENGTH_LONG).show();
			}
			else
				mProgress.setProgress(msg.what);
		}
	};



	public void OpenTasks (View v){
		Intent intent = new Intent(this, TasksListsActivity.class);
		startActivity(intent);

	}

	/**
	 * Runs EmailManager.saveAttachments on the calling main thread with DateHelper.getNowDate() as
	 * both arguments; errors are only printed.
	 */
	public void GetMail(View v){
		EmailManager emailManager = new EmailManager();
		try {
			emailManager.saveAttachments(DateHelper.getNowDate(), DateHelper.getNowDate());
		} catch (MessagingException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}

	}

}
