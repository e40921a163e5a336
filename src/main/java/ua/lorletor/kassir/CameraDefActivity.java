/*
 * Looks up a goods item by barcode and then starts the system camera, saving the photo to a file
 * named after the item's goods code. A barcode arrives in one of three ways: a BARCODE_COME
 * broadcast, the Enter action of the input field, or the keypad started by startKeyBoardBarcode4.
 * The first two go to addGoodFromRemote or addGoodFromLocal, depending on isRemoteBase. Keypad
 * input is looked up in onActivityResult. Every successful lookup sets goodsCode and goodsName and
 * calls startCamera, which records the newest gallery ID so that the capture result can remove
 * gallery entries added during the capture.
 */
package ua.lorletor.kassir;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.provider.MediaStore;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;

import ua.lorletor.kassir.db.DBConnector;

/**
 * Photographs one goods item. The photo is saved as goodsCode.jpg in the photoDir folder set in
 * preferences. When started with a GoodsID extra it skips the barcode step, opens the camera at
 * once and closes after the capture returns.
 */
public class CameraDefActivity extends Activity {
    /**
     * Separates the camera result from the keypad result in onActivityResult, because the keypad
     * uses request code 2.
     */
    private static final int CAPTURE_IMAGE_ACTIVITY_REQUEST_CODE = 100;
    /**
     * Set by startCamera; it is null when the photo folder could not be made, and then the camera
     * is not launched.
     */
    private Uri fileUri;
    private TextView good;
    private TextView lastgood;
    private EditText inputBarcodeField;
    private Context mContext;
    /**
     * Highest MediaStore image _ID just before the camera opens, or 0 when the gallery is empty;
     * deleteDupPhoto removes every row above it.
     */
    private int captureLastId;
	private String lastPhotoInfo;
	/**
	 * An empty string means no item is selected; any other value becomes the photo file name in
	 * getOutputFile.
	 */
	private String goodsCode;
	private String goodsName;
	/**
	 * A non-empty value switches to single-shot mode; getStringExtra gives null when the extra is
	 * absent, so each check tests null before length.
	 */
	String intentGoodsCode="";
	
	/**
	 * Read from preferences in every onResume, so changes made in the settings take effect when
	 * the user returns to this screen.
	 */
	boolean isRemoteBase;
	String serverIP,serverPort;
	
	// Receives barcodes broadcast with the BARCODE_COME action.
    private BroadcastReceiver receiver = new BroadcastReceiver() {
      @Override
      public void onReceive(Context context, Intent intent) {
             // Both lookups receive the raw extra, which is null if a broadcast carries no barcode
             // extra.
             String bar = intent.getStringExtra("barcode");
             if(isRemoteBase){
            	addGoodFromRemote(bar);
             }else{
            	addGoodFromLocal(bar); 
             }
      }
    };
    
    /**
     * Called on the main thread, both from the receiver and from the editor action. The 1C server
     * is asked on a worker thread, and its reply is shown on the main thread. Element 0 of the
     * result is the goods code or an error text, and element 1 is the name.
     */
    public void addGoodFromRemote(final String bar){
    	// The socket call runs on a new thread because Android forbids network I/O on the main
    	// thread; fields and views are only changed inside runOnUiThread.
    	new Thread(new Runnable() {
    		public void run() {
    			//IP и Port сервера всех 1с получаем из настроек по имени
    			final String[] resFrom1c = Socket1C.writeToSocketAndGetSimpleLine(serverIP, serverPort, bar);
    			runOnUiThread(new Runnable() {
    				public void run() {
    					// Only element 0 is checked for the error marker; on an error the screen
    					// goes back to the empty prompt, as after a failed local lookup.
    					if(resFrom1c[0].contains("ERROR")){
    						goodsName = "Введите товар..";
    						goodsCode = "";
    						good.setText(goodsName);
    						Toast
    							.makeText(CameraDefActivity.this.mContext, "ШК "+bar+" не найден", Toast.LENGTH_SHORT)
    							.show();
    					}else{
    						goodsName = resFrom1c[1];
    						goodsCode = resFrom1c[0];
    						good.setText(goodsName);
    						// The camera opens only after goodsCode is set, because getOutputFile
    						// names the file from it.
    						startCamera();
    					}
    				}
    			});
    		}
    	}).start();
    }
    
    public void addGoodFromLocal(String bar){
    	 // In the returned row, column 0 is the goods code and column 1 is the name; only the
    	 // first matching row is used.
    	 Cursor cur1 = DBConnector.instance(mContext).getGoodByBarcode(bar);
		 if(cur1.moveToFirst()){
				    
		 	String[] res = {cur1.getString(0),cur1.getString(1), cur1.getString(2)};			   
		 	goodsName = res[1];
		    goodsCode = res[0];         
		    good.setText(goodsName);
		    startCamera();
		   	    
		  }else{
			 goodsName = "Введите товар..";
		     goodsCode = "";
		     good.setText(goodsName);        
			 Toast
			 .makeText(CameraDefActivity.this.mContext, "ШК "+bar+" не найден", Toast.LENGTH_SHORT)
			 .show();	  
		 }
		 // Closed after both branches, since the values were already copied into fields.
		 cur1.close();
    }
    
	@Override
    public void onCreate(Bundle savedInstanceState) {
        	super.onCreate(savedInstanceState);
	        setContentView(R.layout.camera);
	        
	        inputBarcodeField = (EditText)findViewById(R.id.caminputBarcodeFocusText);
	        
	        mContext = this;
	        goodsName = "Введите товар..";
	        goodsCode = "";
	        good = (TextView) findViewById(R.id.goodcode_photo);
	        lastgood = (TextView) findViewById(R.id.last_photo);
	        
	        good.setText(goodsName);
	        
	        inputBarcodeField.setOnEditorActionListener(new TextView.OnEditorActionListener() {
	            public boolean onEditorAction(TextView v, int actionId,KeyEvent event) {
	                //Ввели шк и нажали ентер
	            	if(actionId==EditorInfo.IME_NULL){
	            		
	            		String barForSearch = inputBarcodeField.getText().toString().trim();
	            		// Blank input only clears the field and starts no lookup.
	            		if (barForSearch.length()==0){
	            			inputBarcodeField.setText(null);
	            		}else{
	            			
	            			// Clearing the field before the lookup leaves it empty for the next
	            			// scan.
	            			inputBarcodeField.setText(null);
	            			
	            			if(isRemoteBase){
	            				addGoodFromRemote(barForSearch);
	            			}else{
	            				addGoodFromLocal(barForSearch);
	            			}
	            		}
	            		
	            	}
	                
        	        // Returning true consumes every editor action, not just Enter.
        	        return true;
        	    }
	          });
	        
	        
	        Intent intent = getIntent();
	    	intentGoodsCode = intent.getStringExtra("GoodsID");
	    	// Single-shot mode: the caller already knows the item, so the barcode step is skipped.
	    	if (intentGoodsCode != null && intentGoodsCode.length()>0){
	                goodsCode = intentGoodsCode;
	                // May be null if the caller passes no name; it is only used to build the
	                // last-photo text.
	                goodsName = intent.getStringExtra("GoodsName");
	                
	        	    // Called from onCreate before onResume has read the preferences; startCamera
	        	    // reads photoDir itself, so it does not need them.
	        	    startCamera();
	        }
	  
    }//end onCreate
    
    
    @Override
    protected void onResume() {
       super.onResume();
       isRemoteBase = PreferenceManager.getDefaultSharedPreferences(getApplicationContext()).getBoolean("workWithRemoteDB", false);
       serverIP = PreferenceManager.getDefaultSharedPreferences(getApplicationContext()).getString("serverIP", "192.168.64.1");
       serverPort = PreferenceManager.getDefaultSharedPreferences(getApplicationContext()).getString("serverPort", "1234");
      
       IntentFilter filter = new IntentFilter();
       filter.addAction("BARCODE_COME");     
       // Registered here and unregistered in onPause, so barcodes are handled only while this
       // screen is in the foreground, and not while the camera is on top.
       registerReceiver(receiver, new IntentFilter(filter));
  }

  @Override
  protected void onPause() {
       super.onPause();
       unregisterReceiver(receiver);
     }
    
    
    public void startKeyBoardBarcode4(View v){
		Intent myIntent = new Intent(this, Keypanel.class);
		
		myIntent.putExtra("req", 2);
		myIntent.putExtra("input_value", getResources().getText(R.string.input_barcode));
        // Request code 2 routes the keypad result into the keypad branch of onActivityResult.
        startActivityForResult(myIntent, 2);
		
	}
	
	private void startCamera(){
		Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
        fileUri = getOutputFile(); // файл для сохранения фото
        if (fileUri != null){
        	// Read before launching, so only gallery rows created during the capture have a larger
        	// ID.
        	captureLastId = getLastImageId();
        	intent.putExtra(MediaStore.EXTRA_OUTPUT, fileUri);
        	startActivityForResult(intent, CAPTURE_IMAGE_ACTIVITY_REQUEST_CODE);
        }
	}
	
    /**
     * Builds photoDir/goodsCode.jpg, for example code 00123 becomes 00123.jpg in that folder; the
     * same code always gives the same path.
     */
    private Uri getOutputFile() {	
    	String path = getPhotoDir();
    	File dir = new File(path);
        // The result of mkdirs is ignored because it is also false when the folder already exists;
        // exists() below decides instead.
        dir.mkdirs(); 
        Uri uri = null;
 	    
    	if(!dir.exists()){
    		Toast.makeText(getApplicationContext(),"Каталог "+path+ "не существует на карте", Toast.LENGTH_LONG).show();
    	}else{
    		  File myfile = new File(dir, goodsCode +".jpg");
    		  uri = Uri.fromFile(myfile);
    	}
    	
        return uri; 
    }
    
    public String getPhotoDir(){
    	return PreferenceManager.getDefaultSharedPreferences(getApplicationContext()).getString("photoDir", "");
    }
	
    private int getLastImageId(){
        final String[] imageColumns = { MediaStore.Images.Media._ID };        
        final String imageWhere = null;
        final String[] imageArguments = null;
        // Sorted by _ID descending, so the first row holds the largest ID; managedQuery leaves
        // closing the cursor to the activity.
        final Cursor imageCursor = managedQuery(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, imageColumns, imageWhere, imageArguments, MediaStore.Images.Media._ID + " DESC");
        
        if(imageCursor.moveToFirst()){
            return imageCursor.getInt(imageCursor.getColumnIndex(MediaStore.Images.Media._ID));
        }else{
            return 0;
        }
        
    }
    
    // Removes the gallery entries added after the capture started.
    private void deleteDupPhoto(){
        String[] imageColumns = { MediaStore.Images.Media.DATA,  MediaStore.Images.ImageColumns.DATE_TAKEN, MediaStore.Images.ImageColumns.SIZE, MediaStore.Images.Media._ID};
        String[] imageArguments = { Integer.toString(captureLastId) };
        String imageWhere = MediaStore.Images.Media._ID + ">?";
        Cursor imageCursor = managedQuery(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, imageColumns, imageWhere, imageArguments, MediaStore.Images.Media._ID + " DESC");
        
        if(imageCursor.getCount()>=1){
            
               // A fresh cursor sits before the first row, so moveToNext visits every row, newest
               // first.
               while(imageCursor.moveToNext()){
                   int id = imageCursor.getInt(imageCursor.getColumnIndex(MediaStore.Images.ImageColumns._ID));
                   
                   // Each row is deleted by its own _ID from the external images table.
                   getContentResolver().delete(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, MediaStore.Images.ImageColumns._ID+ "=?", new String[]{Long.toString(id)} );
                   
                   }
        }
    }

	
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
	       super.onActivityResult(requestCode, resultCode, data); 
	       // Keypad result: the typed digits are matched through getGoodsBy4Dig, and the number of
	       // rows decides the path.
	       if (resultCode==Activity.RESULT_OK && requestCode==2) {
	    	   String bar = data.getStringExtra("output");
	    	   Cursor cur1 = DBConnector.instance(mContext).getGoodsBy4Dig(bar);
	    	   int countres = cur1.getCount();
	    	   // Exactly one match opens the camera at once, just like a barcode match.
	    	   if(countres==1){
	    		   cur1.moveToFirst();
				   String[] res = {cur1.getString(0),cur1.getString(1), cur1.getString(2)};			   
				   goodsName = res[1];
				   goodsCode = res[0];         
				   good.setText(goodsName);			    
				   startCamera();
	    	   }
	    	   else if(countres>1){
	    		   
	    		   // Several matches are copied into arrays, because the dialog callback runs
	    		   // after the cursor is closed below.
	    		   int iCounter=0;
	    		   final CharSequence[] items = new CharSequence[countres];
	    		   // vals[0] holds codes, vals[1] names and vals[2] the third column, all indexed
	    		   // by row; for example, picking list item 2 uses code vals[0][2].
	    		   final String[][] vals = {new String[countres],new String[countres],new String[countres]};	    		   
	    		   cur1.moveToFirst();
	    		   while (cur1.isAfterLast() == false) {
	    			   vals[0][iCounter]=cur1.getString(0);
	    			   vals[1][iCounter]=cur1.getString(1); 
	    			   vals[2][iCounter]=cur1.getString(2);
	  	    		 	items[iCounter]=cur1.getString(1);
	  	    		    cur1.moveToNext();
	  	    		    iCounter++;
	  	    	   }
	    		   
	    		   AlertDialog.Builder build = new AlertDialog.Builder(this);
	   			   build.setTitle("Выберите товар");
	   			   build.setItems(items,  new DialogInterface.OnClickListener() {
	   			   public void onClick(DialogInterface dialog, int item) {	
	   			   
	   			        String[] res = {vals[0][item], vals[1][item], vals[2][item]};
	   			         
	   			        goodsName = res[1];
						goodsCode = res[0];				    
						good.setText(goodsName);        
						startCamera();   		                 
	   			   }
	   			   });
	   			   AlertDialog alert = build.create();
	   			   alert.show();
	    		   
	    	   }
	    	   else{
	    		   goodsName = "Введите товар..";
			       goodsCode = "";
			       good.setText(goodsName);        
				   Toast
				   .makeText(CameraDefActivity.this.mContext, "ШК4 "+bar+" не найден", Toast.LENGTH_SHORT)
				   .show();
	    	   }
	    	   // The rows were copied out above, so the cursor is no longer needed.
	    	   cur1.close();
	    	    
	       } else if (requestCode == CAPTURE_IMAGE_ACTIVITY_REQUEST_CODE) {
	            if (resultCode == RESULT_OK) {
	            // Image captured and saved to fileUri specified in the Intent
	            lastPhotoInfo = goodsName+"\nКод: "+goodsCode;
	            goodsName = "Введите товар..";
			    goodsCode = "";
			    good.setText(goodsName);  
	            lastgood.setText(lastPhotoInfo);
	            // Runs only after a successful capture, when the camera may have added its own
	            // gallery entries after captureLastId.
	            deleteDupPhoto();            
	            } else if (resultCode == RESULT_CANCELED) {
	            // User cancelled the image capture  
	         	Toast.makeText(CameraDefActivity.this.mContext, "Вы отменили операцию ", Toast.LENGTH_SHORT).show();
	            } else {
	            // Image capture failed   
	         	Toast.makeText(CameraDefActivity.this.mContext, "Ошибка операции !!!", Toast.LENGTH_SHORT).show();
	            }
	        // In single-shot mode the activity closes after any capture outcome, including cancel
	        // and failure.
	        if(intentGoodsCode != null && intentGoodsCode.length()>0){
        	   finish();
           }
	      } 
    }
}
