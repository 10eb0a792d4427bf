/*
 * Each test builds a fresh capture graph in a temporary folder, with two test-pattern cameras and
 * a tone microphone. It then adds recording writers and save-frame nodes configured in different
 * ways and checks the sources RecordingPreviewBuilder derives for the request mp1 titled Lecture.
 * The expected ids are mp1 for the default source and mp1 plus a hyphen and a name for the others.
 * Titles come from the request, from user alias settings or from device names.
 */
package cattura.web.live_preview.builders;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import cattura.agents.configuration.model.vos.capture.CaptureRequest;
import cattura.agents.configuration.model.vos.capture.legacy.VideoDeviceVO;
import cattura.utils.settings.Settings;
import cattura.web.live_preview.vos.Preview;

import com.cattura.agents.bridge.model.GraphBuilder.Graph;
import com.cattura.agents.bridge.model.GraphBuilder.Graph.Node;
import com.cattura.agents.bridge.model.MediaProcessingModule;

import java.io.File;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** The rules that turn a recording's graph into preview sources, through a graph of the stand-in engine. */
class RecordingPreviewBuilderTest {
    /**
     * The same list feeds both the camera nodes and the builder.
     */
    private static final List<VideoDeviceVO> DEVICES = List.of(
        new VideoDeviceVO("cam1", MediaProcessingModule.TEST_PATTERN_CAMERA, 1920, 1080, 30, null),
        new VideoDeviceVO("cam2", MediaProcessingModule.TEST_PATTERN_CAMERA, 1280, 720, 30, null));

    /**
     * JUnit gives each test its own folder, which is also the root of the graph.
     */
    @TempDir
    File _folder;

    private final MediaProcessingModule _module = new MediaProcessingModule();
    private Graph _graph;
    private Node _camera1, _camera2, _microphone;

    @BeforeEach
    void createGraph() {
        _module.findPlugins();
        // The graph is rooted at the temporary folder, so a save-frame node's file lands there, as
        // the thumbnail check expects.
        _graph = _module.getGraphBuilder().get(_folder);
        _camera1 = camera(DEVICES.get(0));
        _camera2 = camera(DEVICES.get(1));
        _microphone = _graph.add(MediaProcessingModule.TEST_TONE_MICROPHONE).linkParents(0);
    }

    private Node camera(VideoDeviceVO device) {
        // The device group carries a video frame whose source id is the device's name. An untagged
        // writer of this camera is titled by that name.
        return _graph.add(device.getPluginID()).linkParents(0).configure(Map.of("device", device.getConfigStructure()));
    }

    private void writer(Map<String, Object> config, Node... inputs) {
        _graph.add(MediaProcessingModule.RECORDING_WRITER).linkParents(inputs).configure(config);
    }

    /**
     * Each call builds anew from the current graph, so one test can build with different user
     * settings.
     */
    private Preview build(Map<String, String> userSettings) throws Exception {
        return new RecordingPreviewBuilder()
            .setMediaProcessingModule(_module)
            .setVideoDevices(DEVICES)
            .setUserSettings(new Settings.Default(userSettings))
            .buildPreviewForRecording(new CaptureRequest("mp1", "Lecture"), _graph);
    }

    private static Map<String, String> titles(Preview preview) {
        // Collectors.toMap throws on a repeated id, so this also asserts that the source ids are
        // unique.
        return preview.getSources().stream().collect(Collectors.toMap(Preview.Source::getId, Preview.Source::getTitle));
    }

    @Test
    void writerIdsNameTheSources() throws Exception {
        // The primary: prefix marks the default source, which takes the bare id mp1 and the
        // request's title. The value source:cam2 gives the id mp1-cam2.
        writer(Map.of("id", "primary:cam1"), _camera1, _microphone);
        writer(Map.of("id", "source:cam2"), _camera2, _microphone);
        // A save-frame of cam1, named thumbnail-cam1 with the extension png, gives the primary
        // source its thumbnail file.
        _graph.add(MediaProcessingModule.SAVE_FRAME).linkParents(_camera1)
            .configure(Map.of("filename", "thumbnail-cam1", "extension", "png"));

        // The cam2-alias user setting renames the source of cam2 to Audience.
        Preview aliased = build(Map.of("cam2-alias", "Audience"));
        assertEquals(Map.of("mp1", "Lecture", "mp1-cam2", "Audience"), titles(aliased));
        Preview.Source primary = aliased.getDefaultSource();
        assertEquals("mp1", primary.getId());
        assertEquals(new File(_folder, "thumbnail-cam1.png"), primary.getThumbnail());
        assertEquals(960, primary.getSize().width);
        // The microphone also feeds this writer, so the source carries both video and audio.
        assertTrue(primary.getHasVideo() && primary.getHasAudio());

        // Without the alias, the title falls back to the device name.
        assertEquals("cam2", build(Map.of()).getStreamByID("mp1-cam2").get().getTitle());
    }

    @Test
    void tagsAndDevicesNameTheSources() throws Exception {
        // Tags are a comma-separated list. The tag source:X names a source mp1-X, and because X is
        // no device, its title is Unknown Device.
        writer(Map.of("tags", "secondary, source:X"), _camera1);
        writer(Map.of("tags", "source:Y"), _camera2);
        writer(Map.of(), _camera2, _microphone);

        // No writer is tagged primary, yet a source with the bare id and the request's title is
        // expected, and it is the default.
        Preview preview = build(Map.of());
        assertEquals(Map.of("mp1-X", "Unknown Device", "mp1", "Lecture", "mp1-cam2", "cam2"), titles(preview));
        assertEquals("mp1", preview.getDefaultSource().getId());
    }

    @Test
    void writersOfTheSameInputsGiveOneSource() throws Exception {
        writer(Map.of("id", "primary:cam1"), _camera1, _microphone);
        // This writer has the same inputs as the primary writer, so only mp1 is expected and the
        // id copy never appears.
        writer(Map.of("id", "source:copy"), _camera1, _microphone);

        assertEquals(List.of("mp1"), build(Map.of()).getSources().stream().map(Preview.Source::getId).collect(Collectors.toList()));
    }

    @Test
    void streamByIdFallsBackToTheManifestName() {
        Preview.Source source = new Preview.Source("cam1", "Camera", null, null, null, null, null, true, false);
        // The file's base name cam1-42 is the stream name, which getStreamByID accepts as well as
        // the source id.
        source.setDashManifest(new File("/tmp/dash/cam1-42.mpd"));
        Preview preview = new Preview("p").addSource(source);

        assertEquals(source, preview.getStreamByID("cam1").get());
        assertEquals(source, preview.getStreamByID("cam1-42").get());
        // An id that matches neither the source id nor the stream name gives an empty Optional.
        assertFalse(preview.getStreamByID("cam2").isPresent());
    }
}
