// Stand-in for the host: the user's settings.
package cattura.agents.configuration.model.proxies;

import cattura.utils.settings.Settings;

import lombok.Getter;

import org.puremvc.java.multicore.patterns.proxy.Proxy;

public class SettingsProxy extends Proxy {
    public static final String NAME = "SettingsProxy";

    @Getter
    private final Settings _userSettings;

    public SettingsProxy(Settings userSettings) {
        super(NAME, null);
        _userSettings = userSettings;
    }
}
