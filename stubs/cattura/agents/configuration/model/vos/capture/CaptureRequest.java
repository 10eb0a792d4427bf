// Stand-in for the host: a request to record, with what to run when the recording stops.
package cattura.agents.configuration.model.vos.capture;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.Consumer;

public class CaptureRequest {
    private final String _mediaPackageID;
    private final String _title;
    private final List<Consumer<CaptureRequest>> _stopCallbacks = new CopyOnWriteArrayList<>();

    public CaptureRequest(String mediaPackageID, String title) {
        _mediaPackageID = mediaPackageID;
        _title = title;
    }

    public String getMediaPackageID() {
        return _mediaPackageID;
    }

    public String getTitle() {
        return _title;
    }

    public void addStopCallback(Consumer<CaptureRequest> callback) {
        _stopCallbacks.add(callback);
    }

    /** Runs the stop callbacks. */
    public void stopped() {
        _stopCallbacks.forEach(callback -> callback.accept(this));
    }
}
