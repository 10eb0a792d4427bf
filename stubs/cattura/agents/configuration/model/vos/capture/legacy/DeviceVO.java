// Stand-in for the host: a capture device.
package cattura.agents.configuration.model.vos.capture.legacy;

import cattura.utils.string.StringUtilities;

import lombok.AccessLevel;
import lombok.Getter;
import lombok.RequiredArgsConstructor;

@Getter
@RequiredArgsConstructor(access = AccessLevel.PROTECTED)
public abstract class DeviceVO {
    private final String _name;
    /** The engine plugin that captures from the device. */
    private final String _pluginID;

    public String getSanitizedID() {
        return StringUtilities.createSafeID(_name);
    }

    public String getPrettyName() {
        return _name;
    }
}
