// Stand-in for the host: holds its media engine.
package cattura.agents.configuration.model.proxies.capture;

import com.cattura.agents.bridge.model.MediaProcessingModule;

import lombok.Getter;

import org.puremvc.java.multicore.patterns.proxy.Proxy;

public class MediaProcessingProxy extends Proxy {
    public static final String NAME = MediaProcessingProxy.class.getSimpleName();

    @Getter
    private final MediaProcessingModule _captureModule;

    public MediaProcessingProxy(MediaProcessingModule captureModule) {
        super(NAME, null);
        _captureModule = captureModule;
    }
}
