// Stand-in for the host: a microphone or other audio source.
package cattura.agents.configuration.model.vos.capture.legacy;

import com.cattura.share.processor.data_provider.elements.AudioFormat;
import com.cattura.share.processor.data_provider.elements.Group;

public class AudioDeviceVO extends DeviceVO {
    public AudioDeviceVO(String name, String pluginID) {
        super(name, pluginID);
    }

    public Group createConfiguration() {
        return Group.of(new AudioFormat());
    }
}
