public final class CompositeStore implements KeyValueStore {
}
