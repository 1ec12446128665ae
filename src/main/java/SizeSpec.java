public final class SizeSpec {
}
