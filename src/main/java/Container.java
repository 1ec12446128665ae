public class Container extends Item {
}
