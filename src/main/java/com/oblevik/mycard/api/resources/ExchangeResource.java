/*
 * Posts a JSON body holding a person object and a location string to the exchange endpoint for one
 * employee. execute must receive, in order, the employee id, a JSONObject and the location; the
 * first and last are read through toString. Success returns the reply body and headers. On an IO
 * failure, the status code selects a fixed body text, while JSON errors and an unreadable status
 * give null.
 */
package com.oblevik.mycard.api.resources;

import com.oblevik.mycard.api.MyCardAPI;
import com.oblevik.mycard.api.Resource;
import com.oblevik.mycard.api.Response;
import com.oblevik.mycard.util.IOUtil;

import java.io.BufferedInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;

import org.json.JSONException;
import org.json.JSONObject;

public class ExchangeResource extends Resource<Object, Void, Response> {

	public ExchangeResource(String baseUrl, String authToken) {
		super(baseUrl, authToken);
	}

	@Override
	public Response doInBackground(Object... params) {
		HttpURLConnection conn = null;
		try {
			// Fewer than three arguments, or a second argument that is not a JSONObject, throws an
			// exception that neither catch clause handles.
			String employeeId = params[0].toString();
			JSONObject person = (JSONObject)params[1];
			String address = params[2].toString();
			
			URL url = new URL(this.baseUrl + MyCardAPI.API_ENPOINT + "/exchange/" + employeeId);
			conn = (HttpURLConnection) url.openConnection();
			
			conn.setRequestProperty("X-Auth-Token", this.authToken);
			conn.setDoOutput( true );
			conn.setDoInput( true );
			conn.setUseCaches( false );
			conn.setRequestProperty("Content-Type", "application/json");
			
			// The length is counted on the same UTF-8 bytes written below, so Content-Length
			// matches the payload.
			byte[] blobPayload = getJSONPayload(person, address).toString().getBytes("UTF-8");
			conn.setRequestProperty("Content-Length", Integer.toString(blobPayload.length));
			
			DataOutputStream payload = new DataOutputStream(conn.getOutputStream());
			payload.write(blobPayload);
			payload.flush();
			payload.close();
			
			conn.connect();
			// On an error status, getInputStream throws IOException, which sends control to the
			// catch below where the status is mapped to a body text.
			String response = IOUtil.readStream(new BufferedInputStream(conn.getInputStream()), "UTF-8");
			return new Response(conn.getHeaderFields(), response);
		} catch (JSONException je) {
			je.printStackTrace();
			return null;
		} catch (IOException ioe) {
			try {
				ioe.printStackTrace();
				if (conn == null)
					return null;
				
				// Reading the status can itself fail, for example when the connection never
				// opened; then the exchange fails with null, as the other failures do.
				switch (conn.getResponseCode()) {
				// Each mapped case keeps the reply headers but replaces any server body with a
				// fixed string.
				case HttpURLConnection.HTTP_BAD_REQUEST:
					return new Response(conn.getHeaderFields(), "Bad Request");
					
				case HttpURLConnection.HTTP_UNAUTHORIZED:
					return new Response(conn.getHeaderFields(), "Unauthorized");
					
				default:
					return new Response(conn.getHeaderFields(), "Unknown code");
				}
			} catch (IOException _ioe) {
				return null;
			}
		}
	}
	
	/**
	 * Produces an object with the keys person and location.
	 */
	private JSONObject getJSONPayload(JSONObject person, String location) throws JSONException {
		JSONObject jsonPayload = new JSONObject();
		jsonPayload.put("person", person);
		jsonPayload.put("location", location);
		return jsonPayload;
	}
}
