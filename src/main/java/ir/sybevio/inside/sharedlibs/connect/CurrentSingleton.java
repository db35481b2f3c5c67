package ir.sybevio.inside.sharedlibs.connect;

/**
 * Holds the app's ICurrent, set once at start (MyApp) and read by the connect classes.
 */
public class CurrentSingleton {
    private static final CurrentSingleton instance = new CurrentSingleton();

    private volatile ICurrent current;

    public static CurrentSingleton getInstance() {
        return instance;
    }

    public ICurrent getCurrent() {
        return current;
    }

    public void setCurrent(ICurrent current) {
        this.current = current;
    }
}
