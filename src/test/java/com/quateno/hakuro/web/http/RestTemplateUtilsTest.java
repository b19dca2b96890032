/*
 * Runs RestTemplateUtils against an in-process JDK HTTP server that echoes back what it received,
 * so each request form can be checked by text. It also checks that HTTP errors, timeouts and
 * refused connections come back as responses rather than exceptions, and that the query-string
 * helpers filter, sort and encode parameters.
 */
package com.quateno.hakuro.web.http;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.quateno.hakuro.web.ExampleApplication;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.PrintStream;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.concurrent.Executors;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.springframework.boot.SpringApplication;
import org.springframework.context.ConfigurableApplicationContext;
import org.springframework.core.ParameterizedTypeReference;
import org.springframework.http.HttpHeaders;
import org.springframework.http.MediaType;
import org.springframework.http.ResponseEntity;
import org.springframework.util.LinkedMultiValueMap;

class RestTemplateUtilsTest {

    /**
     * With note left null, every serialized form of a Query omits it and yields name=ab&size=2.
     */
    public static class Query {
        public String name = "ab";
        public Integer size = 2;
        public String note;
    }

    private static ConfigurableApplicationContext context;

    private static HttpServer server;

    private static String base;

    /**
     * Answers with the method, content type, query, X-Token header and body it got; /status/N
     * answers with status N, /slow after 1.5 seconds.
     */
    @BeforeAll
    static void start() throws IOException {
        context = SpringApplication.run(ExampleApplication.class);
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        // A cached pool runs each exchange on its own thread, so a sleeping /slow request does not
        // hold up the others.
        server.setExecutor(Executors.newCachedThreadPool());
        server.createContext("/", exchange -> {
            String path = exchange.getRequestURI().getPath();
            if (path.equals("/slow")) {
                try {
                    // This is the delay that failuresBecomeResponses expects to end as a 408.
                    Thread.sleep(1500);
                } catch (InterruptedException e) {
                    // Restores the interrupt flag that catching InterruptedException clears.
                    Thread.currentThread().interrupt();
                }
            }
            // Absent headers or an absent query join as the text null, and an empty body joins as
            // nothing; for example, a plain GET with query q=1 answers "GET|null|q=1|null|".
            byte[] body = String.join("|", exchange.getRequestMethod(), exchange.getRequestHeaders().getFirst("Content-Type"),
                    exchange.getRequestURI().getRawQuery(), exchange.getRequestHeaders().getFirst("X-Token"),
                    new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8)).getBytes(StandardCharsets.UTF_8);
            // "/status/" has 8 characters, so "/status/404" yields status 404; a non-numeric
            // suffix would throw NumberFormatException.
            exchange.sendResponseHeaders(path.startsWith("/status/") ? Integer.parseInt(path.substring(8)) : 200, body.length);
            exchange.getResponseBody().write(body);
            // Closing the exchange finishes the response so the client's read completes.
            exchange.close();
        });
        server.start();
        base = "http://127.0.0.1:" + server.getAddress().getPort();
    }

    @AfterAll
    static void stop() {
        // Zero seconds means open exchanges are not waited for.
        server.stop(0);
        context.close();
    }

    @Test
    void requestFormsReachTheServer() {
        // Plain text is sent with a UTF-8 text/plain content type.
        assertEquals("POST|text/plain;charset=UTF-8|null|null|hello", RestTemplateUtils.postForText(base + "/t", "hello", String.class).getBody());
        // The Query's null note is left out of the JSON body.
        assertEquals("POST|application/json;charset=UTF-8|null|null|{\"name\":\"ab\",\"size\":2}",
                RestTemplateUtils.postForJson(base + "/j", new Query(), String.class).getBody());
        // A string body is sent as-is rather than quoted again, and the header map adds X-Token.
        assertEquals("POST|application/json;charset=UTF-8|null|secret|[1]",
                RestTemplateUtils.postForJson(base + "/j", "[1]", String.class, Map.of("X-Token", "secret")).getBody());
        // The ParameterizedTypeReference overload is used, and an empty map posts as {}.
        assertEquals("POST|application/json;charset=UTF-8|null|null|{}",
                RestTemplateUtils.postForJson(base + "/j", Map.of(), new ParameterizedTypeReference<String>() {}).getBody());
        // Bean properties become form fields, with the null note dropped.
        assertEquals("POST|application/x-www-form-urlencoded;charset=UTF-8|null|null|name=ab&size=2",
                RestTemplateUtils.postForForm(base + "/f", new Query(), String.class).getBody());
        assertEquals("POST|application/x-www-form-urlencoded;charset=UTF-8|null|null|k=v",
                RestTemplateUtils.postForMap(base + "/f", Map.of("k", "v"), String.class).getBody());
        // Raw bytes go out as application/octet-stream.
        assertEquals("POST|application/octet-stream|null|null|file-bytes",
                RestTemplateUtils.postForFile(base + "/b", "file-bytes".getBytes(StandardCharsets.UTF_8), String.class).getBody());
        LinkedMultiValueMap<String, Object> parts = new LinkedMultiValueMap<>();
        parts.add("part", "value");
        // The multipart boundary differs on each request, so a regex is used, and (?s) lets the
        // dots cross line breaks in the body.
        assertTrue(RestTemplateUtils.postForMultiPart(base + "/m", parts, String.class).getBody().matches("(?s)POST\\|multipart/form-data;.*name=\"part\".*value.*"));
        HttpHeaders headers = new HttpHeaders();
        headers.setContentType(MediaType.MULTIPART_FORM_DATA);
        headers.set("X-Token", "secret");
        // Caller-supplied headers reach the server, as the echoed X-Token shows.
        assertTrue(RestTemplateUtils.postForMultiPart(base + "/m", parts, headers, String.class).getBody().matches("(?s)POST\\|multipart/form-data;.*\\|secret\\|.*value.*"));
        // Bean properties become query parameters on a GET.
        assertEquals("GET|null|name=ab&size=2|null|", RestTemplateUtils.getForEntity(base + "/g", new Query(), String.class).getBody());
        assertEquals("GET|null|k=v|null|", RestTemplateUtils.getForEntity(base + "/g", Map.of("k", "v"), String.class).getBody());
        // Reserved characters are percent-encoded (& as %26, = as %3D, # as %23, braces as %7B and
        // %7D), a space becomes +, and 中 becomes its UTF-8 bytes. Encoding the braces keeps them
        // from being read as URI template variables.
        assertEquals("GET|null|q=a%26b%3Dc%23d%7Be%7D+%E4%B8%AD|null|", RestTemplateUtils.getForEntity(base + "/g", Map.of("q", "a&b=c#d{e} 中"), String.class).getBody());
        // A query already in the URL string is kept.
        assertEquals("GET|null|q=1|null|", RestTemplateUtils.getForEntity(base + "/g?q=1", String.class).getBody());
        // The URI overload sends the address unchanged.
        ResponseEntity<String> response = RestTemplateUtils.getForEntity(URI.create(base + "/g?u=1"), String.class);
        assertEquals(200, response.getStatusCodeValue());
        assertEquals("GET|null|u=1|null|", response.getBody());
    }

    @Test
    void failuresBecomeResponses() throws IOException {
        // A 404 comes back as a response, with the server's body intact.
        ResponseEntity<String> notFound = RestTemplateUtils.getForEntity(base + "/status/404", String.class);
        assertEquals(404, notFound.getStatusCodeValue());
        assertEquals("GET|null|null|null|", notFound.getBody());
        ResponseEntity<String> serverError = RestTemplateUtils.postForText(base + "/status/500", "x", String.class);
        assertEquals(500, serverError.getStatusCodeValue());
        assertEquals("POST|text/plain;charset=UTF-8|null|null|x", serverError.getBody());

        // The timeout is turned into a 408 with no body.
        ResponseEntity<String> slow = RestTemplateUtils.getForEntity(base + "/slow", String.class);
        assertEquals(408, slow.getStatusCodeValue());
        assertNull(slow.getBody());

        int closedPort;
        // Binding to a free port and then closing the socket leaves a port with no listener, so
        // the request below is refused and reported as 503.
        try (ServerSocket socket = new ServerSocket(0)) {
            closedPort = socket.getLocalPort();
        }
        assertEquals(503, RestTemplateUtils.getForEntity("http://127.0.0.1:" + closedPort + "/", String.class).getStatusCodeValue());
    }

    @Test
    void urlHelpersSortAndFilter() {
        LinkedHashMap<String, String> params = new LinkedHashMap<>();
        params.put("b", "2");
        params.put(" ", "blank key");
        params.put("Z", "0");
        params.put("a", "1");
        params.put("e", "");
        // Insertion order is kept, while the blank key and the empty value of e are dropped.
        assertEquals("http://h/p?b=2&Z=0&a=1", RestTemplateUtils.createUrlWithParameters("http://h/p", params));
        // With no parameters the URL is returned without a question mark.
        assertEquals("http://h/p", RestTemplateUtils.createUrlWithParameters("http://h/p", Map.of()));
        // Sorting is by code point, so uppercase Z comes before lowercase a and b.
        assertEquals("http://h/p?Z=0&a=1&b=2", RestTemplateUtils.createUrlWithSortedParameters("http://h/p", params));
        assertEquals("Z=0&a=1&b=2", RestTemplateUtils.createSortedParameters(params));
        // Values are URL-encoded, with & becoming %26.
        assertEquals("http://h/p?q=a%26b", RestTemplateUtils.createUrlWithSortedParameters("http://h/p", new LinkedHashMap<>(Map.of("q", "a&b"))));
        // When every entry is filtered out, the result is an empty string.
        assertEquals("", RestTemplateUtils.createSortedParameters(new LinkedHashMap<>(Map.of("e", ""))));
        // The cast to Object selects the bean overload.
        assertEquals("http://h/p?name=ab&size=2", RestTemplateUtils.createUrlWithParameters("http://h/p", (Object) new Query()));
        assertEquals("http://h/p?name=ab&size=2", RestTemplateUtils.createUrlWithSortedParameters("http://h/p", (Object) new Query()));
        assertEquals("name=ab&size=2", RestTemplateUtils.createSortedParameters(new Query()));

        PrintStream out = System.out;
        ByteArrayOutputStream printed = new ByteArrayOutputStream();
        // System.out is swapped for a buffer to capture what main prints, and the finally block
        // restores it even when main throws.
        System.setOut(new PrintStream(printed, true));
        try {
            RestTemplateUtils.main(new String[0]);
        } finally {
            System.setOut(out);
        }
        // main prints a single query string that starts with ? and has its keys in sorted order.
        assertEquals("?channelId=10000000012&identityRole=1&merchId=1000010&userID=111_000000000000000000&versionNo=1.03", printed.toString().trim());
    }
}
