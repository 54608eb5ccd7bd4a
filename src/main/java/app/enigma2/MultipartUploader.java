/*
 * Sends a multipart/form-data POST written by hand. Calls must run in order: construct with the
 * URL, connect(), add any fields and files, finishWriting(), then readResponse(). Every part opens
 * with the boundary line, then its headers, a blank line and the body, and the stream is closed
 * off with the boundary followed by "--".
 */
package app.enigma2;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

public class MultipartUploader {

	/**
	 * Built from the current time in milliseconds; it must not occur inside any part's data.
	 */
	public String boundary = "SwA" + Long.toString(System.currentTimeMillis()) + "SwA";
	public String url;
	public HttpURLConnection connection;
	public OutputStream outputStream;

	public MultipartUploader(String url) {
		this.url = url;
	}

	/**
	 * Requires connect() to have set outputStream. The data is written raw and followed by CRLF,
	 * ahead of the next boundary.
	 */
	public void addFilePart(String fieldName, String filename, byte[] data) throws IOException {
		outputStream.write(("--" + boundary + "\r\n").getBytes());
		outputStream.write(("Content-Disposition: form-data; name=\"" + fieldName + "\"; filename=\""
				+ filename + "\"\r\n").getBytes());
		outputStream.write(("Content-Type: " + "application/octet-stream" + "\r\n").getBytes());
		outputStream.write("Content-Transfer-Encoding: binary\r\n".getBytes());
		outputStream.write("\r\n".getBytes());

		outputStream.write(data);

		outputStream.write("\r\n".getBytes());
	}

	public void addFormField(String name, String value) throws IOException {
		outputStream.write(("--" + boundary + "\r\n").getBytes());
		outputStream.write("Content-Type: text/plain\r\n".getBytes());
		outputStream.write(("Content-Disposition: form-data; name=\"" + name + "\"\r\n").getBytes());
		outputStream.write(("\r\n" + value + "\r\n").getBytes());
	}

	public void connect() throws IOException {
		URL u = new URL(url);

		connection = (HttpURLConnection) u.openConnection();
		// Connecting and each read may take at most 5 seconds before a timeout exception.
		connection.setConnectTimeout(5000);
		connection.setReadTimeout(5000);
		connection.setRequestMethod("POST");
		connection.setDoInput(true);
		connection.setDoOutput(true);
		connection.setRequestProperty("Connection", "Keep-Alive");
		connection.setRequestProperty("Content-Type", "multipart/form-data; boundary=" + boundary);

		connection.connect();

		// Initialize outputstream
		outputStream = connection.getOutputStream();
	}

	public void finishWriting() throws IOException {
		outputStream.write(("--" + boundary + "--" + "\r\n").getBytes());
	}

	/**
	 * Reads the body in chunks of up to 1024 bytes, decodes each with the platform charset, then
	 * disconnects. This must be called after finishWriting().
	 */
	public String readResponse() throws IOException {
		InputStream inputStream = connection.getInputStream();
		byte[] data = new byte[1024];
		StringBuffer buffer = new StringBuffer();
		int read;
		while ((read = inputStream.read(data)) != -1) {
			buffer.append(new String(data, 0, read));
		}

		connection.disconnect();

		return buffer.toString();
	}
}
