/*
 * Starts ExampleHost instances for the tests, each from stubs/host.properties with its own
 * temporary folders, two small cameras, a fast reaper and a free HTTP port. host() starts one
 * shared instance, and every HTTP helper here addresses that instance. start() gives an extra
 * host, which the caller must stop.
 */
package cattura.host;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.FileReader;
import java.io.Reader;
import java.net.ServerSocket;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Map;
import java.util.Properties;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/** The example host with the sample settings, small cameras, short reaper times and a free port. */
public final class TestHost {
    private static final HttpClient CLIENT = HttpClient.newHttpClient();
    /**
     * Captures what comes before -init.m4v in the manifest's initialization attribute. The lazy +?
     * stops at the first match, so initialization="abc-init.m4v" gives abc.
     */
    private static final Pattern STREAM_NAME = Pattern.compile("initialization=\"(.+?)-init\\.m4v\"");
    private static ExampleHost _host;

    private TestHost() {}

    /** The host the tests share, started once. */
    public static synchronized ExampleHost host() throws Exception {
        if (_host == null) {
            _host = start(Map.of());
            // The tests never stop the shared host, so this hook stops it, and nginx with it, when
            // the JVM exits.
            Runtime.getRuntime().addShutdownHook(new Thread(_host::stop));
        }
        return _host;
    }

    public static ExampleHost start(Map<String, String> settings) throws Exception {
        Properties properties = new Properties();
        // The path is relative, so the tests must run with the project folder as the working
        // directory.
        try (Reader reader = new FileReader("stubs/host.properties")) {
            properties.load(reader);
        }
        // A fresh folder per host keeps the recordings, thumbnails and DASH fragments of different
        // hosts apart.
        Path folder = Files.createTempDirectory("live-preview-test");
        properties.setProperty("storage-dir", folder.resolve("storage").toString());
        properties.setProperty("dash-fragment-directory", folder.resolve("dash").toString());
        properties.setProperty("video-devices", "Desk Camera:640x360@15, Room Camera:320x180@15");
        // The reaper runs every 500 ms and drops streams that nobody pinged for 3000 ms, so an
        // idle stream is gone after about 3500 ms.
        properties.setProperty("reaper-interval-millis", "500");
        properties.setProperty("stale-client-timeout-millis", "3000");
        // Port 0 asks the system for a free port, and the socket is closed before the host binds
        // to it.
        try (ServerSocket socket = new ServerSocket(0)) {
            properties.setProperty("http-port", String.valueOf(socket.getLocalPort()));
        }
        // These are applied last, so a caller's settings replace the values above, as the DASH
        // test does with video-devices.
        properties.putAll(settings);
        ExampleHost host = new ExampleHost(properties);
        host.start();
        return host;
    }

    public static HttpResponse<String> request(String method, String path) throws Exception {
        // This always targets the shared host and starts it if needed. A 404 or 500 comes back as
        // a response, not as an exception.
        return CLIENT.send(HttpRequest.newBuilder(URI.create("http://localhost:" + host().getPort() + path))
            .method(method, HttpRequest.BodyPublishers.noBody()).build(), HttpResponse.BodyHandlers.ofString());
    }

    public static HttpResponse<String> get(String path) throws Exception {
        return request("GET", path);
    }

    public static JsonNode json(HttpResponse<String> response) throws Exception {
        return new ObjectMapper().readTree(response.body());
    }

    /** Opens (or pings) the stream of a video source and gives the name it streams under. */
    public static String stream(String sourceId) throws Exception {
        // Each manifest request opens the stream or keeps it alive. A manifest without an
        // initialization attribute fails the calling test.
        String manifest = get("/live/dash/" + sourceId + ".mpd").body();
        Matcher matcher = STREAM_NAME.matcher(manifest);
        if (!matcher.find()) {
            throw new AssertionError("No stream in " + manifest);
        }
        return matcher.group(1);
    }

    /** Whether an ffmpeg of this process publishes the stream. */
    public static boolean publishing(String streamName) {
        // This checks only the ending of each live descendant's joined arguments. A process whose
        // arguments cannot be read counts as not publishing.
        return ProcessHandle.current().descendants().anyMatch(process -> process.isAlive()
            && process.info().arguments().map(arguments -> String.join(" ", arguments)).orElse("").endsWith("/" + streamName));
    }
}
