package ir.sybevio.inside.sharedlibs;

/**
 * An int a method can hand back through its parameter, e.g. the total size from Products.checkFiles.
 */
public class MutableInteger {
    public int value;
}
