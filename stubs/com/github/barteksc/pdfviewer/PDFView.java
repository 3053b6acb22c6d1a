// Stand-in for the PDF view of android-pdf-viewer (com.github.mhiew, classes in
// com.github.barteksc.pdfviewer), under the real class name: the served PDFView renders through
// pdfium's native libraries, built for Android devices only, which do not load on this host
// (UnsatisfiedLinkError on PdfiumCore.nativeOpenMemDocument). It keeps the members the app calls:
// fromBytes(...).onError(...).load() takes a document whose bytes begin with the PDF header and
// shows it as a blank white page; other bytes are reported to the error listener on the main
// thread after load() returns, as the library reports a document it cannot open.
package com.github.barteksc.pdfviewer;

import android.content.Context;
import android.graphics.Color;
import android.os.Handler;
import android.os.Looper;
import android.util.AttributeSet;
import android.view.View;

import com.github.barteksc.pdfviewer.listener.OnErrorListener;

import java.io.IOException;
import java.nio.charset.StandardCharsets;

public class PDFView extends View {
    private static final byte[] HEADER = "%PDF-".getBytes(StandardCharsets.US_ASCII);

    public PDFView(Context context, AttributeSet set) {
        super(context, set);
    }

    public Configurator fromBytes(byte[] bytes) {
        return new Configurator(bytes);
    }

    public class Configurator {
        private final byte[] bytes;
        private OnErrorListener onErrorListener;

        private Configurator(byte[] bytes) {
            this.bytes = bytes;
        }

        public Configurator onError(OnErrorListener onErrorListener) {
            this.onErrorListener = onErrorListener;
            return this;
        }

        public void load() {
            if (isPdf(bytes)) {
                setBackgroundColor(Color.WHITE);
            } else if (onErrorListener != null) {
                new Handler(Looper.getMainLooper()).post(() ->
                        onErrorListener.onError(new IOException("File not in PDF format or corrupted")));
            }
        }
    }

    private static boolean isPdf(byte[] bytes) {
        if (bytes == null || bytes.length < HEADER.length) {
            return false;
        }
        for (int i = 0; i < HEADER.length; i++) {
            if (bytes[i] != HEADER[i]) {
                return false;
            }
        }
        return true;
    }
}
