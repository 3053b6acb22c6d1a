// Stand-in for the image compression library's ImageCompressor (served by no registry), used here: factory.fromBytes.
package imagecompression;

import android.content.Context;

import requests.CompressionRequest;

public final class ImageCompressor {

    public static final ImageCompressor factory = new ImageCompressor();

    private ImageCompressor() {
    }

    /** A request over the encoded image bytes; nothing is decoded until execute(). */
    public CompressionRequest fromBytes(Context context, byte[] source) {
        return new CompressionRequest(source);
    }
}
