/*
 * Reads little-endian ints and doubles by reading big-endian values through a DataInputStream and
 * reversing their bytes; skipping and closing pass straight through.
 */
package melvotra.io;

import java.io.Closeable;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;

/** Reads little-endian values, as FDS writes its binary files */
public class LEDataInputStream implements Closeable {

	private final DataInputStream d_in;

	public LEDataInputStream(InputStream in) {
		d_in = new DataInputStream(in);
	}

	public int readInt() throws IOException {
		return Integer.reverseBytes(d_in.readInt());
	}

	public double readDouble() throws IOException {
		// The 8 bytes are reversed as a long before being read as double bits, since reversing the
		// double itself is not possible.
		return Double.longBitsToDouble(Long.reverseBytes(d_in.readLong()));
	}

	public int skipBytes(int n) throws IOException {
		return d_in.skipBytes(n);
	}

	@Override
	public void close() throws IOException {
		d_in.close();
	}
}
