/*
 * Uploads one employee photo as a multipart part named photo to the photo URL for the id passed
 * first to execute, adding the auth token when set. The entity built by the Apache mime builder
 * supplies the Content-Type header with its boundary and the length, then is written directly to
 * the connection. Only a 200 reply has its body read; other statuses give a Response whose body is
 * the fixed text "Not OK", and an IO failure gives null.
 */
package com.oblevik.mycard.api.resources;

import com.oblevik.mycard.api.MyCardAPI;
import com.oblevik.mycard.api.Resource;
import com.oblevik.mycard.api.Response;
import com.oblevik.mycard.util.IOUtil;

import java.io.BufferedInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

import org.apache.http.HttpEntity;
import org.apache.http.entity.ContentType;
import org.apache.http.entity.mime.HttpMultipartMode;
import org.apache.http.entity.mime.MultipartEntityBuilder;

public class EmployeePhotoResource extends Resource<String, Void, Response> {
	
	private byte[] photo;
	
	protected EmployeePhotoResource(String host, String authToken, byte[] photo) {
		super(host, authToken);
		this.photo = photo;
	}
	
	@Override
	public Response doInBackground(String... employeeId) {
		try {
			// The part is always labelled PNG with filename picture.png, whatever bytes photo
			// holds.
			ContentType contentType = ContentType.IMAGE_PNG;
			URL url = new URL(MyCardAPI.photoUrl(baseUrl, employeeId[0]));
			
			HttpURLConnection conn = (HttpURLConnection) url.openConnection();
			conn.setUseCaches(false);
			conn.setDoInput(true);
			// Writing a body with doOutput set makes HttpURLConnection send a POST.
			conn.setDoOutput(true);
			conn.setRequestProperty("Connection", "Keep-Alive");
			conn.setRequestProperty("Cache-Control", "no-cache");
			if (authToken != null)
				conn.setRequestProperty("X-Auth-Token", authToken);

			MultipartEntityBuilder builder = MultipartEntityBuilder.create();
			builder.setMode(HttpMultipartMode.BROWSER_COMPATIBLE);

			builder.addBinaryBody("photo", this.photo, contentType, "picture.png");

			HttpEntity entity = builder.build();
			// Copying the entity's content type carries the multipart boundary the server needs to
			// split the parts.
			conn.addRequestProperty(entity.getContentType().getName(),
					entity.getContentType().getValue());

			conn.setRequestProperty("Content-Length",
					String.valueOf(entity.getContentLength()));

			OutputStream os = conn.getOutputStream();
			entity.writeTo(conn.getOutputStream());
			os.close();

			conn.connect();

			String body = "Not OK";
			if (conn.getResponseCode() == HttpURLConnection.HTTP_OK) {
				InputStream in = new BufferedInputStream(conn.getInputStream());
				body = IOUtil.readStream(in, conn.getContentEncoding());
			}
			
			return new Response(conn.getHeaderFields(), body);
		} catch (IOException ioe) {
			ioe.printStackTrace();
			return null;
		}
	}
}
