/*
 * A dialog lets the user browse the file system in a list and pick one file. The constructor calls
 * init, which stores the listener and uses the given directory if it exists, otherwise the root.
 * It then builds a filter from the extensions, inflates the layout and lists the start directory
 * through browseTo. Tapping a row joins its name to currentDir; browseTo descends when that is a
 * directory. Otherwise, when a listener is set, the path is recorded, the listener is told and the
 * dialog closes. The up button moves to the parent; fillListView turns each listing into adapter
 * rows.
 */
package ua.lorletor.kassir;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.util.Log;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ListView;
import android.widget.SimpleAdapter;
import android.widget.TextView;

import java.io.File;
import java.io.FilenameFilter;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class OpenFileDlg extends Dialog implements View.OnClickListener, DialogInterface.OnDismissListener {
	/**
	 * Keys shared by the row maps built in fillListView, the SimpleAdapter's from-array and the
	 * click handler that reads the name back.
	 */
	private static final String FILE_KEY = "filename";
	private static final String IMAGE_KEY = "fileimage";
	private static final String TAG = "OpenFileDialog";
	
	public interface OnFileSelectedListener {
		void onFileSelected(File f);
	}
	
	// Current dir
	private File currentDir = new File("/");
	
	private ListView view = null;
	
	/**
	 * Stays null when fileExt is null, and fillListView then lists every entry.
	 */
	private FilenameFilter filter = null;
	
	private OnFileSelectedListener onFileSelectedListener = null;
	/**
	 * Stays empty until a file is picked, then holds its absolute path, set before the listener
	 * runs.
	 */
	public String selectedFileName = "";
	
	@Override
	public void onDismiss(DialogInterface dialog) {
	    super.dismiss();
	    
	}
	
	public OpenFileDlg(Context context, String dir, String[] fileExt, OnFileSelectedListener onFileSelectedListener) {
		super(context);
		init(dir, fileExt, onFileSelectedListener);
	}

	private void init(String dir, String [] fileExt, OnFileSelectedListener onFileSelectedListener) {
		
		this.onFileSelectedListener = onFileSelectedListener;
		
		if (dir != null && new File(dir).exists()) {
			currentDir = new File(dir);
		}
		
		prepareFileFilter(fileExt);
		
		// The layout must be set before any findViewById call below, including the path label that
		// browseTo updates.
		setContentView(R.layout.opendlg);
		setTitle(R.string.dlg_chooseFile);
		
		view = (ListView)findViewById(R.id.opendlg_list);
		
		browseTo(currentDir);
		
		view.setOnItemClickListener(new ListView.OnItemClickListener() {
			public void onItemClick(AdapterView<?> parent, View v, int position, long id) {
				// Rows are the maps from fillListView, so FILE_KEY yields the bare entry name,
				// resolved against the directory shown now.
				String text = (String)((Map<String, Object>)parent.getItemAtPosition(position)).get(FILE_KEY);
				
				File file = new File(currentDir.getAbsolutePath() + File.separator + text);
				// browseTo returns true for every directory, so only non-directories reach
				// selection; with no listener a tap on a file does nothing.
				if (!browseTo(file)) {
					if (OpenFileDlg.this.onFileSelectedListener != null) {
						selectedFileName = file.getAbsolutePath();
						OpenFileDlg.this.onFileSelectedListener.onFileSelected(file);
						dismiss();
					}
				}
			}
		});
		
		Button upButton = (Button)findViewById(R.id.opendlg_up);
		upButton.setOnClickListener(this);
	}
	

	
	public void onClick(View v) {
        browseUp();
	}
	/**
	 * Build file filter
	 * @param fileExt
	 */
	private void prepareFileFilter(final String[] fileExt) {
		if (fileExt == null) return;
		
        // Directories always pass so the user can navigate. A file passes when its name ends with
        // any listed extension, compared case-sensitively: with {".xls"}, "a.xls" passes and
        // "a.XLS" does not. An empty array hides all files.
        filter = new FilenameFilter() {
			public boolean accept(File dir, String filename) {
				File sel = new File(dir + File.separator + filename);
				boolean result = true;
				if (!sel.isDirectory()) {
					result = false;
					for (String ext : fileExt) {
						if (filename.endsWith(ext)) {
							result = true; break;
						}
					}
				}
				return result;
			} };
	}
	
	/**
	 * Open a directory; returns false if the file is not a directory
	 * @param file
	 */
	private boolean browseTo(final File file) {
		// Any directory yields true, but currentDir and the path label change only when the
		// listing succeeded, so an unreadable directory leaves the previous list and path in
		// place.
		boolean result = true;
		if (!file.isDirectory()) result = false;
		else {
			if (fillListView(file)) {
				currentDir = file;
	            TextView path = (TextView)findViewById(R.id.opendlg_curr_path);
	            path.setText(currentDir.getAbsolutePath());
			}
		}
		
		return (result);
	}
	/**
	 * Move up to the parent dir
	 * 
	 */
	private void browseUp() {
		// At the root getParentFile is null, so the button does nothing there.
		if (currentDir.getParentFile() != null) {
			browseTo(currentDir.getParentFile());
		}
	}
	/**
	 * Set content of ListView
	 */
	private boolean fillListView(File file) {
		List<Map<String, ?>> data = new ArrayList<Map<String, ?>>();
		String[] list = null;
		try {
			if (filter != null) {
				// list returns null on an I/O error and a SecurityException is only logged; either
				// way list stays null and the method reports failure.
				list = file.list(filter);
			} else {
				list = file.list();
			}
		} catch (SecurityException ex) {
			handleException(ex);
		}
		boolean result = list != null;
		if (result) {
			Map<String, Object> item = null;
			for (String name : list) {
				item = new HashMap<String, Object>();
				
				item.put(FILE_KEY, name);
				
				File f = new File(file.getAbsolutePath() + File.separator  + name);
				
				// Every non-directory row gets the same file icon, whatever its extension.
				item.put(IMAGE_KEY, f.isDirectory() ? R.drawable.opendir : R.drawable.excel);
				data.add(item);
			}
		
			// The from and to arrays pair by position: FILE_KEY fills the text view and IMAGE_KEY
			// the image view.
			SimpleAdapter adapter = new SimpleAdapter(getContext(), data, R.layout.opendlg_item,
				new String[] { FILE_KEY, IMAGE_KEY }, new int[] { R.id.opendlg_item_text, R.id.opendlg_item_image });
	        view.setAdapter(adapter);
		}
		
        return (result);
	}
	private void handleException(Exception ex) {
		String msg = ex.getMessage();
		Log.e(TAG, msg);
	}
	
	}
