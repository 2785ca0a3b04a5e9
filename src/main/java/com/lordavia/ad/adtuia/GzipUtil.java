/*
 * Compresses a string into gzip bytes in memory, encoding it with UTF-8 unless a charset name is
 * passed.
 */
package com.lordavia.ad.adtuia;

import java.io.ByteArrayOutputStream;
import java.util.zip.GZIPOutputStream;

public class GzipUtil {

    public static byte[] gzipCompress(String data) {
        return gzipCompress(data, "UTF-8");
    }


    /**
     * Null or empty input returns null rather than an empty gzip stream. close must run before
     * toByteArray because it writes the gzip trailer.
     */
    public static byte[] gzipCompress(String data, String encode) {
        if (data == null || data.length() == 0) {
            return null;
        }
        GZIPOutputStream gzip;
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        try {
            gzip = new GZIPOutputStream(out);
            gzip.write(data.getBytes(encode));
            gzip.close();
        } catch (Exception e) {
            e.printStackTrace();
        }
        return out.toByteArray();
    }
}
