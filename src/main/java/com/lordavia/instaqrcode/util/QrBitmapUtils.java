/*
 * Builds QR code bitmaps in four styles and reads QR codes back from bitmaps with ZXing. Each
 * create method encodes the text into a grid with one pixel per module, then render enlarges each
 * module to a whole number of pixels. Each pixel comes from a dark or a light source: either a
 * flat colour, or a layer made by drawing a picture over a fill colour and pushing it darker or
 * lighter to keep contrast. The finder squares always keep flat colours.
 */
package com.lordavia.instaqrcode.util;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Rect;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.BinaryBitmap;
import com.google.zxing.DecodeHintType;
import com.google.zxing.EncodeHintType;
import com.google.zxing.MultiFormatReader;
import com.google.zxing.NotFoundException;
import com.google.zxing.RGBLuminanceSource;
import com.google.zxing.Result;
import com.google.zxing.WriterException;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.common.GlobalHistogramBinarizer;
import com.google.zxing.common.HybridBinarizer;
import com.google.zxing.qrcode.QRCodeWriter;
import com.google.zxing.qrcode.decoder.ErrorCorrectionLevel;

import java.util.Collections;
import java.util.EnumMap;
import java.util.Map;

/**
 * 二维码的生成、美化与识别。
 * 生成的图约 500px 见方，每个模块放大为整数个像素。
 */
public class QrBitmapUtils {
    private static final int QR_SIZE = 500;       // 目标边长(px)
    private static final int QUIET_ZONE = 4;      // 边框宽度(模块)
    private static final int FINDER_SIZE = 7;     // 定位图形边长(模块)
    private static final int MAX_DARK = 64;       // 图片做深色模块时的亮度上限
    private static final int MIN_LIGHT = 200;     // 图片做浅色模块时的亮度下限

    /**
     * 纯色二维码：深色模块为 color，其余为 bgColor。无法编码时返回 null。
     */
    public static Bitmap createQrCode(int bgColor, String content, boolean border, int color) {
        // Medium error correction; a null grid (empty or too long text) is passed back as null.
        BitMatrix matrix = encode(content, border, ErrorCorrectionLevel.M);
        if (matrix == null) return null;
        return render(matrix, border, null, bgColor, null, color);
    }

    /**
     * 以模板图片为背景：图片缩放到二维码大小，浅色模块处露出图片。
     */
    public static Bitmap createQrCodeWithBackground(Bitmap bg, String content, boolean border, int color) {
        BitMatrix matrix = encode(content, border, ErrorCorrectionLevel.M);
        if (matrix == null) return null;
        // Light modules show the template lightened; lighten leaves white as it is, so the finder
        // light areas stay white.
        return render(matrix, border, lightLayer(bg, Color.WHITE, qrSize(matrix)), Color.WHITE, null, color);
    }

    /**
     * 背景图片(为 null 时用 bgColor)上的二维码，中间画约 1/5 大小的图标。
     */
    public static Bitmap createQrCodeWithIcon(Bitmap bg, int bgColor, Bitmap icon, String content, boolean border, int color) {
        // Level H lets the code still decode while the icon hides its centre.
        BitMatrix matrix = encode(content, border, ErrorCorrectionLevel.H);
        if (matrix == null) return null;
        Bitmap bitmap = render(matrix, border, lightLayer(bg, bgColor, qrSize(matrix)), bgColor, null, color);
        if (icon != null) {
            int size = bitmap.getWidth();
            // Example: a 493 px image gives a 98 px icon square whose left and top edges are at
            // 197.
            int iconSize = size / 5;
            int left = (size - iconSize) / 2;
            Canvas canvas = new Canvas(bitmap);
            // The icon is stretched into that square whatever its own aspect ratio.
            canvas.drawBitmap(icon, null, new Rect(left, left, left + iconSize, left + iconSize),
                    new Paint(Paint.FILTER_BITMAP_FLAG | Paint.ANTI_ALIAS_FLAG));
        }
        return bitmap;
    }

    /**
     * 花纹二维码：深色模块取装饰图片的像素(为 null 时用 patternColor)并压暗，
     * 浅色模块为背景图片或 bgColor，三个定位图形用 color 保持实心。
     */
    public static Bitmap createQrCodeWithPicture(String content, Bitmap decor, int patternColor, Bitmap bg, int bgColor, boolean border, int color) {
        BitMatrix matrix = encode(content, border, ErrorCorrectionLevel.H);
        if (matrix == null) return null;
        int size = qrSize(matrix);
        // The decor picture (or patternColor alone) fills the full image size, then every pixel is
        // darkened to luminance 64 or less.
        int[] dark = layerPixels(decor, patternColor, size);
        for (int i = 0; i < dark.length; i++) {
            dark[i] = darken(dark[i]);
        }
        return render(matrix, border, lightLayer(bg, bgColor, size), bgColor, dark, color);
    }

    /**
     * 识别图片中的二维码，找不到或 bitmap 为 null 时返回 null。
     */
    public static Result decodeBitmap(Bitmap bitmap) {
        if (bitmap == null) return null;
        int width = bitmap.getWidth();
        int height = bitmap.getHeight();
        int[] pixels = new int[width * height];
        // RGBLuminanceSource reads packed ARGB ints, so all pixels are copied out first.
        bitmap.getPixels(pixels, 0, width, 0, 0, width, height);
        RGBLuminanceSource source = new RGBLuminanceSource(width, height, pixels);
        Map<DecodeHintType, Object> hints = new EnumMap<>(DecodeHintType.class);
        // TRY_HARDER and a QR-only format list favour accuracy over speed; UTF-8 is the character
        // set suggested for decoding the text.
        hints.put(DecodeHintType.TRY_HARDER, Boolean.TRUE);
        hints.put(DecodeHintType.POSSIBLE_FORMATS, Collections.singletonList(BarcodeFormat.QR_CODE));
        hints.put(DecodeHintType.CHARACTER_SET, "UTF-8");
        MultiFormatReader reader = new MultiFormatReader();
        try {
            return reader.decode(new BinaryBitmap(new HybridBinarizer(source)), hints);
        } catch (NotFoundException e) {
            // 无边框或带花纹时局部阈值可能失败，再用全局阈值试一次
            try {
                return reader.decode(new BinaryBitmap(new GlobalHistogramBinarizer(source)), hints);
            } catch (NotFoundException e2) {
                return null;
            }
        }
    }

    public static Bitmap scaleBitmap(Bitmap bitmap, float sx, float sy) {
        Matrix matrix = new Matrix();
        matrix.postScale(sx, sy);
        // The last argument turns on filtering, so scaled pixels are smoothed.
        return Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), matrix, true);
    }

    public static Bitmap rotateBitmap(Bitmap bitmap, float degrees) {
        // A zero angle returns the input object itself.
        if (degrees == 0) return bitmap;
        Matrix matrix = new Matrix();
        matrix.postRotate(degrees);
        return Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), matrix, true);
    }

    // 编码为模块网格(每模块 1 像素)，内容为空或过长时返回 null
    private static BitMatrix encode(String content, boolean border, ErrorCorrectionLevel level) {
        if (content == null || content.isEmpty()) return null;
        Map<EncodeHintType, Object> hints = new EnumMap<>(EncodeHintType.class);
        hints.put(EncodeHintType.CHARACTER_SET, "UTF-8");
        hints.put(EncodeHintType.ERROR_CORRECTION, level);
        // The margin counts modules, so a border adds 4 on each side and widens the grid by 8.
        hints.put(EncodeHintType.MARGIN, border ? QUIET_ZONE : 0);
        try {
            // Width and height 0 ask for the smallest output, so the matrix has exactly one pixel
            // per module.
            return new QRCodeWriter().encode(content, BarcodeFormat.QR_CODE, 0, 0, hints);
        } catch (WriterException e) {
            return null;
        }
    }

    // 每个模块的像素数
    private static int moduleScale(BitMatrix matrix) {
        // Example: 25 modules give round(500/25) = 20 px per module (500 px); 37 give round(13.51)
        // = 14 (518 px), so the image can be slightly larger or smaller than 500. The floor keeps
        // the scale at least 1.
        return Math.max(1, Math.round((float) QR_SIZE / matrix.getWidth()));
    }

    // 生成图的边长(px)
    private static int qrSize(BitMatrix matrix) {
        return matrix.getWidth() * moduleScale(matrix);
    }

    /**
     * 逐像素画出二维码。light 为浅色模块的像素(null 时用 lightColor)，
     * dark 为深色模块的像素(null 时用 color)；定位图形总是纯色，深色部分为 color。
     */
    private static Bitmap render(BitMatrix matrix, boolean border, int[] light, int lightColor, int[] dark, int color) {
        int modules = matrix.getWidth();
        int scale = moduleScale(matrix);
        int size = qrSize(matrix);
        int margin = border ? QUIET_ZONE : 0;
        // Over a picture layer the finder light areas use the lightened bgColor, so they match the
        // lightened background.
        int finderLight = light == null ? lightColor : lighten(lightColor);
        int[] pixels = new int[size * size];
        for (int y = 0; y < size; y++) {
            // Integer division maps each pixel to its module, so each module becomes a
            // scale-by-scale block.
            int my = y / scale;
            for (int x = 0; x < size; x++) {
                int mx = x / scale;
                int i = y * size + x;
                // Shifting by the margin makes the quiet zone fall outside the finder test.
                boolean finder = isFinder(mx - margin, my - margin, modules - 2 * margin);
                if (matrix.get(mx, my)) {
                    // Layer pixels are read at the same index i, which holds because every layer
                    // is built at qrSize, the size of this image.
                    pixels[i] = dark == null || finder ? color : dark[i];
                } else {
                    pixels[i] = light == null || finder ? finderLight : light[i];
                }
            }
        }
        Bitmap bitmap = Bitmap.createBitmap(size, size, Bitmap.Config.ARGB_8888);
        bitmap.setPixels(pixels, 0, size, 0, 0, size, size);
        return bitmap;
    }

    // 模块(x, y)是否在三个定位图形(含分隔带)内，n 为不含边框的模块数
    private static boolean isFinder(int x, int y, int n) {
        if (x < 0 || y < 0 || x >= n || y >= n) return false;
        // Finder plus one separator module gives an 8-module band at three corners; the
        // bottom-right corner has none. Example: with n = 21, x < 8 or x >= 13 lies in a finder
        // column.
        int f = FINDER_SIZE + 1;
        return (x < f && y < f) || (x >= n - f && y < f) || (x < f && y >= n - f);
    }

    // 背景图片的像素(已提亮)，没有图片时返回 null
    private static int[] lightLayer(Bitmap bg, int bgColor, int size) {
        if (bg == null) return null;
        // The fill colour shows wherever the picture is transparent; each pixel is then lifted to
        // luminance 200 or more.
        int[] pixels = layerPixels(bg, bgColor, size);
        for (int i = 0; i < pixels.length; i++) {
            pixels[i] = lighten(pixels[i]);
        }
        return pixels;
    }

    // 先铺底色，再把图片缩放铺满，返回其像素
    private static int[] layerPixels(Bitmap picture, int color, int size) {
        Bitmap layer = Bitmap.createBitmap(size, size, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(layer);
        canvas.drawColor(color);
        if (picture != null) {
            // A null source rect draws the whole picture, stretched to the square.
            canvas.drawBitmap(picture, null, new Rect(0, 0, size, size), new Paint(Paint.FILTER_BITMAP_FLAG));
        }
        int[] pixels = new int[size * size];
        layer.getPixels(pixels, 0, size, 0, 0, size, size);
        // The temporary bitmap is recycled once its pixels have been copied out.
        layer.recycle();
        return pixels;
    }

    // 与 ZXing 相同的亮度算法
    private static int luminance(int c) {
        // Green counts twice; example: opaque pure red gives (255 + 0 + 0) / 4 = 63.
        return (Color.red(c) + 2 * Color.green(c) + Color.blue(c)) / 4;
    }

    // 与黑色混合，使亮度不高于 MAX_DARK
    private static int darken(int c) {
        int lum = luminance(c);
        // Already dark enough, so only alpha is forced to opaque.
        if (lum <= MAX_DARK) return c | 0xFF000000;
        float f = (float) MAX_DARK / lum;
        // Scaling all channels by f scales luminance by about f. Example: grey rgb(128,128,128)
        // has luminance 128, f = 0.5, giving rgb(64,64,64).
        return Color.rgb((int) (Color.red(c) * f), (int) (Color.green(c) * f), (int) (Color.blue(c) * f));
    }

    // 与白色混合，使亮度不低于 MIN_LIGHT
    private static int lighten(int c) {
        int lum = luminance(c);
        if (lum >= MIN_LIGHT) return c | 0xFF000000;
        // t is the share of the distance to white that lifts luminance to 200. Example: grey
        // rgb(145,145,145) has luminance 145, t = 55/110 = 0.5, and each channel becomes 145 + 110
        // × 0.5 = 200.
        float t = (float) (MIN_LIGHT - lum) / (255 - lum);
        return Color.rgb(mix(Color.red(c), t), mix(Color.green(c), t), mix(Color.blue(c), t));
    }

    private static int mix(int v, float t) {
        // Rounding up stops truncation from leaving a channel just below the target.
        return (int) Math.ceil(v + (255 - v) * t);
    }
}
