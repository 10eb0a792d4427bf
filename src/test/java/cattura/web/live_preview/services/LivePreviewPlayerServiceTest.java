/*
 * Checks the player page for a device, its fallback for unknown subpaths, the player script, and a
 * 404 for a path that climbs out of the player folder.
 */
package cattura.web.live_preview.services;

import static cattura.host.TestHost.get;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.net.http.HttpResponse;

import org.junit.jupiter.api.Test;

/** The player page and the player's files. */
class LivePreviewPlayerServiceTest {

    @Test
    void servesThePlayerPageAndItsFiles() throws Exception {
        HttpResponse<String> page = get("/live/Desk_Camera");
        assertEquals(200, page.statusCode());
        assertEquals("text/html", page.headers().firstValue("Content-Type").get());
        assertTrue(page.body().contains("<title>Desk Camera</title>"));
        // The links are relative: the page at /live/Desk_Camera climbs one level, and the one at
        // /live/Desk_Camera/nothing climbs two.
        assertTrue(page.body().contains("\"../live/dash/Desk_Camera.mpd\""));
        // This matches the 3000 ms manifest poll period that the plug-in reports.
        assertTrue(page.body().contains("}, 3000);"));

        String fallback = get("/live/Desk_Camera/nothing").body();
        assertTrue(fallback.contains("\"../../live/dash/Desk_Camera.mpd\""));
        assertTrue(fallback.contains("src=\"../../live-player/dash.all.min.js\""));

        HttpResponse<String> player = get("/live-player/dash.all.min.js");
        assertEquals(200, player.statusCode());
        assertEquals("application/javascript", player.headers().firstValue("Content-Type").get());
        assertEquals(404, get("/live-player/../templates/livestream.gtmpl").statusCode());
    }
}
