/*
 * Reader over a String, with position and mark kept under the Reader lock. Closing drops the text;
 * after that, mark, read, reset and ready throw IOException.
 */
import java.io.IOException;
import java.io.Reader;

public final class StringReaderLite extends Reader {
	private String text;
	private int length;
	private int position;
	private int markPosition;

	public StringReaderLite(String text) {
		this.position = 0;
		this.text = text;
		this.length = text.length();
	}

	public final void close() {
		synchronized (this.lock) {
			this.text = null;
		}
	}

	/**
	 * readAheadLimit is ignored, and the mark lasts until replaced; without a mark, markPosition
	 * stays 0, so reset rewinds to the start.
	 */
	public final void mark(int readAheadLimit) throws IOException {
		synchronized (this.lock) {
			if (this.text == null) {
				throw new IOException();
			} else {
				this.markPosition = this.position;
			}
		}
	}

	public final boolean markSupported() {
		return true;
	}

	public final int read() throws IOException {
		synchronized (this.lock) {
			if (this.text == null) {
				throw new IOException();
			} else if (this.position >= this.length) {
				return -1;
			} else {
				return this.text.charAt(this.position++) & '\uffff';
			}
		}
	}

	public final int read(char[] buffer, int offset, int count)
			throws IOException {
		synchronized (this.lock) {
			if (this.text == null) {
				throw new IOException();
			} else if (offset >= 0 && count >= 0
					&& offset + count <= buffer.length) {
				if (this.position >= this.length) {
					return -1;
				} else {
					// Copies at most what remains: with length 10, position 8 and count 5, end is
					// 10, two chars are copied and 2 is returned.
					int end = Math.min(this.length, this.position + count);
					this.text.getChars(this.position, end, buffer,
							offset);
					count = end - this.position;
					this.position = end;
					return count;
				}
			} else {
				throw new ArrayIndexOutOfBoundsException();
			}
		}
	}

	public final boolean ready() throws IOException {
		if (this.text == null) {
			throw new IOException();
		} else {
			return true;
		}
	}

	public final void reset() throws IOException {
		synchronized (this.lock) {
			if (this.text == null) {
				throw new IOException();
			} else {
				this.position = this.markPosition;
			}
		}
	}

	public final long skip(long count) {
		synchronized (this.lock) {
			long skipped;
			// Negative counts skip nothing, and large ones stop at the end: with length 10 and
			// position 7, skip(5) moves to 10 and returns 3.
			this.position = (int) ((long) this.position + (skipped = Math
					.min((long) (this.length - this.position),
							count < 0L ? 0L : count)));
			return skipped;
		}
	}
}
