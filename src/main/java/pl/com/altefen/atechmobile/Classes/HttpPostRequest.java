/*
 * Sends one HTTP request with an optional form-encoded body and returns the body of a 200 answer
 * as text. performPostCall passes the one static cookie manager to call, and clearCookieManager
 * empties it. call sends the stored cookies, reads the status, keeps the answer's cookies and only
 * then reads the body.
 */
package pl.com.altefen.atechmobile.Classes;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.CookieManager;
import java.net.CookiePolicy;
import java.net.HttpURLConnection;
import java.net.URI;
import java.net.URLEncoder;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Posts form-encoded parameters and returns the response body. One cookie store serves every
 * call of the app, so the session cookie set at login goes with the later calls.
 */
public class HttpPostRequest {

	/**
	 * A null store gives the manager its default in-memory store, and ACCEPT_ALL keeps cookies
	 * from any host.
	 */
	private static final CookieManager cookieManager = new CookieManager(null, CookiePolicy.ACCEPT_ALL);

	public static void clearCookieManager() {
		cookieManager.getCookieStore().removeAll();
	}

	public static String performPostCall(String requestURL, String method,
			HashMap<String, String> postDataParams, HashMap<String, String> headers) {
		return call(requestURL, method, postDataParams, headers, cookieManager);
	}

	// An answer other than 200 OK, or a failed connection, gives an empty string
	static String call(String requestURL, String method, HashMap<String, String> postDataParams,
			HashMap<String, String> headers, CookieManager cookies) {
		StringBuilder response = new StringBuilder();
		try {
			URI uri = new URI(requestURL);
			HttpURLConnection conn = (HttpURLConnection) uri.toURL().openConnection();
			// Allows 15 s to connect and 15 s to wait for data; running out throws, which gives an
			// empty string.
			conn.setReadTimeout(15000);
			conn.setConnectTimeout(15000);
			conn.setRequestMethod(method);
			conn.setDoInput(true);
			conn.setUseCaches(false);
			if (cookies != null) {
				// CookieManager answers under a Cookie key, with an empty list when nothing
				// matches; that case is skipped so no empty header goes out.
				for (Map.Entry<String, List<String>> cookie : cookies.get(uri, new HashMap<String, List<String>>()).entrySet()) {
					if (!cookie.getValue().isEmpty()) {
						conn.setRequestProperty(cookie.getKey(), String.join("; ", cookie.getValue()));
					}
				}
			}
			// Set after the cookies, so a Cookie header from the caller replaces the stored ones.
			if (headers != null) {
				for (Map.Entry<String, String> header : headers.entrySet()) {
					conn.setRequestProperty(header.getKey(), header.getValue());
				}
			}
			if (postDataParams != null) {
				conn.setDoOutput(true);
				conn.setRequestProperty("Content-Type", "application/x-www-form-urlencoded; charset=UTF-8");
				OutputStream os = conn.getOutputStream();
				os.write(getPostDataString(postDataParams).getBytes("UTF-8"));
				os.close();
			}
			// Cookies are stored before the status is checked, so a Set-Cookie on any answer, not
			// only 200, is kept.
			int responseCode = conn.getResponseCode();
			if (cookies != null) {
				cookies.put(uri, conn.getHeaderFields());
			}
			if (responseCode == HttpURLConnection.HTTP_OK) {
				BufferedReader br = new BufferedReader(new InputStreamReader(conn.getInputStream(), "UTF-8"));
				String line;
				// readLine drops line ends, so a body of a, newline, b comes back as ab.
				while ((line = br.readLine()) != null) {
					response.append(line);
				}
				br.close();
			}
			conn.disconnect();
		} catch (Exception e) {
			if (AppStatics.DEBUG) L.e("ERR on " + requestURL + ": " + e.toString());
			return "";
		}
		return response.toString();
	}

	/**
	 * Pairs follow HashMap order, not insertion order; URLEncoder turns a space into + and & into
	 * %26, so q mapped to "a b&c" gives q=a+b%26c.
	 */
	private static String getPostDataString(HashMap<String, String> params) throws Exception {
		StringBuilder result = new StringBuilder();
		for (Map.Entry<String, String> entry : params.entrySet()) {
			if (result.length() > 0) result.append("&");
			result.append(URLEncoder.encode(entry.getKey(), "UTF-8"));
			result.append("=");
			result.append(URLEncoder.encode(entry.getValue(), "UTF-8"));
		}
		return result.toString();
	}
}
