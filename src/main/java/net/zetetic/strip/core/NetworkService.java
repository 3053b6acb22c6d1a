package net.zetetic.strip.core;

/**
 * NetworkService defines the interface and operations for interacting
 * with the network
 */
public interface NetworkService {

	/**
	 * Determines if the network is currently available for interaction
	 *
	 * @return true if the network is available, false if not.
	 */
	boolean isAvailable();

	/**
	 * Reads an array of bytes from the network
	 *
	 * @param lengthLimit the maximum number of bytes to receive
	 * @param offset the offset to read with
	 *
	 * @return a byte array containing the payload received from our peer
	 */
	byte[] read(int lengthLimit, int offset);

	/**
	 * Reads a 32 bit integer from the network
	 *
	 * @return a 32 bit integer from the network
	 */
	int readInt32();

	/**
	 * Reads a long from the network.
	 *
	 * @return a long from the network
	 */
	long readLong();

	/**
	 * Writes a byte array to the network specifying the offset
	 * from which to start reading, and length of bytes to write
	 * to the network
	 *
	 * @param buffer a byte array containing the payload to
	 *               write to the network
	 * @param offset the offset within the input bytes to start
	 *               reading
	 * @param length the number of bytes to write to the network
	 */
	void write(byte[] buffer, int offset, int length);

	/**
	 * Writes a 32 bit integer to the network
	 *
	 * @param value the value to write over the network
	 */
	void writeInt32(int value);

	/**
	 * Writes a long value to the network
	 *
	 * @param value the value to write to the network
	 */
	void writeLong(long value);

	/**
	 * Closes the network connection
	 */
	void close();
}
