/*
 * Fetches one employee record by GET using the id given at construction, ignoring the execute
 * arguments. An IO failure becomes a Response with no headers and the exception's messages as a
 * JSON body.
 */
package com.oblevik.mycard.api.resources;

import com.oblevik.mycard.api.MyCardAPI;
import com.oblevik.mycard.api.Resource;
import com.oblevik.mycard.api.Response;

import java.io.IOException;

public class EmployeeResource extends Resource<String, Void, Response> {
	
	private String employeeId;
	
	public EmployeeResource(String baseUrl, String authToken, String id) {
		super(baseUrl, authToken);
		this.employeeId = id;
	}
	
	@Override
	public Response doInBackground(String... params) {
		try {
			return doGet(this.baseUrl + MyCardAPI.API_ENPOINT + "/employees/" + employeeId);
		} catch (IOException e) {
			e.printStackTrace();
			return new Response(Response.NO_HEADERS, super.toJson(e));
		}
	}
}
