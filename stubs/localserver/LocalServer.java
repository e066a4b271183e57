/*
 * Stand-in for the host app's servers, run on this machine by the start and the tests: it serves
 * the task-config JSON it is given under /config/<name>, and records each vcoin task report
 * (/i-tvbin/qtv_video/growth_system/exec_vcoin_task) with its query and cookie, answering it with
 * a JSON result.
 */
package localserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.Executors;

public class LocalServer {
    public static final String VCOIN_PATH = "/i-tvbin/qtv_video/growth_system/exec_vcoin_task";
    private final HttpServer mServer;
    private final Map<String, String> mConfigs = new ConcurrentHashMap<>();
    private final List<String> mReports = new CopyOnWriteArrayList<>();

    public LocalServer() throws IOException {
        mServer = HttpServer.create(new InetSocketAddress("localhost", 0), 0);
        mServer.createContext("/config/", this::serveConfig);
        mServer.createContext(VCOIN_PATH, this::recordReport);
        mServer.setExecutor(Executors.newCachedThreadPool());
        mServer.start();
    }

    /** The host and port to reach this server at, e.g. "localhost:41234". */
    public String getAddress() {
        return "localhost:" + mServer.getAddress().getPort();
    }

    public void putConfig(String name, String json) {
        mConfigs.put(name, json);
    }

    /** The query and cookie of each report received, in order. */
    public List<String> getReports() {
        return mReports;
    }

    public void stop() {
        mServer.stop(0);
    }

    private void serveConfig(HttpExchange exchange) throws IOException {
        String json = mConfigs.get(exchange.getRequestURI().getPath().substring("/config/".length()));
        answer(exchange, json == null ? 404 : 200, json == null ? "" : json);
    }

    private void recordReport(HttpExchange exchange) throws IOException {
        mReports.add(exchange.getRequestURI().getRawQuery() + " cookie=" + exchange.getRequestHeaders().getFirst("Cookie"));
        answer(exchange, 200, "{\"ret\":0,\"msg\":\"vcoin task " + (mReports.size()) + " recorded\"}");
    }

    private static void answer(HttpExchange exchange, int code, String body) throws IOException {
        byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
        exchange.sendResponseHeaders(code, bytes.length == 0 ? -1 : bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }
}
