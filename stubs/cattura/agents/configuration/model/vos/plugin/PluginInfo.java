// Stand-in for the host: the PluginInfo the host injects into a plug-in.
package cattura.agents.configuration.model.vos.plugin;

import java.io.File;

public class PluginInfo extends cattura.plugins.loader.PluginInfo {
    public PluginInfo(File folder) {
        super(folder);
    }
}
