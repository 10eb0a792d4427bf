// Stand-in for the host: a camera or other video source.
package cattura.agents.configuration.model.vos.capture.legacy;

import com.cattura.share.processor.data_provider.elements.Group;
import com.cattura.share.processor.data_provider.elements.VideoFrame;

import java.io.File;

import lombok.Getter;

public class VideoDeviceVO extends DeviceVO {
    @Getter
    private final int _width, _height;
    private final int _fps;
    @Getter
    private final File _thumbnail;

    public VideoDeviceVO(String name, String pluginID, int width, int height, int fps, File thumbnail) {
        super(name, pluginID);
        _width = width;
        _height = height;
        _fps = fps;
        _thumbnail = thumbnail;
    }

    /** The device's configuration: its video frame, whose source id is the device's name. */
    public Group getConfigStructure() {
        return Group.of(getVideoFrame());
    }

    public VideoFrame getVideoFrame() {
        return new VideoFrame().setSize(_width, _height).setFPS(_fps).setSourceID(getName());
    }
}
