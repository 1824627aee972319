package com.zenrevo.it.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.content.Intent;

import com.zenrevo.it.testing.HttpTasks;
import com.zenrevo.it.testing.TestServer;
import com.zenrevo.it.util.httpDecorator.BasicAuthDecoration;
import com.zenrevo.it.util.httpDecorator.BearerAuthDecoration;

import java.math.BigInteger;
import java.net.ServerSocket;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.KeyStore;
import java.security.cert.Certificate;
import java.util.Date;
import java.util.HashMap;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.spongycastle.asn1.x500.X500Name;
import org.spongycastle.cert.jcajce.JcaX509CertificateConverter;
import org.spongycastle.cert.jcajce.JcaX509v3CertificateBuilder;
import org.spongycastle.operator.jcajce.JcaContentSignerBuilder;

/** The HTTP task against a server on 127.0.0.1, and its mock mode. */
@RunWith(RobolectricTestRunner.class)
public class EmbeddedHttpAsyncTaskTest {
    /**
     * The action every task is built with and HttpTasks.run listens for.
     */
    private static final String ACTION = "TEST_HTTP";

    private final Application context = RuntimeEnvironment.getApplication();
    private TestServer server;

    @Before
    public void setUp() throws Exception {
        // A new server per test, so requests indexes start at 0 in every test.
        server = new TestServer(request -> {
            switch (request.uri) {
                case "/missing":
                    return new TestServer.Response(404, "{\"ERR\":\"nope\"}");
                case "/text":
                    return new TestServer.Response(200, "plain text");
                // Any other path echoes method and body, so a GET with no body answers with the
                // echo "GET " including the trailing space.
                default:
                    return new TestServer.Response(200, "{\"echo\":" + JSONObject.quote(request.method + " " + request.body) + "}");
            }
        });
    }

    @After
    public void tearDown() {
        server.close();
        // Resets the static mock switch the mock test turns on, so later tests reach the real
        // server again.
        EmbeddedHttpAsyncTask.MockEnabled = false;
    }

    private Intent send(EmbeddedHttpAsyncTask task, JSONObject body) {
        return HttpTasks.run(context, task, body, ACTION);
    }

    /**
     * Every task made here uses callback id cb-1.
     */
    private Intent send(JSONObject body) {
        return send(new EmbeddedHttpAsyncTask(context, "cb-1", ACTION), body);
    }

    private static int status(Intent answer) {
        // Gives 0 when the broadcast has no status extra.
        return answer.getIntExtra(EmbeddedHttpAsyncTask.HTTP_STATUS_CODE_RESPONSE, 0);
    }

    private static String message(Intent answer) {
        return answer.getStringExtra(EmbeddedHttpAsyncTask.HTTP_RESPONSE_MESSAGE);
    }

    @Test
    public void getWithHeadersAndBasicAuthBroadcastsTheAnswer() throws Exception {
        EmbeddedHttpAsyncTask task = new EmbeddedHttpAsyncTask(context, "cb-1", ACTION);
        new BasicAuthDecoration("user", "pw").setBasicAuthDecorator(task);
        // Null params and payload give a plain GET; the headers are then put into the body object
        // directly.
        JSONObject body = EmbeddedHttpAsyncTask.convertToHttpAsynkTaskBody(null, server.url("/get"), null, "GET");
        body.put("headers", new JSONObject().put("X-Client", "app"));

        Intent answer = send(task, body);

        assertEquals("cb-1", answer.getStringExtra(EmbeddedHttpAsyncTask.HTTP_REQUEST_CALLBACK_ID));
        assertEquals(200, status(answer));
        assertEquals("{\"echo\":\"GET \"}", message(answer));
        // The JDK server's Headers keep names with only the first letter upper case, so X-Test
        // goes out as X-test and is read back under that name.
        assertEquals("yes", new JSONObject(answer.getStringExtra(EmbeddedHttpAsyncTask.HTTP_RESPONSE_HEADERS)).getString("X-test"));
        // The Basic credential built by the decoration from user and pw, as the server received
        // it.
        assertEquals("Basic dXNlcjpwdw==", server.requests.get(0).authorization);
        assertEquals("app", server.requests.get(0).headers.getFirst("X-Client"));

        // Headers given inside the params string reach the server as well, here as the second
        // recorded request.
        send(EmbeddedHttpAsyncTask.convertToHttpAsynkTaskBody("{\"headers\":{\"X-Client\":\"params\"}}", server.url("/get"), null, "GET"));
        assertEquals("params", server.requests.get(1).headers.getFirst("X-Client"));
    }

    @Test
    public void postAndPutCarryThePayloadAndBearerToken() throws Exception {
        Intent posted = send(EmbeddedHttpAsyncTask.convertToHttpAsynkTaskBody(null, server.url("/post"), "{\"a\":1}", "POST"));
        // The echo shows the payload went out as the request body unchanged.
        assertEquals("POST {\"a\":1}", new JSONObject(message(posted)).getString("echo"));

        EmbeddedHttpAsyncTask task = new EmbeddedHttpAsyncTask(context, "cb-2", ACTION);
        // Gives the task the token tok; the server must then see Bearer tok on the PUT, the second
        // recorded request.
        new BearerAuthDecoration("tok").setBasicAuthDecorator(task);
        send(task, EmbeddedHttpAsyncTask.convertToHttpAsynkTaskBody(null, server.url("/put"), "x", "PUT"));
        assertEquals("PUT", server.requests.get(1).method);
        assertEquals("Bearer tok", server.requests.get(1).authorization);
    }

    @Test
    public void hostNamesAreMappedToTheGivenAddress() throws Exception {
        // The URL names inverter.local, and the test relies on the mappings below to reach this
        // server with it.
        String url = server.url("/named").replace("127.0.0.1", "inverter.local");

        // The two extra arguments map the single host name inverter.local to 127.0.0.1.
        assertEquals(200, status(send(EmbeddedHttpAsyncTask.convertToHttpAsynkTaskBody(null, url, null, "GET", "inverter.local", "127.0.0.1"))));
        HashMap<String, String> wildcard = new HashMap<>();
        wildcard.put("*", "127.0.0.1");
        // A * key maps every host to the address; both calls must reach this server, so it records
        // exactly two requests.
        assertEquals(200, status(send(EmbeddedHttpAsyncTask.convertToHttpAsynkTaskBody(null, url, null, "GET", wildcard))));
        assertEquals(2, server.requests.size());
    }

    @Test
    public void errorAnswersAndTheirCodes() throws Exception {
        Intent missing = send(EmbeddedHttpAsyncTask.convertToHttpAsynkTaskBody(null, server.url("/missing"), null, "GET"));
        assertEquals(404, status(missing));
        assertEquals("{\"ERR\":\"nope\"}", message(missing));

        Intent text = send(EmbeddedHttpAsyncTask.convertToHttpAsynkTaskBody(null, server.url("/text"), null, "GET"));
        // A 200 answer that is not JSON is reported as status 500 with error_code [0x003].
        assertEquals(500, status(text));
        assertEquals("[0x003]", new JSONObject(message(text)).getString("error_code"));

        // A body with a method but no url is reported as 400 with error_code [0x006].
        Intent noUrl = send(new JSONObject().put("httpMethod", "GET"));
        assertEquals(400, status(noUrl));
        assertEquals("[0x006]", new JSONObject(message(noUrl)).getString("error_code"));

        int closedPort;
        // Opening and closing a socket on port 0 yields a port nothing listens on right after, so
        // the connection is refused.
        try (ServerSocket socket = new ServerSocket(0)) {
            closedPort = socket.getLocalPort();
        }
        Intent refused = send(EmbeddedHttpAsyncTask.convertToHttpAsynkTaskBody(null, "http://127.0.0.1:" + closedPort + "/", null, "GET"));
        assertEquals(500, status(refused));
        assertEquals("[0x013]", new JSONObject(message(refused)).getString("error_code"));
    }

    @Test
    public void httpsToAServerWithAnUntrustedCertificateIsRefused() throws Exception {
        KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA");
        generator.initialize(2048);
        KeyPair keys = generator.generateKeyPair();
        X500Name name = new X500Name("CN=127.0.0.1");
        Certificate selfSigned = new JcaX509CertificateConverter().getCertificate(new JcaX509v3CertificateBuilder(name,
                BigInteger.ONE, new Date(), new Date(System.currentTimeMillis() + 86400000L), name, keys.getPublic())
                .build(new JcaContentSignerBuilder("SHA256withRSA").build(keys.getPrivate())));
        KeyStore store = KeyStore.getInstance("PKCS12");
        store.load(null);
        // The key entry and the key manager use the same empty password.
        store.setKeyEntry("server", keys.getPrivate(), new char[0], new Certificate[]{selfSigned});
        KeyManagerFactory keyManagers = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        keyManagers.init(store, new char[0]);
        SSLContext tls = SSLContext.getInstance("TLS");
        // Null trust managers and random source take the JDK defaults; only the server side uses
        // this context.
        tls.init(keyManagers.getKeyManagers(), null, null);

        try (TestServer https = new TestServer(request -> new TestServer.Response(200, "{}"), tls)) {
            Intent refused = send(EmbeddedHttpAsyncTask.convertToHttpAsynkTaskBody(null, https.url("/"), null, "GET"));
            assertEquals(500, status(refused));
            assertEquals("[0x013]", new JSONObject(message(refused)).getString("error_code"));
            // The handshake fails before any request reaches the handler, so nothing is recorded.
            assertTrue(https.requests.isEmpty());
        }
    }

    /**
     * Builds one mock entry as JSON text; every entry matches only host dev.local, and partial
     * sets matchPartialUrl.
     */
    private static String entry(String method, String endpoint, boolean partial, int status, String response) {
        return "{\"method\":\"" + method + "\",\"endpoint\":\"" + endpoint + "\",\"hosts\":[\"dev.local\"],"
                + "\"matchPartialUrl\":" + partial + ",\"statusCode\":" + status + ",\"responseHeaders\":{},"
                + "\"response\":" + response + "}";
    }

    private Intent mocked(String method, String url) {
        return send(EmbeddedHttpAsyncTask.convertToHttpAsynkTaskBody(null, url, null, method));
    }

    @Test
    public void mockModeAnswersFromTheFirstMatchingEntry() throws Exception {
        // Order matters: the partial /api/ entry comes before the exact /api/status one, so a GET
        // of /api/status takes the first and answers 201.
        HttpTasks.mock("[" + entry("GET", "/api/", true, 201, "{\"s\":\"partial\"}") + ","
                + entry("GET", "/api/status", false, 200, "{\"s\":\"exact\"}") + ","
                + entry("GET", "/status", false, 200, "{\"s\":\"status\"}") + ","
                + entry("POST", "/status", false, 202, "{\"s\":\"post\"}") + "]");

        assertEquals(201, status(mocked("GET", "http://dev.local/api/status")));
        // Upper-case STATUS over https must still match the exact GET /status entry, so matching
        // is expected to ignore case and scheme.
        Intent exact = mocked("GET", "https://dev.local/STATUS");
        assertEquals(200, status(exact));
        assertEquals("{\"s\":\"status\"}", message(exact));
        assertEquals(202, status(mocked("POST", "http://dev.local/status")));

        // No entry covers PUT /status, so the answer is 500 with a message starting [0x004]; an
        // unknown path also gives 500.
        Intent otherMethod = mocked("PUT", "http://dev.local/status");
        assertEquals(500, status(otherMethod));
        assertTrue(message(otherMethod).startsWith("[0x004]"));
        assertEquals(500, status(mocked("GET", "http://dev.local/unknown")));
        // Mock mode must never reach the real server.
        assertTrue(server.requests.isEmpty());
    }
}
