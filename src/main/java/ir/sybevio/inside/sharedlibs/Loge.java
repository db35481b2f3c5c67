/*
 * Wraps android.util.Log so that nothing is logged until setDevelopmentMode has been called; until
 * then every method returns 0. Object overloads use the object's simple class name as the tag, and
 * a null message is logged as "Null".
 */
package ir.sybevio.inside.sharedlibs;

import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.util.Log;

public class Loge {

    private static boolean developmentMode;

    /**
     * The flag is static and there is no way to clear it, so once set, logging stays on for the
     * rest of the process.
     */
    public static void setDevelopmentMode()
    {
        developmentMode = true;
    }

    public static int v(@NonNull Object obj, @Nullable String msg)
    {
        return v(obj.getClass().getSimpleName(), msg);
    }

    /**
     * Key and value are joined with no separator: key "id" and value 5 log "id5", while a null
     * value logs "id=null".
     */
    public static int v(Object obj, @NonNull String key, @Nullable Object value)
    {
        return v(obj.getClass().getSimpleName(), key + (value == null ? "=null" : value.toString()));
    }

    /**
     * A null value is logged as "=null"; anything else is logged through its toString.
     */
    public static int v(@NonNull Object obj, @Nullable Object value)
    {
        return v(obj.getClass().getSimpleName(), value == null ? "=null" : value.toString());
    }

    public static int v(@NonNull String tag, @Nullable String msg)
    {
        if(!developmentMode)
            return 0;
        return Log.v(tag, msg == null ? NULL : msg);
    }

    public static int d(Object obj, String msg)
    {
        return d(obj.getClass().getSimpleName(), msg);
    }

    public static int d(String tag, String msg)
    {
        if(!developmentMode)
            return 0;
        return Log.d(tag, msg == null ? NULL : msg);
    }

    public static int e(Object obj, String msg)
    {
        return e(obj.getClass().getSimpleName(), msg);
    }

    public static int e(String tag, String msg)
    {
        if(!developmentMode)
            return 0;
        return Log.e(tag, msg == null ? NULL : msg);
    }

    public static int i(Object obj, String msg)
    {
        return i(obj.getClass().getSimpleName(), msg);
    }

    public static int i(String tag, String msg)
    {
        if(!developmentMode)
            return 0;
        return Log.i(tag, msg == null ? NULL : msg);
    }

    public static int w(Object obj, String msg)
    {
        return w(obj.getClass().getSimpleName(), msg);
    }

    public static int w(String tag, String msg)
    {
        if(!developmentMode)
            return 0;
        return Log.w(tag, msg == null ? NULL : msg);
    }

    private static final String NULL = "Null";
}
