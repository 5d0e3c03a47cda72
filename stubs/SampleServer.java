/*
 * Stand-in for the three servers that the samples call and that can't be reached from here:
 * the image upload service (image.sample.example), the front page of site.example and the
 * keep-alive page /up/lt.jsp. One HTTP server on 127.0.0.1:80; stubs/hosts points the two host
 * names at it. Run it as: java stubs/SampleServer.java
 */
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.List;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

public class SampleServer {
	private static int served = 0;
	private static Path store;

	public static void main(String[] args) throws Exception {
		store = Files.createDirectories(Paths.get("imgstore")).toAbsolutePath();
		HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 80), 0);
		server.createContext("/", SampleServer::handle);
		server.start();
		System.out.println("stand-in listening on 127.0.0.1:80, storing uploads in " + store);
	}

	private static synchronized void handle(HttpExchange ex) throws IOException {
		served++;
		String path = ex.getRequestURI().getPath();
		String host = ex.getRequestHeaders().getFirst("Host");
		byte[] body = ex.getRequestBody().readAllBytes();
		String answer;
		int status = 200;
		if (path.equals("/imgupload/UploadImage.json") && ex.getRequestMethod().equals("POST")) {
			answer = upload(ex.getRequestHeaders().getFirst("Content-Type"), body, host);
		} else if (path.equals("/")) {
			String cookies = ex.getRequestHeaders().getFirst("Cookie");
			answer = "<html><body><p>cookies received: " + (cookies == null ? "none" : cookies)
					+ "</p></body></html>";
			ex.getResponseHeaders().add("Set-Cookie", "visit=" + served + "; Path=/");
		} else if (path.equals("/up/lt.jsp")) {
			answer = String.valueOf(served);
		} else {
			status = 404;
			answer = "not found: " + path;
		}
		System.out.println(ex.getRequestMethod() + " " + host + path + " -> " + status + " " + answer);
		byte[] out = answer.getBytes(StandardCharsets.UTF_8);
		ex.getResponseHeaders().add("Content-Type", "text/html; charset=UTF-8");
		ex.sendResponseHeaders(status, out.length);
		OutputStream stream = ex.getResponseBody();
		stream.write(out);
		stream.close();
	}

	// Stores the "file" part under the hash of its bytes, once for each "ext" field, and answers
	// a JSON array of the stored files' URLs.
	private static String upload(String contentType, byte[] body, String host) throws IOException {
		String boundary = "--" + contentType.substring(contentType.indexOf("boundary=") + 9);
		String text = new String(body, StandardCharsets.ISO_8859_1);
		byte[] file = null;
		List<String> exts = new ArrayList<String>();
		for (String part : text.split(boundary)) {
			int split = part.indexOf("\r\n\r\n");
			if (split < 0) {
				continue;
			}
			String headers = part.substring(0, split);
			String value = part.substring(split + 4, part.length() - 2);
			if (headers.contains("name=\"file\"")) {
				file = value.getBytes(StandardCharsets.ISO_8859_1);
			} else if (headers.contains("name=\"ext\"")) {
				exts.add(value);
			}
		}
		StringBuilder json = new StringBuilder("[");
		for (String ext : exts) {
			String name = hash(file) + "." + ext;
			Files.write(store.resolve(name), file);
			json.append(json.length() > 1 ? "," : "").append("\"http://").append(host)
					.append("/img/").append(name).append("\"");
		}
		return json.append("]").toString();
	}

	private static String hash(byte[] data) {
		try {
			StringBuilder hex = new StringBuilder();
			for (byte b : MessageDigest.getInstance("SHA-1").digest(data)) {
				hex.append(String.format("%02x", b));
			}
			return hex.toString();
		} catch (Exception e) {
			throw new RuntimeException(e);
		}
	}
}
