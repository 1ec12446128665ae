/*
 * Presents an already-open InputStream as a StreamConnection that can only read. Both input
 * openers hand back that same stream, and both output openers return null. Once close has nulled
 * the stream, openInputStream instead loads a class resource named by the file field, and throws
 * IOException when none exists.
 */
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import javax.microedition.io.StreamConnection;

public final class InputStreamConnection implements StreamConnection {
	private InputStream is;
	private String file = "";

	public InputStreamConnection(InputStream is) {
		this.is = is;
	}

	public final void close() {
		if (is != null) {
			try {
				is.close();
			} catch (Exception e) {
			} finally {
				is = null;
			}
		}
	}

	public final DataInputStream openDataInputStream() throws IOException {
		return new DataInputStream(openInputStream());
	}

	public final DataOutputStream openDataOutputStream() {
		return null;
	}

	public final synchronized InputStream openInputStream() throws IOException {
		if (is == null) {
			is = getClass().getResourceAsStream(file);
			if (is == null) {
				throw new IOException();
			}
		}
		return is;
	}

	public final OutputStream openOutputStream() {
		return null;
	}

}
