/*
 * Renders the HTML player page for a live preview at "/live/<previewId>" with an optional
 * "/<sourceId>". The handler finds the preview through the facade's PreviewProxy and chooses a
 * source. renderStream then fills the plugin's livestream template with that source, the request's
 * relative root and the manifest poll interval. A URI naming a known preview is answered here even
 * when it is an image path, so the image handler has to run before this one to receive such
 * requests.
 */
package cattura.web.live_preview.services;

import cattura.plugins.loader.PluginInfo;
import cattura.web.live_preview.LivePreviewPlugin;
import cattura.web.live_preview.proxies.PreviewProxy;
import cattura.web.live_preview.vos.Preview;
import cattura.web.server.vos.RequestResponseHelper;
import cattura.web.server.vos.TemplateEngine;

import com.google.common.base.Splitter;
import com.google.common.collect.Maps;

import java.time.Duration;
import java.time.temporal.ChronoUnit;
import java.util.List;
import java.util.Map;

import org.puremvc.java.multicore.patterns.facade.Facade;
import org.webbitserver.HttpControl;
import org.webbitserver.HttpHandler;
import org.webbitserver.HttpRequest;
import org.webbitserver.HttpResponse;

public class LivePreviewPlayerService implements HttpHandler {
    private static final Splitter PATH_SPLITTER = Splitter.on('/');

    private final LivePreviewPlugin _plugin;
    private final Facade _facade;
    private final TemplateEngine _templateEngine;
    /**
     * The template resource is resolved once per instance from the plugin's static info. It is
     * read again on every render.
     */
    private final PluginInfo.Resource
        _liveStreamTemplate =
            LivePreviewPlugin.getInfo().getResource("templates", "livestream.gtmpl");

    public LivePreviewPlayerService(LivePreviewPlugin plugin, Facade facade) {
        _plugin = plugin;
        _facade = facade;
        _templateEngine = new TemplateEngine.GroovyTemplateEngine();
    }

    @Override
    public void handleHttpRequest(
        HttpRequest request, HttpResponse response, HttpControl control)
        throws Exception
    {
        if (!request.uri().startsWith("/live/")) {
            control.nextHandler();
            return;
        }

        PreviewProxy previewProxy =
            (PreviewProxy)_facade.retrieveProxy(PreviewProxy.NAME);
        RequestResponseHelper helper =
            new RequestResponseHelper(request, response);
        String uri = helper.uri();
        List<String> uriParts = PATH_SPLITTER.splitToList(uri);

        // "/live/p1/s2" splits to ["", "live", "p1", "s2"]. "/live/" alone gives ["", "live", ""],
        // so an empty id is looked up and, unless it matches, goes to the next handler.
        String previewId = uriParts.get(2);

        if (previewProxy.getPreview(previewId)!= null) {
            Preview group = previewProxy.getPreview(previewId);
            Preview.Source stream = group.getDefaultSource();
            // More than three parts is enough here to read a source id, unlike the image service,
            // which also needs a trailing filename. An unknown id keeps the default source.
            if (uriParts.size() > 3) {
                stream = group.getStreamByID(uriParts.get(3)).or(stream);
            }
            renderStream(request, response, stream);
            return;
        }

        control.nextHandler();
    }

    private void renderStream(
        HttpRequest request, HttpResponse response,
        Preview.Source stream) {
        RequestResponseHelper helper =
            new RequestResponseHelper(request, response);
        Map<String, Object> parameters = Maps.newLinkedHashMap();
        parameters.put("stream", stream);
        parameters.put("relativeRoot", helper.getRelativeRoot());
        // The plugin's period in milliseconds is wrapped as a Duration for the template, so 2000
        // becomes PT2S.
        parameters.put(
            "pollManifestInterval",
            Duration.of(
                _plugin.getManifestPollPeriodMillis(), ChronoUnit.MILLIS));
        response
            .header("Content-Type", "text/html")
            .content(
                _templateEngine.render(
                    _liveStreamTemplate.read().getVal(), parameters))
            .end();
    }
}
