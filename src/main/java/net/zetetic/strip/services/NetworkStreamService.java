/*
 * Blocking TCP client for NetworkService, using DataInputStream and DataOutputStream over one
 * socket opened in the constructor. Integers and longs travel in big-endian order, as the Data
 * streams define, and read fills a new array completely before it returns. Every IOException is
 * logged and rethrown as a RuntimeException, so callers only see unchecked failures.
 */
package net.zetetic.strip.services;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.EOFException;
import java.io.IOException;
import java.net.Socket;

import net.zetetic.strip.core.NetworkService;

import timber.log.Timber;

public class NetworkStreamService implements NetworkService {

  private final String TAG = getClass().getSimpleName();

  private DataInputStream inputStream;
  private DataOutputStream outputStream;
  private Socket socket;

  public NetworkStreamService(String host, int port) {
    try {
      // Connecting happens here, so construction blocks until the host answers, and a failure
      // aborts construction.
      socket = new Socket(host, port);
      inputStream = new DataInputStream(socket.getInputStream());
      outputStream = new DataOutputStream(socket.getOutputStream());
    } catch (IOException ex) {
      Timber.tag(TAG).e(ex, "Failed to initiate socket");
      throw new RuntimeException(String.format("Unable to connect to host (%s)", host), ex);
    }
  }

  @Override
  public void close() {
    try {
      // Closing either socket stream also closes the socket, so the later calls act on a socket
      // that is already closed.
      outputStream.close();
      inputStream.close();
      socket.close();
    } catch (Exception e) {
      throw new RuntimeException(e);
    }
  }

  @Override
  public boolean isAvailable() {
    boolean available = false;
    try {
      // Reflects only whether this side called close; a peer that has disconnected still shows as
      // available.
      available = !socket.isClosed();
    } catch (Exception ex) {
      Timber.tag(TAG).e(ex, "Error occurred checking the socket connection was available");
    }
    return available;
  }

  @Override
  public byte[] read(int offset, int count) {
    byte result[] = new byte[count];
    int countRead = 0;
    int totalRead = 0;
    int remaining = count;
    try {
      // Loops because one read may return fewer bytes than asked for. Example: count 10 arriving
      // as 4 and then 6 bytes takes two passes, with remaining going 10, 6, 0. Count 0 returns an
      // empty array after one zero-length read.
      do {
        countRead = inputStream.read(result, offset, remaining);
        // -1 means the stream ended before count bytes arrived; it is raised as EOFException so it
        // is rethrown like other I/O errors.
        if (countRead < 0) {
          throw new EOFException();
        }
        totalRead += countRead;
        offset += countRead;
        remaining -= countRead;
      } while (totalRead != count);
    } catch (IOException e) {
      Timber.tag(TAG).e(e, "Failed to read");
      throw new RuntimeException(e);
    }
    return result;
  }

  @Override
  public int readInt32() {
    int value = 0;

    try {
      // Blocks until four bytes arrive; an earlier end of stream throws EOFException.
      value = inputStream.readInt();
      trace(String.format("readInt32: %s", value));
    } catch (IOException e) {
      Timber.tag(TAG).e(e, "Failed to readInt");
      throw new RuntimeException(e);
    }

    return value;
  }

  @Override
  public long readLong() {
    long value = 0;

    try {
      // Blocks until eight bytes arrive; an earlier end of stream throws EOFException.
      value = inputStream.readLong();
      trace(String.format("readLong: %s", value));
    } catch (IOException e) {
      Timber.tag(TAG).e(e, "Failed to readLong");
      throw new RuntimeException(e);
    }

    return value;
  }

  @Override
  public void write(byte[] buffer, int offset, int count) {
    try {
      outputStream.write(buffer, offset, count);
      trace(String.format("write: byte[] for size:%s", count));
    } catch (IOException e) {
      Timber.tag(TAG).e(e, "Failed to write");
      throw new RuntimeException(e);
    }
  }

  @Override
  public void writeInt32(int value) {
    try {
      outputStream.writeInt(value);
      trace(String.format("writeInt32: %s", value));
    } catch (IOException e) {
      Timber.tag(TAG).e(e, "Failed to writeInt");
      throw new RuntimeException(e);
    }
  }

  @Override
  public void writeLong(long value) {
    try {
      outputStream.writeLong(value);
      trace(String.format("writeLong: %s", value));
    } catch (IOException e) {
      Timber.tag(TAG).e(e, "Failed to writeLong");
      throw new RuntimeException(e);
    }
  }

  // tracing is disabled
  private void trace(String message) {}
}
