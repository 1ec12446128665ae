public final class AppUtil {
}
