/*
 * Wraps an InputStream and serves the output of a BlockCipherStream. Bytes read from the source go
 * through the decoder's update, and its doFinal runs once the source reports end of stream.
 * Decoded bytes beyond what a caller asked for are kept in a pending buffer and served first by
 * the next read or skip.
 */
import java.io.IOException;
import java.io.InputStream;

public final class UnpackingInputStream extends InputStream {
	private InputStream source;
	public BlockCipherStream decoder;
	private byte[] pending;
	/**
	 * Next unread index in pending, or -1 when nothing is buffered; pending is null whenever this
	 * is -1.
	 */
	private int pendingPos;
	/**
	 * Set once the source returns -1; after that, reads return what they have gathered or -1.
	 */
	private boolean sourceEnded;

	public UnpackingInputStream(InputStream source) {
		this.source = source;
		this.decoder = new BlockCipherStream((short)2);
		this.pending = null;
		this.pendingPos = -1;
		this.sourceEnded = false;
	}

	public final int read() throws IOException {
		byte[] single = new byte[1];
		int read;
		// Masks to 0..255 so a byte is never confused with the -1 end marker.
		return (read = this.read(single, 0, 1)) == -1?read:single[0] & 255;
	}

	public final int read(byte[] buffer) throws IOException {
		if(buffer == null) {
			throw new IOException();
		} else {
			return this.read(buffer, 0, buffer.length);
		}
	}

	public final int read(byte[] buffer, int offset, int length) throws IOException {
		if(buffer == null) {
			throw new IOException();
		} else if(length == 0) {
			return 0;
		} else {
			int total = 0;
			if(this.pendingPos >= 0) {
				// A request fully covered by pending bytes is served without touching the source.
				if(length <= this.pending.length - this.pendingPos) {
					System.arraycopy(this.pending, this.pendingPos, buffer, offset, length);
					this.pendingPos += length;
					if(this.pendingPos == this.pending.length) {
						this.pendingPos = -1;
						this.pending = null;
					}

					return length;
				}

				System.arraycopy(this.pending, this.pendingPos, buffer, offset, this.pending.length - this.pendingPos);
				length -= this.pending.length - this.pendingPos;
				offset += this.pending.length - this.pendingPos;
				total = this.pending.length - this.pendingPos;
				this.pendingPos = -1;
				this.pending = null;
			}

			while(true) {
				// Read in whole 16-byte blocks, always more than requested.
				byte[] chunk = new byte[length / 16 + 1 << 4];
				int decoded;
				if(this.sourceEnded) {
					decoded = -1;
				} else {
					int read;
					// A zero-byte read yields nothing, and the loop reads again.
					if((read = this.source.read(chunk, 0, chunk.length)) == 0) {
						decoded = 0;
					} else {
						this.sourceEnded = read == -1;
						byte[] output = this.sourceEnded?this.decoder.doFinal():this.decoder.update(chunk, 0, read);
						decoded = 0;
						if(output != null && output.length > 0) {
							decoded = output.length;
							System.arraycopy(output, 0, chunk, 0, output.length);
						}
					}
				}

				if(decoded == -1) {
					return total > 0?total:-1;
				}

				if(decoded != 0) {
					// A full chunk of output always exceeds the remaining request, so the surplus
					// goes to pending.
					if(decoded == chunk.length) {
						System.arraycopy(chunk, 0, buffer, offset, length);
						total += length;
						int rest = decoded - length;
						this.pending = new byte[rest];
						System.arraycopy(chunk, length, this.pending, 0, rest);
						this.pendingPos = 0;
						return total;
					}

					if(this.sourceEnded) {
						int count = decoded > length?length:decoded;
						System.arraycopy(chunk, 0, buffer, offset, count);
						total += count;
						if(count < decoded) {
							this.pending = new byte[decoded - count];
							System.arraycopy(chunk, count, this.pending, 0, decoded - count);
							this.pendingPos = 0;
						}

						return total;
					}

					// Short output is copied, and the loop reads more for the remainder.
					if(decoded < length) {
						System.arraycopy(chunk, 0, buffer, offset, decoded);
						offset += decoded;
						total += decoded;
						length -= decoded;
					} else {
						System.arraycopy(chunk, 0, buffer, offset, length);
						total += length;
						if(decoded > length) {
							this.pending = new byte[decoded - length];
							System.arraycopy(chunk, length, this.pending, 0, decoded - length);
							this.pendingPos = 0;
						}

						return total;
					}
				}
			}
		}
	}

	public final long skip(long count) throws IOException {
		long skipped = 0L;
		if(this.pendingPos >= 0) {
			if(count <= (long)(this.pending.length - this.pendingPos)) {
				this.pendingPos = (int)((long)this.pendingPos + count);
				if(this.pendingPos == this.pending.length) {
					this.pendingPos = -1;
					this.pending = null;
				}

				return count;
			}

			skipped = (long)(this.pending.length - this.pendingPos);
			count -= skipped;
			this.pendingPos = -1;
			this.pending = null;
		}

		byte[] scratch = null;
		int i = 0;

		// Skips by reading: count / 4096 full 4096-byte reads, then one read for the remainder, so
		// 10000 bytes take two 4096-byte reads and one of 1808.
		while((long)i < count / 4096L) {
			if(scratch == null) {
				scratch = new byte[4096];
			}

			int read;
			if((read = this.read(scratch, 0, 4096)) == -1) {
				return skipped;
			}

			skipped += (long)read;
			++i;
		}

		if(skipped == count) {
			return skipped;
		} else {
			if(scratch == null) {
				scratch = new byte[(int)(count % 4096L)];
			}

			int read;
			if((read = this.read(scratch, 0, (int)(count % 4096L))) == -1) {
				return skipped;
			} else {
				return skipped + (long)read;
			}
		}
	}

	public final boolean markSupported() {
		return false;
	}

	public final void close() throws IOException {
		this.source.close();
	}
}
