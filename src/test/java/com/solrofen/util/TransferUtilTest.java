/*
 * Tests TransferUtil and Utils.jsonToObject against an HttpServer on a free local port. Its
 * handler answers from what each request carries, so the assertions show both what TransferUtil
 * sent and how it reports the answer. Different paths produce redirects, a missing Location, a
 * slow reply, a gzip reply and a UTF-8 JSON array. Results are read from TransferInfo: the status
 * or error code, the redirect target, the body bytes and the cookies.
 */
package com.solrofen.util;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.Executors;
import java.util.zip.GZIPOutputStream;

import org.apache.commons.httpclient.Cookie;
import org.apache.commons.httpclient.NameValuePair;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

public class TransferUtilTest {
	private static HttpServer server;
	private static String base;

	@BeforeClass
	public static void startServer() throws Exception {
		// Port 0 lets the system pick a free port, and base is built from the port actually bound.
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		server.createContext("/", TransferUtilTest::handle);
		// A thread pool lets a sleeping /slow request run alongside other requests.
		server.setExecutor(Executors.newCachedThreadPool());
		server.start();
		base = "http://127.0.0.1:" + server.getAddress().getPort();
	}

	@AfterClass
	public static void stopServer() {
		server.stop(0);
	}

	// Answers from what the request holds: /echo returns the body, /who its cookies and referer.
	private static void handle(HttpExchange ex) throws java.io.IOException {
		String path = ex.getRequestURI().getPath();
		// The body is read before any answer is sent; unmatched paths such as /echo send it
		// straight back.
		byte[] body = ex.getRequestBody().readAllBytes();
		ex.getResponseHeaders().add("Content-Type", "text/plain; charset=UTF-8");
		if (path.equals("/who")) {
			body = ("cookie=" + ex.getRequestHeaders().getFirst("Cookie") + ";referer="
					+ ex.getRequestHeaders().getFirst("Referer")).getBytes("UTF-8");
			// Only an Accept-Encoding of exactly "gzip" gets a compressed body, and the /who test
			// still expects plain text from getContext.
			if ("gzip".equals(ex.getRequestHeaders().getFirst("Accept-Encoding"))) {
				ByteArrayOutputStream zipped = new ByteArrayOutputStream();
				GZIPOutputStream gz = new GZIPOutputStream(zipped);
				gz.write(body);
				gz.close();
				body = zipped.toByteArray();
				ex.getResponseHeaders().add("Content-Encoding", "gzip");
			}
			ex.getResponseHeaders().add("Set-Cookie", "srv=given; Path=/");
		} else if (path.equals("/moved")) {
			ex.getResponseHeaders().add("Location", base + "/who");
			ex.sendResponseHeaders(302, -1);
			ex.close();
			return;
		} else if (path.equals("/nowhere")) {
			ex.sendResponseHeaders(302, -1);
			ex.close();
			return;
		} else if (path.equals("/slow")) {
			try {
				// Sleeps 1500 ms so that the short timeouts in slowReadTimesOut expire first.
				Thread.sleep(1500);
			} catch (InterruptedException e) {
			}
		} else if (path.equals("/json")) {
			body = "[\"中\",\"x\"]".getBytes("UTF-8");
		}
		ex.sendResponseHeaders(200, body.length);
		OutputStream out = ex.getResponseBody();
		out.write(body);
		out.close();
	}

	private static String text(TransferInfo info) throws Exception {
		return new String(info.getContext(), "UTF-8");
	}

	@Test
	public void getSendsCookiesAndRefererAndInflatesGzip() throws Exception {
		Cookie[] cookies = { new Cookie("127.0.0.1", "a", "1", "/", null, false) };
		TransferInfo info = TransferUtil.getMethod(base + "/who", cookies, "http://from.example/");
		assertEquals(200, info.getStatusCode());
		assertEquals("cookie=a=1;referer=http://from.example/", text(info));
		boolean given = false;
		for (Cookie c : info.getCookies()) {
			given |= c.getName().equals("srv") && c.getValue().equals("given");
		}
		assertTrue(given);
	}

	@Test
	public void redirectIsReportedNotFollowed() throws Exception {
		TransferInfo info = TransferUtil.postMethod(base + "/moved", null, new NameValuePair[0], null);
		// The redirect is not followed, so status 302 comes back with Location as redirectUrl
		// instead of the /who body.
		assertEquals(302, info.getStatusCode());
		assertTrue(info.isRedirected());
		assertEquals(base + "/who", info.getRedirectUrl());

		// This 302 has no Location, so the status becomes LOCATION_ERR while isRedirected still
		// holds.
		info = TransferUtil.getMethod(base + "/nowhere", null, null);
		assertTrue(info.isRedirected());
		assertEquals(TransferUtil.LOCATION_ERR, info.getStatusCode());
	}

	@Test
	public void closedPortGivesIoErr() throws Exception {
		// Binding and then releasing port 0 yields a port with no listener, so the connection is
		// refused and IO_ERR comes back.
		ServerSocket socket = new ServerSocket(0);
		int port = socket.getLocalPort();
		socket.close();
		assertEquals(TransferUtil.IO_ERR,
				TransferUtil.getMethod("http://127.0.0.1:" + port + "/", null, null).getStatusCode());
	}

	@Test
	public void slowReadTimesOut() throws Exception {
		assertEquals(TransferUtil.IO_ERR,
				TransferUtil.getMethod(base + "/slow", null, null, 300).getStatusCode());
		// setTimeout changes the timeout for calls that pass none. The finally block restores
		// DEFAULT_TIMEOUT because this static setting is shared with the other tests.
		TransferUtil.setTimeout(300);
		try {
			assertEquals(TransferUtil.IO_ERR,
					TransferUtil.getMethod(base + "/slow", null, null).getStatusCode());
		} finally {
			TransferUtil.setTimeout(TransferUtil.DEFAULT_TIMEOUT);
		}
	}

	@Test
	public void formPostSendsUtf8() throws Exception {
		NameValuePair[] data = { new NameValuePair("q", "中文") };
		// 中文 in UTF-8 is the bytes E4 B8 AD E6 96 87, which appear percent-encoded in the form
		// body.
		String expected = "q=%E4%B8%AD%E6%96%87";
		assertEquals(expected, text(TransferUtil.postMethod(base + "/echo", null, data, null)));
		assertEquals(expected, text(TransferUtil.postMethod(base + "/echo", null, data,
				Collections.singletonMap("X-Test", "1"), null)));
	}

	@Test
	public void stringPostSendsBodyUnchanged() throws Exception {
		String data = "a=1&b=%E4%B8%AD";
		// A string body is sent as given, so its percent escapes are not encoded a second time.
		assertEquals(data, text(TransferUtil.postMethod(base + "/echo", null, data, null)));
		assertEquals(data, text(TransferUtil.postMethod(base + "/echo", null, data,
				Collections.singletonMap("X-Test", "1"), null)));
	}

	@Test
	public void sslMethodsDoTheirRequest() throws Exception {
		NameValuePair[] data = { new NameValuePair("a", "1") };
		// The SSL-named calls run here against the plain http base URL; cookie=null means no
		// Cookie header was sent.
		assertEquals("a=1", text(TransferUtil.postMethodSSL(base + "/echo", null, data, null)));
		TransferInfo info = TransferUtil.getMethodSSL(base + "/who", null, "http://from.example/");
		assertEquals(200, info.getStatusCode());
		assertEquals("cookie=null;referer=http://from.example/", text(info));
	}

	@Test
	public void uploadSendsFilesAndFieldsAsParts() throws Exception {
		List<UploadFile> files = new ArrayList<UploadFile>();
		files.add(new UploadFile("file", "GIF89a-bytes".getBytes("UTF-8")));
		NameValuePair[] data = { new NameValuePair("ext", "gif") };
		TransferInfo info = TransferUtil.fileUploadMethod(base + "/echo", null, data, null, files);
		String body = text(info);
		assertEquals(200, info.getStatusCode());
		// (?s) lets .* span lines. The file part's filename equals its field name, and the ext
		// field's value sits between the blank line and a CRLF.
		assertTrue(body.matches("(?s).*name=\"file\".*filename=\"file\".*GIF89a-bytes.*"));
		assertTrue(body.matches("(?s).*name=\"ext\".*\r\n\r\ngif\r\n.*"));
	}

	@Test
	public void jsonToObjectReturnsTheAnsweredArray() throws Exception {
		List<UploadFile> files = new ArrayList<UploadFile>();
		files.add(new UploadFile("file", new byte[] { 1, 2 }));
		// /json ignores the upload and answers a UTF-8 array, so "中" arrives intact only if the
		// reply is decoded with its declared charset.
		String[] rlt = Utils.jsonToObject(base + "/json", new NameValuePair[0], files,
				String[].class);
		assertArrayEquals(new String[] { "中", "x" }, rlt);
	}
}
