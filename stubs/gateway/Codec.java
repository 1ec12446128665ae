/* Stand-in gateway: the byte-level transforms of the gateway protocol, written with the JDK's own
 * classes (not the client's): AES in CBC mode with PKCS#7 padding, keyed from a key string (the
 * SHA-256 digest of its UTF-8 bytes: the first 16 bytes are the key, the last 16 the IV), and gzip. */
package gateway;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.security.MessageDigest;
import java.util.zip.GZIPOutputStream;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

public final class Codec {
    private final SecretKeySpec key;
    private final IvParameterSpec iv;

    public Codec(String keyString) {
        try {
            byte[] hash = MessageDigest.getInstance("SHA-256").digest(keyString.getBytes("UTF-8"));
            byte[] k = new byte[16];
            byte[] v = new byte[16];
            System.arraycopy(hash, 0, k, 0, 16);
            System.arraycopy(hash, 16, v, 0, 16);
            key = new SecretKeySpec(k, "AES");
            iv = new IvParameterSpec(v);
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    public byte[] encrypt(byte[] data) {
        return run(Cipher.ENCRYPT_MODE, data);
    }

    /** The plain bytes, or null when data is not a message under this key. */
    public byte[] decrypt(byte[] data) {
        if (data.length == 0 || data.length % 16 != 0) {
            return null;
        }
        try {
            return run(Cipher.DECRYPT_MODE, data);
        } catch (IllegalStateException e) {
            return null;
        }
    }

    private byte[] run(int mode, byte[] data) {
        try {
            Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
            cipher.init(mode, key, iv);
            return cipher.doFinal(data);
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    static byte[] gzip(byte[] data) throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        GZIPOutputStream out = new GZIPOutputStream(bytes);
        out.write(data);
        out.close();
        return bytes.toByteArray();
    }

    /** Reads in to its end, or at most max bytes when max >= 0. */
    static byte[] readAll(InputStream in, int max) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[4096];
        while (max < 0 || out.size() < max) {
            int n = in.read(buffer, 0, max < 0 ? buffer.length : Math.min(buffer.length, max - out.size()));
            if (n < 0) {
                break;
            }
            out.write(buffer, 0, n);
        }
        in.close();
        return out.toByteArray();
    }
}
