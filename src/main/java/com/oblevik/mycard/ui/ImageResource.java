/*
 * Downloads an image over HTTP on a background thread and decodes it into a Bitmap, which
 * AsyncTask delivers to the onPostExecute of a subclass. The first parameter is the URL, and an
 * optional second one is sent as the X-Auth-Token header. If a Content-Disposition header is
 * present, the text after its first "=" is stored in imageName.
 */
package com.oblevik.mycard.ui;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;
import android.util.Log;

import com.oblevik.mycard.util.IOUtil;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

public class ImageResource extends AsyncTask<String, Integer, Bitmap> {

	protected String imageName;

	@Override
	protected final Bitmap doInBackground(String... params) {
		Bitmap image = null;
		HttpURLConnection connection = null;
		InputStream input = null;
		try {
			URL urlConnection = new URL(params[0]);
			connection = (HttpURLConnection) urlConnection
					.openConnection();
			if (params.length > 1) {
				connection.setRequestProperty("X-Auth-Token", params[1]);
			}
			input = connection.getInputStream();

			if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
				Log.i("MyCard",
						"ImageResource response code: "
								+ connection.getResponseCode());
			}

			// decodeStream returns null when the body cannot be decoded, and an IOException also
			// ends the task with null.
			image = BitmapFactory.decodeStream(input);
			String headerField = connection.getHeaderField("Content-Disposition");

			if (headerField != null) {
				int start = headerField.indexOf("=") + 1;
				imageName = headerField.substring(start).replace("\"", "");
			}
		} catch (IOException e) {
			e.printStackTrace();
		} finally {
			IOUtil.close(input);
			if (connection != null)
				connection.disconnect();
		}
		return image;
	}
}
