/*
 * Serves a preview's thumbnail or static image for URIs under "/live/" that end in "thumbnail.png"
 * or "image.png". The URI is split on slashes, and the preview id and an optional source id are
 * read from fixed positions. The preview is looked up through the facade's PreviewProxy, and the
 * chosen source's image file is served, or a 404 is sent.
 */
package cattura.web.live_preview.services;

import cattura.web.live_preview.proxies.PreviewProxy;
import cattura.web.live_preview.vos.Preview;
import cattura.web.server.vos.RequestResponseHelper;

import com.google.common.base.Splitter;

import java.io.File;
import java.util.List;

import org.puremvc.java.multicore.patterns.facade.Facade;
import org.webbitserver.HttpControl;
import org.webbitserver.HttpHandler;
import org.webbitserver.HttpRequest;
import org.webbitserver.HttpResponse;

public class LivePreviewImageService implements HttpHandler {
    private static final Splitter PATH_SPLITTER = Splitter.on('/');

    private static final String
        LIVE_PREFIX = "/live/",
        THUMBNAIL_FILENAME = "thumbnail.png",
        IMAGE_FILENAME = "image.png";

    private final Facade _facade;

    public LivePreviewImageService(Facade facade) {
        _facade = facade;
    }

    @Override
    public void handleHttpRequest(
        HttpRequest request, HttpResponse response, HttpControl control)
        throws Exception
    {
        RequestResponseHelper helper =
            new RequestResponseHelper(request, response);
        String uri = helper.uri();
        // The plain string test filters requests before splitting. endsWith alone would also
        // accept "mythumbnail.png", which the exact filename check below then rejects.
        if (!uri.startsWith(LIVE_PREFIX) || !(uri.endsWith(THUMBNAIL_FILENAME) || uri.endsWith(IMAGE_FILENAME))) {
            control.nextHandler();
            return;
        }

        // Splitting "/live/p1/s2/image.png" gives ["", "live", "p1", "s2", "image.png"], so index
        // 2 holds the preview id and index 3 the source id.
        List<String> uriParts = PATH_SPLITTER.splitToList(uri);

        String filename = uriParts.get(uriParts.size() - 1);
        if (!(filename.equals(THUMBNAIL_FILENAME) || filename.equals(IMAGE_FILENAME))) {
            control.nextHandler();
            return;
        }

        String previewId = uriParts.get(2);
        PreviewProxy previewProxy =
            (PreviewProxy)_facade.retrieveProxy(PreviewProxy.NAME);
        Preview preview = previewProxy.getPreview(previewId);
        if (preview == null) {
            control.nextHandler();
            return;
        }

        Preview.Source stream = preview.getDefaultSource();
        // A source id is read only when there are more than four parts. "/live/p1/image.png" has
        // four and uses the default source. An unknown source id also keeps the default.
        if (uriParts.size() > 4) {
            stream = preview.getStreamByID(uriParts.get(3)).or(stream);
        }

        renderThumbnail(
            request, response, stream,
            filename.equals(THUMBNAIL_FILENAME) ? stream.getThumbnail() : stream.getStaticImage());
    }

    private void renderThumbnail(
        HttpRequest request, HttpResponse response,
        Preview.Source stream,
        File file)
    {
        // A source with no image file set and a file that is not on disk both get a 404 naming the
        // source title.
        if (file == null || !file.exists()) {
            response.status(404)
                .content("No image for " + stream.getTitle())
                .end();
            return;
        } else {
            RequestResponseHelper helper =
                new RequestResponseHelper(request, response);
            helper.serve(file);
        }
    }
}
