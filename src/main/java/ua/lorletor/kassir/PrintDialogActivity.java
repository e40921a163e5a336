package ua.lorletor.kassir;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

/**
 * Print dialog for an exported document (data = the xls file, type, extra "title"). The print
 * service it was made for (Google Cloud Print) no longer exists, so it says which file was to be
 * printed and closes.
 */
public class PrintDialogActivity extends Activity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.print_dialog);
		Intent intent = getIntent();
		setTitle(intent.getStringExtra("title"));
		TextView text = (TextView) findViewById(R.id.print_text);
		text.setText("Служба печати недоступна.\nФайл для печати (" + intent.getType() + "):\n"
				+ intent.getData().getPath());
	}

	public void closeDialog(View v) {
		finish();
	}
}
