/*
 * Runs an embedded JDK HTTP or HTTPS server on an ephemeral loopback port for tests. Each exchange
 * is copied into a Request and appended to requests before the caller's Handler chooses the
 * Response, so tests can check what was sent even when the answer is an error. url builds
 * addresses from the scheme and the port actually bound, and close stops the server.
 */
package com.zenrevo.it.testing;

import com.sun.net.httpserver.HttpServer;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import javax.net.ssl.SSLContext;

/** An HTTP server on 127.0.0.1 that records each request and answers through a handler. */
public class TestServer implements AutoCloseable {

    public static class Request {
        public String method;
        public String uri;
        public String authorization;
        public com.sun.net.httpserver.Headers headers;
        public String body;
    }

    public static class Response {
        final int status;
        final String body;

        public Response(int status, String body) {
            this.status = status;
            this.body = body;
        }
    }

    public interface Handler {
        Response answer(Request request);
    }

    /**
     * Copy-on-write because server threads append while the test thread reads.
     */
    public final List<Request> requests = new CopyOnWriteArrayList<>();
    private final HttpServer server;

    public TestServer(Handler handler) throws IOException {
        this(handler, null);
    }

    /** With tls, an HTTPS server that presents the certificate of tls's key manager. */
    public TestServer(Handler handler, SSLContext tls) throws IOException {
        // Port 0 lets the system pick a free port; url reads the real one back from getAddress.
        InetSocketAddress address = new InetSocketAddress("127.0.0.1", 0);
        if (tls == null) {
            server = HttpServer.create(address, 0);
        } else {
            HttpsServer https = HttpsServer.create(address, 0);
            https.setHttpsConfigurator(new HttpsConfigurator(tls));
            server = https;
        }
        server.createContext("/", exchange -> {
            Request request = new Request();
            request.method = exchange.getRequestMethod();
            request.uri = exchange.getRequestURI().toString();
            request.headers = exchange.getRequestHeaders();
            request.authorization = exchange.getRequestHeaders().getFirst("Authorization");
            // The whole body is read as UTF-8 before the handler runs; a request without a body
            // gives an empty string.
            request.body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
            requests.add(request);
            Response response = handler.answer(request);
            byte[] bytes = response.body.getBytes(StandardCharsets.UTF_8);
            // Every answer carries this header, which the HTTP task tests look for among the
            // returned headers.
            exchange.getResponseHeaders().add("X-Test", "yes");
            // A length of -1 tells the JDK server there is no body, whereas 0 would mean a chunked
            // body of unknown length.
            exchange.sendResponseHeaders(response.status, bytes.length == 0 ? -1 : bytes.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(bytes);
            }
        });
        server.start();
    }

    public String url(String path) {
        return (server instanceof HttpsServer ? "https" : "http") + "://127.0.0.1:" + server.getAddress().getPort() + path;
    }

    @Override
    public void close() {
        // A delay of 0 stops at once without waiting for open exchanges.
        server.stop(0);
    }
}
