/*
 * Serves API endpoints that look up or request live previews for the running recording, a given
 * session, or an audio or video device, and turns each resulting Preview into a StreamGroup value
 * object. The constructor registers every annotated method with the API builder. Each call fetches
 * the proxies it needs from the PureMVC facade, checks the capture state or resolves the device,
 * and then asks PreviewProxy for a preview. GET methods return null when no preview exists, while
 * POST methods call the PreviewProxy creating lookups and fail when those return nothing.
 */
package cattura.web.live_preview.api;

import cattura.agents.configuration.model.proxies.capture.CaptureStateProxy;
import cattura.agents.configuration.model.proxies.capture.DeviceProxy;
import cattura.agents.configuration.model.vos.capture.legacy.DeviceVO;
import cattura.utils.data_structures.Tuple;
import cattura.web.api.exceptions.NotFoundException;
import cattura.web.api.vos.APIBuilder;
import cattura.web.api.vos.annotations.API;
import cattura.web.live_preview.LivePreviewPlugin;
import cattura.web.live_preview.proxies.PreviewProxy;
import cattura.web.live_preview.proxies.StreamProxy;
import cattura.web.live_preview.vos.Preview;

import com.google.common.collect.ImmutableList;

import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.concurrent.ExecutionException;
import java.util.stream.Collectors;

import lombok.Data;
import lombok.experimental.Accessors;

import org.puremvc.java.multicore.patterns.facade.Facade;

public class PreviewAPI {
    private static final String NO_PREVIEW_DEVICE = "No preview available for device \"%s\" (id: %s). You may need to create one.";
    private static final String NO_PREVIEW_RECORDING = "No preview available for recording \"%s\" (id: %s). You may need to create one.";

    /**
     * Registry from which every endpoint retrieves its proxies on each call, rather than caching
     * them.
     */
    private final Facade _facade;
    private final LivePreviewPlugin _plugin;

    public PreviewAPI(final Facade facade, LivePreviewPlugin plugin, APIBuilder builder) {
        _plugin = plugin;
        _facade = facade;

        // Both fields are assigned before registration, so the methods handed to addMethodsFrom
        // can already reach the facade; the group is registered as version 1.
        builder.group("liveStreamViewer", "Live Stream Viewer API", "API for Live Stream Viewer plugin", 1)
                .addMethodsFrom(this);
    }


    /**
     * Returns null rather than throwing when the recorder is active but no preview exists for its
     * media package.
     */
    @API.Method(verb="GET", endpoint="capture/preview", description="Get the preview for the current running recording, if it exists.")
    public StreamGroup getPreviewForCurrentRecording() throws NotFoundException {
        final PreviewProxy previewProxy = (PreviewProxy) _facade.retrieveProxy(PreviewProxy.NAME);
        final CaptureStateProxy captureStateProxy = (CaptureStateProxy) _facade.retrieveProxy(CaptureStateProxy.NAME);
        final CaptureStateProxy.CaptureState state = captureStateProxy.getCaptureState();

        // A paused recorder still counts as a running recording, so only a fully stopped recorder
        // is rejected.
        if (!state.isCapturing() && !state.isPaused())
            throw new NotFoundException("No preview because recorder is not recording");

        // Previews for recordings are keyed by the capture request's media package ID, the same
        // key the POST variant passes to getPreviewForRecording.
        return StreamGroup.make(previewProxy.getPreview(state.getCaptureRequest().getMediaPackageID())).orElse(null);
    }

    @API.Method(verb="POST", endpoint="capture/preview", description="Create a preview the current running recording.")
    public StreamGroup createPreviewForCurrentRecording() throws NotFoundException, ExecutionException {
        final PreviewProxy previewProxy = (PreviewProxy) _facade.retrieveProxy(PreviewProxy.NAME);
        final CaptureStateProxy captureStateProxy = (CaptureStateProxy) _facade.retrieveProxy(CaptureStateProxy.NAME);
        final CaptureStateProxy.CaptureState state = captureStateProxy.getCaptureState();

        if (!state.isCapturing() && !state.isPaused())
            throw new NotFoundException("No preview for current session because because recorder is not recording");

        // Unlike the GET variant, a null result from getPreviewForRecording becomes a
        // NotFoundException that names the media package ID.
        return StreamGroup.make(previewProxy.getPreviewForRecording(state.getCaptureRequest().getMediaPackageID()))
                .orElseThrow(() -> new NotFoundException("Could not create preview for recording \"" + state.getCaptureRequest().getMediaPackageID() + "\""));
    }

    @API.Method(verb="GET", endpoint="sessions/{id}/preview", description="Get the preview for the specified session.", version=2)
    public StreamGroup getPreviewForSession(String id) throws NotFoundException {
        final PreviewProxy previewProxy = (PreviewProxy) _facade.retrieveProxy(PreviewProxy.NAME);
        final CaptureStateProxy captureStateProxy = (CaptureStateProxy) _facade.retrieveProxy(CaptureStateProxy.NAME);

        // Verify that there is a recording going on with that ID.
        final CaptureStateProxy.SessionState state = captureStateProxy.getCaptureState()
                .getSessionStateForMediaPackageId(id)
                .orElseThrow(() -> new NotFoundException("No such recording session: " + id));

        // Only an ID that matched a known session state reaches this lookup; an unknown ID has
        // already thrown NotFoundException.
        return StreamGroup.make(previewProxy.getPreview(id)).orElse(null);
    }

    /**
     * Requires only that the recorder is capturing or paused; the given ID is passed to
     * getPreviewForRecording as is.
     */
    @API.Method(verb="POST", endpoint="sessions/{id}/preview", description="Create a preview the current running recording.", version=2)
    public StreamGroup createPreviewForSession(String id) throws NotFoundException, ExecutionException {
        final PreviewProxy previewProxy = (PreviewProxy) _facade.retrieveProxy(PreviewProxy.NAME);
        final CaptureStateProxy captureStateProxy = (CaptureStateProxy) _facade.retrieveProxy(CaptureStateProxy.NAME);
        final CaptureStateProxy.CaptureState state = captureStateProxy.getCaptureState();

        if (!state.isCapturing() && !state.isPaused())
            throw new NotFoundException("No preview because recorder is not recording");

        return StreamGroup.make(previewProxy.getPreviewForRecording(id))
                .orElseThrow(() -> new NotFoundException("Could not create preview for recording \"" + id + "\""));
    }

    @API.Method(verb="GET", endpoint="devices/video/{deviceId}/preview", description="Get the preview for a video device.")
    public StreamGroup getPreviewForVideoDevice(@API.Parameter(type="string") String deviceId) throws NotFoundException {
        final DeviceProxy deviceProxy = (DeviceProxy) _facade.retrieveProxy(DeviceProxy.NAME);
        final PreviewProxy previewProxy = (PreviewProxy) _facade.retrieveProxy(PreviewProxy.NAME);

        // Find the video device from its legacy ID.
        DeviceVO device = deviceProxy.getDevice(deviceId);

        // Previews for devices are keyed by the device's sanitized ID, not by the deviceId
        // received in the path.
        return StreamGroup.make(previewProxy.getPreview(device.getSanitizedID())).orElse(null);
    }

    @API.Method(verb="GET", endpoint="devices/audio/{deviceId}/preview", description="Get the preview for an audio device.")
    public StreamGroup getPreviewForAudioDevice(@API.Parameter(type="string") String deviceId) throws NotFoundException {
        final DeviceProxy deviceProxy = (DeviceProxy) _facade.retrieveProxy(DeviceProxy.NAME);
        final PreviewProxy previewProxy = (PreviewProxy) _facade.retrieveProxy(PreviewProxy.NAME);

        // Find the audio device from its legacy ID.
        DeviceVO device = deviceProxy.getDevice(deviceId);

        return StreamGroup.make(previewProxy.getPreview(device.getSanitizedID())).orElse(null);
    }

    @API.Method(verb="POST", endpoint="devices/video/{deviceId}/preview", description="Create a preview for a video device.")
    public StreamGroup createPreviewForVideoDevice(@API.Parameter(type="string") String deviceId) throws NotFoundException, ExecutionException {
        final PreviewProxy previewProxy = (PreviewProxy) _facade.retrieveProxy(PreviewProxy.NAME);
        final DeviceProxy deviceProxy = (DeviceProxy) _facade.retrieveProxy(DeviceProxy.NAME);

        // Find the video device from its legacy ID.
        DeviceVO device = deviceProxy.getDevice(deviceId);

        // If getPreviewForDevice returns null, make yields an empty Optional and get throws
        // NoSuchElementException rather than NotFoundException.
        return StreamGroup.make(previewProxy.getPreviewForDevice(device)).get();
    }

    @API.Method(verb="POST", endpoint="devices/audio/{deviceId}/preview", description="Create a preview for an audio device.")
    public StreamGroup createPreviewForAudioDevice(@API.Parameter(type="string") String deviceId) throws NotFoundException, ExecutionException {
        final PreviewProxy previewProxy = (PreviewProxy) _facade.retrieveProxy(PreviewProxy.NAME);
        final DeviceProxy deviceProxy = (DeviceProxy) _facade.retrieveProxy(DeviceProxy.NAME);

        // Find the audio device from its legacy ID.
        DeviceVO device = deviceProxy.getDevice(deviceId);

        // Same behaviour as the video variant: a null preview makes Optional.get throw
        // NoSuchElementException.
        return StreamGroup.make(previewProxy.getPreviewForDevice(device)).get();
    }

    /**
     * Lombok generates getters, equals, hashCode and toString; the "_" prefix is stripped, so the
     * getters are getDefault, getStreams and getPlayer.
     */
    @Data
    @Accessors(prefix = "_")
    public static class StreamGroup {
        private final String _default;
        private final Map<String, StreamVO> _streams;
        private final String _player;

        private StreamGroup(Preview group) {
            // Holds the ID of the preview's default source, which is also one of the keys in
            // _streams when that source is among getSources.
            _default = group.getDefaultSource().getId();
            // Carries a leading slash, unlike the relative player paths in StreamVO; for a preview
            // with ID "p1" this is "/live/p1".
            _player = "/live/" + group.getID();
            // Maps each source ID to its StreamVO; Collectors.toMap throws IllegalStateException
            // if two sources share an ID.
            _streams = group.getSources().stream()
                    .map(stream -> Tuple.TwoTuple.make(stream.getId(), new StreamVO(group, stream)))
                    .collect(Collectors.toMap(Tuple.TwoTuple::first, Tuple.TwoTuple::second));
        }

        /** Makes a StreamGroup VO from the given Preview, if the input is not null. */
        static Optional<StreamGroup> make(Preview group) {
            // Lets callers choose with orElse or orElseThrow how a missing preview is reported.
            if (group == null) return Optional.empty();
            return Optional.of(new StreamGroup(group));
        }
    }

    /**
     * Per-source view object; Lombok getters drop the "_" prefix, so the getters are, for example,
     * getTitle and getDashManifestUri.
     */
    @Data
    @Accessors(prefix = "_")
    public static class StreamVO {
        private final String _title;
        private final int _width;
        private final int _height;
        private final List<String> _formats;
        private final String _player;
        private final String _dashManifestUri;
        private final String _thumbnailUri;
        private final String _staticImageUri;
        private final boolean _hasVideo;
        private final boolean _hasAudio;

        StreamVO(Preview owner, Preview.Source stream) {
            _title = stream.getTitle();
            _width = stream.getSize().width;
            _height = stream.getSize().height;
            // Every stream advertises exactly one format, "rtmp", regardless of the source.
            _formats = ImmutableList.of("rtmp");
            // Relative path built from both IDs, for example preview "p1" and source "s1" give
            // "live/p1/s1".
            _player = "live/" + owner.getID() + "/" + stream.getId();
            // Built only from the source ID, so for source "s1" this is "live/dash/s1." followed
            // by StreamProxy's manifest extension.
            _dashManifestUri = "live/dash/" + stream.getId() + "." + StreamProxy.DASH_MANIFEST_EXTENSION;
            // Null when the source has no thumbnail; otherwise "live/p1/s1/thumbnail.png" for the
            // example IDs above.
            _thumbnailUri = stream.getThumbnail() != null ? "live/" + owner.getID() + "/" + stream.getId() + "/thumbnail.png" : null;
            // Same rule for the static image: null when absent, otherwise a path ending in
            // "/image.png".
            _staticImageUri = stream.getStaticImage() != null ? "live/" + owner.getID() + "/" + stream.getId() + "/image.png" : null;
            _hasVideo = stream.getHasVideo();
            _hasAudio = stream.getHasAudio();
        }
    }
}
