/*
 * Single-method step that turns a request and parent into a result.
 */
package codec.stream;

import M0.d_2;
import U0.p_2;

public interface Transformer {
	Object process(p_2 connected_request, d_2 parent);
}
