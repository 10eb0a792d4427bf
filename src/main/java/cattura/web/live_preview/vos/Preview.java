/*
 * A preview is a group of sources with one default. Sources keep their insertion order, and the
 * first one added becomes the default unless setDefaultSource names another. Lookups by id try the
 * source id and then the manifest's base name. Source is a Lombok data class for one stream:
 * title, size, images, manifest file, audio and video flags, and a supplier of its stream
 * configuration.
 */
package cattura.web.live_preview.vos;

import com.google.common.base.Optional;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.Lists;

import java.awt.Dimension;
import java.beans.ConstructorProperties;
import java.io.File;
import java.util.List;
import java.util.function.Supplier;

import jodd.io.FileNameUtil;

import lombok.Data;

public class Preview {
    private final String _id;
    private final List<Source> _sources = Lists.newArrayList();

    private Source _defaultSource;

    public Preview(String id) {
        _id = id;
    }

    /**
     * Returns a copy, so callers cannot change the list. ImmutableList.copyOf rejects null
     * elements, so a null added source makes this throw.
     */
    public List<Source> getSources() {
        return ImmutableList.copyOf(_sources);
    }

    public Source getDefaultSource() {
        return _defaultSource;
    }

    public String getID() {
        return _id;
    }

    /**
     * Runs two passes, so an exact id match anywhere wins over a base-name match. If no source has
     * id "cam1", a source whose manifest is "cam1.mpd" is found by "cam1".
     */
    public Optional<Source> getStreamByID(String id) {
        for (Source stream : _sources) {
            if (stream.getId().equals(id)) {
                return Optional.fromNullable(stream);
            }
        }

        // fall back to matching on the manifest's base name
        for (Source stream : _sources) {
            if (stream.getDashManifest() != null &&
                FileNameUtil.getBaseName(stream.getDashManifest().getName())
                    .equals(id)) {
                return Optional.fromNullable(stream);
            }
        }

        return Optional.absent();
    }

    public Preview setDefaultSource(Source source) {
        // Keeps the default always inside the list. contains uses the equality generated by @Data,
        // so an equal source already present is not added twice.
        if (!_sources.contains(source)) {
            addSource(source);
        }
        _defaultSource = source;
        return this;
    }

    public Preview addSource(Source source) {
        _sources.add(source);
        // Only the first source added becomes the default implicitly. Later additions leave it
        // unchanged.
        if (_defaultSource == null) {
            _defaultSource = source;
        }
        return this;
    }

    @Override
    public String toString() {
        return "Preview(" +
            "_id=" + getID() +
            ", _sources=" + getSources() +
            ", _defaultSource=" + getDefaultSource() +
            ")";
    }

    @Data
    public static class Source {
        private String _id;
        private String _title;
        private Dimension _size;

        private File _thumbnail;
        private File _staticImage;

        private File _dashManifest;

        private final Supplier<LivePreviewStream.Configuration> _configuration;

        public final boolean getHasVideo() {
            return _hasVideo;
        }

        public final boolean getHasAudio() {
            return _hasAudio;
        }

        @ConstructorProperties(
            { "id", "title", "size", "thumbnail", "staticImage", "dashManifest", "configuration", "hasVideo", "hasAudio" })
        public Source(
            String id,
            String title,
            Dimension size,
            File thumbnail,
            File staticImage,
            File dashManifest,
            Supplier<LivePreviewStream.Configuration> configuration,
            boolean hasVideo,
            boolean hasAudio)
        {
            _id = id;
            _title = title;
            _size = size;
            _thumbnail = thumbnail;
            _staticImage = staticImage;
            _dashManifest = dashManifest;
            _configuration = configuration;
            _hasVideo = hasVideo;
            _hasAudio = hasAudio;
        }

        private final boolean _hasVideo, _hasAudio;
    }
}
