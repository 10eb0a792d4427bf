/*
 * Checks the PNG images served for a recording and for a camera, and the 404 for a microphone,
 * which has no image.
 */
package cattura.web.live_preview.services;

import static cattura.host.TestHost.get;
import static cattura.host.TestHost.host;
import static org.junit.jupiter.api.Assertions.assertEquals;

import java.net.http.HttpResponse;

import org.junit.jupiter.api.Test;

/** Still images of previews, which the engine's save-frame nodes write. */
class LivePreviewImageServiceTest {

    /**
     * This checks only the status and the content type, not the image bytes.
     */
    private static void assertPNG(HttpResponse<String> response) {
        assertEquals(200, response.statusCode());
        assertEquals("image/png", response.headers().firstValue("Content-Type").get());
    }

    @Test
    void servesTheImagesOfARecordingAndOfDevices() throws Exception {
        // The second word of the reply is the recording's id.
        String id = host().command("record Images").split(" ")[1];
        try {
            assertPNG(get("/live/" + id + "/image.png"));
            assertPNG(get("/live/" + id + "/" + id + "-Room_Camera/thumbnail.png"));
        } finally {
            host().command("stop");
        }
        assertPNG(get("/live/Desk_Camera/Desk_Camera/thumbnail.png"));

        HttpResponse<String> missing = get("/live/Lectern_Microphone/image.png");
        assertEquals(404, missing.statusCode());
        // The message uses the device's name, with its space, not the sanitized id.
        assertEquals("No image for Lectern Microphone", missing.body());
    }
}
