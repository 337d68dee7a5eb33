/*
 * Wraps HttpURLConnection for three calls: a GET read as UTF-8 text, a GET saved to a file, and a
 * POST of a UTF-8 JSON body whose reply comes back as text. All three end in read, which raises a
 * status of 400 or more as an IOException, buffers the whole body in memory and disconnects in
 * every case.
 */
package brameza.cheesecupid.api;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * HTTP client of the content and sweepstakes server. The server's address is the system property
 * cheesecupid.host, read on each use.
 */
public class ApiManager {

    public static final String HOST_PROPERTY = "cheesecupid.host";

    public static String getHost() {
        // The built-in address is used only while the property is unset; the tests set the
        // property to their local server before launching.
        return System.getProperty(HOST_PROPERTY, "https://app-host.example");
    }

    /**
     * Returns the body of a GET as text.
     */
    public String get(String url) throws IOException {
        HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
        return new String(read(connection), "UTF-8");
    }

    /**
     * Saves the body of a GET in the file.
     */
    public void download(String url, File file) throws IOException {
        HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
        // The body is read in full before the file is opened, so a failed request throws without
        // creating or truncating the file.
        byte[] body = read(connection);
        OutputStream out = new FileOutputStream(file);
        try {
            out.write(body);
        } finally {
            out.close();
        }
    }

    /**
     * Posts the JSON and returns the reply body.
     */
    public String postJSON(String endpoint, String json) throws IOException {
        HttpURLConnection connection = (HttpURLConnection) new URL(endpoint).openConnection();
        connection.setRequestMethod("POST");
        connection.setDoOutput(true);
        connection.setRequestProperty("Content-Type", "application/json; charset=UTF-8");
        // The request body is written and its stream closed before read asks for the response
        // code.
        OutputStream out = connection.getOutputStream();
        try {
            out.write(json.getBytes("UTF-8"));
        } finally {
            out.close();
        }
        return new String(read(connection), "UTF-8");
    }

    private byte[] read(HttpURLConnection connection) throws IOException {
        try {
            int status = connection.getResponseCode();
            // For example, a 404 becomes the message "HTTP 404 from" followed by the URL, and the
            // error body is never read.
            if (status >= 400) {
                throw new IOException("HTTP " + status + " from " + connection.getURL());
            }
            InputStream in = connection.getInputStream();
            ByteArrayOutputStream body = new ByteArrayOutputStream();
            byte[] buffer = new byte[8192];
            int count;
            while ((count = in.read(buffer)) != -1) {
                body.write(buffer, 0, count);
            }
            in.close();
            return body.toByteArray();
        } finally {
            connection.disconnect();
        }
    }
}
