package unnamed;

import static org.junit.Assert.*;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import com.sun.net.httpserver.HttpServer;

/** A request as the service receives it, and its reply as read back, over a server of this test. */
public class ServiceRequestTest {

	private static HttpServer server;
	private static volatile String received;

	@BeforeClass
	public static void host() throws Exception {
		EmulatorHost.start();
		// Port 0 takes a free port, which listPage reads back.
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		server.createContext("/", ex -> {
			ByteArrayOutputStream in = new ByteArrayOutputStream();
			InputStream body = ex.getRequestBody();
			for (int b; (b = body.read()) != -1;)
				in.write(b);
			// Kept as ISO-8859-1, so each byte maps to one char.
			received = in.toString("ISO-8859-1");
			// In ISO-8859-1 the é is one byte, so reading the reply as UTF-8 would not give
			// "café".
			byte[] reply = "<shazamResponse timestamp=\"1\"><error code=\"16000\" message=\"caf\u00e9\"/></shazamResponse>"
					.getBytes("ISO-8859-1");
			ex.getResponseHeaders().set("Content-Type", "text/xml; charset=ISO-8859-1");
			ex.sendResponseHeaders(200, reply.length);
			try (OutputStream out = ex.getResponseBody()) {
				out.write(reply);
			}
		});
		server.start();
	}

	@AfterClass
	public static void stop() {
		server.stop(0);
	}

	/** Sends a second page of a list and gives what the request posted last. */
	private static Object listPage(String resolvedUrl) {
		final Object[] result = new Object[1];
		ServiceRequest request = new ServiceRequest((source, event, data) -> {
			// Other events leave the result null.
			if (event == 7 || event == 8)
				result[0] = data;
		});
		request.setBaseUrl("http://127.0.0.1:" + server.getAddress().getPort() + "/");
		request.setLanguage("en");
		request.setResolvedUrl(resolvedUrl);
		// 20 is the offset, sent as the "from" field that the test looks for in the posted body.
		request.requestListPaged("chart", 20, 10);
		// Called directly, run works on this thread, so the result is set when it returns.
		request.run();
		return result[0];
	}

	@Test
	public void listPageSendsItsOffsetAndReadsTheReplyInItsCharset() throws Exception {
		ServiceError reply = (ServiceError) listPage(null);
		// A multipart field: its name header, a blank line, then the value.
		assertTrue(received, received.contains("name=\"from\"\r\n\r\n20\r\n"));
		assertEquals("caf\u00e9", reply.getMessage());
		// The terms screen's requests carry its address, and are sent all the same.
		assertTrue(listPage("http://127.0.0.1/terms") instanceof ServiceError);
	}
}
