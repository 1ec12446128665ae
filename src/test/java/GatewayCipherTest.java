import static org.junit.Assert.assertArrayEquals;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.InputStream;

import org.junit.Test;

import gateway.Codec;
import gateway.GatewayServer;

/**
 * The client's block cipher (CipherKey, BlockCipherStream in TransformOutputStream and
 * UnpackingInputStream) against the gateway's (the JDK's AES/CBC/PKCS5 in the stand-in), for
 * message lengths around the 16-byte block and data handed over in odd pieces.
 */
public class GatewayCipherTest {
    private static final int[] LENGTHS = {1, 15, 16, 17, 31, 32, 33, 1000};

    private static byte[] message(int length) {
        byte[] data = new byte[length];
        for (int i = 0; i < length; i++) {
            data[i] = (byte) (i * 7 + 3);
        }
        return data;
    }

    private static CipherKey key() throws Exception {
        return new CipherKey(GatewayServer.CLIENT_KEY);
    }

    @Test
    public void whatTheClientEncryptsTheGatewayReads() throws Exception {
        for (int n = 0; n < LENGTHS.length; n++) {
            byte[] plain = message(LENGTHS[n]);
            ByteArrayOutputStream sent = new ByteArrayOutputStream();
            TransformOutputStream out = new TransformOutputStream(sent);
            out.compressor.setKeys(key().firstPart(), key().secondPart());
            for (int i = 0; i < plain.length; i += 7) {
                out.write(plain, i, Math.min(7, plain.length - i));
            }
            out.close();

            assertArrayEquals("length " + plain.length, plain, new Codec(GatewayServer.CLIENT_KEY).decrypt(sent.toByteArray()));
        }
    }

    @Test
    public void whatTheGatewayEncryptsTheClientReads() throws Exception {
        for (int n = 0; n < LENGTHS.length; n++) {
            byte[] plain = message(LENGTHS[n]);
            byte[] sent = new Codec(GatewayServer.CLIENT_KEY).encrypt(plain);
            UnpackingInputStream in = new UnpackingInputStream(new ByteArrayInputStream(sent));
            in.decoder.setKeys(key().firstPart(), key().secondPart());

            assertArrayEquals("length " + plain.length, plain, readInPieces(in, 5));
        }
    }

    private static byte[] readInPieces(InputStream in, int piece) throws Exception {
        ByteArrayOutputStream read = new ByteArrayOutputStream();
        byte[] buffer = new byte[piece];
        for (int got = in.read(buffer, 0, piece); got > 0; got = in.read(buffer, 0, piece)) {
            read.write(buffer, 0, got);
        }
        return read.toByteArray();
    }
}
