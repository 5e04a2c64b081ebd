/*
 * Base for background network tasks: subclasses implement doInBackground and call the shared
 * doPost or doGet helpers. Each helper opens an HttpURLConnection to a full URL, attaches the auth
 * token header when one was given, reads the whole reply as a string through IOUtil, and wraps it
 * with the reply headers in a Response. Non-200 replies are returned rather than thrown, so
 * callers must inspect the body. toJson turns an exception into a JSON body for error responses
 * built without any server reply.
 */
package com.oblevik.mycard.api;

import android.os.AsyncTask;

import com.oblevik.mycard.util.IOUtil;

import java.io.BufferedInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.List;
import java.util.Map;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONException;
import org.json.JSONObject;

public abstract class Resource<A, B, C> extends AsyncTask<A, B, C> {
	
	/**
	 * Shared empty parameter array, passed by the single-argument doGet.
	 */
	public static final BasicNameValuePair[] NO_PARAMS = new BasicNameValuePair[0];
	
	protected final String baseUrl;
	protected final String authToken;
	
	protected Resource(String baseUrl, String authToken) {
		this.baseUrl = baseUrl;
		this.authToken = authToken;
	}
	
	/**
	 * Without a token, the auth header is left off requests sent through the helpers.
	 */
	protected Resource(String baseUrl) {
		this.baseUrl = baseUrl;
		this.authToken = null;
	}
	
	@Override
	public abstract C doInBackground(A... params);
	
	/**
	 * Sends the params form-encoded in the body. The connection is disconnected in finally, only
	 * after the reply has been read into the Response.
	 */
	protected final Response doPost(String url, NameValuePair... params) throws Exception {
		URL _url = new URL(url);
		HttpURLConnection conn = (HttpURLConnection) _url.openConnection();
		try {
			String encodedParams = encodeParams(params);
			conn.setRequestMethod("POST");
			conn.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
			conn.setRequestProperty("Content-Length", Integer.toString(encodedParams.getBytes().length));
			conn.setRequestProperty("Content-Language", "en-US");
			
			conn.setUseCaches(false);
			conn.setDoInput(true);
			conn.setDoOutput(true);
			conn.setChunkedStreamingMode(0);
			if (authToken != null)
				conn.setRequestProperty("X-Auth-Token", authToken);
			
			DataOutputStream wr = new DataOutputStream(conn.getOutputStream());
			wr.writeBytes(encodedParams);
			wr.flush();
			wr.close();
			
			InputStream in = null;
			// A non-200 status still yields a Response, whose content is the error body.
			if (conn.getResponseCode() == HttpURLConnection.HTTP_OK)
				in = new BufferedInputStream(conn.getInputStream());
			else
				in = new BufferedInputStream(conn.getErrorStream());
			
			String content = IOUtil.readStream(new BufferedInputStream(in), conn.getContentEncoding());
			return new Response(conn.getHeaderFields(), content);
		} finally {
			conn.disconnect();
		}
	}

	/**
	 * Joins pairs as name=value separated by '&', URL-encoding only the value as UTF-8; names go
	 * in as given. For pairs (a, "x y") and (b, "1") the result is "a=x+y&b=1". An empty array
	 * gives the empty string.
	 */
	private String encodeParams(NameValuePair... params) throws UnsupportedEncodingException {
		StringBuilder encoded = new StringBuilder();
		for ( NameValuePair param : params ) {
			encoded.append(param.getName()).append("=")
			  .append(URLEncoder.encode(param.getValue(), "UTF-8"))
			  .append("&");
		}
		// drop the trailing '&'
		if (encoded.length() == 0)
			return "";
		return encoded.substring(0, encoded.length()-1);
	}
	
	/**
	 * Sends a GET, the HttpURLConnection default method; getResponseCode is what actually sends
	 * the request. Any IO failure propagates as IOException after the connection is disconnected.
	 */
	protected final Response doGet(URL url, NameValuePair... params) throws IOException {
		HttpURLConnection conn = (HttpURLConnection) url.openConnection();
		
		String body = "";
		Map<String, List<String>> headers = null;
		
		try {
			if (authToken != null)
				conn.setRequestProperty("X-Auth-Token", authToken);
			
			conn.setUseCaches(false);
			// As in doPost, non-200 replies are read from the error stream.
			InputStream in = null;
			if (conn.getResponseCode() == HttpURLConnection.HTTP_OK)
				in = conn.getInputStream();
			else
				in = conn.getErrorStream();
			body = IOUtil.readStream(new BufferedInputStream(in), conn.getContentEncoding());
			headers = conn.getHeaderFields();
		} finally { conn.disconnect(); }
		return new Response(headers, body);
	}
	
	protected final Response doGet(String url) throws IOException {
		return doGet(new URL(url), NO_PARAMS);
	}
	
	/**
	 * Falls back to an empty object if put fails, so callers always receive a non-null JSON body.
	 */
	protected JSONObject toJson(Exception e) {
		try {
			JSONObject json = new JSONObject();
			json.put("message", e.getMessage());
			json.put("localizedMessage", e.getLocalizedMessage());
			return json;
		} catch (JSONException e1) {
			return new JSONObject();
		}
	}
}
