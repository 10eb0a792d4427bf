// Stand-in for the host: a request to record, with what to run when the recording stops.
package cattura.agents.configuration.model.vos.capture;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.Consumer;

import lombok.Getter;
import lombok.RequiredArgsConstructor;

@RequiredArgsConstructor
public class CaptureRequest {
    @Getter
    private final String _mediaPackageID;
    @Getter
    private final String _title;
    private final List<Consumer<CaptureRequest>> _stopCallbacks = new CopyOnWriteArrayList<>();

    public void addStopCallback(Consumer<CaptureRequest> callback) {
        _stopCallbacks.add(callback);
    }

    /** Runs the stop callbacks. */
    public void stopped() {
        _stopCallbacks.forEach(callback -> callback.accept(this));
    }
}
