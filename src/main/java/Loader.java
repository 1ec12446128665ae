public interface Loader {
}
