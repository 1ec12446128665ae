final class MemoryReliefListener implements ActionListener {
}
