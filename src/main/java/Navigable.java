public interface Navigable {
}
