/*
 * Builds a streaming branch in a media processing graph. attachStream adds a node for the
 * configured plugin, gives it the host, the app name "preview" and a stream name, and links it to
 * the given video and audio sources. Video passes through an optional frame-rate throttle and then
 * a resampler; audio is linked straight in. setPlugin must be called first, and the two enable
 * flags can block attachment.
 */
package cattura.web.live_preview.helpers;

import com.cattura.agents.bridge.model.GraphBuilder;
import com.cattura.agents.bridge.model.MediaProcessingModule;
import com.cattura.share.processor.data_provider.elements.AudioFormat;
import com.cattura.share.processor.data_provider.elements.Group;
import com.cattura.share.processor.data_provider.elements.Primitive;
import com.cattura.share.processor.data_provider.elements.VideoFrame;
import com.cattura.share.processor.data_provider.forms.TextElement;
import com.google.common.base.Optional;
import com.google.common.collect.ImmutableMap;
import com.google.common.collect.Maps;

import java.util.Map;

public class RTMPHelper {

    /** MediaProcessing plugin used to capture data to a destination. Captured data will be sent to an RTMP server when the {@link RTMPHelper#attachStream} method is invoked */
    private MediaProcessingModule.Plugin _plugin;

    /** Determines whether the helper should activate an audio stream or not */
    private boolean _audioEnabled = true;

    /** Determines whether the helper should activate a video stream or not */
    private boolean _videoEnabled = true;

    /**
     * Read on each attachStream call, so setHost affects only streams attached later.
     */
    private String _host;

    public RTMPHelper(String host) {
        this._host = host;
    }

    public boolean isPluginAvailable() {
        return _plugin != null;
    }

    /**
     * 1935 is the well-known default RTMP port; it is fixed and not tied to the host.
     */
    public int getPort() {
        return 1935;
    }

    public Optional<GraphBuilder.Graph.Node> attachStream(GraphBuilder.Graph graph, String id, VideoFrame video, AudioFormat audio, GraphBuilder.Graph.Node videoSource, GraphBuilder.Graph.Node audioSource) {
        // One disabled media kind blocks the whole stream: audio given while audio is disabled
        // returns absent even when video is enabled.
        if (_plugin == null || (audio != null && !_audioEnabled) || (video != null && !_videoEnabled))
            return Optional.absent();

        TextElement host = new TextElement("", _host);
        host.setID("host");

        TextElement app = new TextElement("", "preview");
        app.setID("app_name");

        TextElement streamName = new TextElement("", id);
        streamName.setID("stream_name_or_key");

        // Insertion order is kept, and media keys are added only for non-null formats, so a null
        // video leaves out the "video" key.
        Map<String, Object> config = Maps.newLinkedHashMap();
        config.put("stream_information", Group.of(host, app, streamName));
        config.put("type", "WRITE");
        if (video != null) {
            config.put("video", video);
        }
        if (audio != null) {
            config.put("audio", audio);
        }
        GraphBuilder.Graph.Node streamer = graph.add(_plugin.getID()).configure(config);

        if (video != null) {
            GraphBuilder.Graph.Node videoInput = videoSource;

            // An FPS above zero puts a throttle in front of the resampler, giving source,
            // throttle(30), resampler, streamer for 30 fps; zero or less skips it.
            if (video.getFPS() > 0) {
                videoInput = graph.add("com.cattura.plugins.video.FPSThrottlePlugin")
                    .configure(ImmutableMap.of("fps", new Primitive<>(video.getFPS())))
                    .linkParents(videoInput);
            }

            videoInput = graph.add("com.cattura.agent.plugin.xuggler_resampler.XugglerVideoResamplerPlugin")
                    .configure(ImmutableMap.of("video", video))
                    .linkParents(videoInput);

            streamer.linkParents(videoInput);
        }

        if (audio != null) {
            streamer.linkParents(audioSource);
        }

        // Only the streamer node is returned, not the throttle or resampler nodes added above.
        return Optional.of(streamer);
    }

    /**
     * Sets the {@link MediaProcessingModule.Plugin} used to send media packets to a streaming server.
     * @param plugin Plugin to set
     */
    public void setPlugin(MediaProcessingModule.Plugin plugin) {
        this._plugin = plugin;
    }

    public void setAudioEnabled(boolean enabled) {
        this._audioEnabled = enabled;
    }

    public void setVideoEnabled(boolean enabled) {
        this._videoEnabled = enabled;
    }

    public void setHost(String host) {
        this._host = host;
    }
}
