public final class CipherKey {
}
