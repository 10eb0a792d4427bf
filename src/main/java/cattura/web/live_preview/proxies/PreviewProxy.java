package cattura.web.live_preview.proxies;

import cattura.agents.configuration.model.proxies.EnvironmentProxy;
import cattura.agents.configuration.model.proxies.SettingsProxy;
import cattura.agents.configuration.model.proxies.capture.CaptureStateProxy;
import cattura.agents.configuration.model.proxies.capture.DeviceProxy;
import cattura.agents.configuration.model.proxies.capture.MediaProcessingProxy;
import cattura.agents.configuration.model.vos.capture.CaptureRequest;
import cattura.agents.configuration.model.vos.capture.legacy.DeviceVO;
import cattura.agents.configuration.model.vos.events.internal.DevicesDetectedEvent;
import cattura.web.live_preview.builders.DevicePreviewBuilder;
import cattura.web.live_preview.builders.RecordingPreviewBuilder;
import cattura.web.live_preview.vos.Preview;

import com.cattura.agents.bridge.model.GraphBuilder;
import com.cattura.share.processor.Processor;
import com.google.common.base.Preconditions;
import com.google.common.cache.Cache;
import com.google.common.cache.CacheBuilder;
import com.google.common.collect.Streams;

import java.awt.Dimension;
import java.io.File;
import java.util.List;
import java.util.Optional;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.TimeoutException;
import java.util.function.Predicate;
import java.util.stream.Collectors;

import org.puremvc.java.multicore.patterns.proxy.Proxy;

/**
 * Provides functionality for Preview generation of {@link DeviceVO} instances
 */
public class PreviewProxy extends Proxy {

    /** Name of the proxy in the PureMVC Facade */
    public final static String NAME = PreviewProxy.class.getSimpleName();

    /** Dimensions of a standardized preview thumbnail */
    public final static Dimension THUMBNAIL_SIZE = new Dimension(150,115);

    /** Cache of active recording Previews, by MediaPackage ID, that generates missing values on demand */
    private final Cache<String, Preview> _recordingPreviews;

    /** Cache of active device Previews, by DEVICE ID, that generates missing values on demand */
    private final Cache<String, Preview> _devicePreviews;

    /** Builds Previews for Devices */
    private final DevicePreviewBuilder _devicePreviewBuilder;

    /** Builds Previews for recordings */
    private final RecordingPreviewBuilder _recordingPreviewBuilder;

    /** Puremvc 'register' event */
    @Override
    public void onRegister() {
        // Previews are built eagerly for every device known at registration; a build failure here
        // propagates out of registration.
        DeviceProxy deviceProxy = (DeviceProxy) getFacade().retrieveProxy(DeviceProxy.NAME);
        deviceProxy.getDeviceList()
            .stream()
            .map(DeviceVO::getSanitizedID)
            .forEach(deviceId -> _devicePreviews.put(deviceId, createPreviewForDevice(deviceId)));
    }

    @Processor.Subscribe(type = DevicesDetectedEvent.class)
    public void createDevicePreviews(DevicesDetectedEvent<DeviceVO> event) {
        // Detected devices replace any existing cached preview for the same ID rather than reusing
        // it.
        event.getDevices()
            .stream()
            .map(DeviceVO::getSanitizedID)
            .forEach(deviceId -> _devicePreviews.put(deviceId, createPreviewForDevice(deviceId)));
    }

    /**
     * Retrieves (or creates) a Preview for the specified Device
     * @param device Device to retrieve
     * @return Associated Preview
     * @throws ExecutionException Thrown if an exception is thrown during Preview construction
     */
    public Preview getPreviewForDevice(DeviceVO device) throws ExecutionException {
        // The cache loads at most one preview per sanitized ID; loader exceptions arrive wrapped
        // in ExecutionException.
        return _devicePreviews.get(device.getSanitizedID(),
            () -> createPreviewForDevice(device.getSanitizedID())
        );
    }

    /**
     * Closes the streams of all currently known Device Previews.
     *
     * <em>Note:</em> invoking this method will <code>void</code> all previously use references to Preview
     * instances. This method should only be invoked if it is certain that the client application no longer needs
     * Previews to function.
     */
    public void closeAllDevicePreviewSessions() {
        StreamProxy streamProxy = (StreamProxy) getFacade().retrieveProxy(StreamProxy.NAME);
        // Streams are closed but the previews stay cached, so later lookups return the same
        // Preview whose streams must be reopened.
        _devicePreviews
            .asMap()
            .forEach((key, value) -> value.getSources().forEach(streamProxy::closeStreamForPreviewSource));
    }

    /**
     * Retrieves (or creates) the Preview associated with the specified MediaPackage
     *
     * @param mediaPackageID ID of the MediaPackage whose Preview should be retrieved
     * @return The specifed MediaPackage's Preview
     */
    public Preview getPreviewForRecording(String mediaPackageID) throws ExecutionException {
        // If no capture session exists for the ID, the loader returns null, which the cache
        // rejects as an invalid load.
        return _recordingPreviews.get(mediaPackageID,
            () -> createPreviewForRecording(mediaPackageID)
        );
    }

    /**
     * Retrieves (or creates) a Preview for the specified Recording
     * @param request Recording to retrieve
     * @param graph Graph resulting from the Recording configuration
     * @return Associated Preview
     * @throws ExecutionException Thrown if an exception is thrown during Preview construction
     */
    public Preview getPreviewForRecording(CaptureRequest request, GraphBuilder.Graph graph) throws ExecutionException {
        return _recordingPreviews.get(request.getMediaPackageID(),
            () -> createPreviewForRecording(request, graph)
        );
    }

    /**
     *
     * @return List of all active Previews
     */
    public List<Preview> getPreviews() {
        // Device previews come before recording previews, which sets priority in
        // findPreviewSource.
        return Streams.concat(
            _devicePreviews.asMap().values().stream(),
            _recordingPreviews.asMap().values().stream()
        ).collect(Collectors.toList());
    }

    /**
     *
     * @param previewId ID of Preview to retrieve
     * @return Preview being sought, null if Preview is not known
     */
    public Preview getPreview(String previewId) {
        // Device previews win over recording previews sharing the same ID.
        return Optional.ofNullable(_devicePreviews.getIfPresent(previewId))
            .orElseGet(() -> _recordingPreviews.getIfPresent(previewId));
    }

    /**
     * Attempts to locate a Preview Source
     * @param source Predicate applied to all PreviewSources in all Previews. The first PreviewSource matching this
     *               Predicate will be returned.
     * @return Preview Source
     */
    public Optional<Preview.Source> findPreviewSource(Predicate<Preview.Source> source) {
        return getPreviews()
            .stream()
            .flatMap(preview -> preview.getSources().stream())
            .filter(source)
            .findFirst();
    }

    /** PRIVATE METHODS */

    /**
     * Constructs and returns a new Preview for the specified {@link DeviceVO}
     *
     * <strong>NOTE:</strong> In most cases, this method should not be called directly.
     * {@link #getPreviewForDevice(DeviceVO)} should be used and the cache will handle initialization.
     *
     * @param deviceId ID of the Device to preview
     * @return New Preview for the Device
     */
    private Preview createPreviewForDevice(String deviceId) {
        Preconditions.checkNotNull(deviceId);

        DeviceProxy deviceProxy = (DeviceProxy) getFacade().retrieveProxy(DeviceProxy.NAME);
        DeviceVO device = deviceProxy.getDevice(deviceId);
        // A device ID with no matching device fails with NullPointerException inside the cache
        // loader.
        Preconditions.checkNotNull(device);

        MediaProcessingProxy media = (MediaProcessingProxy) getFacade().retrieveProxy(MediaProcessingProxy.NAME);
        EnvironmentProxy environment = (EnvironmentProxy) getFacade().retrieveProxy(EnvironmentProxy.NAME);

        return _devicePreviewBuilder
            .setMediaProcessingModule(media.getCaptureModule())
            .setSessionPath(
                new File(
                    environment.getStorageDirPath().getAbsoluteFile() + File.separator + "streams"
                )
            ).buildPreviewForDevice(device);
    }

    /**
     * Generates and returns a PreviewSession for the specified recording.
     *
     * <strong>NOTE:</strong> In most cases, this method should not be called directly.
     * {@link #getPreviewForRecording(String)}, should be used and the cache will handle initialization.
     *
     * @param mediaPackageID ID of the RecordingSession being previewed
     *
     * @return The RecordingSession's associated PreviewSession
     */
    private Preview createPreviewForRecording(String mediaPackageID) {
        CaptureStateProxy.CaptureState captureState = ((CaptureStateProxy) getFacade().retrieveProxy(CaptureStateProxy.NAME)).getCaptureState();
        return captureState.getSessionStateForMediaPackageId(mediaPackageID)
            .map(state -> {
                try {
                    return createPreviewForRecording(state.getCaptureRequest(), state.getSession().getGraph());
                } catch (Exception exception) {
                    // Failures are reported through the notification instead of thrown, and the
                    // null result makes the cache load fail.
                    sendNotification("HANDLE_EXCEPTION", exception);
                    return null;
                }
            })
            .orElse(null);
    }

    /**
     * Generates and returns a PreviewSession for the RecordingSession.
     *
     * <strong>NOTE:</strong> In most cases, this method should not be called directly. {@link #getPreviewForRecording},
     * should be used and the cache will handle initialization.
     *
     * @param request Request for the RecordingSession being previewed
     * @param graph Graph instance generated as part of the RecordingSession execution
     *
     * @return The RecordingSession's associated PreviewSession
     */
    private Preview createPreviewForRecording(CaptureRequest request, GraphBuilder.Graph graph)
        throws TimeoutException, InterruptedException, ExecutionException
    {
        DeviceProxy deviceProxy = (DeviceProxy) getFacade().retrieveProxy(DeviceProxy.NAME);
        SettingsProxy settingsProxy = (SettingsProxy) getFacade().retrieveProxy("SettingsProxy");
        MediaProcessingProxy media = (MediaProcessingProxy) getFacade().retrieveProxy(MediaProcessingProxy.NAME);

        // Cached recording preview is dropped when the recording stops, so a later request
        // rebuilds it.
        request.addStopCallback(nodeState -> _recordingPreviews.invalidate(request.getMediaPackageID()));

        return _recordingPreviewBuilder
            .setMediaProcessingModule(media.getCaptureModule())
            .setVideoDevices(deviceProxy.getVideoDeviceList())
            .setUserSettings(settingsProxy.getUserSettings())
            .buildPreviewForRecording(request, graph);
    }

    /** CONSTRUCTORS */

    public PreviewProxy(
        DevicePreviewBuilder devicePreviewBuilder,
        RecordingPreviewBuilder recordingPreviewBuilder
    ) {
        super(NAME, null);
        // No size or expiry limits; entries stay until explicitly invalidated.
        this._recordingPreviews = CacheBuilder.newBuilder().build();
        this._devicePreviews = CacheBuilder.newBuilder().build();
        this._devicePreviewBuilder = devicePreviewBuilder;
        this._recordingPreviewBuilder = recordingPreviewBuilder;
    }
}
