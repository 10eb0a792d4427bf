// Stand-in for the host: a capture device.
package cattura.agents.configuration.model.vos.capture.legacy;

import cattura.utils.string.StringUtilities;

public abstract class DeviceVO {
    private final String _name;
    private final String _pluginID;

    protected DeviceVO(String name, String pluginID) {
        _name = name;
        _pluginID = pluginID;
    }

    public String getName() {
        return _name;
    }

    public String getSanitizedID() {
        return StringUtilities.createSafeID(_name);
    }

    public String getPrettyName() {
        return _name;
    }

    /** The engine plugin that captures from the device. */
    public String getPluginID() {
        return _pluginID;
    }
}
