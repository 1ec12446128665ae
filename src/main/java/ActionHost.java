public interface ActionHost {
}
