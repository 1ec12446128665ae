/**
 * Obtains the ShareSender instance, then makes the SharePageScreen current, ignoring any exception
 * either call throws.
 */
final class StartupThread2 extends Thread
{
    @Override
    public final void run() {
    	try {
            ShareSender.getInstance();
            ScreenNavigator.setCurrent(SharePageScreen.getInstance());
        }
        catch (Exception ex) {
            // startup errors are ignored
        }
    }
}
