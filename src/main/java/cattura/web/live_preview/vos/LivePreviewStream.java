/*
 * Value objects for one opened live preview: its source, DASH manifest file, processing graph,
 * session and nodes, plus a last-access time that ping refreshes. Configuration holds the graph,
 * the audio and video input nodes and the frame rate a stream is built from.
 */
package cattura.web.live_preview.vos;

import cattura.web.live_preview.vos.Preview.Source;

import com.cattura.agents.bridge.model.GraphBuilder.Graph;
import com.cattura.agents.bridge.model.GraphBuilder.Graph.Node;
import com.cattura.agents.bridge.model.MediaProcessingModule.Session;

import java.beans.ConstructorProperties;
import java.io.File;
import java.util.Set;

import lombok.Data;
import lombok.Getter;
import lombok.Setter;

@Data
public class LivePreviewStream {
    private final Source _previewSource;
    private final File _dashManifest;
    private final Graph _graph;
    private final Session _session;
    private final Set<Node> _nodes;

    @Getter @Setter
    private long _lastAccessMillis = System.currentTimeMillis();

    public long ping() {
        _lastAccessMillis = System.currentTimeMillis();
        return _lastAccessMillis;
    }

    /**
     * Maps the parameters to bean property names in order, so bean tools can rebuild the object
     * from its properties.
     */
    @ConstructorProperties(
        { "previewSource", "dashManifest", "graph", "session", "nodes" })
    public LivePreviewStream(
        Source previewSource,
        File dashManifest,
        Graph graph,
        Session session,
        Set<Node> nodes)
    {
        _previewSource = previewSource;
        _dashManifest = dashManifest;
        _graph = graph;
        _session = session;
        _nodes = nodes;
    }

    @Data
    public static class Configuration {
        private final Graph _graph;
        private final Node _audioInput, _videoInput;
        private final int _fps;

        @ConstructorProperties(
            { "graph", "audioInput", "videoInput", "fps" })
        public Configuration(
            Graph graph,
            Node audioInput,
            Node videoInput,
            int fps)
        {
            _graph = graph;
            _audioInput = audioInput;
            _videoInput = videoInput;
            _fps = fps;
        }
    }
}
