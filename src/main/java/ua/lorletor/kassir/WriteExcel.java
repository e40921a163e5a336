/*
 * Builds one xls file at a time through jxl. init makes a blank one-sheet workbook at outputFile,
 * initCheck copies the receipt template there instead, and both create the shared cell formats.
 * The add methods then place cells at (column, row) on whatever sheet is passed, each with a fixed
 * format.
 */
package ua.lorletor.kassir;

import android.os.Environment;

import java.io.File;
import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

import jxl.CellType;
import jxl.Range;
import jxl.Workbook;
import jxl.format.Alignment;
import jxl.format.Border;
import jxl.format.BorderLineStyle;
import jxl.read.biff.BiffException;
import jxl.write.Label;
import jxl.write.Number;
import jxl.write.NumberFormat;
import jxl.write.WritableCell;
import jxl.write.WritableCellFormat;
import jxl.write.WritableFont;
import jxl.write.WritableSheet;
import jxl.write.WritableWorkbook;
import jxl.write.WriteException;

/**
 * Writes the xls files (documents, reports, the receipt from its template); ReadExcel reads them.
 * One instance may write many files: setOutputFile, init (or initCheck), add cells, close.
 */
public class WriteExcel {

	private String outputFile;
	private WritableWorkbook workbook;
	private WritableSheet curSheet;
	// the template's 2nd sheet (the receipt footer), or null
	public WritableSheet excelSheetSecond;

	/**
	 * Created by initFormats, so they are null, and the add methods cannot be used, until init or
	 * initCheck has run.
	 */
	private WritableCellFormat fmtTitle, fmtLabel, fmtCenter, fmtNum2, fmtNum3, fmtTotal;

	public void setOutputFile(String outputFile) {
		this.outputFile = outputFile;
	}

	// a new workbook with one sheet
	public WritableSheet init(String sheetName) throws IOException, WriteException {
		workbook = Workbook.createWorkbook(new File(outputFile));
		curSheet = workbook.createSheet(sheetName, 0);
		// Only column 2 is widened, to 40 characters; the other columns keep the default width.
		curSheet.setColumnView(2, 40);
		initFormats();
		return curSheet;
	}

	// the receipt: a copy of the template 89Account/tmplts/check.xls
	public WritableSheet initCheck(String sheetName) throws IOException, WriteException, BiffException {
		File tmplt = new File(Environment.getExternalStorageDirectory().getPath() + "/89Account/tmplts/check.xls");
		Workbook template = Workbook.getWorkbook(tmplt);
		workbook = Workbook.createWorkbook(new File(outputFile), template);
		// The template can be closed right after the copy, because createWorkbook copies its
		// sheets into the new workbook and never writes to the template file.
		template.close();
		curSheet = workbook.getSheet(0);
		curSheet.setName(sheetName);
		// A template with only one sheet leaves excelSheetSecond null.
		excelSheetSecond = workbook.getNumberOfSheets() > 1 ? workbook.getSheet(1) : null;
		initFormats();
		return curSheet;
	}

	private void initFormats() throws WriteException {
		WritableFont bold = new WritableFont(WritableFont.ARIAL, 10, WritableFont.BOLD);
		fmtTitle = new WritableCellFormat(bold);
		fmtLabel = new WritableCellFormat();
		fmtLabel.setWrap(true);
		fmtCenter = new WritableCellFormat(bold);
		fmtCenter.setAlignment(Alignment.CENTRE);
		fmtCenter.setWrap(true);
		// The patterns change only the display: 3.456 written with fmtNum2 shows as 3.46 but keeps
		// its full value in the cell.
		fmtNum2 = new WritableCellFormat(new NumberFormat("0.00"));
		fmtNum3 = new WritableCellFormat(new NumberFormat("0.000"));
		fmtTotal = new WritableCellFormat(bold, new NumberFormat("0.00"));
		// fmtTitle is left out of this loop, which is what makes addlabelNoBorder borderless;
		// every other format gets thin borders on all sides.
		for (WritableCellFormat f : new WritableCellFormat[]{fmtLabel, fmtCenter, fmtNum2, fmtNum3, fmtTotal}) {
			f.setBorder(Border.ALL, BorderLineStyle.THIN);
		}
	}

	public WritableWorkbook getWorkbook() {
		return workbook;
	}

	// puts the values in place of the keys ([numdoc], [datedoc]) in the label cells of the ranges
	public void replaceInTmpltLabel(WritableSheet sheet, Range[] ranges, HashMap<String, String> values) {
		for (Range range : ranges) {
			// Both ends of each range are inclusive, walked row by row, then column by column.
			for (int row = range.getTopLeft().getRow(); row <= range.getBottomRight().getRow(); row++) {
				for (int col = range.getTopLeft().getColumn(); col <= range.getBottomRight().getColumn(); col++) {
					WritableCell cell = sheet.getWritableCell(col, row);
					// Only text cells are rewritten; numbers and empty cells in the range stay as
					// they are.
					if (cell.getType() == CellType.LABEL) {
						String text = cell.getContents();
						for (Map.Entry<String, String> e : values.entrySet()) {
							// Every occurrence of each key is replaced: with [numdoc] mapped to
							// 15, "No [numdoc]/[numdoc]" becomes "No 15/15".
							text = text.replace(e.getKey(), e.getValue());
						}
						((Label) cell).setString(text);
					}
				}
			}
		}
	}

	public void addlabelNoBorder(WritableSheet sheet, int col, int row, String s) throws WriteException {
		sheet.addCell(new Label(col, row, s, fmtTitle));
	}

	public void addLabel(WritableSheet sheet, int col, int row, String s) throws WriteException {
		sheet.addCell(new Label(col, row, s, fmtLabel));
	}

	public void addLabelCenter(WritableSheet sheet, int col, int row, String s) throws WriteException {
		sheet.addCell(new Label(col, row, s, fmtCenter));
	}

	// money
	public void addNumber2(WritableSheet sheet, int col, int row, double d) throws WriteException {
		sheet.addCell(new Number(col, row, d, fmtNum2));
	}

	// quantities
	public void addNumber3(WritableSheet sheet, int col, int row, double d) throws WriteException {
		sheet.addCell(new Number(col, row, d, fmtNum3));
	}

	public void addNumber2Total(WritableSheet sheet, int col, int row, double d) throws WriteException {
		sheet.addCell(new Number(col, row, d, fmtTotal));
	}

	// a row of the current sheet twice as high, for long names
	public void setDoubleHeight(int row) throws WriteException {
		// Only curSheet is affected, whatever sheet the cells were added to.
		curSheet.setRowView(row, curSheet.getSettings().getDefaultRowHeight() * 2);
	}

	// writes the file and closes it
	public void close() throws IOException, WriteException {
		// write must come first: the cells exist only in memory until then, and the workbook
		// cannot be written after close.
		workbook.write();
		workbook.close();
	}
}
