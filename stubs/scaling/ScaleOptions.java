// Stand-in for the image compression library's ScaleOptions (served by no registry), used here: defaults.
package scaling;

import java.util.function.Supplier;

/** The largest width and height an image is scaled down to fit; the aspect ratio is kept. */
public final class ScaleOptions {

    public static final Supplier<ScaleOptions> defaults = () -> new ScaleOptions(1920, 1920);

    public final int maxWidth;
    public final int maxHeight;

    public ScaleOptions(int maxWidth, int maxHeight) {
        this.maxWidth = maxWidth;
        this.maxHeight = maxHeight;
    }
}
