// Stand-in for the app's cloud server (file uploads and downloads), run on this machine: an HTTPS server
// on an ephemeral loopback port with the TLS context its starter gives. An upload (POST) is kept under
// its onyx_filename header (else the URL's last path segment), which the answer names again; a GET
// serves the file named by the URL's last path segment, or 404.
package cloud;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import javax.net.ssl.SSLContext;

public final class CloudServer implements AutoCloseable {

    private final HttpsServer server;
    private final Map<String, byte[]> files = new ConcurrentHashMap<>();

    public CloudServer(SSLContext tls) throws IOException {
        server = HttpsServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.setHttpsConfigurator(new HttpsConfigurator(tls));
        server.createContext("/", this::handle);
        server.start();
    }

    public String url(String path) {
        return "https://" + server.getAddress().getAddress().getHostAddress() + ":" + server.getAddress().getPort() + "/" + path;
    }

    /** A file the server holds (uploaded or offered), or null. */
    public byte[] file(String name) {
        return files.get(name);
    }

    /** Offers a file for download. */
    public void put(String name, byte[] bytes) {
        files.put(name, bytes);
    }

    private void handle(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath();
        String name = path.substring(path.lastIndexOf('/') + 1);
        byte[] body;
        if ("POST".equals(exchange.getRequestMethod())) {
            String header = exchange.getRequestHeaders().getFirst("onyx_filename");
            String uploaded = header != null ? header : name;
            files.put(uploaded, exchange.getRequestBody().readAllBytes());
            exchange.getResponseHeaders().add("onyx_filename", uploaded);
            body = ("{\"uploaded\":\"" + uploaded + "\"}").getBytes(StandardCharsets.UTF_8);
        } else {
            body = files.get(name);
        }
        exchange.sendResponseHeaders(body != null ? 200 : 404, body != null ? body.length : -1);
        try (OutputStream out = exchange.getResponseBody()) {
            if (body != null) out.write(body);
        }
    }

    @Override
    public void close() {
        server.stop(0);
    }
}
