import org.bouncycastle.crypto.digests.SHA256Digest;

/**
 * Key and IV for the 16-byte block cipher (BaseStream), derived from a key string: the SHA-256
 * digest of the string's UTF-8 bytes is taken, its first 16 bytes are the key and its last 16
 * bytes the IV.
 */
public final class CipherKey {
    private final byte[] key = new byte[16];
    private final byte[] iv = new byte[16];

    /**
     * The exception comes from getBytes("UTF-8"). Null and empty strings are rejected.
     */
    public CipherKey(String keyString) throws java.io.UnsupportedEncodingException {
        if (keyString == null || keyString.length() == 0) {
            throw new IllegalArgumentException("empty key");
        }
        byte[] text = keyString.getBytes("UTF-8");
        SHA256Digest digest = new SHA256Digest();
        digest.update(text, 0, text.length);
        byte[] hash = new byte[digest.getDigestSize()];
        digest.doFinal(hash, 0);
        System.arraycopy(hash, 0, key, 0, 16);
        // SHA-256 gives 32 bytes, so the key and the IV do not overlap. The same string always
        // gives the same key and IV.
        System.arraycopy(hash, 16, iv, 0, 16);
    }

    /** The 16-byte key. */
    public final byte[] firstPart() {
        // Returns a copy, so a caller cannot change the stored key. secondPart does the same for
        // the IV.
        byte[] copy = new byte[16];
        System.arraycopy(key, 0, copy, 0, 16);
        return copy;
    }

    /** The 16-byte IV. */
    public final byte[] secondPart() {
        byte[] copy = new byte[16];
        System.arraycopy(iv, 0, copy, 0, 16);
        return copy;
    }
}
