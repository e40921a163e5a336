// Stand-in for the HTTP servers the app names (none of them can be reached): the licence server
// (license.example/lic/reg, LicenseRegActivity), the registration server (register.example/upload/regandro,
// RegisterActivity), the feedback server (feedback.example/upload/gettodo, ProposalActivity), the goods sync
// server (the excgoodurl setting, by default sync.example/upload/getdata, ExpImpActivity) and the GCM app server
// (CommonUtilities.SERVER_URL + "/register", ServerUtilities). One server answers them all by path. The app
// reaches it as its HTTP proxy (system properties http.proxyHost=127.0.0.1 and http.proxyPort=<port>, which
// android.net.Proxy reads), or through an excgoodurl setting that names it.
// Start: java stubs/server/ua/lorletor/kassir/stubs/HttpServers.java <port> <dir>   (tests: HttpServers.start)
// Serves <dir>/goods.txt as the goods file; appends what the others receive (the decoded form, one line a
// request) to <dir>/register.txt, <dir>/feedback.txt and <dir>/gcm.txt. The licence server always refuses.
package ua.lorletor.kassir.stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.file.Files;

public class HttpServers {

	// Starts on 127.0.0.1:port (0 picks a free port: see getAddress().getPort()).
	public static HttpServer start(int port, final File dir) throws IOException {
		HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
		server.createContext("/", new HttpHandler() {
			public void handle(HttpExchange ex) throws IOException {
				String path = ex.getRequestURI().getPath();
				String form = URLDecoder.decode(new String(readAll(ex.getRequestBody()), "UTF-8"), "UTF-8");
				byte[] reply;
				if (path.equals("/lic/reg")) {
					// "100": no licence for this pin (LicenseRegActivity reads the first line)
					reply = "100\n".getBytes("UTF-8");
				} else if (path.equals("/upload/regandro")) {
					append(new File(dir, "register.txt"), form);
					reply = "Регистрация принята\n".getBytes("UTF-8");
				} else if (path.equals("/upload/gettodo")) {
					append(new File(dir, "feedback.txt"), form);
					reply = "Спасибо, предложение принято\n".getBytes("UTF-8");
				} else if (path.equals("/upload/getdata")) {
					reply = Files.readAllBytes(new File(dir, "goods.txt").toPath());
				} else if (path.equals("/register")) {
					append(new File(dir, "gcm.txt"), form);
					reply = new byte[0];
				} else {
					ex.sendResponseHeaders(404, -1);
					ex.close();
					return;
				}
				ex.getResponseHeaders().set("Content-Type", "text/plain; charset=utf-8");
				ex.sendResponseHeaders(200, reply.length == 0 ? -1 : reply.length);
				OutputStream out = ex.getResponseBody();
				out.write(reply);
				out.close();
			}
		});
		server.start();
		return server;
	}

	static byte[] readAll(InputStream in) throws IOException {
		ByteArrayOutputStream buf = new ByteArrayOutputStream();
		byte[] b = new byte[8192];
		for (int n; (n = in.read(b)) > 0;)
			buf.write(b, 0, n);
		return buf.toByteArray();
	}

	static synchronized void append(File file, String line) throws IOException {
		OutputStream out = new FileOutputStream(file, true);
		out.write((line + "\n").getBytes("UTF-8"));
		out.close();
	}

	public static void main(String[] args) throws IOException {
		start(Integer.parseInt(args[0]), new File(args[1]));
		System.out.println("HTTP stand-ins on 127.0.0.1:" + args[0] + ", files in " + args[1]);
	}
}
