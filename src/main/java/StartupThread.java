/**
 * Thread that passes its stored code to AppUtil.runMode.
 */
final class StartupThread extends Thread
{
    private final int shutdownCode;
    StartupThread(int code)
    {
        // The constructor argument is ignored; the code is always 3.
        shutdownCode = 3;
    }

    public void run()
    {
        AppUtil.runMode(shutdownCode);
    }
}
