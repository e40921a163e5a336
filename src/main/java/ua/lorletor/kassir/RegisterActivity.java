/*
 * Screen that posts the typed login and password, together with the device's ANDROID_ID, as a form
 * to a registration server and shows the reply text. RegisterMe checks connectivity, reads the ID
 * and starts a worker thread running runCheckRegister. That thread posts the Runnables showWait
 * and showResponse to mHandler so that the TextView is changed on the UI thread. htmlResp is
 * written by the worker and read by showResponse.
 */
package ua.lorletor.kassir;

import android.app.Activity;
import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.provider.Settings;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.List;

import org.apache.http.HttpHost;
import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.conn.params.ConnRoutePNames;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;

public class RegisterActivity extends Activity{
	private EditText 	inputLogin;
	private EditText 	inputPassword;
	private TextView 	serverResponse;
	private String		htmlResp = "";
	private String		phoneID = "";
	/**
	 * Created during field initialisation on the UI thread, so Runnables posted to it from the
	 * worker run on the UI thread.
	 */
	private Handler mHandler = new Handler();

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.register);
		inputLogin = (EditText) findViewById(R.id.server_login);
		inputPassword = (EditText) findViewById(R.id.server_password);
		serverResponse = (TextView) findViewById(R.id.server_response);
	}

	public boolean isNetworkAvailable(){
		ConnectivityManager cm = (ConnectivityManager)getSystemService(
				Context.CONNECTIVITY_SERVICE);
		NetworkInfo networkInfo = cm.getActiveNetworkInfo();
		if (networkInfo != null && networkInfo.isConnected()){
			return true;
		} else {
			return false;
		}
	}

	private void getUUID(){
		phoneID = Settings.Secure.getString(this.getContentResolver(), Settings.Secure.ANDROID_ID);

	}

	/**
	 * Button handler taking the clicked View. It shows a toast and does nothing more when there is
	 * no connected network.
	 */
	public void RegisterMe(View target) {
		if (!isNetworkAvailable()){
			Toast.makeText(getApplicationContext(), "Сеть недоступна !",
					Toast.LENGTH_SHORT).show();
		}else{
			getUUID();
			Thread thread = new Thread(new Runnable() {
				public void run() {
					// The worker gets its own Looper; Looper.loop() keeps the thread in its
					// message loop after runCheckRegister returns.
					Looper.prepare();
					runCheckRegister();
					Looper.loop();
				}
			});
			thread.start();
		}
	}

	private Runnable showWait = new Runnable() {
		public void run() {
			serverResponse.setText("Подождите немного...");
		}
	};

	private Runnable showResponse = new Runnable() {
		public void run() {
			serverResponse.setText(htmlResp);
		}
	};

	public void runCheckRegister() {
		mHandler.post(showWait);
		try {
			HttpClient client = new DefaultHttpClient();
			HttpPost post = new HttpPost("http://register.example/upload/regandro");
			// android.net.Proxy reports -1 when no proxy is set, so only a positive port routes
			// the request through the system default proxy.
			int portOfProxy = android.net.Proxy.getDefaultPort();
			if (portOfProxy>0){
				HttpHost proxy = new HttpHost(android.net.Proxy.getDefaultHost(), portOfProxy);
				client.getParams().setParameter(ConnRoutePNames.DEFAULT_PROXY, proxy);
			}

			List<NameValuePair> pairs = new ArrayList<NameValuePair>();
			pairs.add(new BasicNameValuePair("uuid", phoneID));
			// Login and password are trimmed before URL-encoding into the form body.
			pairs.add(new BasicNameValuePair("login", inputLogin.getText().toString().trim()));
			pairs.add(new BasicNameValuePair("password", inputPassword.getText().toString().trim()));
			post.setEntity(new UrlEncodedFormEntity(pairs));

			HttpResponse response = client.execute(post);
			BufferedReader bufferedReader = new BufferedReader(
					new InputStreamReader(response.getEntity().getContent(), "utf-8"));
			StringBuilder stringBuilder = new StringBuilder();
			String line = null;
			// The body is read as UTF-8 line by line and rejoined with the platform line
			// separator.
			while ((line = bufferedReader.readLine()) != null) {
				stringBuilder.append(line).append(
						System.getProperty("line.separator"));
			}
			htmlResp = stringBuilder.toString();
		} catch (ClientProtocolException e) {
			htmlResp =  "ClientProtocolException: " + e.getMessage();
		} catch (IOException e) {
			htmlResp = "IOException: " + e.getMessage();
		} catch (Exception e) {
			htmlResp = "Exception: " + e.getMessage();
		}
		// Posted after both success and failure, replacing the wait message.
		mHandler.post(showResponse);
	} 
}
