public abstract class AnimatedWidget {
}
