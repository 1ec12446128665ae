public abstract class BaseStream {
}
