/*
 * Checks the live-preview plug-in end to end through ExampleHost: the previews and streams it
 * builds on load, its REST answers for devices and recordings, and how host events close device
 * streams. Most tests use the shared host, so any stream they open stays open for later tests.
 * Each recording is stopped in a finally block, so the next test finds the recorder idle.
 */
package cattura.web.live_preview;

import static cattura.host.TestHost.get;
import static cattura.host.TestHost.host;
import static cattura.host.TestHost.json;
import static cattura.host.TestHost.request;
import static cattura.host.TestHost.stream;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import cattura.agents.configuration.model.vos.events.internal.DetectionBeginEvent;
import cattura.agents.configuration.model.vos.events.internal.MediaProcessingModuleDeathEvent;
import cattura.host.ExampleHost;
import cattura.host.TestHost;

import com.fasterxml.jackson.databind.JsonNode;

import java.net.http.HttpResponse;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.logging.Handler;
import java.util.logging.Level;
import java.util.logging.LogRecord;
import java.util.logging.Logger;

import org.junit.jupiter.api.Test;

/** The plug-in as the example host loads it: its services, REST API and event handlers. */
class LivePreviewPluginTest {

    @Test
    void loadMakesDevicePreviewsAndServices() throws Exception {
        LivePreviewPlugin plugin = host().getPlugin();

        assertEquals("Desk Camera", plugin.getPreviewFor("Desk_Camera").getDefaultSource().getTitle());
        // TestHost sets only cameras, so this microphone comes from the audio devices in
        // stubs/host.properties.
        assertEquals(1, plugin.getStreamsFor("Lectern_Microphone").size());
        assertNull(plugin.getPreviewFor("nothing"));
        assertEquals(List.of(), plugin.getStreamsFor("nothing"));
        // This equals the stale-client-timeout-millis that TestHost sets.
        assertEquals(3000, plugin.getManifestPollPeriodMillis());
    }

    @Test
    void aMissingStreamerPluginOnlyWarns() throws Exception {
        List<String> warnings = new CopyOnWriteArrayList<>();
        Handler handler = new Handler() {
            @Override
            public void publish(LogRecord record) {
                if (record.getLevel() == Level.WARNING) {
                    // Only the first log parameter is kept, so the warning is expected to pass the
                    // missing plug-in id as a parameter, not inside its message text.
                    warnings.add(String.valueOf(record.getParameters()[0]));
                }
            }

            @Override
            public void flush() {}

            @Override
            public void close() {}
        };
        // The handler is attached before the host starts, because the warning comes while the
        // plug-in loads. ExampleHost gives the plug-in this same named logger.
        Logger logger = Logger.getLogger(LivePreviewPlugin.NAME);
        logger.addHandler(handler);
        // A separate host is used so that the shared one keeps a streamer that works.
        ExampleHost host = TestHost.start(Map.of("rtmp-streamer-plugin-id", "no.such.Streamer"));
        try {
            assertTrue(warnings.contains("no.such.Streamer"));
            assertNotNull(host.getPlugin().getPreviewFor("Desk_Camera"));
        } finally {
            // Removing the handler keeps later warnings out of this list. Stopping the host frees
            // its port and its nginx.
            logger.removeHandler(handler);
            host.stop();
        }
    }

    @Test
    void devicePreviewsOverREST() throws Exception {
        // POST makes the preview, and the later GET must return exactly the same JSON.
        JsonNode video = json(request("POST", "/api/v1/devices/video/Desk_Camera/preview"));
        assertEquals("Desk_Camera", video.get("default").asText());
        assertEquals("/live/Desk_Camera", video.get("player").asText());
        JsonNode stream = video.get("streams").get("Desk_Camera");
        assertEquals("Desk Camera", stream.get("title").asText());
        assertEquals(640, stream.get("width").asInt());
        assertEquals(360, stream.get("height").asInt());
        assertEquals("live/dash/Desk_Camera.mpd", stream.get("dashManifestUri").asText());
        // Device preview paths repeat the id: once for the preview and once for its stream.
        assertEquals("live/Desk_Camera/Desk_Camera/thumbnail.png", stream.get("thumbnailUri").asText());
        assertEquals("live/Desk_Camera/Desk_Camera/image.png", stream.get("staticImageUri").asText());
        assertTrue(stream.get("hasVideo").asBoolean() && !stream.get("hasAudio").asBoolean());
        assertEquals(video, json(get("/api/v1/devices/video/Desk_Camera/preview")));

        // The encoded name with a space reaches the same device as its sanitized id
        // Lectern_Microphone, which the GET below uses.
        JsonNode audio = json(request("POST", "/api/v1/devices/audio/Lectern%20Microphone/preview"))
            .get("streams").get("Lectern_Microphone");
        assertTrue(audio.get("hasAudio").asBoolean() && !audio.get("hasVideo").asBoolean());
        // get() gives null for a missing field, so this assertion passes only when thumbnailUri is
        // present as a JSON null.
        assertTrue(audio.get("thumbnailUri").isNull());
        assertEquals(audio, json(get("/api/v1/devices/audio/Lectern_Microphone/preview")).get("streams").get("Lectern_Microphone"));
    }

    @Test
    void recordingPreviewsOverREST() throws Exception {
        // This relies on every earlier recording having been stopped.
        HttpResponse<String> idle = get("/api/v1/capture/preview");
        assertEquals(404, idle.statusCode());
        assertEquals("No preview because recorder is not recording", idle.body());

        // The reply reads recording ID "TITLE", so its second word is the media package id.
        String id = host().command("record Physics 101").split(" ")[1];
        try {
            JsonNode current = json(get("/api/v1/capture/preview"));
            assertEquals(id, current.get("default").asText());
            assertEquals("Physics 101", current.get("streams").get(id).get("title").asText());
            // The primary camera's stream has the bare id and the recording's title. Each other
            // camera gets the id plus a hyphen and its sanitized device id, so two cameras give
            // two streams.
            assertEquals("Audience view", current.get("streams").get(id + "-Room_Camera").get("title").asText());
            assertEquals(2, current.get("streams").size());
            assertEquals(current, json(get("/api/v2/sessions/" + id + "/preview")));
            assertEquals(404, get("/api/v2/sessions/unknown/preview").statusCode());
        } finally {
            // This runs in finally, so a failed assertion still leaves the recorder idle for the
            // other tests.
            host().command("stop");
        }
        // Stopping the recording removes its preview from the plug-in and from both API paths.
        assertNull(host().getPlugin().getPreviewFor(id));
        assertEquals(404, get("/api/v2/sessions/" + id + "/preview").statusCode());
    }

    @Test
    void detectionRecordingAndEngineDeathCloseDeviceStreams() throws Exception {
        ExampleHost host = host();
        String open = stream("Desk_Camera");
        // A vetoed detection must leave the open stream alone, so the stream's name stays the
        // same.
        host.fire(new DetectionBeginEvent(true));
        assertEquals(open, stream("Desk_Camera"));

        // A real detection closes the device's stream, and the next manifest request reopens it
        // under a new name.
        host.command("detect");
        String afterDetection = stream("Desk_Camera");
        assertNotEquals(open, afterDetection);

        // Starting and then stopping a recording closes device streams as well.
        host.command("record Closing");
        host.command("stop");
        String afterRecording = stream("Desk_Camera");
        assertNotEquals(afterDetection, afterRecording);

        // Engine death closes them too.
        host.fire(new MediaProcessingModuleDeathEvent());
        assertNotEquals(afterRecording, stream("Desk_Camera"));
    }
}
