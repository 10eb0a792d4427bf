// Stand-in for the host's media engine: it knows a few plugins, of which the save-frame plugin
// writes blank images and the RTMP streamer publishes an ffmpeg test pattern; the other plugins
// only carry data.
package com.cattura.agents.bridge.model;

import com.cattura.share.processor.Processor;
import com.cattura.share.processor.data_provider.Element;
import com.cattura.share.processor.data_provider.elements.Group;
import com.cattura.share.processor.data_provider.elements.VideoFrame;
import com.cattura.share.processor.data_provider.forms.TextElement;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.Lists;

import java.awt.image.BufferedImage;
import java.io.File;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;
import java.util.function.Function;
import java.util.stream.Collectors;

import javax.imageio.ImageIO;

import lombok.AccessLevel;
import lombok.Getter;
import lombok.RequiredArgsConstructor;

public class MediaProcessingModule {
    public static final String TEST_PATTERN_CAMERA = "com.cattura.plugins.test.TestPatternCameraPlugin";
    public static final String TEST_TONE_MICROPHONE = "com.cattura.plugins.test.TestToneMicrophonePlugin";
    public static final String RECORDING_WRITER = "com.cattura.plugins.writer.RecordingWriterPlugin";
    public static final String SAVE_FRAME = "com.cattura.agent.plugin.save_frame.SaveFramePlugin";
    public static final String FPS_THROTTLE = "com.cattura.plugins.video.FPSThrottlePlugin";
    public static final String VIDEO_RESAMPLER = "com.cattura.agent.plugin.xuggler_resampler.XugglerVideoResamplerPlugin";
    public static final String RTMP_STREAMER = "cattura.encoding.rtmp.RTMPStreamingPlugin";

    /** The rate streamed for a video frame that names none. */
    private static final int DEFAULT_FPS = 25;
    private static final int RTMP_PORT = 1935;
    private static final String VIDEO = Element.TYPE.VIDEO_FRAME.name(), AUDIO = Element.TYPE.AUDIO_FORMAT.name();

    private final GraphBuilder _graphBuilder = new GraphBuilder(this);
    private final Map<String, Plugin> _plugins = new ConcurrentHashMap<>();
    private volatile boolean _running = true;

    public GraphBuilder getGraphBuilder() {
        return _graphBuilder;
    }

    /** The plugin of that id, null when unknown. */
    public Plugin getPlugin(String id) {
        return id == null ? null : _plugins.get(id);
    }

    public boolean hasFoundPlugins() {
        return !_plugins.isEmpty();
    }

    public boolean isRunning() {
        return _running;
    }

    /** Makes the engine's plugins known. */
    public void findPlugins() {
        add(new Plugin(TEST_PATTERN_CAMERA, Processor.TYPE.CAPTURE, List.of(), List.of(VIDEO), null));
        add(new Plugin(TEST_TONE_MICROPHONE, Processor.TYPE.CAPTURE, List.of(), List.of(AUDIO), null));
        add(new Plugin(RECORDING_WRITER, Processor.TYPE.WRITE, List.of(VIDEO, AUDIO), List.of(), null));
        add(new Plugin(SAVE_FRAME, Processor.TYPE.PROCESS, List.of(VIDEO), List.of(), MediaProcessingModule::saveFrame));
        add(new Plugin(FPS_THROTTLE, Processor.TYPE.PROCESS, List.of(VIDEO), List.of(VIDEO), null));
        add(new Plugin(VIDEO_RESAMPLER, Processor.TYPE.PROCESS, List.of(VIDEO), List.of(VIDEO), null));
        add(new Plugin(RTMP_STREAMER, Processor.TYPE.INTEGRATION, List.of(VIDEO, AUDIO), List.of(), MediaProcessingModule::streamOverRTMP));
    }

    /** Stops every graph; the engine is down from then on. */
    public void shutdown() {
        _running = false;
        _graphBuilder.stopAll();
    }

    private void add(Plugin plugin) {
        _plugins.put(plugin.getID(), plugin);
    }

    /** Writes a blank image of preferredWidth x preferredHeight to workingDir()/filename.extension. */
    private static AutoCloseable saveFrame(GraphBuilder.Graph.Node node) {
        Map<String, Object> config = node.config();
        String extension = (String) config.get("extension");
        File file = new File(node.workingDir(), config.get("filename") + "." + extension);
        BufferedImage image = new BufferedImage(
            (Integer) config.getOrDefault("preferredWidth", 160), (Integer) config.getOrDefault("preferredHeight", 120),
            BufferedImage.TYPE_INT_RGB);
        try {
            file.getParentFile().mkdirs();
            ImageIO.write(image, extension, file);
        } catch (IOException exception) {
            throw new UncheckedIOException(exception);
        }
        return null;
    }

    /** Runs ffmpeg publishing a test pattern, and a tone when the node has audio, to its RTMP stream. */
    private static AutoCloseable streamOverRTMP(GraphBuilder.Graph.Node node) {
        Map<String, String> stream = ((Group) node.config().get("stream_information")).getElements().stream()
            .map(TextElement.class::cast)
            .collect(Collectors.toMap(TextElement::getID, TextElement::getValue));
        VideoFrame video = (VideoFrame) node.config().get("video");
        boolean audio = node.config().get("audio") != null;
        int fps = (video != null && video.getFPS() > 0) ? video.getFPS() : DEFAULT_FPS;

        List<String> command = Lists.newArrayList("ffmpeg", "-nostdin", "-hide_banner", "-loglevel", "error", "-re");
        if (video != null) {
            command.addAll(List.of("-f", "lavfi", "-i",
                "testsrc=size=" + video.getWidth() + "x" + video.getHeight() + ":rate=" + fps));
        }
        if (audio) {
            command.addAll(List.of("-f", "lavfi", "-i", "sine=frequency=440:sample_rate=44100"));
        }
        if (video != null) {
            command.addAll(List.of("-c:v", "libx264", "-preset", "ultrafast", "-tune", "zerolatency",
                "-pix_fmt", "yuv420p", "-g", String.valueOf(fps)));
        }
        if (audio) {
            command.addAll(List.of("-c:a", "aac", "-b:a", "64k"));
        }
        command.addAll(List.of("-f", "flv", "rtmp://" + stream.get("host") + ":" + RTMP_PORT + "/"
            + stream.get("app_name") + "/" + stream.get("stream_name_or_key")));
        try {
            Process process = new ProcessBuilder(command)
                .redirectOutput(ProcessBuilder.Redirect.DISCARD)
                .redirectError(ProcessBuilder.Redirect.INHERIT)
                .start();
            return () -> {
                process.destroy();
                process.waitFor(5, TimeUnit.SECONDS);
            };
        } catch (IOException exception) {
            throw new UncheckedIOException(exception);
        }
    }

    public static class Plugin {
        private final String _id;
        private final Processor.TYPE _type;
        private final List<String> _inputInterests, _outputInterests;
        private final Function<GraphBuilder.Graph.Node, AutoCloseable> _runner;

        Plugin(String id, Processor.TYPE type, List<String> inputInterests, List<String> outputInterests,
               Function<GraphBuilder.Graph.Node, AutoCloseable> runner) {
            _id = id;
            _type = type;
            _inputInterests = ImmutableList.copyOf(inputInterests);
            _outputInterests = ImmutableList.copyOf(outputInterests);
            _runner = runner;
        }

        public String getID() {
            return _id;
        }

        /** Element.TYPE names of what the plugin takes in. */
        public List<String> getInputInterests() {
            return _inputInterests;
        }

        /** Element.TYPE names of what the plugin gives out. */
        public List<String> getOutputInterests() {
            return _outputInterests;
        }

        Processor.TYPE getType() {
            return _type;
        }

        /** Starts the plugin's work for the node; what it returns ends that work. */
        AutoCloseable run(GraphBuilder.Graph.Node node) {
            AutoCloseable running = (_runner == null) ? null : _runner.apply(node);
            return (running == null) ? () -> {} : running;
        }
    }

    @Getter
    @RequiredArgsConstructor(access = AccessLevel.PACKAGE)
    public static class Session {
        private final MediaProcessingModule _captureModule;
        private final GraphBuilder.Graph _graph;

        /** Stops every node of the session's graph. */
        public Future<?> stop() {
            _graph.stopCapture();
            return CompletableFuture.completedFuture(null);
        }
    }
}
