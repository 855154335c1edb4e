import java.io.ByteArrayOutputStream;
import java.io.InputStream;

import javax.microedition.io.Connector;
import javax.microedition.io.HttpConnection;

/**
 * One HTTP GET for a window. It reports its progress in the window's status and hands the result
 * to PageWindow.loaded.
 */
final class Task {
    private final String url;
    private final PageWindow window;
    /** When the request started, for the watchdog in TaskManager.onTimer. */
    long started = 0;
    private HttpConnection connection = null;

    Task(String url, PageWindow w) {
        this.url = url;
        window = w;
    }

    void fetch() {
        started = System.currentTimeMillis();
        window.status = 0;
        int code;
        String text = null;
        try {
            connection = (HttpConnection)Connector.open(url);
            code = connection.getResponseCode();
            if (code == HttpConnection.HTTP_OK) {
                window.status = 1;
                InputStream in = connection.openInputStream();
                ByteArrayOutputStream body = new ByteArrayOutputStream();
                byte[] buf = new byte[1024];
                for (int n; (n = in.read(buf)) != -1; ) body.write(buf, 0, n);
                in.close();
                text = new String(body.toByteArray(), "UTF-8");
            }
            window.status = 3;
        } catch (Exception ex) {
            code = -1;
            text = ex.getMessage() != null ? ex.getMessage() : ex.toString();
        } finally {
            abort();
        }
        window.loaded(code, text);
    }

    /** Abort: closing the connection ends a blocked read with an exception. */
    void abort() {
        try {
            if (connection != null) connection.close();
        } catch (Exception ex) {}
    }
}
