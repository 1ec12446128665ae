public final class RequestRecord {
}
