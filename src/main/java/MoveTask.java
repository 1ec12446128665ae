final class MoveTask extends java.util.TimerTask {
}
