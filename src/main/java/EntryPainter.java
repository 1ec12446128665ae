final class EntryPainter extends Item2 {
}
