/*
 * Streams an InputStream to an OutputStream as one unbroken Base64 text, returning the count of
 * encoded bytes written, or a Failure holding the IOException message.
 */
package net.zetetic.strip.core.io;

import android.util.Base64;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import net.zetetic.strip.core.Result;

public class Base64FileWriter {

    public Result<Long> write(InputStream source, OutputStream output) {
        try {
            int n;
            byte[] buffer = new byte[BufferSize];
            long llWritten = 0;
            int carry = 0;
            // Each read fills after the carried bytes. Example: a read of 7 with no carry gives
            // n=7, carry=1; 6 bytes encode to 8 characters and the last byte waits.
            while ((n = source.read(buffer, carry, buffer.length - carry)) > 0) {
                n += carry;
                carry = n % 3;
                // Copying trims each read to a multiple of 3 bytes; the remainder is kept for the next read.
                byte[] exact = new byte[n - carry];
                System.arraycopy(buffer, 0, exact, 0, exact.length);
                byte[] b64encoded = Base64.encodeToString(exact, Base64.NO_WRAP).getBytes();
                output.write(b64encoded);
                llWritten += b64encoded.length;
                // Moves the 1 or 2 leftover bytes to the buffer start for the next read.
                System.arraycopy(buffer, n - carry, buffer, 0, carry);
            }
            // Only this final chunk can carry '=' padding.
            if (carry > 0) {
                byte[] b64tail = Base64.encodeToString(buffer, 0, carry, Base64.NO_WRAP).getBytes();
                output.write(b64tail);
                llWritten += b64tail.length;
            }
            return Result.Success(llWritten);
        } catch (IOException ex) {
            return Result.Failure(new net.zetetic.strip.core.Error(ex.getMessage()));
        }
    }

    /**
     * 12288 divides by 3, so a full buffer leaves no carry.
     */
    private static final int BufferSize = 2048 * 6;
}
