/*
 * Turns a capture request's processing graph into a Preview group with one source per distinct
 * encode. Writer nodes come first and video-consuming integration nodes after, each sorted by node
 * id. For each of them, the parents that produce audio or video are found, and encodes sharing an
 * audio/video pair are dropped. Every remaining encode gets a stream ID from its source ID, a size
 * capped by the table limits, an attached frame-saving node for still images, and an eagerly built
 * stream configuration. The source whose ID equals the media package ID becomes the default.
 */
package cattura.web.live_preview.builders;

import cattura.agents.configuration.model.vos.capture.CaptureRequest;
import cattura.agents.configuration.model.vos.capture.legacy.DeviceVO;
import cattura.agents.configuration.model.vos.capture.legacy.VideoDeviceVO;
import cattura.utils.media.vos.image.ImageUtilities;
import cattura.utils.settings.Settings;
import cattura.utils.string.StringUtilities;
import cattura.web.live_preview.vos.LivePreviewStream;
import cattura.web.live_preview.vos.Preview;

import com.cattura.agents.bridge.model.GraphBuilder;
import com.cattura.agents.bridge.model.MediaProcessingModule;
import com.cattura.share.processor.Processor;
import com.cattura.share.processor.data_provider.Element;
import com.cattura.share.processor.data_provider.elements.Group;
import com.cattura.share.processor.data_provider.elements.VideoFrame;
import com.google.common.base.Splitter;
import com.google.common.base.Strings;
import com.google.common.base.Suppliers;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.ImmutableMap;
import com.google.common.collect.ImmutableSortedMap;
import com.google.common.collect.Lists;
import com.google.common.collect.Sets;
import com.google.common.collect.Streams;
import com.google.common.util.concurrent.ThreadFactoryBuilder;

import java.awt.Dimension;
import java.io.File;
import java.time.Duration;
import java.time.temporal.ChronoUnit;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;
import java.util.concurrent.atomic.AtomicReference;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.stream.Collectors;

import jodd.io.FileNameUtil;

import lombok.Data;

public class RecordingPreviewBuilder {
    private static final Logger LOGGER = Logger.getLogger(RecordingPreviewBuilder.class.getName());
    /**
     * Used to parse tags in the encode
     */
    private static final Splitter TAG_SPLITTER = Splitter.on(',').trimResults().omitEmptyStrings();
    /**
     * Bounding box for the still images written by the nodes that attachImage adds.
     */
    private static final Dimension IMAGE_BOUNDARY = new Dimension(800, 600);

    /**
     * Passed to attached image nodes in milliseconds; null or zero leaves the setting out of their
     * configuration.
     */
    private Duration _saveThumbnailInterval = Duration.of(1, ChronoUnit.SECONDS);
    /**
     * May be set to null through the setter; getDisplayNameForSource then skips the alias lookup.
     */
    private Settings _userSettings = new Settings.Default();
    private List<VideoDeviceVO> _videoDevices = Collections.emptyList();
    private MediaProcessingModule _mediaProcessingModule;

    /**
     * Keyed by a minimum number of encodes and iterated from the largest key down, so
     * findMaximumForEncodes returns the entry for the largest key not above the encode count. With
     * only key 0, every preview is capped at 960x540.
     */
    private static final Map<Integer, Dimension> MAXIMUM_RESOLUTIONS = ImmutableSortedMap.<Integer, Dimension>reverseOrder()
            .put(0, new Dimension(960, 540))
            .build();
    /**
     * Same lookup as MAXIMUM_RESOLUTIONS; with its single key 0, every stream configuration gets
     * 20 fps.
     */
    private static final Map<Integer, Integer> MAXIMUM_FPS = ImmutableSortedMap.<Integer, Integer>reverseOrder()
            .put(0, 20)
            .build();

    private static final class Keys {
        public static final String ID = "id";
        /**
         * The tag key for the comma-separated tags protocol
         */
        public static final String TAGS = "tags";
        /**
         * PRIMARY and SOURCE carry the trailing colon because they are matched as prefixes of
         * output IDs and tags.
         */
        public static final String PRIMARY = "primary" + ":";
        public static final String SECONDARY = "secondary";
        public static final String SOURCE = "source" + ":";
        public static final String VIDEO = "video";
        public static final String MEDIA_CANVAS = "mediacanvas";
    }

    public RecordingPreviewBuilder setUserSettings(Settings userSettings) {
        _userSettings = userSettings;

        return this;
    }

    public RecordingPreviewBuilder setVideoDevices(Iterable<VideoDeviceVO> videoDevices) {
        // The list is copied, so later changes to the caller's iterable don't affect name lookups.
        _videoDevices = ImmutableList.copyOf(videoDevices);

        return this;
    }

    public RecordingPreviewBuilder setMediaProcessingModule(MediaProcessingModule mediaProcessingModule) {
        _mediaProcessingModule = mediaProcessingModule;

        return this;
    }

    public RecordingPreviewBuilder setSaveImageInterval(Duration saveImageInterval) {
        _saveThumbnailInterval = saveImageInterval;

        return this;
    }

    public Preview buildPreviewForRecording(CaptureRequest request, GraphBuilder.Graph graph) throws TimeoutException, InterruptedException, ExecutionException {
        String graphID = request.getMediaPackageID();
        // Each parent check in findRecordingNodesForWriter waits at most this long; a slow check
        // ends the build with TimeoutException.
        Duration timeout = Duration.of(30, ChronoUnit.SECONDS);
        // Daemon threads don't keep the JVM alive if a check hangs; the thread name carries the
        // sanitized request title.
        final ExecutorService executor = Executors.newSingleThreadExecutor(new ThreadFactoryBuilder()
                .setNameFormat("LiveDevicePreviewPlugin executor thread %d for CaptureSession \"" + StringUtilities.createSafeID(request.getTitle()) + "\"")
                .setDaemon(true)
                .build());

        Preview group = new Preview(graphID);
        List<RecordingEncodingNodes> allRelatives;
        try {
            // All encodes are resolved before any image node is attached below, so the node
            // selection sees only the graph as it was passed in.
            allRelatives = getRecordingEncodingNodes(graph, timeout, executor);
        } finally {
            // The executor is only needed while resolving the encoding nodes
            executor.shutdown();
        }

        // Both limits are picked once from the total encode count and apply to every source.
        Dimension maxResolution = findMaximumForEncodes(allRelatives, MAXIMUM_RESOLUTIONS);
        int maxFps = findMaximumForEncodes(allRelatives, MAXIMUM_FPS);

        for (RecordingEncodingNodes relatives : allRelatives) {
            GraphBuilder.Graph.Node videoInput = relatives.getVideoInput();
            GraphBuilder.Graph.Node audioInput = relatives.getAudioInput();

            // Produce screen stream ID
            String streamID = graphID;
            String streamTitle = request.getTitle();
            // Find source ID
            String sourceID = getSourceIdForEncode(relatives).orElse(null);
            // Example: graph "mp1" with source "cam1" gives "mp1-" plus the safe form of "cam1";
            // without a source ID the stream ID is the bare graph ID and the request title is the
            // label.
            if (sourceID != null) {
                streamID = graphID + "-" + StringUtilities.createSafeID(sourceID);
                streamTitle = getDisplayNameForSource(sourceID);
            }

            // Skips an encode whose stream ID is already in the group, e.g. a second encode
            // without any source ID, which maps to the graph ID again.
            if (group.getStreamByID(streamID).isPresent()) {
                LOGGER.log(Level.INFO, "Preview stream configuration with ID [{0}] already exists, not creating this one (with audio [{1}] and video [{2}])", new Object[]{streamID, audioInput, videoInput});
                continue;
            }

            // Needed for saving thumbnails
            GraphBuilder.Graph.Node staticImageNode;
            // Copied so that setSize below changes only this stream's size, while maxResolution
            // stays the boundary for later iterations.
            Dimension resolution = new Dimension(maxResolution);

            Optional<VideoFrame> videoFrame = getVideoFrameForEncode(relatives);
            // With no VideoFrame the stream keeps the full cap.
            videoFrame.ifPresent(frame -> resolution.setSize(ImageUtilities.ensureEvenDimension(
                    ImageUtilities.scaleDimensionWithinBoundary(new Dimension(frame.getWidth(), frame.getHeight()), maxResolution))));
            // Attach static image node for still preview
            staticImageNode = attachImage(graph, videoInput, resolution, sourceID, getOutputIdForEncode(relatives).orElse(null));

            // The thumbnail path comes from an existing thumbnail node under the video input, and
            // the still image path from the node just attached; missing ones become null. The
            // configuration is built now, and the same instance is handed out on every request.
            Preview.Source stream = new Preview.Source(
                    streamID, streamTitle, resolution,
                    getFilePathForImageNode(relatives.getThumbnailer()).orElse(null),
                    getFilePathForImageNode(staticImageNode).orElse(null),
                    null, Suppliers.ofInstance(new LivePreviewStream.Configuration(graph, audioInput, videoInput, maxFps)),
                    videoInput != null, audioInput != null
            );
            group.addSource(stream);

            // Only a source without a source ID has this ID, so that source becomes the default;
            // when every encode has a source ID, no default is set here.
            if (graphID.equals(stream.getId())) {
                group.setDefaultSource(stream);
            }
        }

        return group;
    }

    /**
     * Example: "mediacanvas" gives "Media Canvas". A video device whose name equals id gives the
     * user setting "<sanitizedID>-alias" when it is non-empty, else the device's pretty name.
     * Anything else gives "Unknown Device".
     */
    private String getDisplayNameForSource(String id) {
        if (id.equals(Keys.MEDIA_CANVAS)) {
            return "Media Canvas";
        }

        DeviceVO device = _videoDevices.stream().filter(videoDeviceVO -> videoDeviceVO.getName().equals(id)).findAny().orElse(null);
        if (device != null) {
            String alias = (_userSettings != null) ? _userSettings.getString(device.getSanitizedID() + "-alias").orElse("") : "";
            return !Strings.isNullOrEmpty(alias) ? alias : device.getPrettyName();
        }

        return "Unknown Device";
    }

    /**
     * True only when the node's plugin declares the type among its output interests and the node
     * itself offers an output of that type; it runs on the executor thread.
     */
    private boolean nodeIsInputOfType(GraphBuilder.Graph.Node node, Element.TYPE type) {
        MediaProcessingModule.Plugin plugin = _mediaProcessingModule.getPlugin(node.pluginID());
        if (!plugin.getOutputInterests().contains(type.name())) {
            return false;
        }

        return node.output(type).isPresent();
    }

    private GraphBuilder.Graph.Node attachImage(GraphBuilder.Graph graph, GraphBuilder.Graph.Node videoInput,
                                                Dimension resolution, String sourceId, String outputId) {
        // A null resolution falls back to the full boundary.
        Dimension imageSize = Optional.ofNullable(resolution)
                .map(dimension -> ImageUtilities.scaleDimensionWithinBoundary(dimension, IMAGE_BOUNDARY))
                .orElse(IMAGE_BOUNDARY);

        // Example: output ID "out1" gives "image:out1"; with no output ID but source "cam1" it
        // gives "image:cam1"; with neither it stays "image". The same ID, made safe, names the PNG
        // file.
        String imageId = "image";
        if (outputId != null) {
            imageId += ":" + outputId;
        } else if (sourceId != null) {
            imageId += ":" + sourceId;
        }

        ImmutableMap.Builder<String, Object> configBuilder = ImmutableMap.<String, Object>builder()
                .put("id", imageId)
                .put("preferredWidth", imageSize.width)
                .put("preferredHeight", imageSize.height)
                .put("filename", StringUtilities.createSafeID(imageId))
                .put("extension", "png");
        if (_saveThumbnailInterval != null && !_saveThumbnailInterval.isZero()) {
            // With the default one-second interval this is 1000.
            configBuilder.put("saveThumbnailInterval", _saveThumbnailInterval.toMillis());
        }

        // Linked under the video input so the new node receives its frames.
        return graph.add("com.cattura.agent.plugin.save_frame.SaveFramePlugin")
                .linkParents(videoInput)
                .configure(configBuilder.build());
    }

    /**
     * Pairs are keyed as audio node id, "-", video node id, with -1 for a missing side, e.g.
     * "-1-7" for video node 7 alone. Writers are processed before streamers, so a writer keeps a
     * pair that a streamer also uses.
     */
    private List<RecordingEncodingNodes> getRecordingEncodingNodes(GraphBuilder.Graph graph, Duration timeout, ExecutorService executor) throws TimeoutException, InterruptedException, ExecutionException {
        List<RecordingEncodingNodes> relatives = Lists.newArrayList();
        Set<String> addedStreamParents = Sets.newHashSet();

        for (GraphBuilder.Graph.Node writerNode : Streams.concat(
                graph.selectNodesByType(Processor.TYPE.WRITE)
                        .stream().sorted((first, second) -> Integer.compare(first.id(), second.id())),
                graph.selectNodes(this::isStreamerNode).stream()
                        .sorted((first, second) -> Integer.compare(first.id(), second.id())))
                .collect(Collectors.toList())) {

            // Parse node
            Optional<RecordingEncodingNodes> oRecordingNodes = findRecordingNodesForWriter(writerNode, timeout, executor);

            oRecordingNodes.ifPresent(recordingNodes -> {
                String streamParentIds = ((recordingNodes.getAudioInput() == null) ? "-1" : recordingNodes.getAudioInput().id()) + "-"
                        + ((recordingNodes.getVideoInput() == null) ? "-1" : recordingNodes.getVideoInput().id());
                if (addedStreamParents.contains(streamParentIds)) {
                    LOGGER.log(Level.INFO, "Not creating duplicate preview stream for audio node [{0}] + video node [{1}]",
                            new Object[]{recordingNodes.getAudioInput(), recordingNodes.getVideoInput()});
                    return;
                }

                addedStreamParents.add(streamParentIds);
                relatives.add(recordingNodes);
            });
        }

        return relatives;
    }

    /**
     * Returns empty when no parent produces audio or video.
     */
    private Optional<RecordingEncodingNodes> findRecordingNodesForWriter(GraphBuilder.Graph.Node writerNode, Duration timeout, ExecutorService executor) throws TimeoutException, InterruptedException, ExecutionException {
        final AtomicReference<GraphBuilder.Graph.Node> audioInput = new AtomicReference<>();
        final AtomicReference<GraphBuilder.Graph.Node> videoInput = new AtomicReference<>();

        for (GraphBuilder.Graph.Node writerInput : writerNode.parents()) {
            // Each check is submitted and awaited before the next, so the single thread runs them
            // one at a time. A parent that outputs both types fills both, and when several parents
            // match a type, the last one wins. The atomic references carry results back from the
            // executor thread.
            executor.submit(() -> {
                if (nodeIsInputOfType(writerInput, Element.TYPE.AUDIO_FORMAT)) {
                    audioInput.set(writerInput);
                }

                if (nodeIsInputOfType(writerInput, Element.TYPE.VIDEO_FRAME)) {
                    videoInput.set(writerInput);
                }
            }).get(timeout.toMillis(), TimeUnit.MILLISECONDS);
        }

        if ((audioInput.get() == null) && (videoInput.get() == null)) {
            LOGGER.log(Level.INFO, "Refusing to create stream for null audio and video input.");
            return Optional.empty();
        }

        GraphBuilder.Graph.Node thumbnailer = null;
        if (videoInput.get() != null) {
            // Existing frame-saving nodes whose file base name is "thumbnail" or starts with
            // "thumbnail-" count as the thumbnailer; if several match, the last one is kept.
            for (GraphBuilder.Graph.Node child : videoInput.get().children("com.cattura.agent.plugin.save_frame.SaveFramePlugin")) {
                String fileName = getFilePathForImageNode(child).map(File::getName).map(FileNameUtil::getBaseName).orElse("");
                if (fileName.equals("thumbnail") || fileName.startsWith("thumbnail" + "-")) {
                    thumbnailer = child;
                }
            }
        }

        return Optional.of(new RecordingEncodingNodes(audioInput.get(), videoInput.get(), writerNode, thumbnailer, null));
    }

    /**
     * Relies on the map's iteration order and throws when no key is at or below the encode count.
     */
    private <T> T findMaximumForEncodes(Collection<RecordingEncodingNodes> encodes, Map<Integer, T> maximumValues) {
        for (Map.Entry<Integer, T> entry : maximumValues.entrySet()) {
            if (encodes.size() >= entry.getKey()) {
                return entry.getValue();
            }
        }

        throw new RuntimeException("possibly malformed defaults map");
    }

    /**
     * Example: filename "thumbnail" and extension "png" give workingDir/thumbnail.png; if either
     * key is missing, the result is empty.
     */
    private Optional<File> getFilePathForImageNode(GraphBuilder.Graph.Node node) {
        if (node == null) {
            return Optional.empty();
        }

        String extension = (String) node.config().get("extension");
        if (extension == null) {
            return Optional.empty();
        }
        return Optional.ofNullable((String) node.config().get("filename"))
                .map(filename -> new File(node.workingDir(), filename + "." + extension));
    }

    /**
     * Reads the writer's "id" setting; a present key with a null value also yields empty.
     */
    private Optional<String> getOutputIdForEncode(RecordingEncodingNodes encode) {
        Map<String, Object> writerConfig = encode.getWriter().config();
        if (writerConfig.containsKey(Keys.ID)) {
            return Optional.ofNullable((String) writerConfig.get(Keys.ID));
        }

        return Optional.empty();
    }

    /**
     * Retrieves the source of the video frames being written
     *
     * @param encode the tuple containing the node info
     */
    private Optional<String> getSourceIdForEncode(RecordingEncodingNodes encode) {
        String outputID = getOutputIdForEncode(encode).orElse(null);
        String sourceID = null;
        GraphBuilder.Graph.Node writerNode = encode.getWriter();
        GraphBuilder.Graph.Node videoInput = encode.getVideoInput();
        Map<String, Object> writerConfig = writerNode.config();

        // Check for the "id" property
        if (outputID != null) {
            // "source:cam1" yields "cam1", any "primary:" ID yields none, and any other ID such as
            // "cam2" is itself the source. When an output ID exists, the tags and the device are
            // not consulted.
            if (outputID.startsWith(Keys.SOURCE)) {
                // Grab source ID from the output ID
                sourceID = outputID.substring(Keys.SOURCE.length());
            } else if (!outputID.startsWith(Keys.PRIMARY)) {
                // Custom stream, the output ID is the source ID
                sourceID = outputID;
            }
        } else if (writerConfig.containsKey(Keys.TAGS)) {
            String tagString = (String) writerConfig.get(Keys.TAGS);

            if (tagString != null) {
                // Example: "secondary, source:cam3" splits into two tags and yields "cam3".
                // Without a "secondary" tag no source is taken, and with several source tags the
                // last one wins.
                List<String> tags = TAG_SPLITTER.splitToList(tagString);

                // Grab source ID from preview tag
                if (tags.contains(Keys.SECONDARY)) {
                    for (String tag : tags) {
                        if (tag.startsWith(Keys.SOURCE)) {
                            sourceID = tag.substring(Keys.SOURCE.length());
                        }
                    }
                }
            }
        } else if (videoInput != null && videoInput.config().containsKey("device")) {
            // Falls back to the source ID carried by a VideoFrame inside a Group device
            // configuration.
            Object device = videoInput.config().get("device");
            // Grab source ID from video
            if (device instanceof Group) {
                Group deviceGroup = ((Group) device);
                VideoFrame video = deviceGroup.getElementOfType(VideoFrame.class).orElse(null);
                if (video != null) {
                    sourceID = video.getSourceID();
                }
            }
        }

        return Optional.ofNullable(sourceID);
    }

    private Optional<VideoFrame> getVideoFrameForEncode(RecordingEncodingNodes encode) {
        Map<String, Object> writerConfig = encode.getWriter().config();
        // Try to grab the video frame from the writer's video configuration
        if (writerConfig.containsKey(Keys.VIDEO)) {
            Object videoConfig = writerConfig.get(Keys.VIDEO);
            if (videoConfig instanceof VideoFrame) {
                return Optional.of((VideoFrame) videoConfig);
            }
        }

        // Try to grab the video frame from the device configuration
        GraphBuilder.Graph.Node videoInput = encode.getVideoInput();
        if (videoInput != null && videoInput.config().containsKey("device")) {
            Object device = videoInput.config().get("device");
            if (device instanceof Group) {
                Group deviceGroup = ((Group) device);
                return deviceGroup.getElementOfType(VideoFrame.class);
            }
        }

        return Optional.empty();
    }

    /**
     * Streamer nodes are integration nodes whose plugin consumes video frames; they are collected
     * as encodes just like writers.
     */
    private boolean isStreamerNode(GraphBuilder.Graph.Node node) {
        Processor.TYPE processorType = node.type();
        if (processorType != Processor.TYPE.INTEGRATION) {
            return false;
        }

        MediaProcessingModule.Plugin videoOutputPlugin = _mediaProcessingModule.getPlugin(node.pluginID());
        return videoOutputPlugin.getInputInterests().contains(Element.TYPE.VIDEO_FRAME.name());
    }

    /**
     * Holds the nodes of one encode; Lombok generates the constructor and the getters used above.
     */
    @Data
    private static class RecordingEncodingNodes {
        private final GraphBuilder.Graph.Node _audioInput;
        private final GraphBuilder.Graph.Node _videoInput;
        private final GraphBuilder.Graph.Node _writer;
        private final GraphBuilder.Graph.Node _thumbnailer;
        private final GraphBuilder.Graph.Node _staticImageNode;
    }
}
