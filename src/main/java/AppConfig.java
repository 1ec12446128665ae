public final class AppConfig {
}
