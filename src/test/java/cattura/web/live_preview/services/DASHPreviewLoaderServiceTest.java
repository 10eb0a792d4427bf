/*
 * Checks DASH serving: a manifest request opens a stream and its fragments are then served, while
 * unknown and escaping paths give 404. It also checks that the reaper closes unpinged streams and
 * that a stream whose manifest never appears is stopped, using a second host.
 */
package cattura.web.live_preview.services;

import static cattura.host.TestHost.get;
import static cattura.host.TestHost.host;
import static cattura.host.TestHost.publishing;
import static cattura.host.TestHost.stream;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import cattura.host.ExampleHost;
import cattura.host.TestHost;

import java.net.Socket;
import java.net.http.HttpResponse;
import java.util.Map;

import org.junit.jupiter.api.Test;

/** Manifests and fragments of preview streams, which nginx-rtmp writes from the engine's ffmpeg. */
class DASHPreviewLoaderServiceTest {

    @Test
    void aManifestRequestOpensTheStreamAndServesItsFiles() throws Exception {
        // The first request already gets the MPD, so the answer waits until the manifest exists.
        HttpResponse<String> manifest = get("/live/dash/Desk_Camera.mpd");
        assertEquals(200, manifest.statusCode());
        assertEquals("application/dash+xml", manifest.headers().firstValue("Content-Type").get());
        assertTrue(manifest.body().contains("<MPD"));

        HttpResponse<String> fragment = get("/live/dash/" + stream("Desk_Camera") + "-init.m4v");
        assertEquals(200, fragment.statusCode());
        assertEquals("video/mp4", fragment.headers().firstValue("Content-Type").get());

        assertEquals(404, get("/live/dash/Nobody.mpd").statusCode());
        // TestHost puts the storage and dash folders side by side in one temporary folder, so this
        // path would reach the camera's thumbnail. It must still give 404.
        assertEquals(404, get("/live/dash/../storage/thumbnails/Desk_Camera.png").statusCode());
    }

    @Test
    void theReaperClosesStreamsNobodyPings() throws Exception {
        String first = stream("Room_Camera");
        assertTrue(publishing(first));

        // 4500 ms exceeds the 3000 ms timeout TestHost sets plus one 500 ms reaper pass.
        Thread.sleep(4500);
        assertFalse(publishing(first));
        // Asking again opens a new stream under a new name.
        assertNotEquals(first, stream("Room_Camera"));
        assertTrue(Thread.getAllStackTraces().keySet().stream()
            .noneMatch(thread -> thread.getName().startsWith("LiveDevicePreviewPlugin executor")));
    }

    @Test
    void aStreamWhoseManifestNeverAppearsIsStopped() throws Exception {
        // This starts the shared host first, so its nginx already holds the RTMP port.
        host();
        // The shared host's nginx holds the RTMP port, so this host's streams are written to the
        // shared host's folder and no manifest appears in this one's.
        ExampleHost other = TestHost.start(Map.of("video-devices", "Spare Camera:320x180@15"));
        try {
            // The request is raw HTTP/1.0, so readAllBytes returns only once the server answers
            // and closes, or drops the connection.
            try (Socket socket = new Socket("localhost", other.getPort())) {
                socket.getOutputStream().write("GET /live/dash/Spare_Camera.mpd HTTP/1.0\r\n\r\n".getBytes());
                // The build fails after 30 s; Webbit then answers 500 or closes the connection as stale.
                socket.getInputStream().readAllBytes();
            }
            // No live descendant process may still be writing a stream for the spare camera.
            assertFalse(ProcessHandle.current().descendants().anyMatch(process -> process.isAlive()
                && process.info().arguments().map(arguments -> String.join(" ", arguments)).orElse("").contains("/preview/Spare_Camera-")));
        } finally {
            other.stop();
        }
    }
}
