/*
 * Posts the code under the name code to the API's activate endpoint and returns the server's
 * answer; any exception becomes a response with no headers and the exception as JSON.
 */
package com.oblevik.mycard.api.resources;

import com.oblevik.mycard.api.MyCardAPI;
import com.oblevik.mycard.api.Resource;
import com.oblevik.mycard.api.Response;

import org.apache.http.message.BasicNameValuePair;

/**
 * Activates this device; the encoded activation code is the first execute argument.
 */
public class ActiveResource extends Resource<String, Void, Response> {
	
	public ActiveResource(String host) {
		super(host);
	}
	
	@Override
	public Response doInBackground(String... code) {
		// An empty argument list throws inside the try and so also ends as an error response.
		try {
			return doPost(this.baseUrl + MyCardAPI.API_ENPOINT + "/activate",
					new BasicNameValuePair("code", code[0]));
		} catch (Exception e) {
			e.printStackTrace();
			return new Response(Response.NO_HEADERS, super.toJson(e));
		}
	}
}
