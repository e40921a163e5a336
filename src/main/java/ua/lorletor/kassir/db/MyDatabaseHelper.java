/*
 * Creates and migrates the SQLite schema for one database file: goods with barcodes and groups,
 * documents with their rows, clients, warehouses, users, scheduled tasks, order and cash
 * documents, and tables of extra attributes. The class hands out one shared helper through
 * instance(). SQLiteOpenHelper calls onCreate, which builds the version 11 schema directly, or
 * onUpgrade, which chains the upgradeToN steps from the stored version up to the target. The
 * create helpers for users, tasks, table_vzaim and the order tables are shared by onCreate and the
 * upgrade steps, so a fresh database and an upgraded one get the same tables and seed rows.
 * clearGoods, clearDB and clearDocs drop and rebuild groups of tables on a database the caller
 * passes in.
 */
package ua.lorletor.kassir.db;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

/**
 * SQLiteOpenHelper opens kassir.db only when a database is first requested and compares the
 * version stored in the file with DATABASE_VERSION to decide between onCreate and onUpgrade.
 */
public class MyDatabaseHelper extends SQLiteOpenHelper {
	/**
	 * Set by the first call to instance() and returned by every later call, so the context passed
	 * to later calls is not used.
	 */
	private static MyDatabaseHelper _instance;
    private static final String DATABASE_NAME = "kassir.db";
    /**
     * Raising this number makes SQLiteOpenHelper call onUpgrade with the old and new values.
     * onUpgrade only handles newVersion values 2 to 11, so a new version needs its own branch
     * there and the same change in onCreate.
     */
    private static final int DATABASE_VERSION = 11;
    Context mContext;
    
    /**
     * Index names are global in an SQLite database, which is why the clear methods drop indexes by
     * these names before the matching CREATE INDEX runs again.
     */
    public static final String GOODSPARENT_IDX_CREATE = 
    	"CREATE INDEX parentIdx ON table_goods (parentcode)";
    
    private static final String BARCODES_IDX_CREATE = 
    	"CREATE INDEX qIdx ON table_barcodes (barcodes_qindex)";
    /**
     * barcodes_barcode is UNIQUE, so one barcode can belong to only one goods row. SQLite checks
     * the REFERENCES clause only when foreign key enforcement is on for the connection, and
     * nothing in this class turns it on.
     */
    private static final String BARCODES_CREATE = 
    	"CREATE TABLE table_barcodes "
    	+ "(_id INTEGER PRIMARY KEY AUTOINCREMENT "
    	+ ",barcodes_barcode TEXT UNIQUE NOT NULL"
    	+ ",barcodes_owner_code TEXT REFERENCES table_goods(goods_code)"
        + ",barcodes_qindex TEXT"
    	+ ");";
    
    private static final String GOODS_IDX_CODE_CREATE = 
    	"CREATE INDEX codeIdx ON table_goods (goods_code)";
    private static final String GOODS_IDX_NOMGRP_CREATE = 
    	"CREATE INDEX ngrpIdx ON table_goods (goods_nomgrp)";
    /**
     * The current shape of table_goods. LNAME and goods_balance come from upgradeTo2,
     * goods_inputprice from upgradeTo4, goods_nomgrp from upgradeTo7 and parentcode from
     * upgradeTo8, so any column change here needs the same change in an upgrade step.
     */
    private static final String GOODS_CREATE = 
    	"CREATE TABLE table_goods "
    	+ "(_id INTEGER PRIMARY KEY AUTOINCREMENT "
        + ",goods_code TEXT UNIQUE NOT NULL"
        + ",goods_name TEXT"
        + ",goods_price REAL DEFAULT 0"
        + ",goods_inputprice REAL DEFAULT 0"
        + ",LNAME TEXT"
        + ",goods_nomgrp INTEGER DEFAULT 0"  		
        + ",parentcode TEXT"
        + ",goods_balance REAL DEFAULT 0"
        + ");";
    
    private static final String ROW_DOCS_IDX_CREATE = 
    	"CREATE INDEX rowdocsIdx ON table_rowdocs (rowdocs_docs_id)";
    /**
     * Rows point at their document only through rowdocs_docs_id, with no constraint, so the
     * rowdocsIdx index is what makes lookups of one document's rows fast.
     */
    private static final String ROW_DOCS_CREATE = 
    	"CREATE TABLE table_rowdocs "
    	+ "(_id INTEGER PRIMARY KEY AUTOINCREMENT "
        + ",rowdocs_docs_id INTEGER"
        + ",row_goods_code TEXT"
        + ",rowdocs_qty REAL"
        + ",rowdocs_price REAL"
        + ",rowdocs_sum REAL"
        + ",rowdocs_disk REAL" 
        + ");";
    
    private static final String DOCS_CREATE = 
    	"CREATE TABLE table_docs "
    	+ "(_id INTEGER PRIMARY KEY AUTOINCREMENT "
        + ",docs_date DATETIME"
        + ",docs_name TEXT"
        + ",docs_sum REAL"
        + ",docs_comment TEXT"
        + ",docs_prihrash INTEGER DEFAULT 0"
        + ",docs_klient TEXT"
        + ",docs_user TEXT"
        + ",docs_sklad INTEGER DEFAULT 0"
        + ",docs_persent REAL"
        + ");";   
	
    private static final String KLIENTS_CREATE_TMP = 
    	"CREATE TABLE table_klients "
    	+ "(_id INTEGER PRIMARY KEY AUTOINCREMENT "
        + ",kl_code TEXT UNIQUE NOT NULL"
        + ",kl_name TEXT"
        + ",LNAME TEXT"
        + ",kl_email TEXT"
        + ",kl_phone TEXT"
        + ",kl_balance REAL DEFAULT 0"
        + ");";    
    /**
     * Used by onCreate and upgradeTo3. kl_code is UNIQUE NOT NULL, and clearDocs relies on it to
     * reset kl_balance by code.
     */
    private static final String KLIENTS_CREATE = 
    	"CREATE TABLE table_klients "
    	+ "(_id INTEGER PRIMARY KEY AUTOINCREMENT "
        + ",kl_code TEXT UNIQUE NOT NULL"
        + ",kl_name TEXT"
        + ",LNAME TEXT"
        + ",kl_email TEXT"
        + ",kl_phone TEXT"
        + ",kl_balance REAL DEFAULT 0" 
        + ");";    
 
    private static final String RegistrDopReks_CREATE = 
    	"CREATE TABLE table_regdoprek "
    	+ "(_id INTEGER PRIMARY KEY AUTOINCREMENT "
    	+ ",rdr_ownerid INTEGER"
    	+ ",rdr_drrid INTEGER"
    	+ ",rdr_val TEXT"
    	+ ");";    
    
    /**
     * drv_drrid and rdr_drrid are plain INTEGER columns without REFERENCES, so any link between
     * these rows and table_doprekvizitsref is kept only by the code that writes them.
     */
    private static final String DopRekvizitsVals_CREATE = 
    	"CREATE TABLE table_doprekvizitsvals "
    	+ "(_id INTEGER PRIMARY KEY AUTOINCREMENT "
    	+ ",drv_drrid INTEGER"
    	+ ",drv_value TEXT"
    	+ ");";
    
    private static final String DopRekvizitsRef_CREATE = 
    	"CREATE TABLE table_doprekvizitsref "
    	+ "(_id INTEGER PRIMARY KEY AUTOINCREMENT "
    	+ ",drr_ownertable TEXT"
    	+ ",drr_name TEXT"
    	+ ",drr_type TEXT"
    	+ ");";
   
    /**
     * skl_name is UNIQUE NOT NULL. Documents and orders refer to a warehouse through INTEGER
     * columns that default to 0.
     */
    private static final String SKLADS_CREATE = 
    	"CREATE TABLE table_sklads "
    	+ "(_id INTEGER PRIMARY KEY AUTOINCREMENT "
        + ",skl_name TEXT UNIQUE NOT NULL" 
        + ",skl_email TEXT" 
        + ");";
    
    private static final String NOMGROUPS_CREATE = 
    	"CREATE TABLE t_nomengroups "
    	+ "(_id INTEGER PRIMARY KEY AUTOINCREMENT "
        + ",ng_name TEXT" 
        + ");";
    
    
    private static final String USERS_CREATE = 
    	"CREATE TABLE t_users "
    	+ "(_id INTEGER PRIMARY KEY AUTOINCREMENT "
        + ",username TEXT UNIQUE NOT NULL" 
        + ",userpasswd TEXT" 
        + ");";
    
    /**
     * A null CursorFactory gives the default cursors. The constructor does not open the file; that
     * happens on the first getReadableDatabase or getWritableDatabase call.
     */
    protected MyDatabaseHelper(Context context){
        super(context, DATABASE_NAME, null, DATABASE_VERSION);
        mContext = context;
    }
    
    /**
     * Creates the helper only when none exists yet, so every caller shares one helper and one open
     * database.
     */
    static public MyDatabaseHelper instance(Context context) {
    	if (_instance == null){
    		_instance = new MyDatabaseHelper(context);
    	}
    	return _instance;
    }
    
    @Override
    public void onCreate(SQLiteDatabase db) {
    	// The same table_groups statement appears in upgradeTo8 and clearGoods, so a change to it
    	// has to be made in all three places.
    	String sql = "CREATE TABLE table_groups "
            	+ "(_id INTEGER PRIMARY KEY AUTOINCREMENT "
            	+ ",code TEXT UNIQUE NOT NULL"
                + ",parentcode TEXT"
                + ",name TEXT"
                + ");";	
    	
        db.execSQL(sql);
    	
        db.execSQL(NOMGROUPS_CREATE);
        
        db.execSQL(GOODS_CREATE);
        db.execSQL(GOODS_IDX_CODE_CREATE);
        db.execSQL(GOODS_IDX_NOMGRP_CREATE);
        db.execSQL(GOODSPARENT_IDX_CREATE);
        
        db.execSQL(BARCODES_CREATE);
        db.execSQL(BARCODES_IDX_CREATE);
        
        db.execSQL(DOCS_CREATE);
        db.execSQL(ROW_DOCS_CREATE);
        db.execSQL(ROW_DOCS_IDX_CREATE);
       
        db.execSQL(KLIENTS_CREATE);
        
        db.execSQL(DopRekvizitsRef_CREATE);
        db.execSQL(DopRekvizitsVals_CREATE);
        db.execSQL(RegistrDopReks_CREATE);
        
        // USERS
        createUserTable(db);
        
        // SKLADS
        db.execSQL(SKLADS_CREATE);
        
        // TASKS
        createTaskTable(db);   
        
        createVzaimoTable(db);
        
        createZak_PKO_RKO(db);
    }    
    
    /**
     * Adds LNAME and goods_balance, then fills LNAME for existing goods. The transaction nests
     * inside the one SQLiteOpenHelper opens around onUpgrade. If any statement throws,
     * setTransactionSuccessful is skipped and the two ALTERs are rolled back with the rest.
     */
    public void upgradeTo2(SQLiteDatabase db){
    	// TYPE = 2
         String mQuery;
         
         db.beginTransaction();
         
         try {
         
         String sqlUp = "ALTER TABLE table_goods ADD COLUMN LNAME TEXT";
         db.execSQL(sqlUp);
         
         sqlUp = "ALTER TABLE table_goods ADD COLUMN goods_balance REAL DEFAULT 0";
         db.execSQL(sqlUp);              
        
         mQuery = "SELECT goods_code, goods_name, goods_price FROM table_goods";        
         Cursor mCursorRow = db.rawQuery(mQuery, null);                
       	 // On an empty table moveToFirst finds no row and isAfterLast reports true, so the loop
       	 // body never runs.
       	 mCursorRow.moveToFirst();     	 
       	 String sqlRepl;    
       	 String s1, s2, price, lowerName;
         // rewrite each row so that LNAME holds the lower-cased name
         while ( !mCursorRow.isAfterLast() ){
        	 // goods_code cannot be null because of its NOT NULL constraint; goods_name can, and
        	 // then stays null, as does LNAME.
        	 s1 = mCursorRow.getString(mCursorRow.getColumnIndex("goods_code"));
        	 s2 = mCursorRow.getString(mCursorRow.getColumnIndex("goods_name"));
             price = mCursorRow.getString(mCursorRow.getColumnIndex("goods_price"));
        	 // toLowerCase uses the device's default locale, so the stored LNAME for the same name
        	 // can differ between devices with different locales.
        	 lowerName = s2 == null ? null : s2.toLowerCase();
        	 // REPLACE settles the goods_code UNIQUE conflict by deleting the existing row and
        	 // inserting a new one. The row therefore gets a fresh _id, and every column not
        	 // listed here goes back to its default, so goods_balance becomes 0. The values go as
        	 // parameters, so a name like O'Neil stays intact. The price is passed as text, but
        	 // REAL affinity stores numeric text as a number.
        	 sqlRepl = "REPLACE INTO table_goods (goods_code, goods_name, goods_price, LNAME) VALUES (?, ?, ?, ?)";
         	 db.execSQL(sqlRepl, new Object[] { s1, s2, price, lowerName });
        	 mCursorRow.moveToNext();
         } 
         mCursorRow.close();
         
         // Reached only after every row has been rewritten and the cursor closed; the finally
         // block ends the transaction either way.
         db.setTransactionSuccessful();
         } finally {
        	 db.endTransaction();
         }
    }
    
    /**
     * Runs without a transaction of its own, so it relies on the one around onUpgrade.
     * table_klients is created here because docs_klient, added just before, holds client codes as
     * TEXT.
     */
    public void upgradeTo3(SQLiteDatabase db){
    	// TYPE = 3
        String sqlUp = "ALTER TABLE table_docs ADD COLUMN docs_prihrash INTEGER DEFAULT 0";
        db.execSQL(sqlUp);
        
        sqlUp = "ALTER TABLE table_docs ADD COLUMN docs_klient TEXT";
        db.execSQL(sqlUp);
              
        db.execSQL(KLIENTS_CREATE);
    }
    /**
     * In SQLite an added column with DEFAULT 0 already reads as 0 in existing rows; the UPDATE
     * also writes the 0 into every row.
     */
    public void upgradeTo4(SQLiteDatabase db){  
    	// TYPE = 4
        String sqlUp = "ALTER TABLE table_goods ADD COLUMN goods_inputprice REAL DEFAULT 0";
        db.execSQL(sqlUp);
        sqlUp = "UPDATE table_goods SET goods_inputprice=0"; 
        db.execSQL(sqlUp);              
    }    
    public void upgradeTo5(SQLiteDatabase db){    	
    	// TYPE = 5
    	db.execSQL(DopRekvizitsRef_CREATE);
        db.execSQL(DopRekvizitsVals_CREATE);
        db.execSQL(RegistrDopReks_CREATE);
    }
    /**
     * Creates t_users with the Admin row first, then writes 'Admin' into docs_user on every
     * existing document, so older documents carry the name of the seeded user.
     */
    public void upgradeTo6(SQLiteDatabase db){
        // TYPE = 6
        createUserTable(db);
    	
        String sqlUp = "ALTER TABLE table_docs ADD COLUMN docs_user TEXT";
        db.execSQL(sqlUp);
        sqlUp = "UPDATE table_docs SET docs_user='Admin'"; 
        db.execSQL(sqlUp); 
    }
    /**
     * Adds warehouses and nomenclature groups, gives documents docs_sklad and goods goods_nomgrp,
     * both defaulting to 0, and indexes goods_nomgrp. The index is created after the ALTER because
     * it needs the column.
     */
    public void upgradeTo7(SQLiteDatabase db){
        // TYPE = 7
    	db.execSQL(SKLADS_CREATE);
    	
        String sqlUp = "ALTER TABLE table_docs ADD COLUMN docs_sklad INTEGER DEFAULT 0";
        db.execSQL(sqlUp);
        sqlUp = "UPDATE table_docs SET docs_sklad=0"; 
        db.execSQL(sqlUp); 

        db.execSQL(NOMGROUPS_CREATE);
        
        sqlUp = "ALTER TABLE table_goods ADD COLUMN goods_nomgrp INTEGER DEFAULT 0";
        db.execSQL(sqlUp);
        db.execSQL(GOODS_IDX_NOMGRP_CREATE);
    }
    /**
     * Creates table_groups, then adds parentcode to goods and indexes it, so goods can be looked
     * up by parent code.
     */
    public void upgradeTo8(SQLiteDatabase db){
        // TYPE = 8
    	String sql = "CREATE TABLE table_groups "
            	+ "(_id INTEGER PRIMARY KEY AUTOINCREMENT "
            	+ ",code TEXT UNIQUE NOT NULL"
                + ",parentcode TEXT"
                + ",name TEXT"
                + ");";	
    	
        db.execSQL(sql);
        
        String sqlUp = "ALTER TABLE table_goods ADD COLUMN parentcode TEXT";
        db.execSQL(sqlUp);
        db.execSQL(GOODSPARENT_IDX_CREATE);
        
    }
    /**
     * Creates table_tasks with the same columns as createTaskTable but seeds only the first two
     * task rows. The third row is added by upgradeTo11, so an upgraded database ends with the same
     * three rows as a fresh one. Every value, including the flags and counts, is stored as TEXT.
     */
    public void upgradeTo9(SQLiteDatabase db){
        // TYPE = 9
    	String sql = "CREATE TABLE table_tasks "
        	+ "(_id INTEGER PRIMARY KEY AUTOINCREMENT "
            	+ ",name TEXT "
            	+ ",is_active TEXT"
            	+ ",start_time TEXT"
            	+ ",rep_edin TEXT"
            	+ ",rep_val TEXT"
            	+ ",email_to TEXT"
            	+ ",drop_sinh TEXT"
            	+ ",sms_to TEXT"
            	+ ");";	
	
    	db.execSQL(sql);
    	
    	ContentValues dataStr = new ContentValues();
		dataStr.put("name", "Архивация");
		dataStr.put("is_active", "0");
		dataStr.put("start_time", "");
		dataStr.put("rep_edin", "день");
		dataStr.put("rep_val", "1");
        dataStr.put("drop_sinh", "0");
        dataStr.put("email_to", "");
        dataStr.put("sms_to", "");
		db.insert("table_tasks", null, dataStr);
		
		ContentValues dataStr2 = new ContentValues();
		dataStr2.put("name", "Отчет о продажах");
		dataStr2.put("is_active", "0");
		dataStr2.put("start_time", "");
		dataStr2.put("rep_edin", "день");
		dataStr2.put("rep_val", "1");
        dataStr2.put("drop_sinh", "0");
        dataStr2.put("email_to", "");
        dataStr2.put("sms_to", "");
		db.insert("table_tasks", null, dataStr2);
        
    }    
    
    public void upgradeTo10(SQLiteDatabase db){
        // TYPE = 10
    	createVzaimoTable(db);
        
    } 
    
    /**
     * Creates the order and cash document tables, then adds the third task row that
     * createTaskTable seeds for a fresh database.
     */
    public void upgradeTo11(SQLiteDatabase db){
        // TYPE = 11
    	createZak_PKO_RKO(db);
        
    	ContentValues dataStr3 = new ContentValues();
		dataStr3.put("name", "Загрузка заказов");
		dataStr3.put("is_active", "0");
		dataStr3.put("start_time", "");
		dataStr3.put("rep_edin", "день");
		dataStr3.put("rep_val", "1");
        dataStr3.put("drop_sinh", "0");
        dataStr3.put("email_to", "");
        dataStr3.put("sms_to", "");
		db.insert("table_tasks", null, dataStr3);
        
    }     
    /**
     * Each if block handles exactly one newVersion. Inside it, the oldVersion branch runs the
     * steps that are missing, and then the step for the target version runs. For example,
     * oldVersion 4 and newVersion 11 run upgradeTo5 through upgradeTo10 in order, then
     * upgradeTo11. When oldVersion is already newVersion minus one, no inner branch matches and
     * only the final step runs. Steps are not guarded against running twice, and their CREATE
     * TABLE statements would fail on a table that already exists.
     */
    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {  
    	if (newVersion == 2){
    		upgradeTo2(db);
    	}
    	if (newVersion == 3){
    		if (oldVersion == 1){
    			upgradeTo2(db);
    		}  	
    		upgradeTo3(db);
    	}
    	if (newVersion == 4){

    		if (oldVersion == 1){
    			upgradeTo2(db);
    			upgradeTo3(db);
    		} else if (oldVersion == 2) {
    			upgradeTo3(db);
    		}

    		upgradeTo4(db);
    	}    	
    	if (newVersion == 5){
    		if (oldVersion == 1){
    			upgradeTo2(db);
    			upgradeTo3(db);
    			upgradeTo4(db);
    		} else if (oldVersion == 2) {
    			upgradeTo3(db);
    			upgradeTo4(db);
    		} else if (oldVersion == 3){
    			upgradeTo4(db);
    		}
    		
    		upgradeTo5(db);
        }

    	
    	if (newVersion == 6){
    		if (oldVersion == 1){
    			upgradeTo2(db);
    			upgradeTo3(db);
    			upgradeTo4(db);
    			upgradeTo5(db);
    		} else if (oldVersion == 2) {
    			upgradeTo3(db);
    			upgradeTo4(db);
    			upgradeTo5(db);
    		} else if (oldVersion == 3){
    			upgradeTo4(db);
    			upgradeTo5(db);
    		} else if (oldVersion == 4) {
    		    upgradeTo5(db);
    		} 

    		upgradeTo6(db);
    	}
    	
    	if (newVersion == 7){
    		if (oldVersion == 1){
    			upgradeTo2(db);
    			upgradeTo3(db);
    			upgradeTo4(db);
    			upgradeTo5(db);
    			upgradeTo6(db);
    		} else if (oldVersion == 2) {
    			upgradeTo3(db);
    			upgradeTo4(db);
    			upgradeTo5(db);
    			upgradeTo6(db);
    		} else if (oldVersion == 3){
    			upgradeTo4(db);
    			upgradeTo5(db);
    			upgradeTo6(db);
    		} else if (oldVersion == 4) {
    		    upgradeTo5(db);
    		    upgradeTo6(db);
    		} else if (oldVersion == 5) {
    			upgradeTo6(db); 
    		} 
    		upgradeTo7(db);
    	}
    	if (newVersion == 8){
    		if (oldVersion == 1){
    			upgradeTo2(db);
    			upgradeTo3(db);
    			upgradeTo4(db);
    			upgradeTo5(db);
    			upgradeTo6(db);
    			upgradeTo7(db);
    		} else if (oldVersion == 2) {
    			upgradeTo3(db);
    			upgradeTo4(db);
    			upgradeTo5(db);
    			upgradeTo6(db);
    			upgradeTo7(db);
    		} else if (oldVersion == 3){
    			upgradeTo4(db);
    			upgradeTo5(db);
    			upgradeTo6(db);
    			upgradeTo7(db);
    		} else if (oldVersion == 4) {
    		    upgradeTo5(db);
    		    upgradeTo6(db);
    		    upgradeTo7(db);
    		} else if (oldVersion == 5) {
    			upgradeTo6(db);
    			upgradeTo7(db);
    		} else if (oldVersion == 6) {
    			upgradeTo7(db); 
    		} 
    		upgradeTo8(db);
    	}
    	if (newVersion == 9){
    		if (oldVersion == 1){
    			upgradeTo2(db);
    			upgradeTo3(db);
    			upgradeTo4(db);
    			upgradeTo5(db);
    			upgradeTo6(db);
    			upgradeTo7(db);
    			upgradeTo8(db);
    		} else if (oldVersion == 2) {
    			upgradeTo3(db);
    			upgradeTo4(db);
    			upgradeTo5(db);
    			upgradeTo6(db);
    			upgradeTo7(db);
    			upgradeTo8(db);
    		} else if (oldVersion == 3){
    			upgradeTo4(db);
    			upgradeTo5(db);
    			upgradeTo6(db);
    			upgradeTo7(db);
    			upgradeTo8(db);
    		} else if (oldVersion == 4) {
    		    upgradeTo5(db);
    		    upgradeTo6(db);
    		    upgradeTo7(db);
    		    upgradeTo8(db);
    		} else if (oldVersion == 5) {
    			upgradeTo6(db);
    			upgradeTo7(db);
    			upgradeTo8(db);
    		} else if (oldVersion == 6) {
    			upgradeTo7(db); 
    			upgradeTo8(db);
    		} else if (oldVersion == 7) {
    			upgradeTo8(db); 
    		} 
    		
    		upgradeTo9(db);
    	} if (newVersion == 10){
    		if (oldVersion == 1){
    			upgradeTo2(db);
    			upgradeTo3(db);
    			upgradeTo4(db);
    			upgradeTo5(db);
    			upgradeTo6(db);
    			upgradeTo7(db);
    			upgradeTo8(db);
    			upgradeTo9(db);
    		} else if (oldVersion == 2) {
    			upgradeTo3(db);
    			upgradeTo4(db);
    			upgradeTo5(db);
    			upgradeTo6(db);
    			upgradeTo7(db);
    			upgradeTo8(db);
    			upgradeTo9(db);
    		} else if (oldVersion == 3){
    			upgradeTo4(db);
    			upgradeTo5(db);
    			upgradeTo6(db);
    			upgradeTo7(db);
    			upgradeTo8(db);
    			upgradeTo9(db);
    		} else if (oldVersion == 4) {
    		    upgradeTo5(db);
    		    upgradeTo6(db);
    		    upgradeTo7(db);
    		    upgradeTo8(db);
    		    upgradeTo9(db);
    		} else if (oldVersion == 5) {
    			upgradeTo6(db);
    			upgradeTo7(db);
    			upgradeTo8(db);
    			upgradeTo9(db);
    		} else if (oldVersion == 6) {
    			upgradeTo7(db); 
    			upgradeTo8(db);
    			upgradeTo9(db);
    		} else if (oldVersion == 7) {
    			upgradeTo8(db); 
    			upgradeTo9(db);
    		} else if (oldVersion == 8) {
    			upgradeTo9(db); 
    		}     		
    		upgradeTo10(db);
    	}    	
    	// The only branch reached while DATABASE_VERSION is 11. The older blocks above are kept
    	// for databases built by helpers with a lower target version.
    	if (newVersion == 11){
    		if (oldVersion == 1){
    			upgradeTo2(db);
    			upgradeTo3(db);
    			upgradeTo4(db);
    			upgradeTo5(db);
    			upgradeTo6(db);
    			upgradeTo7(db);
    			upgradeTo8(db);
    			upgradeTo9(db);
    			upgradeTo10(db);
    		} else if (oldVersion == 2) {
    			upgradeTo3(db);
    			upgradeTo4(db);
    			upgradeTo5(db);
    			upgradeTo6(db);
    			upgradeTo7(db);
    			upgradeTo8(db);
    			upgradeTo9(db);
    			upgradeTo10(db);
    		} else if (oldVersion == 3){
    			upgradeTo4(db);
    			upgradeTo5(db);
    			upgradeTo6(db);
    			upgradeTo7(db);
    			upgradeTo8(db);
    			upgradeTo9(db);
    			upgradeTo10(db);
    		} else if (oldVersion == 4) {
    		    upgradeTo5(db);
    		    upgradeTo6(db);
    		    upgradeTo7(db);
    		    upgradeTo8(db);
    		    upgradeTo9(db);
    		    upgradeTo10(db);
    		} else if (oldVersion == 5) {
    			upgradeTo6(db);
    			upgradeTo7(db);
    			upgradeTo8(db);
    			upgradeTo9(db);
    			upgradeTo10(db);
    		} else if (oldVersion == 6) {
    			upgradeTo7(db); 
    			upgradeTo8(db);
    			upgradeTo9(db);
    			upgradeTo10(db);
    		} else if (oldVersion == 7) {
    			upgradeTo8(db); 
    			upgradeTo9(db);
    			upgradeTo10(db);
    		} else if (oldVersion == 8) {
    			upgradeTo9(db); 
    			upgradeTo10(db);
    		} else if (oldVersion == 9) {
    			upgradeTo10(db); 
    		}     		
    		// Runs for every oldVersion from 1 to 10.
    		upgradeTo11(db);
    	}    	
    	
    }    
    /**
     * Shared by onCreate and upgradeTo6. The CREATE TABLE has no IF NOT EXISTS, so a second call
     * on the same database throws. The seed row gives the user Admin an empty password string.
     */
    public void createUserTable(SQLiteDatabase db){	
    	db.execSQL(USERS_CREATE);

		ContentValues dataStr = new ContentValues();
		dataStr.put("username", "Admin");
		dataStr.put("userpasswd", "");
		db.insert("t_users", null, dataStr);
    }
    /**
     * Creates table_tasks and seeds three inactive task rows with the repeat value "1". It is
     * called only from onCreate; upgraded databases get the same rows from upgradeTo9 and
     * upgradeTo11. Every value is written as TEXT.
     */
    public void createTaskTable(SQLiteDatabase db){    
    	String sql = "CREATE TABLE table_tasks "
        	+ "(_id INTEGER PRIMARY KEY AUTOINCREMENT "
            	+ ",name TEXT "
            	+ ",is_active TEXT"
            	+ ",start_time TEXT"
            	+ ",rep_edin TEXT"
            	+ ",rep_val TEXT"
            	+ ",email_to TEXT"
            	+ ",drop_sinh TEXT"
            	+ ",sms_to TEXT"
            	+ ");";	
	
    	db.execSQL(sql);

		ContentValues dataStr = new ContentValues();
		dataStr.put("name", "Архивация");
		dataStr.put("is_active", "0");
		dataStr.put("start_time", "");
		dataStr.put("rep_edin", "день");
		dataStr.put("rep_val", "1");
        dataStr.put("drop_sinh", "0");
        dataStr.put("email_to", "");
        dataStr.put("sms_to", "");
		db.insert("table_tasks", null, dataStr);
		
		ContentValues dataStr2 = new ContentValues();
		dataStr2.put("name", "Отчет о продажах");
		dataStr2.put("is_active", "0");
		dataStr2.put("start_time", "");
		dataStr2.put("rep_edin", "день");
		dataStr2.put("rep_val", "1");
        dataStr2.put("drop_sinh", "0");
        dataStr2.put("email_to", "");
        dataStr2.put("sms_to", "");
		db.insert("table_tasks", null, dataStr2);
                
		ContentValues dataStr3 = new ContentValues();
		// upgradeTo11 inserts the same name, so lookups by name agree however the database
		// reached version 11.
		dataStr3.put("name", "Загрузка заказов");
		dataStr3.put("is_active", "0");
		dataStr3.put("start_time", "");
		dataStr3.put("rep_edin", "день");
		dataStr3.put("rep_val", "1");
        dataStr3.put("drop_sinh", "0");
        dataStr3.put("email_to", "");
        dataStr3.put("sms_to", "");
		db.insert("table_tasks", null, dataStr3);
    }    
    
    /**
     * Shared by onCreate, upgradeTo10 and clearDocs. The index on vz_docid lets rows for one
     * document be found without a full table scan.
     */
    public void createVzaimoTable(SQLiteDatabase db){    
    	String sql = "CREATE TABLE table_vzaim "
    	+ "(_id INTEGER PRIMARY KEY AUTOINCREMENT "
    	+ ",vz_docid INTEGER "
    	+ ",vz_date DATETIME"
    	+ ",vz_client_code TEXT"
    	+ ",vzaim_sum REAL"
    	+ ",vzaim_flag  INTEGER DEFAULT 0"
    	+ ",vz_doctype TEXT"
    	+ ");";
    
    	db.execSQL(sql);
    	db.execSQL("CREATE INDEX vzDocIdx ON table_vzaim (vz_docid)");
    }    
    /**
     * IF EXISTS makes both statements do nothing when the table was never created. Dropping the
     * table would remove its index anyway.
     */
    public void deleteVzaimoTable(SQLiteDatabase db){
    	db.execSQL("DROP INDEX IF EXISTS vzDocIdx");
    	db.execSQL("DROP TABLE IF EXISTS table_vzaim");
    }
    /**
     * Used by onCreate, upgradeTo11 and clearDocs, which calls deleteZak_PKO_RKO first because
     * none of these CREATE statements tolerate an existing table. pko_docs and rko_docs have the
     * zakaz_docs columns without z_sklad.
     */
    public void createZak_PKO_RKO(SQLiteDatabase db){

    	String sql = "CREATE TABLE zakaz_docs "
    	+ "(_id INTEGER PRIMARY KEY AUTOINCREMENT "
    	+ ",z_date DATETIME"
        + ",z_num TEXT"
        + ",z_status TEXT"
        + ",z_sum REAL"
        + ",z_comment TEXT"
        + ",z_klient TEXT"
        + ",z_user TEXT"
        + ",z_sklad INTEGER DEFAULT 0"
        + ");";
    	db.execSQL(sql);
    	
    	// Order rows link to their order only through z_docs_id, which is indexed by zrowdocsIdx
    	// created right after.
    	sql = "CREATE TABLE zakaz_rowdocs "
        	+ "(_id INTEGER PRIMARY KEY AUTOINCREMENT "
            + ",z_docs_id INTEGER"
            + ",row_goods_code TEXT"
            + ",rowdocs_qty REAL"
            + ",rowdocs_price REAL"
            + ",rowdocs_sum REAL" 
            + ");";         	
    	db.execSQL(sql);    
    	db.execSQL("CREATE INDEX zrowdocsIdx ON zakaz_rowdocs (z_docs_id)");
    	
    	sql = "CREATE TABLE pko_docs "
    	+ "(_id INTEGER PRIMARY KEY AUTOINCREMENT "
        + ",z_date DATETIME"
        + ",z_num TEXT"
        + ",z_status TEXT"
        + ",z_sum REAL"
        + ",z_comment TEXT"
        + ",z_klient TEXT"
        + ",z_user TEXT"
        + ");";       	
    	db.execSQL(sql);
    	
    	sql = "CREATE TABLE rko_docs "
    	+ "(_id INTEGER PRIMARY KEY AUTOINCREMENT "
        + ",z_date DATETIME"
        + ",z_num TEXT"
        + ",z_status TEXT"
        + ",z_sum REAL"
        + ",z_comment TEXT"
        + ",z_klient TEXT"
        + ",z_user TEXT"
        + ");";      	
    	db.execSQL(sql);    
    }    
    public void deleteZak_PKO_RKO(SQLiteDatabase db){
    	db.execSQL("DROP INDEX IF EXISTS zrowdocsIdx");
    	db.execSQL("DROP TABLE IF EXISTS zakaz_rowdocs");
    	db.execSQL("DROP TABLE IF EXISTS zakaz_docs");  
    	db.execSQL("DROP TABLE IF EXISTS pko_docs");  
    	db.execSQL("DROP TABLE IF EXISTS rko_docs");
    }    
    /**
     * Empties goods, barcodes and groups by dropping and recreating them, which also restarts
     * their AUTOINCREMENT ids. Document rows, orders and table_vzaim are untouched, so they can
     * still name goods codes that no longer exist in table_goods. No transaction is opened here;
     * the caller decides on one.
     */
    public void clearGoods(SQLiteDatabase db){
    	String sql;
    	// The indexes are dropped by name first, so the CREATE INDEX statements below find their
    	// names free.
    	db.execSQL("DROP INDEX IF EXISTS qIdx");
    	db.execSQL("DROP INDEX IF EXISTS codeIdx");
    	db.execSQL("DROP INDEX IF EXISTS ngrpIdx");
    	db.execSQL("DROP INDEX IF EXISTS parentIdx");
    	db.execSQL("DROP TABLE IF EXISTS table_groups");
    	db.execSQL("DROP TABLE IF EXISTS table_barcodes");
    	db.execSQL("DROP TABLE IF EXISTS table_goods");
    	
    	sql = "CREATE TABLE table_groups "
            	+ "(_id INTEGER PRIMARY KEY AUTOINCREMENT "
            	+ ",code TEXT UNIQUE NOT NULL"
                + ",parentcode TEXT"
                + ",name TEXT"
                + ");";	
    	
        db.execSQL(sql);
    	
        db.execSQL(GOODS_CREATE);
        db.execSQL(GOODS_IDX_CODE_CREATE);
        db.execSQL(GOODS_IDX_NOMGRP_CREATE);
        db.execSQL(GOODSPARENT_IDX_CREATE);
        db.execSQL(BARCODES_CREATE);       
        db.execSQL(BARCODES_IDX_CREATE);
    } 
    /**
     * Drops every table and index that onCreate creates, then runs onCreate to rebuild them with
     * the Admin user and the three task rows. The database version stored in the file is not
     * changed.
     */
    public void clearDB(SQLiteDatabase db){
    	db.execSQL("DROP INDEX IF EXISTS rowdocsIdx");  	
    	db.execSQL("DROP INDEX IF EXISTS qIdx");
    	db.execSQL("DROP INDEX IF EXISTS codeIdx");
    	db.execSQL("DROP INDEX IF EXISTS ngrpIdx");
    	db.execSQL("DROP INDEX IF EXISTS parentIdx");
    	db.execSQL("DROP TABLE IF EXISTS table_rowdocs");    	
    	db.execSQL("DROP TABLE IF EXISTS table_docs"); 
    	db.execSQL("DROP TABLE IF EXISTS table_barcodes");
    	db.execSQL("DROP TABLE IF EXISTS t_nomengroups");
    	db.execSQL("DROP TABLE IF EXISTS table_sklads");  
    	db.execSQL("DROP TABLE IF EXISTS table_groups");
    	db.execSQL("DROP TABLE IF EXISTS table_goods");
    	db.execSQL("DROP TABLE IF EXISTS table_klients");
    	db.execSQL("DROP TABLE IF EXISTS table_regdoprek");
    	db.execSQL("DROP TABLE IF EXISTS table_doprekvizitsvals");
    	db.execSQL("DROP TABLE IF EXISTS table_doprekvizitsref");
    	db.execSQL("DROP TABLE IF EXISTS t_users");
    	db.execSQL("DROP TABLE IF EXISTS table_tasks");
    	deleteVzaimoTable(db);
    	deleteZak_PKO_RKO(db);
        // onCreate uses plain CREATE TABLE, so this call works only because every table it creates
        // was dropped above; a table added to onCreate needs a matching DROP here.
        onCreate(db);
    }
   /**
    * Rebuilds the document, order and table_vzaim tables empty, then zeroes the running balances
    * of goods and clients. Catalog tables such as goods, barcodes, clients and users keep their
    * rows.
    */
   public void clearDocs(SQLiteDatabase db){
    	
    	db.execSQL("DROP INDEX IF EXISTS rowdocsIdx");
    	db.execSQL("DROP TABLE IF EXISTS table_rowdocs");
        db.execSQL("DROP TABLE IF EXISTS table_docs"); 
        deleteZak_PKO_RKO(db);
        
        db.execSQL(DOCS_CREATE);
        db.execSQL(ROW_DOCS_CREATE);
        db.execSQL(ROW_DOCS_IDX_CREATE);
        createZak_PKO_RKO(db);
        // table_vzaim is independent of the tables rebuilt above, so dropping and recreating it
        // last does not affect them.
        deleteVzaimoTable(db);
        createVzaimoTable(db);

        // Only rows whose code is not '-1' are reset. For example, goods 'A1' with balance 5
        // becomes 0, while a row with code '-1' and balance 3 keeps 3. goods_code is NOT NULL, so
        // no row escapes the condition through a NULL code.
        String sql = "UPDATE table_goods SET goods_balance = 0 WHERE goods_code <> '-1'";
        db.execSQL(sql);
        // kl_code is also NOT NULL, so the same '-1' rule decides which client balances are reset.
        sql = "UPDATE table_klients SET kl_balance = 0 WHERE kl_code <> '-1'";
        db.execSQL(sql);
    }
}
