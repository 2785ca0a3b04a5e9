/*
 * Saves bitmaps as PNG files and converts dp to pixels.
 */
package com.lordavia.instaqrcode.util;

import android.content.Context;
import android.graphics.Bitmap;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

/**
 * 图片保存与尺寸换算。
 */
public class ImageSaver {

    // 以 PNG 格式写入 path，必要时创建上级目录
    public static void saveBitmap(Bitmap bitmap, String path) {
        File file = new File(path);
        File dir = file.getParentFile();
        // Opening the stream fails when a folder is missing, so parent folders are made first.
        if (dir != null && !dir.exists()) {
            dir.mkdirs();
        }
        try (FileOutputStream out = new FileOutputStream(file)) {
            // PNG is lossless, so the quality value 100 does not change the output.
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    public static int dpToPx(Context context, float dp) {
        // Example: 1dp at density 2.75 is 2.75, which rounds to 3 px.
        return Math.round(dp * context.getResources().getDisplayMetrics().density);
    }
}
