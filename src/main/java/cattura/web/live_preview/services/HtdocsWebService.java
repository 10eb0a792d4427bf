/*
 * Serves static files from a root directory for request URIs that start with the configured
 * prefix, and passes every other request to the next handler. The rest of the URI is resolved
 * against the root, checked to stay inside it, and served through the shared request helper when
 * the file exists.
 */
package cattura.web.live_preview.services;

import cattura.utils.io.wrappers.FileWrapper;
import cattura.web.server.vos.RequestResponseHelper;

import java.io.File;
import java.nio.file.InvalidPathException;
import java.nio.file.Path;

import org.webbitserver.HttpControl;
import org.webbitserver.HttpHandler;
import org.webbitserver.HttpRequest;
import org.webbitserver.HttpResponse;

public class HtdocsWebService implements HttpHandler {
    private final File _root;
    private String _prefix = "";

    public HtdocsWebService(File root, String prefix) {
        _root = root;
        _prefix = prefix;
    }

    @Override
    public void handleHttpRequest(
        HttpRequest request, HttpResponse response, HttpControl control)
        throws Exception
    {
        // serve htdocs/static resources
        if (request.uri().startsWith(_prefix)) {
            // With prefix "/static/", the URI "/static/css/a.css" gives "css/a.css". An empty
            // prefix matches every URI.
            String relativePath = request.uri().substring(_prefix.length());
            // Both paths are normalised before the test, so "../x" climbing out of the root is
            // refused rather than served.
            if (!isWithin(_root, new File(_root, relativePath))) {
                control.nextHandler(); // not for us
                return;
            }
            FileWrapper file = new FileWrapper(_root, relativePath);
            if (file.exists()) {
                RequestResponseHelper helper =
                    new RequestResponseHelper(request, response);
                helper.serve(file);
                return;
            }
        }
        control.nextHandler(); // not for us
    }

    /**
     * A null root counts as the working directory. A path the platform cannot parse counts as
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
