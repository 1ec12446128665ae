public final class CookieParser {
}
