/*
 * Reads the first sheet of an .xls workbook through the jxl library into two-dimensional String
 * arrays, one array row per sheet row. readOne, read and readPrxRash each open the file given to
 * setInputFile, copy fixed columns of every row and close the workbook again. initForLongRead and
 * readPorsion instead keep the workbook and sheet in fields, so a caller can pull row ranges over
 * several calls. Numeric columns have decimal commas turned into points, e.g. "12,5" becomes
 * "12.5". setInputFile must be called before any read.
 */
package ua.lorletor.kassir;

import android.util.Log;

import java.io.File;
import java.io.IOException;

import jxl.Cell;
import jxl.Sheet;
import jxl.Workbook;
import jxl.read.biff.BiffException;

public class ReadExcel {
	
	private String inputFile;
	private int		totalRowsInFile;
	private int		totalColsInFile;
	/**
	 * curWB and curSheet are set only by initForLongRead and used by readPorsion; if opening fails
	 * they keep whatever they held before, null on a first call.
	 */
	private Workbook curWB;
	private Sheet 	curSheet;

	public void setInputFile(String inputFile) {
		this.inputFile		= inputFile;
	}
	
	/**
	 * On a BiffException or IOException the error is only printed, so totalRowsInFile stays 0 and
	 * no exception reaches the caller.
	 */
	public void initForLongRead(){
		totalRowsInFile = 0;
		File  iFile = new File(inputFile); 
		try { 
			curWB = Workbook.getWorkbook(iFile);
			curSheet = curWB.getSheet(0);
			totalRowsInFile = curSheet.getRows();
			totalColsInFile = curSheet.getColumns();
		} catch (BiffException e) { 
			e.printStackTrace();
		} catch (IOException e){
			e.printStackTrace();	
		}
	}
	
	public int getTotalRowsInFile(){
		return totalRowsInFile; 
	}

	/**
	 * Copies rows startRow inclusive to endRow exclusive, counted from zero, into slots 0 code, 1
	 * bar, 2 name, 3 qty, 4 price and 5 sum. Column arguments count from one; a value of 0 or less
	 * means that column is not read and its slot stays null.
	 */
	public String[][] readPorsion(int startRow, int endRow,
			int nCode, int nBar, int nName,
			int nQty, int nPrice, int nSum){

		String[][] rowValues = null;
		rowValues = new String[(endRow-startRow)][6];
		Cell cellCode = null;
		Cell cellBar = null;
		Cell cellName = null;
		Cell cellQty = null;
		Cell cellPrice = null;
		Cell cellSum = null;
		// ind counts kept rows. If 10 rows are asked for and 2 are skipped, the last 2 slots hold
		// nulls or the partial fields of a skipped row.
		int ind = 0;
		// rows with an empty required cell are skipped; the next row reuses the same slot
		for (int i=startRow;i < endRow;i++){
			if (nCode>0){
				cellCode = curSheet.getCell(nCode-1, i);
				rowValues[ind][0] = cellCode.getContents(); 
				if (rowValues[ind][0].length()<1) continue;
			}
			if (nBar>0){
				cellBar = curSheet.getCell(nBar-1, i);
				rowValues[ind][1] = cellBar.getContents(); 
				if (rowValues[ind][1].length()<1) continue;
			}
			if (nName>0){
				cellName = curSheet.getCell(nName-1, i);
				rowValues[ind][2] = cellName.getContents(); 
				if (rowValues[ind][2].length()<1) continue;
			}
			if (nQty>0){
				cellQty = curSheet.getCell(nQty-1, i);
				rowValues[ind][3] = cellQty.getContents().replace(",", "."); 
				if (rowValues[ind][3].length()<1) continue;
			}
			if (nPrice>0){
				cellPrice = curSheet.getCell(nPrice-1, i);
				rowValues[ind][4] = cellPrice.getContents().replace(",", "."); 
				if (rowValues[ind][4].length()<1) continue;
			}
			if (nSum>0){
				// A sum column beyond the sheet width is not read. With 5 columns and nSum 6,
				// index 5 is at least 5, so "0" is stored and the row is still kept.
				if (totalColsInFile<=(nSum-1)) {
					Log.d("TOTAL < MAX", String.valueOf(totalColsInFile)+"-"+String.valueOf(nSum-1));
					rowValues[ind][5] = "0";
				}else{
					cellSum = curSheet.getCell(nSum-1, i);
					rowValues[ind][5] = cellSum.getContents().replace(",", "."); 
					if (rowValues[ind][5].length()<1) continue;
				}
			}
			ind++;
		}
		// The workbook is closed only when this portion ends exactly at the row count found by
		// initForLongRead.
		if (totalRowsInFile == endRow) curWB.close();
		return rowValues;
	}
	
	/**
	 * Returns the first column of every row, one value per row. A BiffException is rethrown as
	 * IOException, and close is reached only on the normal path.
	 */
	public String[][] readOne() throws IOException {
		String[][] rowValues = null;
		File  inputWorkbook = new File(inputFile); 
		Workbook w; 
		try { 
			w = Workbook.getWorkbook(inputWorkbook);
			Sheet sheet = w.getSheet(0);
			int 	totalRows = sheet.getRows();
			rowValues = new String[totalRows][1];
			Cell 	cellCodeOrBar = null; 
			String 	code = "";
			
			for (int i=0;i < totalRows;i++){
				cellCodeOrBar = sheet.getCell(0, i);
				code = cellCodeOrBar.getContents(); 
				rowValues[i][0] = code;
			}
			w.close();
		} catch (BiffException e) { 
			e.printStackTrace();
			throw new IOException(e.toString());
		} 
		return rowValues;
	}
	
	/**
	 * Column indexes 1 and 3 become code and quantity. The finally block closes the workbook
	 * whether reading succeeded or failed.
	 */
	public String[][] read() throws IOException {
		String[][] rowValues = null;
		File  inputWorkbook = new File(inputFile); 
		Workbook w = null; 
		try { 
			w = Workbook.getWorkbook(inputWorkbook);
			Sheet sheet = w.getSheet(0);
			int 	totalRows = sheet.getRows();
			rowValues = new String[totalRows][2];
			Cell 	cellCodeOrBar = null; 
			Cell 	cellQty = null;
			String 	code = ""; 
			String 	qty =""; 
			
			for (int i=0;i < totalRows;i++){
				cellCodeOrBar = sheet.getCell(1, i);
				cellQty = sheet.getCell(3, i);
				code = cellCodeOrBar.getContents(); 
				qty = cellQty.getContents().replace(",", "."); 
				rowValues[i][0] = code;
				rowValues[i][1] = qty;
			}
		} catch (BiffException e) { 
			e.printStackTrace();
			throw new IOException(e.toString());
		} finally {
			if (w != null) w.close();
		}
		return rowValues;
	}

	/**
	 * Takes column indexes 1, 3, 4, 5 and 6 into five slots. A BiffException is only printed, so
	 * the method then returns null.
	 */
	public String[][] readPrxRash() throws IOException {
		String[][] rowValues = null;
		File  inputWorkbook = new File(inputFile); 
		Workbook w; 
		try { 
			w = Workbook.getWorkbook(inputWorkbook);
			Sheet sheet = w.getSheet(0);
			int 	totalRows = sheet.getRows();
			rowValues = new String[totalRows][5];
			Cell 	cellCodeOrBar = null; 
			Cell 	cellQty = null;
			Cell 	cellPrice = null;
			Cell 	cellSumChista = null;
			Cell 	cellSkidka = null;
			String 	code = ""; 
			String 	qty =""; 
			
			for (int i=0;i < totalRows;i++){
				cellCodeOrBar = sheet.getCell(1, i);
				cellQty = sheet.getCell(3, i);
				cellPrice = sheet.getCell(4, i);
				cellSumChista = sheet.getCell(5, i);
				cellSkidka = sheet.getCell(6, i);
				code = cellCodeOrBar.getContents(); 
				qty = cellQty.getContents().replace(",", "."); 
				rowValues[i][0] = code;
				rowValues[i][1] = qty;
				rowValues[i][2] = cellPrice.getContents().replace(",", "."); 
				rowValues[i][3] = cellSumChista.getContents().replace(",", "."); 
				rowValues[i][4] = cellSkidka.getContents().replace(",", "."); 
			}
			w.close();
		} catch (BiffException e) { 
			e.printStackTrace();
		} 
		return rowValues;
	}
}
