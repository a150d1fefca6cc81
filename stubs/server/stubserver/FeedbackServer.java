package stubserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Stand-in for the JIRA Mobile Connect server (the feedback part of the server program). It takes
 * the multipart POSTs of the app's feedback service (stubs/jconnect, RemoteFeedbackService) to
 * /rest/jconnect/latest/issue/create?project=P&amp;apikey=K: a part "issue" (JSON) and one part per
 * attached file. Each is kept in memory as an {@link Issue} (listed in {@link #RECEIVED}) and
 * answered 200 with {"key":"P-n"}.
 */
public class FeedbackServer {

    public static class Issue {
        public final String key;
        public final String apiKey;
        /** The "issue" part as sent. */
        public final String issue;
        /** The attached files by file name. */
        public final Map<String, byte[]> attachments;

        Issue(String key, String apiKey, String issue, Map<String, byte[]> attachments) {
            this.key = key;
            this.apiKey = apiKey;
            this.issue = issue;
            this.attachments = attachments;
        }
    }

    public static final List<Issue> RECEIVED = Collections.synchronizedList(new ArrayList<Issue>());

    private static final Pattern BOUNDARY = Pattern.compile("boundary=\"?([^\";]+)");

    public void start(int port) throws IOException {
        HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/rest/jconnect/latest/issue/create", new HttpHandler() {
            @Override
            public void handle(HttpExchange exchange) throws IOException {
                try {
                    StubServer.reply(exchange, 200, "application/json", "{\"key\":\"" + receive(exchange).key + "\"}");
                } catch (RuntimeException e) {
                    StubServer.reply(exchange, 400, "application/json", "{\"error\":\"" + e.getMessage() + "\"}");
                }
            }
        });
        server.start();
    }

    private static Issue receive(HttpExchange exchange) throws IOException {
        Map<String, String> query = StubServer.query(exchange.getRequestURI().getRawQuery());
        Matcher boundary = BOUNDARY.matcher(String.valueOf(exchange.getRequestHeaders().getFirst("Content-Type")));
        if (!exchange.getRequestMethod().equals("POST") || !boundary.find() || query.get("project") == null) {
            throw new IllegalArgumentException("expected a multipart POST with a project");
        }
        // ISO-8859-1 keeps one char per byte, so parts can be cut as strings and turned back.
        String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.ISO_8859_1);
        String issue = null;
        Map<String, byte[]> attachments = new LinkedHashMap<String, byte[]>();
        for (String part : body.split(Pattern.quote("--" + boundary.group(1)))) {
            int headersEnd = part.indexOf("\r\n\r\n");
            if (headersEnd < 0 || !part.endsWith("\r\n")) {
                continue;
            }
            String headers = part.substring(0, headersEnd);
            byte[] content = part.substring(headersEnd + 4, part.length() - 2).getBytes(StandardCharsets.ISO_8859_1);
            String filename = param(headers, "filename");
            if (filename != null) {
                attachments.put(filename, content);
            } else if ("issue".equals(param(headers, "name"))) {
                issue = new String(content, StandardCharsets.UTF_8);
            }
        }
        if (issue == null) {
            throw new IllegalArgumentException("no issue part");
        }
        synchronized (RECEIVED) {
            Issue received = new Issue(query.get("project") + "-" + (RECEIVED.size() + 1), query.get("apikey"),
                    issue, attachments);
            RECEIVED.add(received);
            return received;
        }
    }

    private static String param(String headers, String name) {
        Matcher m = Pattern.compile("[;\\s]" + name + "=\"([^\"]*)\"").matcher(headers);
        return m.find() ? m.group(1) : null;
    }
}
