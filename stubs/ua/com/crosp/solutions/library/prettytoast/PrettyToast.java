/*
 * Stand-in for PrettyToast: shows the text in a plain Toast. Written for this project; not the
 * real library.
 */
package ua.com.crosp.solutions.library.prettytoast;

import android.content.Context;
import android.widget.Toast;

public class PrettyToast {

    public static void showSuccess(Context context, String text) {
        Toast.makeText(context, text, Toast.LENGTH_SHORT).show();
    }

    public static void showError(Context context, String text) {
        Toast.makeText(context, text, Toast.LENGTH_LONG).show();
    }
}
