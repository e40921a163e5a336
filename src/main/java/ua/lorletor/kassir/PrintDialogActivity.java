package ua.lorletor.kassir;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.util.Base64;
import android.webkit.JavascriptInterface;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * Print dialog for an exported document (data = the xls file, type, extra "title"). It loads the
 * print service's dialog page, which reads the document through the JavaScript interface
 * AndroidPrintDialog and closes the screen with the message "cp-dialog-on-close".
 */
public class PrintDialogActivity extends Activity {
	private static final String PRINT_DIALOG_URL = "https://www.google.com/cloudprint/dialog.html";
	private static final String JS_INTERFACE = "AndroidPrintDialog";
	private static final String CLOSE_POST_MESSAGE_NAME = "cp-dialog-on-close";

	Intent cloudPrintIntent;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.print_dialog);
		cloudPrintIntent = getIntent();
		WebView dialogWebView = (WebView) findViewById(R.id.webview);
		dialogWebView.getSettings().setJavaScriptEnabled(true);
		dialogWebView.setWebViewClient(new PrintDialogWebClient());
		dialogWebView.addJavascriptInterface(new PrintDialogJavaScriptInterface(), JS_INTERFACE);
		dialogWebView.loadUrl(PRINT_DIALOG_URL);
	}

	final class PrintDialogJavaScriptInterface {
		@JavascriptInterface
		public String getType() {
			return cloudPrintIntent.getType();
		}

		@JavascriptInterface
		public String getTitle() {
			return cloudPrintIntent.getStringExtra("title");
		}

		/** The file's bytes, Base64-encoded; empty when the file can't be read. */
		@JavascriptInterface
		public String getContent() {
			try {
				InputStream is = new FileInputStream(cloudPrintIntent.getData().getPath());
				ByteArrayOutputStream baos = new ByteArrayOutputStream();
				byte[] buffer = new byte[4096];
				int n;
				while ((n = is.read(buffer)) >= 0)
					baos.write(buffer, 0, n);
				is.close();
				return Base64.encodeToString(baos.toByteArray(), Base64.DEFAULT);
			} catch (IOException e) {
				return "";
			}
		}

		@JavascriptInterface
		public String getEncoding() {
			return "base64";
		}

		@JavascriptInterface
		public void onPostMessage(String message) {
			if (message.startsWith(CLOSE_POST_MESSAGE_NAME))
				finish();
		}
	}

	private final class PrintDialogWebClient extends WebViewClient {
		@Override
		public void onPageFinished(WebView view, String url) {
			if (PRINT_DIALOG_URL.equals(url)) {
				String js = "window." + JS_INTERFACE;
				// the page's window messages go to onPostMessage; then the document is handed over
				view.loadUrl("javascript:window.addEventListener('message', function(evt) {" + js
						+ ".onPostMessage(evt.data)}, false)");
				view.loadUrl("javascript:printDialog.setPrintDocument(printDialog.createPrintDocument(" + js
						+ ".getType()," + js + ".getTitle()," + js + ".getContent()," + js + ".getEncoding()))");
			}
		}
	}
}
