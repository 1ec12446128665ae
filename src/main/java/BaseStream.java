import org.bouncycastle.crypto.engines.AESEngine;
import org.bouncycastle.crypto.params.KeyParameter;

/**
 * Core of a 16-byte block cipher: AES in CBC mode, the block cipher itself being Bouncy Castle's
 * lightweight AESEngine. Mode 1 encrypts, mode 2 decrypts; any other mode leaves the bytes as
 * they are. The chaining value is kept across calls, so a message may be handed over in pieces
 * of whole blocks; the last piece goes through update, which pads (encrypting) or unpads
 * (decrypting) in the PKCS#7 way: 1 to 16 bytes, each holding the pad length.
 */
public abstract class BaseStream {
    protected static final int BLOCK_SIZE = 16;

    private final AESEngine engine = new AESEngine();
    private byte[] key;
    private byte[] iv = new byte[BLOCK_SIZE];
    /**
     * Holds the IV at the start of a message and then the last ciphertext block, so pieces of one
     * message chain on from each other.
     */
    private final byte[] chain = new byte[BLOCK_SIZE];
    private final byte[] block = new byte[BLOCK_SIZE];
    /** The mode the engine was last set up for, 0 if it must be set up again. */
    private short engineMode = 0;

    /**
     * Starts a new message: the chaining value goes back to the IV.
     */
    public void reset() {
        System.arraycopy(iv, 0, chain, 0, BLOCK_SIZE);
    }

    /**
     * Sets the key (16, 24 or 32 bytes) and the 16-byte IV, and starts a new message.
     */
    public final void setKeys(byte[] key, byte[] iv) {
        if (key == null || (key.length != 16 && key.length != 24 && key.length != 32)) {
            throw new IllegalArgumentException("key");
        }
        if (iv == null || iv.length != BLOCK_SIZE) {
            throw new IllegalArgumentException("iv");
        }
        this.key = new byte[key.length];
        System.arraycopy(key, 0, this.key, 0, key.length);
        System.arraycopy(iv, 0, this.iv, 0, BLOCK_SIZE);
        // Forces engine.init with the new key on the next process call, even when the mode is
        // unchanged.
        engineMode = 0;
        reset();
    }

    /**
     * Encrypts (mode 1) or decrypts (mode 2) data in place. Its length must be a whole number
     * of blocks.
     */
    protected final void process(byte[] data, short mode) {
        if (mode != 1 && mode != 2) {
            // Checked before the length test, so with any other mode data of any length passes
            // through unchanged.
            return;
        }
        if (data.length % BLOCK_SIZE != 0) {
            throw new IllegalArgumentException("not a whole number of blocks");
        }
        if (key == null) {
            throw new IllegalStateException("no key");
        }
        // AESEngine is set up either to encrypt or to decrypt, so it is set up again only when the
        // mode differs from the last call.
        if (engineMode != mode) {
            engine.init(mode == 1, new KeyParameter(key));
            engineMode = mode;
        }
        for (int off = 0; off < data.length; off += BLOCK_SIZE) {
            if (mode == 1) {
                for (int i = 0; i < BLOCK_SIZE; i++) {
                    block[i] = (byte) (data[off + i] ^ chain[i]);
                }
                engine.processBlock(block, 0, data, off);
                // The block just written to data is ciphertext, and it becomes the chaining value
                // for the next block.
                System.arraycopy(data, off, chain, 0, BLOCK_SIZE);
            } else {
                engine.processBlock(data, off, block, 0);
                for (int i = 0; i < BLOCK_SIZE; i++) {
                    // The ciphertext is saved before data is overwritten in place, because it is
                    // the next chaining value.
                    byte c = data[off + i];
                    data[off + i] = (byte) (block[i] ^ chain[i]);
                    chain[i] = c;
                }
            }
        }
    }

    /**
     * Processes the last piece of a message and returns the result. Encrypting, the data is
     * padded to whole blocks first; decrypting, the padding is taken off after. The next call
     * starts a new message.
     */
    protected final byte[] update(byte[] data, short mode) {
        byte[] result;
        if (mode == 1) {
            // pad is always 1 to 16, so input that is already whole blocks gets a full extra
            // block: 20 bytes gives pad 12 and 32 bytes out; 32 bytes gives pad 16 and 48 bytes
            // out.
            int pad = BLOCK_SIZE - data.length % BLOCK_SIZE;
            result = new byte[data.length + pad];
            System.arraycopy(data, 0, result, 0, data.length);
            for (int i = data.length; i < result.length; i++) {
                result[i] = (byte) pad;
            }
            process(result, mode);
        } else if (mode == 2) {
            byte[] plain = new byte[data.length];
            System.arraycopy(data, 0, plain, 0, data.length);
            process(plain, mode);
            // Reset before the padding is checked, so a bad-padding exception still leaves the
            // next message starting at the IV.
            reset();
            // Empty input gives pad 0, which the check below rejects.
            int pad = plain.length == 0 ? 0 : plain[plain.length - 1] & 0xff;
            if (pad < 1 || pad > BLOCK_SIZE || pad > plain.length) {
                throw new IllegalArgumentException("bad padding");
            }
            for (int i = plain.length - pad; i < plain.length; i++) {
                if ((plain[i] & 0xff) != pad) {
                    throw new IllegalArgumentException("bad padding");
                }
            }
            result = new byte[plain.length - pad];
            System.arraycopy(plain, 0, result, 0, result.length);
        } else {
            result = new byte[data.length];
            System.arraycopy(data, 0, result, 0, data.length);
        }
        reset();
        return result;
    }
}
