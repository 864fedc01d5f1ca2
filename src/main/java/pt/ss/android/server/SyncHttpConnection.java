package pt.ss.android.server;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.net.URLConnection;

/**
 * Plain blocking HTTP requests, run on the calling thread.
 */
public class SyncHttpConnection {

	public SyncHttpConnection() {
	}

	/**
	 * GETs the URL and returns the body as UTF-8 text. An error status (404, 500...) throws, as
	 * does any network failure.
	 */
	public String get(String url) throws IOException {
		URLConnection connection = new URL(url).openConnection();
		connection.setConnectTimeout(ServerManager.CONNECTION_TIMEOUT);
		connection.setReadTimeout(ServerManager.WAIT_RESPONSE_TIMEOUT);

		InputStream in = connection.getInputStream();
		try {
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			byte[] buffer = new byte[1024];
			int read;
			while ((read = in.read(buffer)) != -1) {
				out.write(buffer, 0, read);
			}
			return out.toString("UTF-8");
		} finally {
			in.close();
		}
	}
}
