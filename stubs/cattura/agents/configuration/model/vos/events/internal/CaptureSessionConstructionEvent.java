// Stand-in for the host: fired once a recording's capture graph is built, before it starts.
package cattura.agents.configuration.model.vos.events.internal;

import cattura.agents.configuration.model.vos.capture.CaptureRequest;

import com.cattura.agents.bridge.model.GraphBuilder;

import lombok.Getter;
import lombok.RequiredArgsConstructor;

@Getter
@RequiredArgsConstructor
public class CaptureSessionConstructionEvent {
    private final CaptureRequest _request;
    private final GraphBuilder.Graph _graph;
}
