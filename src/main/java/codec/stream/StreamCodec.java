/*
 * Codec contract that creates state, reads values from input streams and writes values to output
 * streams.
 */
package codec.stream;

import M0.d_2;

import java.io.InputStream;
import java.io.OutputStream;

public interface StreamCodec {
	Object createState();

	Object read(InputStream inStream, d_2 parent) throws CodecException;

	Object write(Object value, OutputStream outStream, d_2 parent);
}
