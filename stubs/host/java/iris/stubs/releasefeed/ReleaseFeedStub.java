// Stand-in for the release feed the app's update check reads (iris.net.ReleaseCheck): a
// Gitea-style "GET /api/v1/repos/{owner}/{repo}/releases/latest" that answers with the latest
// release as JSON ({"tag_name": ...}). It serves on 127.0.0.1 whatever tag it was last given.
package iris.stubs.releasefeed;

import com.sun.net.httpserver.HttpServer;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;

public final class ReleaseFeedStub implements AutoCloseable {
    private final HttpServer server;
    private volatile String latestTag;

    public ReleaseFeedStub(String latestTag) throws IOException {
        this.latestTag = latestTag;
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/api/v1/repos/", exchange -> {
            String[] parts = exchange.getRequestURI().getPath().split("/");
            // "", "api", "v1", "repos", owner, repo, "releases", "latest"
            boolean latest = parts.length == 8 && parts[6].equals("releases") && parts[7].equals("latest");
            if (!exchange.getRequestMethod().equals("GET") || !latest) {
                exchange.sendResponseHeaders(404, -1);
                exchange.close();
                return;
            }
            byte[] body = ("{\"tag_name\":\"" + escape(this.latestTag) + "\"}")
                .getBytes(StandardCharsets.UTF_8);
            exchange.getResponseHeaders().set("Content-Type", "application/json");
            exchange.sendResponseHeaders(200, body.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(body);
            }
        });
        server.start();
    }

    /** The feed's "latest release" address, as the app's check asks for it. */
    public String url() {
        return "http://127.0.0.1:" + server.getAddress().getPort()
            + "/api/v1/repos/example-org/example-app/releases/latest";
    }

    public void setLatestTag(String tag) {
        latestTag = tag;
    }

    @Override
    public void close() {
        server.stop(0);
    }

    private static String escape(String s) {
        StringBuilder b = new StringBuilder();
        for (char c : s.toCharArray()) {
            if (c == '"' || c == '\\') b.append('\\').append(c);
            else if (c < 0x20) b.append(String.format("\\u%04x", (int) c));
            else b.append(c);
        }
        return b.toString();
    }
}
