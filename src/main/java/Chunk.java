/*
 * Holds a byte array tagged with a one-byte type, and reads a fixed number of bytes from a stream
 * into a new array.
 */
import java.io.IOException;
import java.io.InputStream;

public final class Chunk {
	byte[] data;
	byte type;

	public Chunk(byte[] data, byte kind) {
		this.type = -1;
		this.data = data;
		this.type = kind;
	}

	public final int length() {
		return data == null ? 0 : data.length;
	}

	public Chunk() {}

	public static byte[] readFully(InputStream stream, int expectedLength) throws IOException {
		byte[] buffer = new byte[expectedLength];
		int position = 0;

		// Loops because one read may return fewer bytes than asked; if the stream ends early, the
		// unfilled tail stays zero and the full-size array is still returned.
		for (int bytesRead; (bytesRead = stream.read(buffer, position, expectedLength - position)) != -1; ) {
			position += bytesRead;
			if (position >= expectedLength) {
				break;
			}
		}

		byte[] result = buffer;
		return result;
	}
}
