package ua.lorletor.kassir;

import org.junit.Test;

import java.io.File;
import java.io.IOException;
import java.net.ServerSocket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.List;

import ua.lorletor.kassir.stubs.OneCServer;

import static org.junit.Assert.*;

// the 1C client against the stand-in server, which answers from its goods file
public class Socket1CTest {

	@Test
	public void barcodeAndOrderRequests() throws Exception {
		ServerSocket server = serveGoods("4820000000017;A1;Молоко;25.50", "order;1;2;3;10;A1;Молоко;;;;25.50;51.00;2");
		try {
			String port = String.valueOf(server.getLocalPort());
			assertArrayEquals(new String[]{"A1", "Молоко", "25.50"},
					Socket1C.writeToSocketAndGetSimpleLine("127.0.0.1", port, "4820000000017"));
			assertTrue(Socket1C.writeToSocketAndGetSimpleLine("127.0.0.1", port, "999")[0].contains("ERROR"));
			// OrderFragment's request: rows of at least 9 fields
			List<String> rows = Socket1C.writeToSocketAndGetLines("127.0.0.1", port, "order;1;2;3;0");
			assertEquals(Arrays.asList("10;A1;Молоко;;;;25.50;51.00;2"), rows);
		} finally {
			server.close();
		}
	}

	/** The 1C stand-in on a free port, answering from a goods file of these lines. */
	public static ServerSocket serveGoods(String... lines) throws IOException {
		File data = File.createTempFile("goods", ".txt");
		Files.write(data.toPath(), Arrays.asList(lines), StandardCharsets.UTF_8);
		return OneCServer.start(0, data);
	}
}
