/*
 * Builds a live Preview for one capture device. buildPreviewForDevice picks the preview size and,
 * for video devices, a VideoFrame of that size. It then registers a source whose stream
 * configuration is produced on demand by createStreamConfiguration. That method fetches the graph
 * stored under the session path and the device ID, adds the device's plugin as a node and wraps it
 * with the frame rate. Both setters must be called before building, since the fields are used
 * without checks.
 */
package cattura.web.live_preview.builders;

import cattura.agents.configuration.model.vos.capture.legacy.AudioDeviceVO;
import cattura.agents.configuration.model.vos.capture.legacy.DeviceVO;
import cattura.agents.configuration.model.vos.capture.legacy.VideoDeviceVO;
import cattura.utils.media.vos.image.ImageUtilities;
import cattura.web.live_preview.vos.LivePreviewStream;
import cattura.web.live_preview.vos.Preview;

import com.cattura.agents.bridge.model.GraphBuilder;
import com.cattura.agents.bridge.model.MediaProcessingModule;
import com.cattura.share.processor.data_provider.elements.VideoFrame;
import com.google.common.collect.ImmutableMap;

import java.awt.Dimension;
import java.io.File;

public class DevicePreviewBuilder {
    private MediaProcessingModule _mediaProcessingModule;
    private File _sessionPath;

    /**
     * Upper bound for video device previews; each device's own size is scaled to fit inside it.
     */
    private static final Dimension MAX_RESOLUTION = new Dimension(1280, 720);

    public DevicePreviewBuilder setMediaProcessingModule(MediaProcessingModule mediaProcessingModule) {
        _mediaProcessingModule = mediaProcessingModule;

        return this;
    }

    public DevicePreviewBuilder setSessionPath(File sessionPath) {
        _sessionPath = sessionPath;

        return this;
    }

    public Preview buildPreviewForDevice(DeviceVO device) {
        // The graph is keyed by a path under the session directory named after the device's
        // sanitized ID, the same path createStreamConfiguration uses.
        GraphBuilder.Graph graph = _mediaProcessingModule.getGraphBuilder().get(new File(_sessionPath, device.getSanitizedID()));
        graph.make();

        // Fallback size for devices that are not VideoDeviceVO; video devices overwrite it below.
        Dimension resolution = new Dimension(640, 480);
        File imagePath;
        VideoFrame videoFrame;

        if (device instanceof VideoDeviceVO) {
            VideoDeviceVO videoDevice = (VideoDeviceVO) device;
            imagePath = videoDevice.getThumbnail();
            // The device's reported width and height are shrunk to fit MAX_RESOLUTION and then
            // forced to even values before being copied into resolution.
            resolution.setSize(ImageUtilities.ensureEvenDimension(ImageUtilities.scaleDimensionWithinBoundary(new Dimension(videoDevice.getWidth(), videoDevice.getHeight()), MAX_RESOLUTION)));
            videoFrame = new VideoFrame().setSize(resolution.width, resolution.height);
        } else {
            imagePath = null;
            videoFrame = null;
        }

        String id = device.getSanitizedID();
        Preview preview = new Preview(id);
        // The supplier defers createStreamConfiguration until a stream is requested, and each call
        // adds another plugin node. The two flags mark video and audio as in
        // RecordingPreviewBuilder, so a video device gets only the video flag and every other
        // device only the audio flag.
        preview.setDefaultSource(new Preview.Source(id, device.getPrettyName(), resolution,
                imagePath, imagePath,
                null, () -> createStreamConfiguration(device, videoFrame),
                videoFrame != null, videoFrame == null));

        return preview;
    }

    private LivePreviewStream.Configuration createStreamConfiguration(DeviceVO device, VideoFrame videoFrame) {
        GraphBuilder.Graph graph = _mediaProcessingModule.getGraphBuilder().get(new File(_sessionPath, device.getSanitizedID()));
        graph.make();

        GraphBuilder.Graph.Node videoNode = null;
        GraphBuilder.Graph.Node audioNode = null;
        // videoFrame is non-null only for a VideoDeviceVO, so the else branch handles every other
        // device as an AudioDeviceVO.
        if (videoFrame != null) {
            VideoDeviceVO videoDevice = (VideoDeviceVO) device;
            videoNode = graph.add(videoDevice.getPluginID())
                    .linkParents(0)
                    .configure(ImmutableMap.<String, Object>builder()
                            .put("device", videoDevice.getConfigStructure())
                            .build());
        } else {
            AudioDeviceVO audioDevice = (AudioDeviceVO) device;
            audioNode = graph.add(audioDevice.getPluginID())
                    .linkParents(0)
                    .configure(ImmutableMap.<String, Object>builder()
                            .put("device", audioDevice.createConfiguration())
                            .build());
        }

        // -1 stands in as the frame rate when there is no video frame.
        return new LivePreviewStream.Configuration(graph, audioNode, videoNode, videoFrame != null ? videoFrame.getFPS() : -1);
    }
}
