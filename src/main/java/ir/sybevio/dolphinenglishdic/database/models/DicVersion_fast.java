/*
 * Static settings read by other code. Only VERSION is final, so dbSalt, KEY_ADD and KEY_LEN can be
 * reassigned at run time.
 */
package ir.sybevio.dolphinenglishdic.database.models;

/**
 * Database version and key parameters.
 */
public class DicVersion_fast {
    public static byte[] dbSalt = {
            0, 0, 0, 0,
            0, 0, 0, 0,
            0, 0, 0, 0,
            0, 0, 0};

    public static int KEY_ADD = 47;
    public static int KEY_LEN = 64;
    public static final int VERSION = 6;

}
