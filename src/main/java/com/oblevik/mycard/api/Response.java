/*
 * Holds one HTTP reply as a header map and a body kept as UTF-8 bytes. The JSON getters reparse
 * the whole body on every call, so each key lookup costs a full parse and throws JSONException
 * when the body is not a JSON object.
 */
package com.oblevik.mycard.api;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class Response {
	
	/**
	 * Shared mutable map used for responses built locally, such as from a caught exception; every
	 * such Response refers to this same instance.
	 */
	public static final HashMap<String, List<String>> NO_HEADERS = new HashMap<>();
	
	private Map<String, List<String>> headers = new HashMap<>();
	private byte[] body;
	
	/**
	 * If encoding fails, the exception is only printed and body stays null.
	 */
	public Response(Map<String, List<String>> headers, JSONObject body) {
		try {
			this.headers = headers;
			this.body = body.toString().getBytes("UTF-8");
		}
		catch(IOException ioe) {
			ioe.printStackTrace();
		}
	}
	
	public Response(Map<String, List<String>> headers, byte[] body) {
		this.headers = headers;
		this.body = body;
	}
	
	public Response(Map<String, List<String>> headers, String body) throws IOException {
		this(headers, body.getBytes("UTF-8"));
	}
	
	public int getCode() {
		return 0;
	}
	
	/**
	 * Returns null when the header is absent; matching follows the key rules of the map that was
	 * passed in.
	 */
	public List<String> getHeader(String header) {
		return headers.get(header);
	}
	
	public JSONObject getJsonBody() throws JSONException {
		try {
			return new JSONObject(new String(this.body, "UTF-8"));
		} catch (UnsupportedEncodingException e) {
			throw new JSONException("Could not parse body");
		}
	}
	
	public JSONObject getJson(String key) throws JSONException {
		return getJsonBody().getJSONObject(key);
	}
	
	public String getString(String key) throws JSONException {
		return getJsonBody().getString(key);
	}
	
	public boolean getBoolean(String key) throws JSONException {
		return getJsonBody().getBoolean(key);
	}
}
