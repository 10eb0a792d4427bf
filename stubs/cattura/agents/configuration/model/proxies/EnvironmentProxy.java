// Stand-in for the host: where the host keeps its files.
package cattura.agents.configuration.model.proxies;

import java.io.File;

import lombok.Getter;

import org.puremvc.java.multicore.patterns.proxy.Proxy;

public class EnvironmentProxy extends Proxy {
    public static final String NAME = EnvironmentProxy.class.getSimpleName();

    @Getter
    private final File _storageDirPath;

    public EnvironmentProxy(File storageDir) {
        super(NAME, null);
        _storageDirPath = storageDir;
    }
}
