/*
 * Shows an HTML help page from the app's assets in a WebView, where the "helpFile" extra names the
 * page and defaults to "help".
 */
package ua.lorletor.kassir;

import android.app.Activity;
import android.os.Bundle;
import android.webkit.WebSettings;
import android.webkit.WebView;

public class HelpActivity extends Activity {

	private WebView txtRawResource;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
	    super.onCreate(savedInstanceState);
	    setContentView(R.layout.help);
	    txtRawResource =  (WebView)findViewById(R.id.txtRawResource);

	    WebSettings wind_sett = txtRawResource.getSettings();
	    wind_sett.setTextSize(WebSettings.TextSize.NORMAL);

	    String defHelp = getIntent().getStringExtra("helpFile");
	    if (defHelp == null || defHelp.length() == 0)
	    {
	    	defHelp = "help";
	    }

	    txtRawResource.loadUrl("file:///android_asset/" + defHelp +".html");
	}
	
}
