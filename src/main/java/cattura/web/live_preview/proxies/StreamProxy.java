package cattura.web.live_preview.proxies;

import cattura.agents.configuration.model.proxies.capture.CaptureStateProxy;
import cattura.utils.concurrent.vos.Runner;
import cattura.utils.string.StringUtilities;
import cattura.web.live_preview.LivePreviewPlugin;
import cattura.web.live_preview.helpers.FileSystemWatcher;
import cattura.web.live_preview.helpers.RTMPHelper;
import cattura.web.live_preview.vos.LivePreviewStream;
import cattura.web.live_preview.vos.Preview;

import com.cattura.agents.bridge.model.GraphBuilder;
import com.cattura.agents.bridge.model.MediaProcessingModule;
import com.cattura.share.processor.data_provider.elements.AudioFormat;
import com.cattura.share.processor.data_provider.elements.VideoFrame;
import com.google.common.cache.Cache;
import com.google.common.cache.CacheBuilder;
import com.google.common.collect.Sets;
import com.google.common.util.concurrent.ThreadFactoryBuilder;

import java.io.File;
import java.io.IOException;
import java.time.Duration;
import java.time.Instant;
import java.time.temporal.ChronoUnit;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.stream.Collectors;

import org.puremvc.java.multicore.patterns.proxy.Proxy;

public class StreamProxy extends Proxy {

    public final static String NAME = StreamProxy.class.getSimpleName();

    private final static Logger LOGGER = Logger.getLogger(NAME);

    /** Extension of DASH manifest files */
    public static final String DASH_MANIFEST_EXTENSION = "mpd";

    /** The maximum length for a stream name */
    private final static int MAX_CWS_ID_LENGTH = 75;

    /**
     * All active LivePreviewStreams, by Preview Source ID
     */
    private final Cache<String, LivePreviewStream> _streams;

    private final RTMPHelper _rtmpHelper;

    /** The directory to and from which DASH fragments are saved/read */
    private final File _dashDirectory;

    /**
     * Runner responsible for handling FileSystem events
     */
    private final Runner _fileSystemWatcherRunner =
        new Runner.Atomic("LivePreviewSessionProxy file system watcher", true);

    /** Watcher used to detect when a DASH manifest has been written to the {@link #_dashDirectory} */
    private FileSystemWatcher _fileSystemWatcher;

    /** Scheduled task that will check for stale preview streams and reap them at the plugin's reaper interval */
    private final ScheduledExecutorService _inactivePreviewReaper;

    /** CONSTRUCTORS */

    public StreamProxy(LivePreviewPlugin plugin, RTMPHelper rtmpHelper, boolean enablePreviewReaper) {
        super(NAME, null);
        this._inactivePreviewReaper = Executors.newSingleThreadScheduledExecutor();
        this._streams = CacheBuilder.newBuilder().build();
        this._rtmpHelper = rtmpHelper;
        this._dashDirectory = plugin.getDASHFragmentDirectory();

        try {
            this._fileSystemWatcher = new FileSystemWatcher(this._dashDirectory);
            this._fileSystemWatcherRunner.register(this._fileSystemWatcher);
            this._fileSystemWatcherRunner.requestStartup();
        } catch (IOException exception) {
            // The proxy cannot work without watching the DASH directory, so construction fails
            // outright.
            throw new RuntimeException(String.format("Unable to initialize FileSystemWatcher for directory %s. CaptureCast probably does not have access to this directory.", this._dashDirectory), exception);
        }

        if (enablePreviewReaper) {
            _inactivePreviewReaper.scheduleAtFixedRate(() -> {
                LOGGER.log(Level.FINE, "Preview stream reaper is running");
                // Streams whose last access is older than now minus the stale timeout are closed;
                // with a 30000 ms timeout at time T, anything last touched before T-30000 is
                // reaped.
                findStalePreviewStreamsSinceLastAccess(Instant.now().minus(plugin.getStaleClientTimeoutMillis(), ChronoUnit.MILLIS).toEpochMilli())
                    .forEach((key, value) -> {
                        LOGGER.log(Level.INFO, "Reaping inactive live preview stream for [{0}]", key);
                        closeStreamForPreviewSourceId(key);
                    });
            }, plugin.getReaperIntervalMillis(), plugin.getReaperIntervalMillis(), TimeUnit.MILLISECONDS);
        }
    }

    /** PUBLIC METHODS */

    public File getDASHDirectory() {
        return _dashDirectory;
    }

    public LivePreviewStream openStreamForPreviewSource(Preview.Source source) {
        try {
            // The cache ensures one stream per source ID; builder failures surface as unchecked
            // exceptions.
            return _streams.get(source.getId(),
                () -> buildLivePreviewStreamForSource(source));
        } catch (ExecutionException exception) {
            throw new RuntimeException(exception);
        }
    }

    public void closeStreamForPreviewSource(Preview.Source source) {
        closeStreamForPreviewSourceId(source.getId());
    }

    /** PRIVATE METHODS */

    private void closeStreamForPreviewSourceId(String sourceId) {
        Optional.ofNullable(
            _streams.getIfPresent(sourceId)
        ).ifPresent(stream -> {
            stopPreviewStream(stream);
            // Invalidation comes after stopping so a new open cannot reuse a stream still being
            // stopped.
            _streams.invalidate(sourceId);
        });
    }

    private LivePreviewStream buildLivePreviewStreamForSource(
        Preview.Source source
    ) throws TimeoutException, InterruptedException, ExecutionException {
        // One 30-second limit applies separately to graph attachment, capture start and manifest
        // appearance, so a build can take up to about 90 seconds.
        Duration timeout = Duration.of(30, ChronoUnit.SECONDS);

        // A new executor is created per build and shut down once its one task is submitted, so its
        // daemon thread ends with that task.
        ExecutorService executor = Executors.newSingleThreadExecutor(new ThreadFactoryBuilder()
            .setNameFormat("LiveDevicePreviewPlugin executor thread %d for Source \""
                + StringUtilities.createSafeID(source.getTitle()) + "\"")
            .setDaemon(true)
            .build());

        LivePreviewStream.Configuration configuration = source.getConfiguration().get();

        GraphBuilder.Graph graph = configuration.getGraph();
        GraphBuilder.Graph.Node videoInput = configuration.getVideoInput();
        GraphBuilder.Graph.Node audioInput = configuration.getAudioInput();
        // The nanoTime suffix makes each build's name unique, so the manifest file searched for
        // cannot come from an earlier stream of the same source.
        String truncatedStreamId = createTruncatedStreamID(source.getId(), null);


        Set<GraphBuilder.Graph.Node> streamNodes = Sets.newHashSet();

        Future<?> attachment = executor.submit(() -> {
            com.google.common.base.Optional<GraphBuilder.Graph.Node> videoStream = _rtmpHelper.attachStream(
                    graph,
                    truncatedStreamId,
                    (videoInput != null) ? new VideoFrame().setWidth(source.getSize().width).setHeight(source.getSize().height).setFPS(configuration.getFps()) : null,
                    (audioInput != null) ? new AudioFormat() : null,
                    videoInput,
                    audioInput);

            // If the helper attached nothing, no nodes are recorded and the stream has nothing to
            // remove on close.
            videoStream.toJavaUtil().ifPresent(streamNodes::add);
        });
        executor.shutdown();
        attachment.get(timeout.toMillis(), TimeUnit.MILLISECONDS);

        MediaProcessingModule.Session streamSession = null;

        /* Start capture of the Graph, if one has not already been started */
        CaptureStateProxy captureStateProxy = (CaptureStateProxy) getFacade().retrieveProxy(CaptureStateProxy.NAME);
        // A capture is started only when none already runs for the graph root; otherwise the
        // session stays null and the stream shares the running capture.
        try {
            if (!captureStateProxy.getCaptureState().getSessionStateForFile(graph.getRoot()).isPresent()) {
                streamSession = graph.startCapture().get(timeout.toMillis(), TimeUnit.MILLISECONDS);
            }

            // Waits for the manifest named after the stream ID to appear in the DASH directory; a
            // TimeoutException fails the whole build.
            source.setDashManifest(
                _fileSystemWatcher.getFutureFile(truncatedStreamId + "." + DASH_MANIFEST_EXTENSION).get(timeout.toMillis(), TimeUnit.MILLISECONDS)
            );
        } catch (TimeoutException | InterruptedException | ExecutionException exception) {
            // A failed build stops what it started, as closing its stream would.
            stopPreviewStream(new LivePreviewStream(source, null, graph, streamSession, streamNodes));
            throw exception;
        }

        return new LivePreviewStream(
                source,
                source.getDashManifest(),
                graph,
                streamSession,
                streamNodes
        );
    }

    private void stopPreviewStream(LivePreviewStream stream) {
        // A stream with its own session stops that session; one attached to an existing
        // capture only removes its added nodes.
        if (stream.getSession() != null) {
            stopPreviewStreamSession(stream);
        } else {
            stopPreviewStreamNodes(stream);
        }
    }

    private void stopPreviewStreamNodes(LivePreviewStream streamVO) {
        streamVO.getNodes()
            .stream()
            .filter(GraphBuilder.Graph.Node::valid)
            .forEach(node -> {
                // The node is signalled to stop before it is unlinked and removed, so it can
                // finish before losing its inputs.
                node.transmitEvent("stop", "stop");
                node.unlinkFrom(node.parents());
                node.remove();
            });
    }

    private void stopPreviewStreamSession(LivePreviewStream streamVO) {
        MediaProcessingModule.Session session = streamVO.getSession();
        // Stop is skipped if the module is no longer running; the wait has no timeout.
        if (session.getCaptureModule().isRunning()) {
            try {
                session.stop().get();
            } catch (InterruptedException exception) {
                sendNotification("HANDLE_EXCEPTION", exception);
            } catch (ExecutionException exception) {
                sendNotification("HANDLE_EXCEPTION", exception);
            }
        }
    }

    /**
     * Creates a stream id truncated to {@value MAX_CWS_ID_LENGTH} characters to be used with CaptureCastServer.
     *
     * <p>
     * If {@code group} is not {@code null}, a numeric suffix beginning at 1 is appended, after the value is
     * truncated, for as long as the ID conflicts with a stream already in the group. A timestamp suffix is always
     * appended to the result.
     *
     * @param streamID ID of the stream to format
     * @param group {@link Preview} whose streams should be checked for conflicts
     * @return Formatted stream ID
     */
    private String createTruncatedStreamID(String streamID, Preview group) {
        String truncatedStreamID = streamID;

        /* Truncate result */
        if (truncatedStreamID.length() > MAX_CWS_ID_LENGTH)
            truncatedStreamID = truncatedStreamID.substring(0, MAX_CWS_ID_LENGTH);

        if (group != null) {
            /* Append numeric offset while the stream name conflicts with an existing stream */
            String originalCWSNodeID = truncatedStreamID;
            int i = 1;
            while (group.getStreamByID(truncatedStreamID).isPresent())
                truncatedStreamID = originalCWSNodeID + "-" + (i++);
        }

        // The suffix guarantees uniqueness across calls even for identical IDs, at the cost of
        // making the final name longer than the 75-character limit.
        return truncatedStreamID + "-" + System.nanoTime();
    }

    private Map<String, LivePreviewStream> findStalePreviewStreamsSinceLastAccess(long timestamp) {
        return _streams
            .asMap()
            .entrySet()
            .stream()
            .filter(entry -> entry.getValue() != null)
            .filter(entry -> entry.getValue().getLastAccessMillis() < timestamp)
            .collect(Collectors.toMap(Map.Entry::getKey, Map.Entry::getValue));
    }
}
