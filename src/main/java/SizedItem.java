final class SizedItem extends ImageLabel {
}
