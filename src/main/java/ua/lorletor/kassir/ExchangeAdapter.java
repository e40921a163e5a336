/*
 * Writes batches of parsed server rows into the goods and barcode tables, using one SQLite
 * transaction per call. Each row is a string array, and its length decides which goods columns are
 * filled. A row with six or more fields also looks up its goods group, or creates it. On the first
 * SQL failure, insertData rolls back the whole batch and returns false; it returns true when every
 * statement ran.
 */
package ua.lorletor.kassir;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;

import java.util.List;

public class ExchangeAdapter {
	
/**
 * Supplied by the caller; this class neither opens nor closes it.
 */
private SQLiteDatabase db;


 public ExchangeAdapter(SQLiteDatabase _db){
	 db = _db;
 }
 
public boolean insertData(List<String[]> dataList) {
	
	boolean res = true;

	db.beginTransaction();
	
	// Rows with fewer than four fields, or with an empty barcode, are skipped silently and do not
	// affect the result.
	for(String[] dataSrt: dataList) {
		// 0-ШК 1-ID 2-NAME 3-PRICE 4-INPUT PRICE 5-NOMEN GRP
		if (dataSrt.length >= 4) {
	    
	    // собираем строку запроса, значения передаются параметрами
			String goodsName = dataSrt[2];
	 
	    // для таблицы t_barcodes
	    // берем последние 4 цифры
	    String last4bar;
	    String barcode = dataSrt[0];
	    int barstrlen;
	    barstrlen = barcode.length();
	    if (barstrlen > 0){
	    	
	    	// Keeps the last four characters as barcodes_qindex. For example, "4820000123456"
	    	// gives "3456", while a barcode such as "12" is kept whole.
	    	int firstDigit = barstrlen - 4;
	    	if (firstDigit >= 0) {
	    		last4bar = barcode.substring(firstDigit);
	    	} else {
	    		last4bar = barcode;
	    	}
	    }else{
	    	//пропускаем эту итерацию
	    	continue;
	    }
	    
	    // для таблицы goods 
	    String sql = "";
	    Object[] sqlArgs = new Object[0];
	    
	    // With four fields there is no input price, so the selling price fills both goods_price
	    // and goods_inputprice.
	    if (dataSrt.length == 4) {
	    	
	    	// 1-ID 2-FULLNAME 3-PRICE
	    	sql = "INSERT OR REPLACE INTO table_goods"
	    			+ " (goods_code, goods_name, goods_price, goods_inputprice, goods_balance, LNAME)"
	    			+ " VALUES (?, ?, ?, ?, "
	    			+ "(select goods_balance from table_goods where goods_code = ?)"
	    			+ ", ?"
	    			+ ")";
	    	// The subselect's parameter is the goods code again, so the stored goods_balance
	    	// carries over into the row that INSERT OR REPLACE writes; a new code gets NULL. LNAME
	    	// gets a lower-case copy of the name.
	    	sqlArgs = new Object[] { dataSrt[1], goodsName, dataSrt[3], dataSrt[3], dataSrt[1],
	    			goodsName.toLowerCase() };
	    } else if (dataSrt.length == 5) { 
	    	// 1-ID 2-FULLNAME 3-PRICE 4-INPUT PRICE
	    	sql = "INSERT OR REPLACE INTO table_goods"
	    			+ " (goods_code, goods_name, goods_price, goods_inputprice, goods_balance, LNAME)"
	    			+ " VALUES (?, ?, ?, ?, "
	    			+ "(select goods_balance from table_goods where goods_code = ?)"
	    			+ ", ?"
	    			+ ")";
	    	sqlArgs = new Object[] { dataSrt[1], goodsName, dataSrt[3], dataSrt[4], dataSrt[1],
	    			goodsName.toLowerCase() };
	      
	    } else if (dataSrt.length > 5) {
	        
	    	// для групп товаров dataSrt[5]   	
	        long nomGrpId = 0;
	        // обработка групп	 1-ID 2-FULLNAME 3-PRICE 4-INPUT PRICE 5-NOMEN GRP
	        String ngName = dataSrt[5];
		    
	        Cursor c;
	        // проверка наличия в базе
		    String query = "SELECT  _ID FROM t_nomengroups WHERE ng_name= ?";
		    // Groups are matched by exact name. An id of 0 means no match, and the new group is
		    // then inserted and its row id used.
		    c = db.rawQuery(query, new String[] { ngName });
		    if (c != null && c.moveToFirst()) {
		    	nomGrpId = c.getLong(0);
		    }
		    c.close();
		    if (nomGrpId == 0) {
		    	// если не нашли, то add
		    	ContentValues dataStr = new ContentValues();
		    	dataStr.put("ng_name", dataSrt[5]);
		    	nomGrpId = db.insert("t_nomengroups", null, dataStr);
		    }

	    	sql = "INSERT OR REPLACE INTO table_goods"
	    			+ " (goods_code, goods_name, goods_price, goods_inputprice, goods_nomgrp,goods_balance, LNAME)"
	    			+ " VALUES (?, ?, ?, ?, ?, "
	    	    			+ "(select goods_balance from table_goods where goods_code = ?)"
	    			+ ", ?"
	    			+ ")";
	    	sqlArgs = new Object[] { dataSrt[1], goodsName, dataSrt[3], dataSrt[4], String.valueOf(nomGrpId),
	    			dataSrt[1], goodsName.toLowerCase() };
	    }
	    // для таблицы barcodes
	    String sqlBar = "REPLACE INTO table_barcodes" 
	    		+ " (barcodes_barcode, barcodes_owner_code, barcodes_qindex)"
	    		+ " VALUES (?, ?, ?)";
	    Object[] sqlBarArgs = new Object[] { barcode, dataSrt[1], last4bar };

	    try
	    {
	    // Both statements run inside the open transaction, so goods and barcode rows are written
	    // or rolled back together.
	    db.execSQL(sql, sqlArgs);

	    db.execSQL(sqlBar, sqlBarArgs);
	    
	    } catch (SQLException e) {
	    // Ending the transaction without marking it successful rolls back every row of this batch.
	    // res = false also skips the second endTransaction below.
	    res = false;
	    db.endTransaction();
	    // прерываем цикл
	    break;
		}
	  
	}
	}
	    
	    if (res) {
	    	db.setTransactionSuccessful();
		    // закрываем транзакцию
		    db.endTransaction();
	    }
	    
	return res;
}}
