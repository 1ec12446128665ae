public final class PageReader implements Runnable {
}
