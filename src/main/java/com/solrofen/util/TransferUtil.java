/*
 * Sends one HTTP request per call through Apache Commons HttpClient and packs the reply into a
 * TransferInfo: status code, response headers, body bytes, charset, the cookie set held after the
 * exchange, and any redirect target. Each public method builds a fresh HttpClient, applies the
 * shared static timeout (or a per-call one), seeds an HttpState with the caller's cookies, then
 * runs one GET, form POST, string POST or multipart upload. Most failures are not thrown; they
 * become the negative codes HTTP_ERR, IO_ERR or LOCATION_ERR in the result. A finally block
 * releases the connection on every path. Callers keep a session by passing the cookies from one
 * result into the next call, as main does.
 */
package com.solrofen.util;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.zip.GZIPInputStream;

import org.apache.commons.httpclient.Cookie;
import org.apache.commons.httpclient.DefaultHttpMethodRetryHandler;
import org.apache.commons.httpclient.Header;
import org.apache.commons.httpclient.HttpClient;
import org.apache.commons.httpclient.HttpException;
import org.apache.commons.httpclient.HttpState;
import org.apache.commons.httpclient.HttpStatus;
import org.apache.commons.httpclient.NameValuePair;
import org.apache.commons.httpclient.methods.GetMethod;
import org.apache.commons.httpclient.methods.PostMethod;
import org.apache.commons.httpclient.methods.RequestEntity;
import org.apache.commons.httpclient.methods.StringRequestEntity;
import org.apache.commons.httpclient.methods.multipart.ByteArrayPartSource;
import org.apache.commons.httpclient.methods.multipart.FilePart;
import org.apache.commons.httpclient.methods.multipart.MultipartRequestEntity;
import org.apache.commons.httpclient.methods.multipart.Part;
import org.apache.commons.httpclient.methods.multipart.StringPart;
import org.apache.commons.httpclient.params.HttpMethodParams;
import org.apache.commons.httpclient.protocol.Protocol;
import org.apache.log4j.Logger;

public class TransferUtil {
	/**
	 * The error codes are negative, so they cannot be confused with a real HTTP status, which is
	 * always positive; callers compare getStatusCode() against them.
	 */
	public static final int HTTP_ERR = -1;
	public static final int IO_ERR = -2;
	public static final int LOCATION_ERR = -3;
	/**
	 * In milliseconds, so 60000 is a 60-second limit for connecting, for waiting on a pooled
	 * connection and for each socket read.
	 */
	public static final int DEFAULT_TIMEOUT = 60000;

	/**
	 * Static and shared by every call that does not take its own timeout. A change through
	 * setTimeout or the int constructor affects all later requests in the JVM, not just one
	 * instance.
	 */
	private static int timeout = DEFAULT_TIMEOUT;

	public static int getTimeout() {
		return timeout;
	}

	public static void setTimeout(int timeout) {
		TransferUtil.timeout = timeout;
	}

	private static Logger log = Logger.getLogger(TransferUtil.class);

	public TransferUtil() {
	}

	/**
	 * Writes the static field, not instance state, so creating one instance this way changes the
	 * timeout for every other caller too.
	 */
	public TransferUtil(int timeout) {
		TransferUtil.timeout = timeout;
	}

	/**
	 * GETs url with the shared timeout and gzip accepted, decompresses the body when the server
	 * marks it gzip, and returns status, headers, body, charset and the cookies held after the
	 * request. A 301 or 302 is not followed here: the result is flagged redirected and carries the
	 * Location value, or LOCATION_ERR when the header is missing.
	 */
	public static TransferInfo getMethod(String url, Cookie[] cookies,
			String referer) {
		TransferInfo result = new TransferInfo();
		result.setRedirected(false);

		// A new client per call means no connections or cookies carry over between calls except
		// the cookies the caller passes in.
		HttpClient httpClient = new HttpClient();
		// The same timeout goes on both the connection manager params and the client params, so it
		// covers connecting, waiting for a connection from the manager and socket reads.
		httpClient.getHttpConnectionManager().getParams()
				.setConnectionTimeout(timeout);
		httpClient.getParams().setConnectionManagerTimeout(timeout);
		httpClient.getParams().setSoTimeout(timeout);
		httpClient.getHttpConnectionManager().getParams().setSoTimeout(timeout);

		httpClient.getParams().setCookiePolicy("default");
		httpClient.getParams()
				.setParameter("http.socket.timeout", new Integer(timeout));
		// The stale-connection check is turned off, so a connection is not probed before reuse.
		httpClient.getParams().setParameter("http.connection.stalecheck",
				new Boolean(false));
		/* 设置cookie */
		if (cookies != null && cookies.length > 0) {
			// With caller cookies present, all of them go out in one Cookie header under the
			// compatibility policy, which replaces the "default" policy chosen just above.
			httpClient.getParams().setParameter(
					"http.protocol.single-cookie-header", true);

			httpClient.getParams().setCookiePolicy("compatibility");
			HttpState initialState = new HttpState();
			initialState.addCookies(cookies);
			httpClient.setState(initialState);
		}

		GetMethod method = new GetMethod(url);
		method.getParams().setParameter(HttpMethodParams.RETRY_HANDLER,
				new DefaultHttpMethodRetryHandler());
		// Because gzip is offered here, the body may come back compressed; the content-encoding
		// check after execution decides whether to run unzip.
		method.setRequestHeader("Accept-Encoding", "gzip");
		method.addRequestHeader("Content-Type", "text/html; charset=UTF-8");
		method.addRequestHeader("Connection", "keep-alive");

		// Only set when given; a null referer sends no referer header at all.
		if (referer != null)
			method.setRequestHeader("referer", referer);
		InputStreamReader input = null;
		try {
			// HttpException and IOException raised here skip every setter below, so on failure the
			// result keeps only redirected=false and the error code set in the catch block.
			int statusCode = httpClient.executeMethod(method);
			// The real status is written first, so a missing Location can still replace it with
			// LOCATION_ERR, and on any exception the code set in the catch block is what callers see.
			result.setStatusCode(statusCode);
			// The stored method has had its connection released by the time the caller gets it, so
			// the body must be read from the context, which getResponseBody has already copied.
			result.setMethod(method);

			// The response Header must be get after executed if someone wants
			// to
			// get

			cookies = httpClient.getState().getCookies();

			// Only 301 and 302 count as redirects; other 3xx codes fall through and are returned
			// as plain responses.
			if (statusCode == HttpStatus.SC_MOVED_PERMANENTLY
					|| statusCode == HttpStatus.SC_MOVED_TEMPORARILY) {
				Header locationHeader = method.getResponseHeader("location");
				String location = null;
				result.setRedirected(true);
				if (locationHeader != null) {
					location = locationHeader.getValue();
					log.warn("The page was redirected to:" + location);
					result.setRedirectUrl(location);
				} else {
					System.out.println("Location field value is null.");
					result.setStatusCode(LOCATION_ERR);
				}

			}
			result.setHeaders(method.getResponseHeaders());
			// The header value is compared ignoring case, so "GZIP" also triggers unzip; any other
			// encoding, or none, stores the raw bytes.
			if (method.getResponseHeader("content-encoding") != null
					&& method.getResponseHeader("content-encoding")
							.getValue().equalsIgnoreCase("gzip")) {
				result.setContext(unzip(method.getResponseBody()));
			} else {
				result.setContext(method.getResponseBody());
			}

			result.setCharset(method.getResponseCharSet());
			result.setCookies(cookies);
		} catch (HttpException e) {
			log.error(e);
			e.printStackTrace();
			result.setStatusCode(HTTP_ERR);
		} catch (Exception e) {
			log.error(e);
			e.printStackTrace();
			result.setStatusCode(IO_ERR);
		} finally {
			if (input != null) {
				try {
					input.close();
				} catch (IOException e) {
					e.printStackTrace();
					result.setStatusCode(IO_ERR);
				}
			}
			// Runs after success and after both catch blocks, so the connection is handed back
			// even when the request failed.
			method.releaseConnection();

		}
		return result;

	}

	/**
	 * Same as the three-argument getMethod, except that the timeout parameter hides the static
	 * field, so every setting below uses the per-call value and the shared timeout is left
	 * untouched.
	 */
	public static TransferInfo getMethod(String url, Cookie[] cookies, String referer, int timeout) {
		TransferInfo result = new TransferInfo();
		result.setRedirected(false);

		HttpClient httpClient = new HttpClient();
		httpClient.getHttpConnectionManager().getParams()
				.setConnectionTimeout(timeout);
		httpClient.getParams().setConnectionManagerTimeout(timeout);
		httpClient.getParams().setSoTimeout(timeout);
		httpClient.getHttpConnectionManager().getParams().setSoTimeout(timeout);

		httpClient.getParams().setCookiePolicy("default");
		httpClient.getParams()
				.setParameter("http.socket.timeout", new Integer(timeout));
		httpClient.getParams().setParameter("http.connection.stalecheck",
				new Boolean(false));
		/* 设置cookie */
		if (cookies != null && cookies.length > 0) {
			httpClient.getParams().setParameter(
					"http.protocol.single-cookie-header", true);

			httpClient.getParams().setCookiePolicy("compatibility");
			HttpState initialState = new HttpState();
			initialState.addCookies(cookies);
			httpClient.setState(initialState);
		}

		GetMethod method = new GetMethod(url);
		method.getParams().setParameter(HttpMethodParams.RETRY_HANDLER,
				new DefaultHttpMethodRetryHandler());
		method.setRequestHeader("Accept-Encoding", "gzip");
		method.addRequestHeader("Content-Type", "text/html; charset=UTF-8");
		method.addRequestHeader("Connection", "keep-alive");

		if (referer != null)
			method.setRequestHeader("referer", referer);
		InputStreamReader input = null;
		try {
			int statusCode = httpClient.executeMethod(method);
			// Set before the redirect check so LOCATION_ERR can overwrite it, as in the
			// three-argument variant.
			result.setStatusCode(statusCode);
			result.setMethod(method);

			// The response Header must be get after executed if someone wants
			// to
			// get

			cookies = httpClient.getState().getCookies();

			if (statusCode == HttpStatus.SC_MOVED_PERMANENTLY
					|| statusCode == HttpStatus.SC_MOVED_TEMPORARILY) {
				Header locationHeader = method.getResponseHeader("location");
				String location = null;
				result.setRedirected(true);
				if (locationHeader != null) {
					location = locationHeader.getValue();
					log.warn("The page was redirected to:" + location);
					result.setRedirectUrl(location);
				} else {
					System.out.println("Location field value is null.");
					result.setStatusCode(LOCATION_ERR);
				}

			}
			result.setHeaders(method.getResponseHeaders());
			if (method.getResponseHeader("content-encoding") != null
					&& method.getResponseHeader("content-encoding")
							.getValue().equalsIgnoreCase("gzip")) {
				result.setContext(unzip(method.getResponseBody()));
			} else {
				result.setContext(method.getResponseBody());
			}

			result.setCharset(method.getResponseCharSet());
			result.setCookies(cookies);
		} catch (HttpException e) {
			log.error(e);
			e.printStackTrace();
			result.setStatusCode(HTTP_ERR);
		} catch (Exception e) {
			log.error(e);
			e.printStackTrace();
			result.setStatusCode(IO_ERR);
		} finally {
			if (input != null) {
				try {
					input.close();
				} catch (IOException e) {
					e.printStackTrace();
					result.setStatusCode(IO_ERR);
				}
			}
			method.releaseConnection();

		}
		return result;

	}
	/**
	 * Sends a multipart POST built from the uploaded files and the form fields and returns the
	 * same kind of TransferInfo as the other methods. No gzip is requested, so the body is stored
	 * as received.
	 */
	public static TransferInfo fileUploadMethod(String url, Cookie[] cookies,
			NameValuePair[] data, String referer, List<UploadFile> files) {

		TransferInfo result = new TransferInfo();
		result.setRedirected(false);

		HttpClient httpClient = new HttpClient();
		httpClient.getHttpConnectionManager().getParams()
				.setConnectionTimeout(timeout);
		httpClient.getParams().setConnectionManagerTimeout(timeout);
		httpClient.getParams().setSoTimeout(timeout);
		httpClient.getHttpConnectionManager().getParams().setSoTimeout(timeout);

		// Compatibility is chosen whether or not cookies are given, and this method does not set
		// the single-cookie-header option.
		httpClient.getParams().setCookiePolicy("compatibility");
		if (cookies != null && cookies.length > 0) {
			HttpState initialState = new HttpState();
			initialState.addCookies(cookies);
			httpClient.setState(initialState);
		}
		PostMethod method = new PostMethod(url);
		method.getParams().setParameter(HttpMethodParams.RETRY_HANDLER,
				new DefaultHttpMethodRetryHandler());
		// Set files to upload
		if (files != null && files.size() > 0) {
			Part[] parts = null;
			// Files take the first slots and form fields follow. For example, 2 files and 3 pairs
			// give 5 parts: indexes 0 and 1 are files, and 2 to 4 hold data[0] to data[2].
			if (data == null) {
				parts = new Part[files.size()];
			} else {
				parts = new Part[files.size() + data.length];
			}
			for (int i = 0; i < files.size(); i++) {
				// Each part is named from UploadFile.getName, while the file name sent inside the
				// part is the fixed "file" given to ByteArrayPartSource.
				parts[i] = new FilePart(files.get(i).getName(),
						new ByteArrayPartSource("file", files.get(i).getData()));
			}

			if (data != null) {
				for (int i = files.size(); i < (files.size() + data.length); i++) {
					// Subtracting files.size() maps the part index back to the data index; field
					// values are encoded as utf-8.
					parts[i] = new StringPart(data[i - files.size()].getName(),
							data[i - files.size()].getValue(), "utf-8");
				}
			}
			method.setRequestEntity(new MultipartRequestEntity(parts, method
					.getParams()));
		}
		if (referer != null)
			method.setRequestHeader("referer", referer);
		InputStreamReader input = null;
		try {
			int statusCode = httpClient.executeMethod(method);
			result.setStatusCode(statusCode);
			result.setMethod(method);

			// The response Header must be get after executed if someone wants
			// to
			// get

			cookies = httpClient.getState().getCookies();

			if (statusCode == HttpStatus.SC_MOVED_PERMANENTLY
					|| statusCode == HttpStatus.SC_MOVED_TEMPORARILY) {
				Header locationHeader = method.getResponseHeader("location");
				String location = null;
				result.setRedirected(true);
				if (locationHeader != null) {
					location = locationHeader.getValue();
					log.warn("The page was redirected to:" + location);
					result.setRedirectUrl(location);
				} else {
					log.error("Location field value is null.");
					result.setStatusCode(LOCATION_ERR);
				}

			}
			result.setHeaders(method.getResponseHeaders());
			// Accept-Encoding is never set for uploads, so the body is stored without the gzip
			// check used by the GET and POST methods.
			result.setContext(method.getResponseBody());
			result.setCharset(method.getResponseCharSet());
			result.setCookies(cookies);
		} catch (HttpException e) {
			e.printStackTrace();
			result.setStatusCode(HTTP_ERR);
			return result;
		} catch (IOException e) {
			e.printStackTrace();
			result.setStatusCode(IO_ERR);
			return result;
		} finally {
			if (input != null) {
				try {
					input.close();
				} catch (IOException e) {
					e.printStackTrace();
					result.setStatusCode(IO_ERR);

				}
			}
			// Release current connection to the connection pool once you are
			// done
			method.releaseConnection();

		}
		return result;

	}

	/**
	 * 解压缩一个字节数组
	 *
	 * @throws java.lang.Exception
	 */
	private static byte[] unzip(byte[] data) throws Exception {
		// Inflates a whole gzip body in memory, copying at most 1024 bytes per read until read
		// returns -1. An empty or non-gzip array makes GZIPInputStream throw, and the calling
		// method turns that into IO_ERR or passes it on.
		ByteArrayInputStream bis = new ByteArrayInputStream(data);
		GZIPInputStream gis = new GZIPInputStream(bis);
		ByteArrayOutputStream bos = new ByteArrayOutputStream();
		byte[] buf = new byte[1024];
		int num = 0;
		while ((num = gis.read(buf)) != -1) {
			bos.write(buf, 0, num);
		}
		return bos.toByteArray();
	}

	/**
	 * POSTs the name/value pairs as a form body with gzip accepted, decoding a gzip response the
	 * same way getMethod does. A null data array sends the POST with no form body.
	 */
	public static TransferInfo postMethod(String url, Cookie[] cookies,
			NameValuePair[] data, String referer) {

		TransferInfo result = new TransferInfo();
		result.setRedirected(false);

		HttpClient httpClient = new HttpClient();
		httpClient.getHttpConnectionManager().getParams()
				.setConnectionTimeout(timeout);
		httpClient.getParams().setConnectionManagerTimeout(timeout);
		httpClient.getParams().setSoTimeout(timeout);
		httpClient.getHttpConnectionManager().getParams().setSoTimeout(timeout);

		// Compatibility is the policy here even without cookies, unlike the GET methods that start
		// from "default".
		httpClient.getParams().setCookiePolicy("compatibility");
		/* 设置cookie */
		if (cookies != null && cookies.length > 0) {
			httpClient.getParams().setParameter(
					"http.protocol.single-cookie-header", true);

			httpClient.getParams().setCookiePolicy("compatibility");
			HttpState initialState = new HttpState();

			initialState.addCookies(cookies);
			httpClient.setState(initialState);
		}
		// The UTF8PostMethod subclass is used for this and the other form and string POSTs, while
		// the upload and postMethodSSL use a plain PostMethod.
		UTF8PostMethod method = new UTF8PostMethod(url);
		method.getParams().setParameter(HttpMethodParams.RETRY_HANDLER,
				new DefaultHttpMethodRetryHandler());
		method.setRequestHeader("Accept-Encoding", "gzip");
		if (data != null)
			method.setRequestBody(data);
		if (referer != null)
			method.setRequestHeader("referer", referer);
		InputStreamReader input = null;
		try {
			int statusCode = httpClient.executeMethod(method);
			result.setStatusCode(statusCode);
			result.setMethod(method);

			// The response Header must be get after executed if someone wants
			// to
			// get

			cookies = httpClient.getState().getCookies();

			if (statusCode == HttpStatus.SC_MOVED_PERMANENTLY
					|| statusCode == HttpStatus.SC_MOVED_TEMPORARILY) {
				Header locationHeader = method.getResponseHeader("location");
				String location = null;
				result.setRedirected(true);
				if (locationHeader != null) {
					location = locationHeader.getValue();
					log.warn("The page was redirected to:" + location);
					result.setRedirectUrl(location);
				} else {
					log.error("Location field value is null.");
					result.setStatusCode(LOCATION_ERR);
				}

			}
			result.setHeaders(method.getResponseHeaders());
			if (method.getResponseHeader("content-encoding") != null
					&& method.getResponseHeader("content-encoding")
							.getValue().equalsIgnoreCase("gzip")) {
				result.setContext(unzip(method.getResponseBody()));
			} else {
				result.setContext(method.getResponseBody());
			}

			result.setCharset(method.getResponseCharSet());

			result.setCookies(cookies);
		} catch (HttpException e) {
			e.printStackTrace();
			result.setStatusCode(HTTP_ERR);
			return result;
		} catch (Exception e) {
			e.printStackTrace();
			result.setStatusCode(IO_ERR);
			return result;
		} finally {
			if (input != null) {
				try {
					input.close();
				} catch (IOException e) {
					e.printStackTrace();
					result.setStatusCode(IO_ERR);

				}
			}
			// Release current connection to the connection pool once you are
			// done
			method.releaseConnection();

		}
		return result;

	}

	/**
	 * Like the pair-based postMethod, but also sets each entry of headers as a request header
	 * before the body and the referer are added.
	 */
	public static TransferInfo postMethod(String url, Cookie[] cookies,
			NameValuePair[] data, Map<String, String> headers, String referer) {

		TransferInfo result = new TransferInfo();
		result.setRedirected(false);

		HttpClient httpClient = new HttpClient();
		httpClient.getHttpConnectionManager().getParams()
				.setConnectionTimeout(timeout);
		httpClient.getParams().setConnectionManagerTimeout(timeout);
		httpClient.getParams().setSoTimeout(timeout);
		httpClient.getHttpConnectionManager().getParams().setSoTimeout(timeout);

		httpClient.getParams().setCookiePolicy("compatibility");
		/* 设置cookie */
		if (cookies != null && cookies.length > 0) {
			httpClient.getParams().setParameter(
					"http.protocol.single-cookie-header", true);

			httpClient.getParams().setCookiePolicy("compatibility");
			HttpState initialState = new HttpState();

			initialState.addCookies(cookies);
			httpClient.setState(initialState);
		}
		UTF8PostMethod method = new UTF8PostMethod(url);
		method.getParams().setParameter(HttpMethodParams.RETRY_HANDLER,
				new DefaultHttpMethodRetryHandler());
		method.setRequestHeader("Accept-Encoding", "gzip");

		// Applied after Accept-Encoding, so a header of that name in the map replaces the gzip
		// offer; a map value for referer is in turn replaced by the referer argument, which is set
		// afterwards.
		if (headers != null) {
			Iterator<String> its = headers.keySet().iterator();
			while (its.hasNext()) {
				String key = its.next();
				method.setRequestHeader(key, headers.get(key));
			}
		}
		if (data != null)
			method.setRequestBody(data);
		if (referer != null)
			method.setRequestHeader("referer", referer);

		InputStreamReader input = null;
		try {
			int statusCode = httpClient.executeMethod(method);
			result.setStatusCode(statusCode);
			result.setMethod(method);

			// The response Header must be get after executed if someone wants
			// to
			// get

			cookies = httpClient.getState().getCookies();

			if (statusCode == HttpStatus.SC_MOVED_PERMANENTLY
					|| statusCode == HttpStatus.SC_MOVED_TEMPORARILY) {
				Header locationHeader = method.getResponseHeader("location");
				String location = null;
				result.setRedirected(true);
				if (locationHeader != null) {
					location = locationHeader.getValue();
					log.warn("The page was redirected to:" + location);
					result.setRedirectUrl(location);
				} else {
					log.error("Location field value is null.");
					result.setStatusCode(LOCATION_ERR);
				}

			}
			result.setHeaders(method.getResponseHeaders());
			if (method.getResponseHeader("content-encoding") != null
					&& method.getResponseHeader("content-encoding")
							.getValue().equalsIgnoreCase("gzip")) {
				result.setContext(unzip(method.getResponseBody()));
			} else {
				result.setContext(method.getResponseBody());
			}

			result.setCharset(method.getResponseCharSet());

			result.setCookies(cookies);
		} catch (HttpException e) {
			e.printStackTrace();
			result.setStatusCode(HTTP_ERR);
			return result;
		} catch (Exception e) {
			e.printStackTrace();
			result.setStatusCode(IO_ERR);
			return result;
		} finally {
			if (input != null) {
				try {
					input.close();
				} catch (IOException e) {
					e.printStackTrace();
					result.setStatusCode(IO_ERR);

				}
			}
			// Release current connection to the connection pool once you are
			// done
			method.releaseConnection();

		}
		return result;

	}

	/**
	 * POSTs a ready-made string body, labelled as a URL-encoded form in utf-8, and then applies
	 * the extra headers. Unlike the pair-based overloads, it declares Exception, so failures
	 * outside the two caught types reach the caller.
	 */
	public static TransferInfo postMethod(String url, Cookie[] cookies,
			String data, Map<String, String> headers, String referer)
			throws Exception {

		TransferInfo result = new TransferInfo();
		result.setRedirected(false);

		HttpClient httpClient = new HttpClient();
		httpClient.getHttpConnectionManager().getParams()
				.setConnectionTimeout(timeout);
		httpClient.getParams().setConnectionManagerTimeout(timeout);
		httpClient.getParams().setSoTimeout(timeout);
		httpClient.getHttpConnectionManager().getParams().setSoTimeout(timeout);

		httpClient.getParams().setCookiePolicy("compatibility");
		/* 设置cookie */
		if (cookies != null && cookies.length > 0) {
			httpClient.getParams().setParameter(
					"http.protocol.single-cookie-header", true);

			httpClient.getParams().setCookiePolicy("compatibility");
			HttpState initialState = new HttpState();

			initialState.addCookies(cookies);
			httpClient.setState(initialState);
		}
		UTF8PostMethod method = new UTF8PostMethod(url);
		method.getParams().setParameter(HttpMethodParams.RETRY_HANDLER,
				new DefaultHttpMethodRetryHandler());
		method.setRequestHeader("Accept-Encoding", "gzip");

		if (data != null) {
			// The string is sent as given, so the caller must already have URL-encoded it; the
			// constructor can throw on an unsupported charset before the try block starts.
			RequestEntity reqEntity = new StringRequestEntity(data,
					"application/x-www-form-urlencoded", "utf-8");
			
			method.setRequestEntity(reqEntity);
		}
		if (referer != null)
			method.setRequestHeader("referer", referer);
		// Headers are set after the referer here, the opposite order from the pair-based overload,
		// so a referer entry in the map wins over the referer argument.
		if(headers!=null) {
			Iterator<String> its = headers.keySet().iterator();
			while(its.hasNext()) {
				String key = its.next();
				method.setRequestHeader(key, headers.get(key));
			}
		}
		InputStreamReader input = null;
		try {
			int statusCode = httpClient.executeMethod(method);
			result.setStatusCode(statusCode);
			result.setMethod(method);

			// The response Header must be get after executed if someone wants
			// to
			// get

			cookies = httpClient.getState().getCookies();

			if (statusCode == HttpStatus.SC_MOVED_PERMANENTLY
					|| statusCode == HttpStatus.SC_MOVED_TEMPORARILY) {
				Header locationHeader = method.getResponseHeader("location");
				String location = null;
				result.setRedirected(true);
				if (locationHeader != null) {
					location = locationHeader.getValue();
					log.warn("The page was redirected to:" + location);
					result.setRedirectUrl(location);
				} else {
					log.error("Location field value is null.");
					result.setStatusCode(LOCATION_ERR);
				}

			}
			result.setHeaders(method.getResponseHeaders());
			if (method.getResponseHeader("content-encoding") != null
					&& method.getResponseHeader("content-encoding")
							.getValue().equalsIgnoreCase("gzip")) {
				result.setContext(unzip(method.getResponseBody()));
			} else {
				result.setContext(method.getResponseBody());
			}

			result.setCharset(method.getResponseCharSet());

			result.setCookies(cookies);
		} catch (HttpException e) {
			e.printStackTrace();
			result.setStatusCode(HTTP_ERR);
			return result;
		} catch (IOException e) {
			e.printStackTrace();
			result.setStatusCode(IO_ERR);
			return result;
		} finally {
			if (input != null) {
				try {
					input.close();
				} catch (IOException e) {
					e.printStackTrace();
					result.setStatusCode(IO_ERR);

				}
			}
			// Release current connection to the connection pool once you are
			// done
			method.releaseConnection();

		}
		return result;

	}

	/**
	 * The same string-body POST as the overload above, without the extra header map; the body must
	 * already be URL-encoded.
	 */
	public static TransferInfo postMethod(String url, Cookie[] cookies,String data,String referer)
			throws Exception {

		TransferInfo result = new TransferInfo();
		result.setRedirected(false);

		HttpClient httpClient = new HttpClient();
		httpClient.getHttpConnectionManager().getParams()
				.setConnectionTimeout(timeout);
		httpClient.getParams().setConnectionManagerTimeout(timeout);
		httpClient.getParams().setSoTimeout(timeout);
		httpClient.getHttpConnectionManager().getParams().setSoTimeout(timeout);

		httpClient.getParams().setCookiePolicy("compatibility");
		/* 设置cookie */
		if (cookies != null && cookies.length > 0) {
			httpClient.getParams().setParameter(
					"http.protocol.single-cookie-header", true);

			httpClient.getParams().setCookiePolicy("compatibility");
			HttpState initialState = new HttpState();

			initialState.addCookies(cookies);
			httpClient.setState(initialState);
		}
		UTF8PostMethod method = new UTF8PostMethod(url);
		method.getParams().setParameter(HttpMethodParams.RETRY_HANDLER,
				new DefaultHttpMethodRetryHandler());
		method.setRequestHeader("Accept-Encoding", "gzip");

		if (data != null) {
			RequestEntity reqEntity = new StringRequestEntity(data,
					"application/x-www-form-urlencoded", "utf-8");
			method.setRequestEntity(reqEntity);
		}
		if (referer != null)
			method.setRequestHeader("referer", referer);

		InputStreamReader input = null;
		try {
			int statusCode = httpClient.executeMethod(method);
			result.setStatusCode(statusCode);
			result.setMethod(method);

			// The response Header must be get after executed if someone wants
			// to
			// get

			cookies = httpClient.getState().getCookies();

			if (statusCode == HttpStatus.SC_MOVED_PERMANENTLY
					|| statusCode == HttpStatus.SC_MOVED_TEMPORARILY) {
				Header locationHeader = method.getResponseHeader("location");
				String location = null;
				result.setRedirected(true);
				if (locationHeader != null) {
					location = locationHeader.getValue();
					log.warn("The page was redirected to:" + location);
					result.setRedirectUrl(location);
				} else {
					log.error("Location field value is null.");
					result.setStatusCode(LOCATION_ERR);
				}

			}
			result.setHeaders(method.getResponseHeaders());
			if (method.getResponseHeader("content-encoding") != null
					&& method.getResponseHeader("content-encoding")
							.getValue().equalsIgnoreCase("gzip")) {
				result.setContext(unzip(method.getResponseBody()));
			} else {
				result.setContext(method.getResponseBody());
			}

			result.setCharset(method.getResponseCharSet());

			result.setCookies(cookies);
		} catch (HttpException e) {
			e.printStackTrace();
			result.setStatusCode(HTTP_ERR);
			return result;
		} catch (IOException e) {
			e.printStackTrace();
			result.setStatusCode(IO_ERR);
			return result;
		} finally {
			if (input != null) {
				try {
					input.close();
				} catch (IOException e) {
					e.printStackTrace();
					result.setStatusCode(IO_ERR);

				}
			}
			// Release current connection to the connection pool once you are
			// done
			method.releaseConnection();

		}
		return result;

	}

	/**
	 * Form POST through a plain PostMethod under the rfc2109 cookie policy, switched to
	 * compatibility when cookies are given. It offers no gzip, so the body is stored exactly as
	 * received.
	 */
	public static TransferInfo postMethodSSL(String url, Cookie[] cookies,
			NameValuePair[] data, String referer) {

		TransferInfo result = new TransferInfo();
		result.setRedirected(false);

		HttpClient httpClient = new HttpClient();
		httpClient.getHttpConnectionManager().getParams()
				.setConnectionTimeout(timeout);
		httpClient.getParams().setConnectionManagerTimeout(timeout);
		httpClient.getParams().setSoTimeout(timeout);
		httpClient.getHttpConnectionManager().getParams().setSoTimeout(timeout);

		httpClient.getParams().setCookiePolicy("rfc2109");
		/* 设置cookie */
		if (cookies != null && cookies.length > 0) {
			httpClient.getParams().setParameter(
					"http.protocol.single-cookie-header", true);

			httpClient.getParams().setCookiePolicy("compatibility");
			HttpState initialState = new HttpState();

			initialState.addCookies(cookies);
			httpClient.setState(initialState);
		}
		PostMethod method = new PostMethod(url);

		method.getParams().setParameter(HttpMethodParams.RETRY_HANDLER,
				new DefaultHttpMethodRetryHandler());

		// Unlike the other form POSTs, data is passed on with no null check.
		method.setRequestBody(data);
		if (referer != null)
			method.setRequestHeader("referer", referer);
		InputStreamReader input = null;
		try {
			int statusCode = httpClient.executeMethod(method);
			result.setStatusCode(statusCode);

			result.setMethod(method);

			// The response Header must be get after executed if someone wants
			// to
			// get

			cookies = httpClient.getState().getCookies();

			if (statusCode == HttpStatus.SC_MOVED_PERMANENTLY
					|| statusCode == HttpStatus.SC_MOVED_TEMPORARILY) {
				Header locationHeader = method.getResponseHeader("location");
				String location = null;
				result.setRedirected(true);
				if (locationHeader != null) {
					location = locationHeader.getValue();
					log.warn("The page was redirected to:" + location);
					result.setRedirectUrl(location);
				} else {
					log.error("Location field value is null.");
					result.setStatusCode(LOCATION_ERR);
				}

			}
			result.setHeaders(method.getResponseHeaders());
			result.setContext(method.getResponseBody());
			result.setCharset(method.getResponseCharSet());
			result.setCookies(cookies);
		} catch (HttpException e) {
			e.printStackTrace();
			result.setStatusCode(HTTP_ERR);
			return result;
		} catch (IOException e) {
			e.printStackTrace();
			result.setStatusCode(IO_ERR);
			return result;
		} finally {
			if (input != null) {
				try {
					input.close();
				} catch (IOException e) {
					e.printStackTrace();
					result.setStatusCode(IO_ERR);

				}
			}
			// Release current connection to the connection pool once you are
			// done
			method.releaseConnection();

		}
		return result;

	}

	/**
	 * GET that offers no gzip and stores the body undecoded. One kind of HttpException is also
	 * marked in the body so callers can tell it apart from other protocol errors.
	 */
	public static TransferInfo getMethodSSL(String url, Cookie[] cookies,
			String referer) {
		TransferInfo result = new TransferInfo();
		result.setRedirected(false);

		HttpClient httpClient = new HttpClient();
		httpClient.getHttpConnectionManager().getParams()
				.setConnectionTimeout(timeout);
		httpClient.getParams().setConnectionManagerTimeout(timeout);
		httpClient.getParams().setSoTimeout(timeout);
		httpClient.getHttpConnectionManager().getParams().setSoTimeout(timeout);

		httpClient.getParams().setCookiePolicy("default");
		/* 设置cookie */
		if (cookies != null && cookies.length > 0) {
			httpClient.getParams().setParameter(
					"http.protocol.single-cookie-header", true);

			httpClient.getParams().setCookiePolicy("compatibility");
			HttpState initialState = new HttpState();
			initialState.addCookies(cookies);
			httpClient.setState(initialState);
		}

		GetMethod method = new GetMethod(url);
		method.getParams().setParameter(HttpMethodParams.RETRY_HANDLER,
				new DefaultHttpMethodRetryHandler());

		method.addRequestHeader("Content-Type", "text/html; charset=UTF-8");
		if (referer != null)
			method.setRequestHeader("referer", referer);
		InputStreamReader input = null;
		try {
			int statusCode = httpClient.executeMethod(method);
			result.setStatusCode(statusCode);

			result.setMethod(method);

			// The response Header must be get after executed if someone wants
			// to
			// get

			cookies = httpClient.getState().getCookies();

			if (statusCode == HttpStatus.SC_MOVED_PERMANENTLY
					|| statusCode == HttpStatus.SC_MOVED_TEMPORARILY) {
				Header locationHeader = method.getResponseHeader("location");
				String location = null;
				result.setRedirected(true);
				if (locationHeader != null) {
					location = locationHeader.getValue();
					log.warn("The page was redirected to:" + location);
					result.setRedirectUrl(location);
				} else {
					System.out.println("Location field value is null.");
					result.setStatusCode(LOCATION_ERR);
				}

			}
			result.setHeaders(method.getResponseHeaders());
			result.setContext(method.getResponseBody());

			result.setCharset(method.getResponseCharSet());

			result.setCookies(cookies);
		} catch (HttpException e) {
			log.error(e);
			e.printStackTrace();
			// When the message reports that the server gave no valid HTTP response, the context is
			// set to the bytes of "fail" while the status code is still HTTP_ERR, so callers can
			// check both.
			if(e.getMessage().contains("failed to respond with a valid HTTP response")) {
				result.setContext("fail".getBytes());
			}
			result.setStatusCode(HTTP_ERR);
			return result;
		} catch (IOException e) {
			log.error(e);
			e.printStackTrace();
			result.setStatusCode(IO_ERR);
			return result;
		} finally {
			if (input != null) {
				try {
					input.close();
				} catch (IOException e) {
					e.printStackTrace();
					result.setStatusCode(IO_ERR);

				}
			}
			// Release current connection to the connection pool once you are
			// done
			method.releaseConnection();

		}
		return result;

	}

	/**
	 * Builds a session cookie for the host of fullURL with path "/", using sessionName as the
	 * cookie name and sessionID as its value. The domain is null when the URL does not start with
	 * http.
	 */
	private static Cookie generateCookie(String sessionID, String sessionName,
			String fullURL) {
		Cookie cookie = new Cookie();

		cookie.setDomain(parseCookieDomainName(fullURL));
		cookie.setPath("/");
		cookie.setName(sessionName);
		cookie.setValue(sessionID);

		return cookie;
	}

	private static String parseCookieDomainName(String url) {
		if (url == null)
			return null;
		String domainName = null;
		// All spaces are removed first, so a URL with a stray space still yields a host.
		String aUrl = url.replaceAll(" ", "");

		// One "http" prefix test covers both schemes; anything else, such as ftp, returns null.
		if (!aUrl.startsWith("http")) {
			return null;
		}

		int beginPos = 7;

		if (aUrl.startsWith("https://")) {
			beginPos = 8;
		}

		aUrl = aUrl.substring(beginPos, aUrl.length());

		// Trailing slashes are stripped so "host/" and "host" both give a single segment.
		while (aUrl.endsWith("/")) {
			aUrl = aUrl.substring(0, aUrl.length() - 1);
		}

		int firstSlashPos = aUrl.indexOf("/");
		String[] urlSegs = null;
		// Only a slash after the first character splits the string; with no slash, the whole
		// remainder is the host segment.
		if (firstSlashPos > 0) {
			urlSegs = aUrl.split("/");
		} else {
			urlSegs = new String[1];
			urlSegs[0] = aUrl;
		}

		// A colon after the first character marks a port, and only the part before it is kept.
		if (urlSegs[0].indexOf(":") > 0) {
			domainName = urlSegs[0].split(":")[0];
		} else {
			domainName = urlSegs[0];
		}

		return domainName;
	}

	/**
	 * Runs one GET with three preset cookies and prints the status code when it is not 200. It
	 * also builds a six-entry form array.
	 */
	public static void main(String[] args) {

		TransferUtil tu = new TransferUtil();
		NameValuePair[] values = new NameValuePair[6];

		values[0] = new NameValuePair();
		values[0].setName("act");
		values[0].setValue("1");

		values[1] = new NameValuePair();
		values[1].setName("reference");
		values[1].setValue("http://vupload.you.video.sina.com.cn/u.php?m=1&cate=0");

		values[2] = new NameValuePair();
		values[2].setName("entry");
		values[2].setValue("vblog");

		values[3] = new NameValuePair();
		values[3].setName("reg_entry");
		values[3].setValue("vblog");

		values[4] = new NameValuePair();
		values[4].setName("username");
		values[4].setValue("user@mail.example");

		values[5] = new NameValuePair();
		values[5].setName("password");
		values[5].setValue("PASSWORD_PLACEHOLDER");

		// Cookie arguments are domain, name, value, path, expiry and the secure flag; a null
		// expiry makes them session cookies.
		Cookie[] cookies = {
				new Cookie("site.example", "a", "a", "/", null, false),
				new Cookie("site.example", "b", "b", "/", null, false),
				new Cookie("site.example", "c", "c", "/", null, false) };
		// getMethod is static, so calling it through the instance does not change the timeout or
		// any other state.
		TransferInfo info = tu.getMethod("http://site.example/", cookies, null);
		// Replacing the local array with the returned cookies is how a caller carries the server's
		// cookies into its next request.
		cookies = info.getCookies();
		if(info.getStatusCode()!=HttpStatus.SC_OK) {
			System.out.println(info.getStatusCode());
		}

	}

}
