// Stand-in for the host: what the recorder is recording now.
package cattura.agents.configuration.model.proxies.capture;

import cattura.agents.configuration.model.vos.capture.CaptureRequest;

import com.cattura.agents.bridge.model.MediaProcessingModule;

import java.io.File;
import java.util.Optional;

import lombok.Getter;
import lombok.RequiredArgsConstructor;

import org.puremvc.java.multicore.patterns.proxy.Proxy;

public class CaptureStateProxy extends Proxy {
    public static final String NAME = CaptureStateProxy.class.getSimpleName();

    private volatile CaptureState _captureState = new CaptureState(null);

    public CaptureStateProxy() {
        super(NAME, null);
    }

    public CaptureState getCaptureState() {
        return _captureState;
    }

    public void setCaptureState(CaptureState captureState) {
        _captureState = captureState;
    }

    /** The recorder's state: capturing one session, or idle when that is null. */
    public static class CaptureState {
        private final SessionState _session;

        public CaptureState(SessionState session) {
            _session = session;
        }

        public boolean isCapturing() {
            return _session != null;
        }

        public boolean isPaused() {
            return false;
        }

        public CaptureRequest getCaptureRequest() {
            return (_session == null) ? null : _session.getCaptureRequest();
        }

        public Optional<SessionState> getSessionStateForMediaPackageId(String id) {
            return Optional.ofNullable(_session)
                .filter(session -> session.getCaptureRequest().getMediaPackageID().equals(id));
        }

        /** The session whose graph lives in that folder. */
        public Optional<SessionState> getSessionStateForFile(File graphFolder) {
            return Optional.ofNullable(_session)
                .filter(session -> session.getSession().getGraph().getRoot().equals(graphFolder));
        }
    }

    @Getter
    @RequiredArgsConstructor
    public static class SessionState {
        private final CaptureRequest _captureRequest;
        private final MediaProcessingModule.Session _session;
    }
}
