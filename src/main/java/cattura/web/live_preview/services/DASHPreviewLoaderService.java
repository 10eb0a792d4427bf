package cattura.web.live_preview.services;

import cattura.web.live_preview.proxies.PreviewProxy;
import cattura.web.live_preview.proxies.StreamProxy;
import cattura.web.live_preview.vos.LivePreviewStream;
import cattura.web.live_preview.vos.Preview;
import cattura.web.server.vos.RequestResponseHelper;

import com.google.common.collect.ImmutableList;

import java.io.File;
import java.nio.file.InvalidPathException;
import java.nio.file.Path;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

import jodd.io.FileNameUtil;

import org.puremvc.java.multicore.patterns.facade.Facade;
import org.webbitserver.HttpControl;
import org.webbitserver.HttpHandler;
import org.webbitserver.HttpRequest;
import org.webbitserver.HttpResponse;

/**
 * {@link HttpHandler} which serves DASH files for live previews.
 * <p>
 * The request URI is matched against a list of prefixes using
 * {@link String#startsWith(String)}. The remainder of the URI is
 * resolved inside the DASH directory; files that exist there are
 * served directly.
 * <p>
 * If the requested file does not exist and is an MPEG-DASH manifest
 * (.mpd), the preview source whose id matches the manifest name is
 * looked up, a {@link LivePreviewStream} is opened for it and its
 * manifest is served.
 * <p>
 * If the manifest is incorrectly named, this service will not attempt
 * to redirect the user.
 */
public class DASHPreviewLoaderService implements HttpHandler {
    /**
     * Logger for stream pings; each served manifest logs the access time before and after the
     * ping.
     */
    private static final Logger LOGGER =
        Logger.getLogger(DASHPreviewLoaderService.class.getName());
    /**
     * Checked in this order and the first match wins, so "/live/dash/x.mpd" strips "/live/dash/"
     * and leaves "x.mpd".
     */
    private static final List<String> PREFIXES =
        ImmutableList.of("/dash/", "/dash2/", "/live/dash/");

    private final Facade _facade;

    /**
     * Construct a {@link DASHPreviewLoaderService} using the {@link Facade}
     * to obtain {@link cattura.web.live_preview.vos.Preview.Source} objects for
     * use in opening {@link LivePreviewStream} objects.
     * @param facade {@link Facade} to be used for obtaining preview sources
     */
    public DASHPreviewLoaderService(Facade facade) {
        _facade = facade;
    }

    @Override
    public void handleHttpRequest(
        HttpRequest request, HttpResponse response, HttpControl control)
        throws Exception
    {
        String dashPath = null;
        // A URI matching no prefix leaves dashPath null, which hands the request to the next
        // handler.
        for (String prefix : PREFIXES) {
            String uri = request.uri();
            if (uri.startsWith(prefix)) {
                dashPath = uri.substring(prefix.length());
                break;
            }
        }
        if (dashPath == null) {
            control.nextHandler(); // this wasn't for us
            return;
        }

        StreamProxy streamProxy =
            (StreamProxy)_facade.retrieveProxy(StreamProxy.NAME);

        File rootDirectory = streamProxy.getDASHDirectory();
        File requestFile = new File(rootDirectory, dashPath);
        // Resolved paths such as "/dash/../secret" normalize outside the DASH directory and are
        // passed on rather than served.
        if (!isWithin(rootDirectory, requestFile)) {
            control.nextHandler(); // not for us
            return;
        }
        if (requestFile.exists()) {
            // request is for static content in DASH directory
            // simply serve the static content directly
            RequestResponseHelper helper =
                new RequestResponseHelper(request, response);
            helper.serve(requestFile);
            return;

        } else if (!FileNameUtil.getExtension(dashPath).equals(StreamProxy.DASH_MANIFEST_EXTENSION)) {
            // don't yet deal with the case that it's a request for 1.m4s
            // before the manifest has actually been asked for...
            control.nextHandler(); // not for us
            return;
        }

        // request is for a manifest
        // check previews, if any match then find a session to serve the manifest
        // if manifest isn't available, start a session and then serve

        PreviewProxy previewProxy =
            (PreviewProxy)_facade.retrieveProxy(PreviewProxy.NAME);
        // The source is found by name only: "cam1.mpd" matches the source whose id is "cam1",
        // whatever directory the request came through.
        Preview.Source source =
            previewProxy.findPreviewSource(
                candidate -> requestFile.getName()
                    .equals(candidate.getId() + "." + StreamProxy.DASH_MANIFEST_EXTENSION))
                .orElse(null);

        if (source == null) {
            control.nextHandler(); // couldn't find source manifest belongs to
            return;
        }

        // A null stream means no stream could be opened for the source, so the request falls
        // through.
        LivePreviewStream stream = streamProxy.openStreamForPreviewSource(source);
        if (stream == null) {
            control.nextHandler(); // this wasn't for us
            return;
        }

        // Reading the timestamp on both sides of ping lets the log show how long the stream sat
        // idle, e.g. 1000 -> 4000, +3000.
        long oldTimestamp = stream.getLastAccessMillis();
        stream.ping();
        long newTimestamp = stream.getLastAccessMillis();

        LOGGER.log(
            Level.INFO, "ping {0} ({1} -> {2}, +{3})",
            new Object[] {
                stream.getDashManifest().getName(),
                oldTimestamp,
                newTimestamp,
                newTimestamp - oldTimestamp});

        RequestResponseHelper helper =
            new RequestResponseHelper(request, response);
        // Serves the stream's own manifest file, which need not be the requested path.
        helper.serve(stream.getDashManifest());
    }

    /**
     * Compares normalized absolute paths, so ".." segments cannot escape the root. A null root
     * falls back to the working directory, and a path the platform cannot represent counts as
     * outside.
     */
    private static boolean isWithin(File root, File file) {
        try {
            Path base = (root == null ? new File("") : root)
                .toPath().toAbsolutePath().normalize();
            return file.toPath().toAbsolutePath().normalize().startsWith(base);
        } catch (InvalidPathException e) {
            return false;
        }
    }
}
