/*
 * Formats a byte count in megabytes, rounded up to hundredths, with two, one or zero decimals
 * below 3, below 10, or from 10 upward.
 */
package ir.sybevio.dolphinenglishdic;

public class MyUtils {
    public static String getSizeInMB(long sizeInBytes){
        // For example, 1,500,000 bytes gives 1.4305, which rounds up to 1.44 and prints as "1.44".
        double sizeInMByte = Math.ceil((double)sizeInBytes/(1024*1024)*100)/100;
        final String format;
        if(sizeInMByte<3)
            format = "%.2f";
        else if(sizeInMByte<10)
            format = "%.1f";
        else
            format = "%.0f";
        return String.format(format, sizeInMByte);
    }
}
