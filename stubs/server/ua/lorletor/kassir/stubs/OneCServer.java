/*
 * Stands in for the 1C server that the app reaches over TCP (Socket1C, ExchangeActivity, OrderFragment).
 * It answers from a goods data file (UTF-8 or cp1251), one request line per connection, replies in cp1251:
 *   goods lines:  barcode;code;name;price[;inputprice[;group]]   (the START row format)
 *   order lines:  order;<ofic>;<zal>;<stol>;<row fields: id;code;name;...;price;sum;qty>
 * Requests: <barcode> -> code;name;price, or ERROR;<barcode>;0 when no goods line has it (so the test
 * request 96627 is answered like any barcode); START -> the count of goods lines, then the goods lines;
 * order;<ofic>;<zal>;<stol>;0 -> the row fields of that order's lines.
 * Start: java stubs/server/ua/lorletor/kassir/stubs/OneCServer.java <goodsfile> <port>
 */
package ua.lorletor.kassir.stubs;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.ByteBuffer;
import java.nio.charset.CharacterCodingException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

public class OneCServer {

	public static void main(String[] args) throws IOException {
		start(Integer.parseInt(args[1]), new File(args[0]));
		System.out.println("1C stand-in on port " + args[1] + ", goods from " + args[0]);
	}

	// serves until the returned socket is closed (port 0: any free port)
	public static ServerSocket start(int port, final File data) throws IOException {
		final ServerSocket server = new ServerSocket(port);
		new Thread(new Runnable() {
			public void run() {
				while (!server.isClosed()) {
					try (Socket s = server.accept()) {
						BufferedReader in = new BufferedReader(new InputStreamReader(s.getInputStream(), "cp1251"));
						String request = in.readLine();
						Writer out = new OutputStreamWriter(s.getOutputStream(), "cp1251");
						for (String line : answer(request == null ? "" : request.trim(), data)) {
							out.write(line + "\r\n");
						}
						out.flush();
					} catch (IOException e) {
						if (!server.isClosed()) e.printStackTrace();
					}
				}
			}
		}).start();
		return server;
	}

	static List<String> answer(String request, File data) throws IOException {
		List<String> goods = new ArrayList<String>();
		List<String> reply = new ArrayList<String>();
		String orderKey = request.startsWith("order;") ? request.substring(0, request.lastIndexOf(';') + 1) : null;
		for (String line : read(data)) {
			if (line.startsWith("order;")) {
				if (orderKey != null && line.startsWith(orderKey)) reply.add(line.substring(orderKey.length()));
			} else if (line.split(";").length >= 4) {
				goods.add(line);
			}
		}
		if (orderKey != null) return reply;
		if (request.equals("START")) {
			reply.add(String.valueOf(goods.size()));
			reply.addAll(goods);
			return reply;
		}
		for (String line : goods) {
			String[] f = line.split(";");
			if (f[0].equals(request)) {
				reply.add(f[1] + ";" + f[2] + ";" + f[3]);
				return reply;
			}
		}
		reply.add("ERROR;" + request + ";0");
		return reply;
	}

	// the data file's lines, decoded as UTF-8 or else as cp1251
	static List<String> read(File data) throws IOException {
		byte[] b = Files.readAllBytes(data.toPath());
		String text;
		try {
			text = StandardCharsets.UTF_8.newDecoder().decode(ByteBuffer.wrap(b)).toString();
		} catch (CharacterCodingException e) {
			text = new String(b, "cp1251");
		}
		List<String> lines = new ArrayList<String>();
		for (String line : text.split("\r?\n")) {
			if (line.trim().length() > 0) lines.add(line.trim());
		}
		return lines;
	}
}
