/*
 * A NanoHTTPD server on the loopback address and a fixed port; it starts itself in the
 * constructor. Each request carrying exactly one "code" query parameter passes that value to the
 * callback, and then NanoHTTPD's default response is returned.
 */
package net.zetetic.strip.services.sync.codebookcloud;

import fi.iki.elonen.NanoHTTPD;

import java.io.IOException;
import java.util.List;
import java.util.Map;

import net.zetetic.strip.core.generic.Action;

public class LocalHttpAuthCodeListener extends NanoHTTPD {

    public static final int DefaultPort = 57419;
    private final String TAG = this.getClass().getSimpleName();

    private final Action<String> resultCallback;


    public LocalHttpAuthCodeListener(Action<String> resultCallback) throws IOException {
        super("127.0.0.1", DefaultPort);
        this.resultCallback = resultCallback;
        this.start(5000, false);
    }

    @Override
    public Response serve(IHTTPSession session) {
        // hand a single "code" query parameter to the callback
        if(session != null) {
            Map<String, List<String>> params = session.getParameters();
            List<String> codes = params.get("code");
            // Zero or several code values are ignored; the callback runs on the thread serving the
            // request.
            if(codes != null && codes.size() == 1) {
                String code = codes.get(0);
                this.resultCallback.invoke(code);
            }
        }
        return super.serve(session);
    }
}
