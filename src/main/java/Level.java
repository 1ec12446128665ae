final class Level implements Runnable {
}
