/*
 * Maps a CodecException and its parent argument to some result object.
 */
package codec.stream;

import M0.d_2;

public interface CodecExceptionHandler {
	Object process(CodecException exc, d_2 parent);
}
