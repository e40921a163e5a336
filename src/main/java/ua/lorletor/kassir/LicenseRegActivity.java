/*
 * Registers a licence PIN for this device with a remote service. If lic.checkLic1 already reports
 * a licence, onCreate hides the PIN field and the send button. sendLicToServer checks for a
 * network connection and a 9-character PIN. It then starts a thread that posts the device's
 * ANDROID_ID as "uuid" along with the PIN, and reads the first line of the response as a status
 * code. For two of those codes it stores the PIN through lic.setlic1. The thread writes its
 * message to htmlResp, and the text reaches the screen only through runnables posted to mHandler.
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
import android.widget.Button;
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

import ua.lorletor.kassir.utils.lic;

public class LicenseRegActivity extends Activity {

    private Button btnSend;
    private EditText inputPin;
    private TextView mResponse;

    /**
     * The worker thread writes this, and showResponse reads it on the main thread after the post.
     */
    private String htmlResp = "";
    /**
     * The handler is created while the activity is built on the main thread, so the runnables
     * posted to it update views on that thread.
     */
    private Handler mHandler = new Handler();
    
    /**
     * sendLicToServer sets this before the worker starts, and runGetLicense sends it as the "uuid"
     * field.
     */
    String phoneID="";
    
	@Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.licensereg);

        inputPin = (EditText) findViewById(R.id.lic_pincode);
        btnSend = (Button) findViewById(R.id.btnLicSend);
        mResponse = (TextView) findViewById(R.id.lic_response);                  
        
    	//если уже зарегано раньше   
    	boolean mIsLicensed = lic.checkLic1(getApplicationContext());
    	if (mIsLicensed){
    		// INVISIBLE keeps the space these views take, so the response text stays where it was.
    		inputPin.setVisibility(View.INVISIBLE);
    		btnSend.setVisibility(View.INVISIBLE);
    		mResponse.setText("Ваше устройство уже лицензировано");
    	}    	
	}    
	
	public boolean isNetworkAvailable() {
	    ConnectivityManager cm = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
	    NetworkInfo networkInfo = cm.getActiveNetworkInfo();
	    // if no network is available networkInfo will be null
	    // otherwise check if we are connected
	    if (networkInfo != null && networkInfo.isConnected()) {
	        return true;
	    } 
	    return false;
	}

	private String getUUID(){
		return Settings.Secure.getString(this.getContentResolver(),
                Settings.Secure.ANDROID_ID); 
	}
	
    public void sendLicToServer(View v) {
    	if (!isNetworkAvailable()){
    		Toast.makeText(getApplicationContext(), "Сеть недоступна !", Toast.LENGTH_SHORT).show();
    	}else{
    		phoneID = getUUID();
    		String mPin = inputPin.getText().toString();
    		// Only the raw length is checked here; any 9 characters go on to the request.
    		if (mPin.length()!=9){
    			Toast.makeText(getApplicationContext(), "Ошибочная лицензия !", Toast.LENGTH_SHORT).show();
    		}else{
    			Thread thread =new Thread(new Runnable(){
    			    @Override
    			    public void run() {
    			        // The thread gets its own message loop. Looper.loop blocks after
    			        // runGetLicense returns, so the thread keeps running.
    			        Looper.prepare();
    			        runGetLicense();
    			        Looper.loop();
    			    }
    			});
    			thread.start();	
    		}
    	}
    }
    
    public void runGetLicense(){
		// Posted through mHandler, so the wait text is set on the main thread while the request
		// runs on this one.
		mHandler.post(showWait);
    	try {
          	HttpClient httpClient = new DefaultHttpClient(); 
            HttpPost httppost = new HttpPost("http://license.example/lic/reg");
            
    	    // getDefaultPort returns -1 when no proxy is set, so a proxy route is added only for a
    	    // positive port.
    	    int portOfProxy = android.net.Proxy.getDefaultPort();        	
    	    if (portOfProxy > 0) {// запрос идет через прокси-сервер, задаем настройки
    	        HttpHost proxy = new HttpHost(android.net.Proxy.getDefaultHost(), portOfProxy);
    	        httpClient.getParams().setParameter(ConnRoutePNames.DEFAULT_PROXY, proxy);
    	    }
            
            List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>();
            // The PIN is read from the field again and trimmed, so spaces around it are not sent.
            String mPin = inputPin.getText().toString().trim();            
            nameValuePairs.add(new BasicNameValuePair("uuid", phoneID));
            nameValuePairs.add(new BasicNameValuePair("pin", mPin));
            // The two fields go as a URL-encoded form body.
            httppost.setEntity(new UrlEncodedFormEntity(nameValuePairs));
            HttpResponse response = httpClient.execute(httppost);
 
            // read the first line of the server's response
            BufferedReader reader = new BufferedReader(new InputStreamReader(response.getEntity().getContent(), "utf-8"));
            // Only the first line of the response matters. If the body is empty, line is null, res
            // stays "", and the code falls to the final else branch.
            String line = reader.readLine();
            String res = "";
            if (line!=null){
            	res = line.trim();
            }
            // For "200" the PIN is stored, and the message says whether lic.setlic1 managed to
            // save it.
            if (res.equals("200")){
            	boolean mTryToSave = lic.setlic1(getApplicationContext(), mPin);
            	if (mTryToSave){
            		htmlResp = "Лицензия успешно получена";
            	}else{
            		htmlResp = "Лицензия получена-но не сохранена";
            	}        	
            }else if (res.equals("201")){
            	// For "201" the PIN is stored too, but the save result is not checked.
            	lic.setlic1(getApplicationContext(), mPin);
            	htmlResp = "Лицензия была получена ранеее";
            }else if (res.equals("202")){
            	// "202" and "100" store nothing and only set a message.
            	htmlResp = "Лицензия принадлежит другому устройству";
            }else if (res.equals("100")){
            	htmlResp = "Нет данных о лицензии";
            }else{
            	htmlResp = "Неизвестная ошибка";
            }
        }catch (ClientProtocolException e) {
        	htmlResp  = "ClientProtocolException: " + e.getMessage();
        } catch (IOException e) {
        	htmlResp  = "IOException: " + e.getMessage();
        } catch (Exception e) {
        	htmlResp  = "Exception: " + e.getMessage();
        }
    	// This runs after every status branch and every caught exception, so the screen ends with
    	// a result message.
    	mHandler.post(showResponse);
    }
    
	private Runnable showWait = new Runnable() {
        public void run() {
        	mResponse.setText("Подождите немного...");
        }
    };
    
    private Runnable showResponse = new Runnable() {
        public void run() {
            mResponse.setText(htmlResp);
        }
    };    
}
