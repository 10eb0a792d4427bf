// Stand-in for the host: fired once a recording's capture graph is built, before it starts.
package cattura.agents.configuration.model.vos.events.internal;

import cattura.agents.configuration.model.vos.capture.CaptureRequest;

import com.cattura.agents.bridge.model.GraphBuilder;

public class CaptureSessionConstructionEvent {
    private final CaptureRequest _request;
    private final GraphBuilder.Graph _graph;

    public CaptureSessionConstructionEvent(CaptureRequest request, GraphBuilder.Graph graph) {
        _request = request;
        _graph = graph;
    }

    public CaptureRequest getRequest() {
        return _request;
    }

    public GraphBuilder.Graph getGraph() {
        return _graph;
    }
}
