/*
 * Processing step that takes a request and parent, and exposes a descriptor.
 */
package codec.stream;

import M0.d_2;
import U0.p_2;
import g1.e_2;

public interface Stage {
	Object process(p_2 connected_request, d_2 parent);

	e_2 getDescriptor();
}
