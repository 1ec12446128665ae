public final class Profiler {
}
