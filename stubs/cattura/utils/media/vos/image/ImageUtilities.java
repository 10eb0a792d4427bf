// Stand-in for the host's utilities: image size arithmetic.
package cattura.utils.media.vos.image;

import java.awt.Dimension;

public final class ImageUtilities {
    private ImageUtilities() {}

    /** Shrinks size to fit within boundary, keeping its aspect ratio; a size that fits stays. */
    public static Dimension scaleDimensionWithinBoundary(Dimension size, Dimension boundary) {
        double scale = Math.min(1.0, Math.min(
            boundary.getWidth() / size.getWidth(), boundary.getHeight() / size.getHeight()));
        return new Dimension((int) Math.round(size.width * scale), (int) Math.round(size.height * scale));
    }

    /** Rounds odd sides down to even ones. */
    public static Dimension ensureEvenDimension(Dimension size) {
        return new Dimension(size.width - size.width % 2, size.height - size.height % 2);
    }
}
