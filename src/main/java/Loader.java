/**
 * A task run in steps behind the splash screen: load gets the current step and returns the next
 * one, 100 or more ends the run, and finish is called once at the end.
 */
public interface Loader {
    int load(int step) throws Exception;

    void finish();
}
