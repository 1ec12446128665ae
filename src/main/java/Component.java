public class Component extends Container {
}
