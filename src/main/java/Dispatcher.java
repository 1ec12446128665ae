final class Dispatcher extends Thread {
}
