public final class GzipStream extends java.io.InputStream {
}
