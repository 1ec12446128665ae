final class CacheEntry {
}
