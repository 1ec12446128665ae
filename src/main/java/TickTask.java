final class TickTask extends java.util.TimerTask {
}
