/*
 * An activity sends the user's proposal and e-mail to a feedback server and shows the reply.
 * PostProposal, the button handler, checks for a network and a rough e-mail form, then reads the
 * device id. It starts a thread that runs StartPostProposal. That method posts a wait message
 * through mHandler, sends a form-encoded POST and stores the body or error text in htmlResp. It
 * then posts showResponse so the text view is set from the UI thread. htmlResp is the state the
 * two threads share.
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
import org.apache.http.protocol.HTTP;

public class ProposalActivity extends Activity {
	
	private String phoneID = "";
	private EditText inputProposal;
	private EditText inputEmail;
	private TextView serverResponse;
	private String htmlResp = "";
	/**
	 * Created with the activity on the main thread, so its runnables run on the main looper and
	 * may touch the views.
	 */
	private Handler mHandler = new Handler();
	
	private Runnable showResponse =  new Runnable() {
		@Override
		public void run() {
			// выводим ответ сервера в textView
			serverResponse.setText(htmlResp);
		}
	};
	private Runnable showWait =  new Runnable() {
		@Override
		public void run() {
			// выводим сообщение ожидания в textView
			serverResponse.setText("Подождите немного...");
		}
	};
	
	/**
	 * The secure ANDROID_ID is sent as the "uuid" form field.
	 */
	private void getUUID() {
		phoneID = Settings.Secure.getString(getContentResolver(), Settings.Secure.ANDROID_ID);
	}
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.proposal);
		inputProposal = (EditText) findViewById(R.id.input_proposal);
		inputEmail = (EditText) findViewById(R.id.input_email);
		serverResponse = (TextView) findViewById(R.id.proposal_response);
	}

	public boolean isNetworkAvailable() {
	    ConnectivityManager cm = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
	    NetworkInfo networkInfo = cm.getActiveNetworkInfo();
	    // if no network is available networkInfo will be null, otherwise check if we are connected
	    if (networkInfo != null && networkInfo.isConnected()) {
	        return true;
	    } 
	    return false;
	}
	
	public void PostProposal(View tarjet){
		// если нет сети
		if (!isNetworkAvailable()){
			Toast.makeText(getApplicationContext(), "Сеть недоступна !", Toast.LENGTH_SHORT).show();
		} else if (!inputEmail.getText().toString().contains("@") || !inputEmail.getText().toString().contains(".")) {
			Toast.makeText(getApplicationContext(), "Укажите e-mail для связи с Вами !", Toast.LENGTH_SHORT).show();
		} else {
    		//открываем новый поток
			getUUID();
    		// The request runs off the main thread, since Android rejects network calls made
    		// there.
    		new Thread(new Runnable() {
    			public void run() {
    				// ИНИЦИАЛИЗИРУЕМ поток
    				Looper.prepare();
    				// отправка предложения
    				StartPostProposal();
    				Looper.myLooper().quit();
    				Looper.loop();
    			}
			}).start();
		}
		
	}
	
	private void StartPostProposal() {

		// The wait text is queued before the request begins, so it shows while the request is
		// pending.
		mHandler.post(showWait);
			
		HttpClient httpClient = new DefaultHttpClient();
		try {  
		    HttpPost httpPost = new HttpPost("http://feedback.example/upload/gettodo");
		    
		    // используем системный прокси, если он задан
		    int port = android.net.Proxy.getDefaultPort();  
		    // Proxy.getDefaultPort gives -1 when no proxy is set, so only a positive port adds
		    // one.
		    if (port > 0) {  
		        HttpHost proxy = new HttpHost(android.net.Proxy.getDefaultHost(), port);  
		        httpClient.getParams().setParameter(ConnRoutePNames.DEFAULT_PROXY, proxy);  
		      }
		    
		    // объединяем текст сообщения и e-mail
		    String emailPropos = inputEmail.getText().toString().trim() +":"+ inputProposal.getText().toString().trim();
		    
		    List<NameValuePair> params = new ArrayList<NameValuePair>();
		    params.add(new BasicNameValuePair("uuid", phoneID));
		    params.add(new BasicNameValuePair("proposal", emailPropos));
		    params.add(new BasicNameValuePair("items", ""));
		    // UTF-8 encoding keeps non-Latin text intact in the form body.
		    UrlEncodedFormEntity sendentity = new UrlEncodedFormEntity(params, HTTP.UTF_8);
		    httpPost.setEntity(sendentity);
		    HttpResponse httpResponse = httpClient.execute(httpPost);

			BufferedReader reader = new BufferedReader(new InputStreamReader(httpResponse.getEntity().getContent(), "utf-8"));
			StringBuilder builder = new StringBuilder();
			for (String line = null; (line = reader.readLine()) != null;) {
			    // Each line is re-ended with the system separator, so the stored reply always ends
			    // with one, even if the body did not.
			    builder.append(line).append(System.getProperty("line.separator"));
			}
			htmlResp = builder.toString();
			
		} catch (ClientProtocolException e) {  
			// ClientProtocolException is a subclass of IOException, so it must be caught first to
			// get its own prefix.
			htmlResp = "ClientProtocolException: "+ e.getMessage();
		} catch (IOException e) {  
			htmlResp = "IOException: "+e.getMessage();
		} catch (Exception e) {  
			// Any other failure also becomes text, so the response view always shows a result or
			// an error.
			htmlResp = "Exception: "+e.getMessage();
		} finally {
			// closes the connection and with it the reply's stream
			httpClient.getConnectionManager().shutdown();
		}
			
		// выводим ответ сервера в textView в UI потоке
	    mHandler.post(showResponse);
		
	}
}
