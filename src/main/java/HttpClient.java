/*
 * Fetches one URL with an HTTP GET on a new thread and hands an HttpListener either the whole
 * body, decoded as UTF-8, or an error text. A caller builds it with the URL and the listener, then
 * calls start, and the listener's methods run on that worker thread.
 */
import java.io.ByteArrayOutputStream;
import java.io.InputStream;

import javax.microedition.io.Connector;
import javax.microedition.io.HttpConnection;

/**
 * Lightweight HTTP client.
 * Uses GET only, runs in background thread.
 */
public class HttpClient implements Runnable {

    private String url;
    private HttpListener listener;

    public HttpClient(String url, HttpListener listener) {
        this.url = url;
        this.listener = listener;
    }

    public void start() {
        new Thread(this).start();
    }

    public void run() {
        HttpConnection conn = null;
        InputStream in = null;

        try {
            conn = (HttpConnection) Connector.open(url);
            conn.setRequestMethod(HttpConnection.GET);

            // Any status other than 200 is reported as an error without the body being read, and
            // the finally block still closes the connection after this early return.
            int rc = conn.getResponseCode();
            if (rc != HttpConnection.HTTP_OK) {
                listener.onError("HTTP error: " + rc);
                return;
            }

            in = conn.openInputStream();
            ByteArrayOutputStream bos = new ByteArrayOutputStream();

            int c;
            // Reads one byte at a time until end of stream, so the entire body is held in memory
            // before it is decoded.
            while ((c = in.read()) != -1) {
                bos.write(c);
            }

            String response = new String(bos.toByteArray(), "UTF-8");
            listener.onSuccess(response);

        } catch (Exception e) {
            // Failures in opening, reading or decoding reach the listener as the exception's
            // toString text.
            listener.onError(e.toString());
        } finally {
            try {
                if (in != null) in.close();
            } catch (Exception ignore) {}
            try {
                if (conn != null) conn.close();
            } catch (Exception ignore) {}
        }
    }
}
