package ua.lorletor.kassir;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.net.Socket;
import java.util.ArrayList;
import java.util.List;

/**
 * TCP client for the 1C server (settings serverIP, serverPort): one request line out, the reply
 * lines back in cp1251, fields separated by ';'.
 */
public class Socket1C {

	// a barcode's reply: [0] goods code, [1] name, [2] price; [0] holds "ERROR" when not found or on failure
	public static String[] writeToSocketAndGetSimpleLine(String ip, String port, String request) {
		List<String> lines = writeToSocketAndGetLines(ip, port, request, 1);
		String[] res = lines.isEmpty() ? new String[0] : lines.get(0).split(";");
		// the callers read [0] to [2]
		return res.length < 3 ? new String[]{"ERROR", "", ""} : res;
	}

	// every reply line until the server closes the connection (the order rows)
	public static List<String> writeToSocketAndGetLines(String ip, String port, String request) {
		return writeToSocketAndGetLines(ip, port, request, 0);
	}

	// at most maxLines lines (0: all); what was read before a failure
	private static List<String> writeToSocketAndGetLines(String ip, String port, String request, int maxLines) {
		List<String> lines = new ArrayList<String>();
		Socket socket = null;
		try {
			socket = new Socket(ip, Integer.parseInt(port));
			Writer writer = new OutputStreamWriter(socket.getOutputStream());
			writer.write(request + "\n");
			writer.flush();
			BufferedReader reader = new BufferedReader(new InputStreamReader(socket.getInputStream(), "cp1251"));
			String line;
			while ((maxLines == 0 || lines.size() < maxLines) && (line = reader.readLine()) != null) {
				lines.add(line);
			}
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			try {
				if (socket != null) socket.close();
			} catch (Exception e) {
			}
		}
		return lines;
	}
}
