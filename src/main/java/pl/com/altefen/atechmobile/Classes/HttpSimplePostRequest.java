package pl.com.altefen.atechmobile.Classes;

import java.util.HashMap;

/**
 * The same call as HttpPostRequest, with no extra headers and no cookies.
 */
public class HttpSimplePostRequest {

	/**
	 * Nothing is taken from or stored in the shared cookie store.
	 */
	public static String performPostCall(String requestURL, String method, HashMap<String, String> postDataParams) {
		return HttpPostRequest.call(requestURL, method, postDataParams, null, null);
	}
}
