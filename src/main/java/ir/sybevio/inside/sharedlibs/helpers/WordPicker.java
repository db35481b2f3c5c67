/*
 * Extracts the run of letters around a character offset in a TextView's text. getWord returns null
 * when the view is missing, the offset is outside the text, or the character at the offset is not
 * a letter.
 */
package ir.sybevio.inside.sharedlibs.helpers;

import android.widget.TextView;

import ir.sybevio.inside.sharedlibs.$;

public class WordPicker {

    private TextView txtView;
    private int touchPosition;

    public WordPicker(int touchPosition, final TextView textView) {
        this.txtView = textView;
        this.touchPosition = touchPosition;
    }

    protected TextView getTextView() {
        return txtView;
    }

    protected int getTouchPosition() {
        return touchPosition;
    }

    public String getWord() {
        final TextView currentTextView = getTextView();
        if (currentTextView == null) {
            return null;
        }
        final String input = currentTextView.getText().toString();
        if ($.notEmpty(input) && touchPosition >= 0 && touchPosition < input.length()) {
            int startIndex = touchPosition;
            int endIndex = touchPosition;
            if (!Character.isLetter(input.charAt(startIndex))) {
                return null;
            }
            // Example: in "hi there" with position 4, start moves back to 3 and end moves forward
            // to 7. End is then made exclusive, giving substring(3, 8) = "there". Digits, spaces
            // and punctuation stop the scan.
            while (startIndex > 0 && Character.isLetter(input.charAt(startIndex - 1))) {
                startIndex--;
            }
            final int stringLen = input.length();
            while (endIndex < stringLen - 1 && Character.isLetter(input.charAt(endIndex + 1))) {
                endIndex++;
            }
            endIndex++;
            return input.substring(startIndex, endIndex);
        }
        return null;
    }

}
