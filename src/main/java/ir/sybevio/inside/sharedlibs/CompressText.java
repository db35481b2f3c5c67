/*
 * Compresses a string to gzip bytes in UTF-8 and turns bytes back into a string, gunzipping only
 * when the gzip magic bytes are present. compress returns null for null or empty text, and
 * decompress returns "" for null or empty bytes.
 */
package ir.sybevio.inside.sharedlibs;

import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.zip.GZIPInputStream;
import java.util.zip.GZIPOutputStream;

public class CompressText {

    private static final String newLine = "\n";

    public static byte[] compress(String text) throws IOException
    {
        if(text == null || text.length() == 0)
            return null;
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        GZIPOutputStream gzip = new GZIPOutputStream(out);
        gzip.write(text.getBytes("UTF-8"));
        gzip.flush();
        gzip.close();
        return out.toByteArray();
    }

    /**
     * Reads compressed input line by line and rejoins the lines with "\n", so "\r\n" becomes "\n"
     * and a trailing newline is lost: "a\nb\n" comes back as "a\nb". Bytes without the gzip header
     * are decoded with the platform default charset, not UTF-8.
     */
    public static String decompress(byte[] bytes) throws IOException {
        if(bytes == null || bytes.length == 0)
            return "";
        if(CompressText.isCompressed(bytes)) {
            StringBuilder sb = new StringBuilder(bytes.length);
            String line;
            GZIPInputStream gis = new GZIPInputStream(new ByteArrayInputStream(bytes));
            BufferedReader br = new BufferedReader(new InputStreamReader(gis, "UTF-8"));
            boolean first = true;
            while ((line = br.readLine()) != null) {
                if (first)
                    first = false;
                else
                    sb.append(newLine);
                sb.append(line);
            }
            br.close();
            return sb.toString();
        } else {
            return new String(bytes);
        }
    }

    /**
     * Checks for the two gzip magic bytes in stream order; fewer than two bytes are not gzip.
     */
    public static boolean isCompressed(byte[] bytes) {
        return bytes.length > 1 && (bytes[0] == (byte) (GZIPInputStream.GZIP_MAGIC)) && (bytes[1] == (byte) (GZIPInputStream.GZIP_MAGIC >> 8));
    }
}
