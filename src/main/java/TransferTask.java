public final class TransferTask {
}
