/*
 * Keeps the signed-in user name and session id as settings options and derives a daily login token
 * from them. logBySession stores both values, logout removes both, and logged checks only the
 * session id.
 */
package ir.sybevio.inside.sharedlibs.connect;

import android.content.Context;

import ir.sybevio.inside.sharedlibs.$;
import ir.sybevio.inside.sharedlibs.settings.SettingsRealm;

import java.util.Calendar;
import java.util.TimeZone;

public class User {

    private static final String TAG = "USERCLASS";
    private static final String USER = "user";
    private static final String SESSION = "session_id";
    private Context context;

    public User(Context context) {
        this.context = context;
    }

    public String getUser() {
        String ret = SettingsRealm.getOption(context, USER, null, false);
        // An empty stored name is reported as null, so callers see a single value for a missing
        // user.
        if (!$.notEmpty(ret)) {
            return null;
        }
        return ret;
    }

    public String getSessionID() {
        return SettingsRealm.getOption(context, SESSION, null, false);
    }

    public boolean logged() {
        return $.notEmpty(getSessionID());
    }

    public void logout() {
        SettingsRealm.removeOption(context, USER);
        SettingsRealm.removeOption(context, SESSION);
    }

    public void logBySession(String user, String session) {
        SettingsRealm.setOption(context, USER, user);
        SettingsRealm.setOption(context, SESSION, session);
    }

    /**
     * This method return MD5 as a token in a plain format
     */
    public String getLoginToken() {
        String userID = getUser();
        String sessionID = getSessionID();
        if ($.notEmpty(userID) && $.notEmpty(sessionID)) {
            // The phrase is the UTC year, then the day of year without padding, then user and
            // session, so the token changes when the UTC day changes. Day 7 contributes "7", not
            // "007". Without both user and session, the result is the empty string.
            Calendar cal = Calendar.getInstance(TimeZone.getTimeZone("UTC"));
            int year = cal.get(Calendar.YEAR);
            int day = cal.get(Calendar.DAY_OF_YEAR);
            String phrase = String.valueOf(year) + String.valueOf(day) + userID + sessionID;
            String ret = MD5.calculateMD5(phrase);
            return ret;
        }
        return "";
    }

}
