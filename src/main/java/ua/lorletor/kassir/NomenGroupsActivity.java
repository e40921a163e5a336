/*
 * Lists goods groups from DBConnector. The user can add, rename or delete groups through dialogs,
 * or import group names from the first column of an .xls file. When the activity was started with
 * "forpodbor" equal to 1, a tap returns the group's id and name to the caller instead of opening
 * the editor. Every change goes through DBConnector and is followed by a requery of mCursor, the
 * single cursor behind the adapter, and that is how the list refreshes. A delete is refused while
 * getNomGroupRefsInGoods finds goods that refer to the group.
 */
package ua.lorletor.kassir;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
import android.os.Environment;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.Toast;

import java.io.File;
import java.io.IOException;

import ua.lorletor.kassir.db.DBConnector;

public class NomenGroupsActivity extends Activity {
	
	private Cursor mCursor;
	/**
	 * getItem on this adapter returns the shared cursor moved to the requested row.
	 */
	private ListAdapter listAdapter;
	Intent intent;
    ListView myList;
    private int isPodbor;
    private Context mContext;
    
    Button btnExcel;
	
	@Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.nomengroupslist);
        
        mContext = this;
        intent = getIntent();     
        isPodbor = intent.getIntExtra("forpodbor", 0);
        
        btnExcel = (Button) findViewById(R.id.btnexcelnomgrp);
        btnExcel.setVisibility(View.VISIBLE);
        
        myList = (ListView) findViewById(R.id.typeListView); 
        myList.setOnItemClickListener(new AdapterView.OnItemClickListener(){
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int pos, long id){
				// Column 1 is read as the group name, so this relies on the column order of
				// getNomGroupList's query.
				Cursor c = (Cursor) listAdapter.getItem(pos);
				String oName = c.getString(1);
				if (isPodbor==1){        				
					// id is the row's _id, sent back as text in pick mode.
					intent.putExtra("oID", String.valueOf(id));
					intent.putExtra("oName", oName);
					setResult(RESULT_OK, intent);
					finish();
				}else{
					dlgAddEdit(id, oName);
				}
    		}
        });
        
        myList.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener(){
	    	@Override
			public boolean onItemLongClick(AdapterView<?> av, View v, int pos,long mId) {
				showLongClickRowMenu(pos, mId); 
				return true;
			}
        });
         
        mCursor = DBConnector.instance(this).getNomGroupList();
        initAdapter();
    }
        
    public void initAdapter(){
    	listAdapter = new ColoredCursorAdapter(this, R.layout.simpleitem, mCursor, 
    			new String[] {"ng_name"}, new int[] {R.id.simpleitem1});
        myList.setAdapter(listAdapter);
    }
    
    /**
     * mId 0 means a new group; any other value edits that row. Both cases go through the same
     * saveNomGroup call, with "_id" set to mId.
     */
    public void dlgAddEdit(final long mId, String mName){
		/*Создаем окно для редактирования/добавления группы */
	    AlertDialog.Builder alert = new AlertDialog.Builder(this);
	    
        final EditText input = new EditText(this);
        if (mId==0){
        	alert.setTitle("Группа товара");
        	alert.setMessage("Добавление"); 
        }else{
        	alert.setTitle("Группа товара"); 
        	alert.setMessage("Редактирование"); 
        	input.setText(mName);
        }
        alert.setView(input);
        alert.setPositiveButton("Ok", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int whichButton) {
            	// The text is saved as typed, with no check for an empty name.
            	String value = input.getText().toString();
            	ContentValues cv = new ContentValues();
            	cv.put("_id", mId);
            	cv.put("ng_name", value);
            	DBConnector.instance(mContext).saveNomGroup(cv);
            	// The requery refreshes the list through the adapter's cursor.
            	mCursor.requery();
            }
        });

        alert.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int whichButton) {
            }
        });
        alert.show();
	}
    
    public void addNewItem(View v) {
    	dlgAddEdit(0, "");
    }
    
    private void showLongClickRowMenu(final int mPos, final long mId) {
    	Cursor c = (Cursor) listAdapter.getItem(mPos);
		// The name is read now, while the cursor sits on the pressed row, because the edit dialog
		// opens later.
		final String oName = c.getString(1);
        // The branches below match on index: 0 add, 1 edit, 2 delete, 3 cancel. Reordering this
        // array changes what each choice does.
        final CharSequence[] menuItems = { getString(R.string.act_add),
        		getString(R.string.act_edit),
        		getString(R.string.act_delete), "Cancel" };
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setItems(menuItems, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int item) {
            	if (item==0){
            		dlgAddEdit(0, "");
            	}else if (item==1){
            		dlgAddEdit(mId, oName);
            	}else if (item==2){
            		AlertDialog.Builder builder = new AlertDialog.Builder(mContext);
            		builder.setMessage(getString(R.string.act_deletequestion))
            		       .setCancelable(false)
            		       .setPositiveButton("Yes", new DialogInterface.OnClickListener() {
            		           public void onClick(DialogInterface dialog, int id) {
            		        	   // References in goods are checked first. The delete goes ahead
            		        	   // only when this cursor is null or has zero rows.
            		        	   Cursor c = DBConnector.instance(mContext).getNomGroupRefsInGoods(mId);
            		        	   if (c!=null && c.getCount()!=0){
            		        		   Toast.makeText(mContext, "Есть ссылки. Удаление невозможно!", Toast.LENGTH_SHORT).show();
            		        	   }else{            		           
            		        		   DBConnector.instance(mContext).delNomGroup(mId);
            		        		   mCursor.requery();
            		        	   }
            		        	   // The reference cursor is closed whether or not the delete ran.
            		        	   if (c!=null){
            		        		   c.close();
            		        	   }
            		           }
            		       })
            		       .setNegativeButton("No", new DialogInterface.OnClickListener() {
            		           public void onClick(DialogInterface dialog, int id) {
            		                dialog.cancel();
            		           }
            		       });
            		AlertDialog alert = builder.create();
            		alert.show();
            	}else if (item==3){
            		dialog.cancel();
            	}

            }
        });
        AlertDialog alert = builder.create();
        alert.show();	
    }
    
    /* Кнопка для записи групп в базу из xls-файла */
    public void fillFromExcel(View v) {
    	final String[] fullFileName = {""};
		String mDefDir=Environment.getExternalStorageDirectory().getPath() + "/89Account/"; 
		final OpenFileDlg mFileDlg = new OpenFileDlg(this, mDefDir, 
				new String[]{".xls"}, new OpenFileDlg.OnFileSelectedListener(){
				@Override
				public void onFileSelected(File f) {
					fullFileName[0] = f.getAbsolutePath();
				}			
			});
		// The import starts when the file dialog closes, whether by a pick or a cancel. A
		// selectedFileName of one character or less counts as no file chosen.
		mFileDlg.setOnDismissListener(new DialogInterface.OnDismissListener(){
			@Override
			public void onDismiss(DialogInterface dialogInterface) {
				if (mFileDlg.selectedFileName.length()>1){
					try {
						fillGroupsFromExcel(mFileDlg.selectedFileName);
					} catch (IOException e) {
						e.printStackTrace();
						Toast.makeText(mContext, "Ошибка чтения файла!", Toast.LENGTH_SHORT).show();
					}
				}			
			}
		});
		mFileDlg.show();
    }
    
	/**PROGRESS DIALOG; shown on the UI thread, where fillGroupsFromExcel dismisses it*/
	void startProgressDlg(final ProgressDialog progressDialog){
	      // Posted with runOnUiThread, so the dialog is built and shown on the main thread
	      // whichever thread calls this.
	      runOnUiThread(new Runnable() {
	    	  public void run() {
	    		  progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
	    		  progressDialog.setMessage("Загружаем из файла...");
	    		  progressDialog.setCancelable(true);
	    		  progressDialog.show();
	          }
	      });
	}
	
	/* Функция для записи групп номенкулатуры в базу из xls-файла */
	public void fillGroupsFromExcel(String fName) throws IOException{
		// With transcript mode disabled, the list does not jump to the bottom when the requery
		// after the import adds rows.
		myList.setTranscriptMode(ListView.TRANSCRIPT_MODE_DISABLED);
		final ProgressDialog progressDialog = new ProgressDialog(mContext);
		startProgressDlg(progressDialog); 
		
	  	ReadExcel reader = new ReadExcel();
	  	reader.setInputFile(fName);	  	  
	  	String[][] rows;
	  	try {
	  		rows = reader.readOne();
	  	} catch (IOException e) {
	  		// If reading fails, the spinner is dismissed before the exception goes up, so the
	  		// caller's error toast is not left behind it.
	  		progressDialog.dismiss();
	  		throw e;
	  	}

		// идем по строкам с данными
		for(String[] currow : rows){	
			// Only the first cell of each row is used, and empty cells are skipped. For rows
			// {"Drinks","x"} and {"","y"}, only "Drinks" is passed to addNewNomGroupIfNotExist.
			if (currow[0].length()!=0){
				DBConnector.instance(this).addNewNomGroupIfNotExist(currow[0]);
			}
		}
		progressDialog.dismiss();
	  	// One requery after the whole loop refreshes the list once rather than once per row.
	  	mCursor.requery();
	}
    
	/** Открыть файл помощи */
    public void showHelp(View v) {
    	Intent intent = new Intent(this, HelpActivity.class);    	
    	// The help file is chosen by this class's simple name, "NomenGroupsActivity".
    	intent.putExtra("helpFile", this.getClass().getSimpleName());
    	startActivity(intent);
    }   
        
    @Override
    protected void onResume() {
        super.onResume();
        // Reloads the groups each time the screen returns to the foreground.
        mCursor.requery();
    }

    @Override
    protected void onDestroy() {
    	// The check avoids closing a cursor that is already closed.
    	if (!mCursor.isClosed()) {
    		mCursor.close();
    	}
        super.onDestroy();
    }
 }
