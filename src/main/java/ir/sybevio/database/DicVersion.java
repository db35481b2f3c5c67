/*
 * Static values shared across the app; dbSalt stays null until assigned.
 */
package ir.sybevio.database;

public class DicVersion {
  public static final int VERSION = 6;
  public static byte[] dbSalt;
  public static int KEY_LEN = 64;
  public static int KEY_ADD = 47;
}
