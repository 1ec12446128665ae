public abstract class ScreenOwner {
}
