import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

/**
 * Test helper: a web server on 127.0.0.1 (a free port) that serves the test pages under the class path
 * folder "pages" (the type from the file's extension) and, at /echo, a page that shows the request's
 * method, query and body, so a test can see what a form sent. More paths can be added with handle().
 */
final class PageServer {
    private final HttpServer server;

    PageServer() throws IOException {
        // Port 0 lets the system choose a free port; url() reads the chosen one back.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", new HttpHandler() {
            public void handle(HttpExchange exchange) throws IOException {
                String path = exchange.getRequestURI().getPath();
                InputStream in = PageServer.class.getResourceAsStream("/pages" + path);
                if (in == null) {
                    reply(exchange, 404, "text/plain", "not found".getBytes("UTF-8"));
                    return;
                }
                reply(exchange, 200, typeOf(path), readAll(in));
            }
        });
        // HttpServer hands a request to the context with the longest matching path, so /echo wins
        // over "/".
        server.createContext("/echo", new HttpHandler() {
            public void handle(HttpExchange exchange) throws IOException {
                String body = new String(readAll(exchange.getRequestBody()), "UTF-8");
                // Raw, so the test sees the query as it was sent, with its percent escapes kept.
                String query = exchange.getRequestURI().getRawQuery();
                String page = "<html><head><title>Echo</title></head><body><p>method=" + exchange.getRequestMethod()
                        + "</p><p>query=" + (query == null ? "" : query) + "</p><p>body=" + body + "</p></body></html>";
                reply(exchange, 200, "text/html; charset=utf-8", page.getBytes("UTF-8"));
            }
        });
        server.start();
    }

    /** Adds a handler for a path (and the paths below it). */
    void handle(String path, HttpHandler handler) {
        server.createContext(path, handler);
    }

    /** The address of a path on this server, e.g. url("/a.html"). */
    String url(String path) {
        return "http://127.0.0.1:" + server.getAddress().getPort() + path;
    }

    void stop() {
        server.stop(0);
    }

    static void reply(HttpExchange exchange, int status, String type, byte[] body) throws IOException {
        exchange.getResponseHeaders().set("Content-Type", type);
        // In HttpServer -1 means no body and 0 would mean a chunked one, so an empty body must be
        // sent as -1.
        exchange.sendResponseHeaders(status, body.length == 0 ? -1 : body.length);
        OutputStream out = exchange.getResponseBody();
        out.write(body);
        out.close();
    }

    static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[4096];
        // Reads to the end of the stream (read gives -1) and then closes it, so a caller never
        // closes it again.
        for (int n = in.read(buffer); n > 0; n = in.read(buffer)) {
            out.write(buffer, 0, n);
        }
        in.close();
        return out.toByteArray();
    }

    private static String typeOf(String path) {
        if (path.endsWith(".wml")) {
            return "text/vnd.wap.wml; charset=utf-8";
        }
        if (path.endsWith(".xhtml")) {
            return "application/xhtml+xml; charset=utf-8";
        }
        if (path.endsWith(".html") || path.endsWith(".htm")) {
            return "text/html; charset=utf-8";
        }
        if (path.endsWith(".png")) {
            return "image/png";
        }
        // Any other extension is sent as plain bytes.
        return "application/octet-stream";
    }
}
