// Stand-in for the Play licensing library's Base64DecoderException (served by no registry), thrown by the stand-in Base64.decode.
package com.google.android.vending.licensing.util;

public class Base64DecoderException extends Exception {

    public Base64DecoderException() {
        super();
    }

    public Base64DecoderException(String message) {
        super(message);
    }
}
