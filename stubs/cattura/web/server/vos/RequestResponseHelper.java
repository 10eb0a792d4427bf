// Stand-in for the host's web server: helpers for a request and its response.
package cattura.web.server.vos;

import com.google.common.base.Strings;
import com.google.common.collect.ImmutableMap;

import java.io.File;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.util.Map;

import jodd.io.FileNameUtil;

import org.webbitserver.HttpRequest;
import org.webbitserver.HttpResponse;

public class RequestResponseHelper {
    private static final Map<String, String> CONTENT_TYPES = ImmutableMap.<String, String>builder()
        .put("mpd", "application/dash+xml")
        .put("png", "image/png")
        .put("html", "text/html; charset=utf-8")
        .put("js", "application/javascript")
        .put("m4v", "video/mp4")
        .put("m4a", "audio/mp4")
        .build();

    private final HttpRequest _request;
    private final HttpResponse _response;

    public RequestResponseHelper(HttpRequest request, HttpResponse response) {
        _request = request;
        _response = response;
    }

    /** The request's path, without its query. */
    public String uri() {
        String uri = _request.uri();
        int query = uri.indexOf('?');
        return (query < 0) ? uri : uri.substring(0, query);
    }

    /** Answers 200 with the file's bytes and a content type from its extension. */
    public void serve(File file) {
        byte[] content;
        try {
            content = Files.readAllBytes(file.toPath());
        } catch (IOException exception) {
            throw new UncheckedIOException(exception);
        }
        _response.status(200)
            .header("Content-Type", CONTENT_TYPES.getOrDefault(
                FileNameUtil.getExtension(file.getName()), "application/octet-stream"))
            .content(content)
            .end();
    }

    /** "../" once per path level, so a link written after it resolves from the server's root. */
    public String getRelativeRoot() {
        return Strings.repeat("../", (int) uri().chars().filter(character -> character == '/').count() - 1);
    }
}
