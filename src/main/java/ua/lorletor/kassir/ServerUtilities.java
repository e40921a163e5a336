package ua.lorletor.kassir;

import android.content.Context;

import com.google.android.gcm.GCMRegistrar;

import java.util.ArrayList;
import java.util.List;

import org.apache.http.HttpHost;
import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.client.HttpClient;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.conn.params.ConnRoutePNames;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.util.EntityUtils;

/**
 * Talks to the app server that keeps the GCM registration ids.
 */
public final class ServerUtilities {

	/**
	 * Sends the registration id to SERVER_URL/register. Runs on a worker thread. True when the server
	 * answered 200; then GCMRegistrar remembers that the server has the id.
	 */
	static boolean register(Context context, String regId) {
		try {
			HttpClient client = new DefaultHttpClient();
			HttpPost post = new HttpPost(CommonUtilities.SERVER_URL + "/register");
			// используем системный прокси, если он задан
			int portOfProxy = android.net.Proxy.getDefaultPort();
			if (portOfProxy > 0) {
				HttpHost proxy = new HttpHost(android.net.Proxy.getDefaultHost(), portOfProxy);
				client.getParams().setParameter(ConnRoutePNames.DEFAULT_PROXY, proxy);
			}
			List<NameValuePair> pairs = new ArrayList<NameValuePair>();
			pairs.add(new BasicNameValuePair("regId", regId));
			post.setEntity(new UrlEncodedFormEntity(pairs));
			HttpResponse response = client.execute(post);
			EntityUtils.consume(response.getEntity());
			if (response.getStatusLine().getStatusCode() == 200) {
				GCMRegistrar.setRegisteredOnServer(context, true);
				return true;
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return false;
	}
}
