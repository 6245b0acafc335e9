/*
 * Converts Android bitmaps into the raw NV21 and BGR24 byte layouts, and crops, rotates or loads
 * bitmaps. bitmapToYuv reads the ARGB pixels of the top-left region and hands them to
 * argbToYuv420. cropToAlignedSize and cropWidthTo4Multiple trim the right and bottom edges through
 * crop, so the width becomes a multiple of 4 and, in the first, the height becomes even. Most
 * methods return null rather than throwing when the input is null or too small, so callers must
 * check the result.
 */
package com.lantenex.jxycdriver.callback;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.graphics.Rect;
import android.net.Uri;
import android.provider.MediaStore;

import java.io.IOException;
import java.nio.ByteBuffer;

public class BitmapUtils {

    /**
     * Sizes the NV21 buffer at 3/2 bytes per pixel: a full Y plane plus interleaved V and U
     * samples, each a quarter of the pixel count.
     */
    private final static int CHANNEL_COUNT = 3;

    private final static int STRIDE = 1;

    /**
     * 将Bitmap左上角width*height区域转换为NV21数据
     *
     * @param bmp 源{@link Bitmap}
     * @return NV21数据，Bitmap为空或尺寸不足时返回null
     */
    public static byte[] bitmapToYuv(Bitmap bmp, int width, int height) {
        if(bmp!=null && bmp.getWidth() >= width && bmp.getHeight() >= height){
            // A stride equal to width packs the region row after row with no gaps, so pixel (i, j)
            // lands at j*width+i, which argbToYuv420 walks in order.
            int[] pixels = new int[width * height];
            bmp.getPixels(pixels, 0, width, 0, 0, width, height);
            return argbToYuv420(pixels, width, height);
        }else{
            return null;
        }
    }

    private static byte[] argbToYuv420(int[] pixels, int width, int height) {
        // Example: width 4, height 2 gives 12 bytes, with Y at 0..7 and the VU pairs starting at
        // byte 8.
        byte[] yuv = new byte[width* height *CHANNEL_COUNT/2];
        int yIndex = 0;
        int uvIndex = width*height;

        int R, G, B, Y, U, V;
        int index = 0;
        for (int j = 0; j < height; j++) {
            for (int i = 0; i < width; i++) {
                // The alpha byte, the top 8 bits, is discarded.
                R = (pixels[index] & 0xff0000)>>16;
                G = (pixels[index] & 0xff00)>>8;
                B = pixels[index] & 0xff;

                // well known RGB to YUV algorithm
                Y = ( (  66 * R + 129 * G +  25 * B + 128) >> 8) +  16;
                // Integer BT.601 limited-range coefficients scaled by 256; for white
                // (255,255,255), Y = ((220*255+128)>>8)+16 = 235 and U = V = 128.
                U = ( ( -38 * R -  74 * G + 112 * B + 128) >> 8) + 128;
                V = ( ( 112 * R -  94 * G -  18 * B + 128) >> 8) + 128;

                // NV21 has a plane of Y and interleaved planes of VU each sampled by a factor of 2
                //    meaning for every 4 Y pixels there are 1 V and 1 U.  Note the sampling is every other
                //    pixel AND every other scanline.
                yuv[yIndex++] = (byte) ((Y < 0) ? 0 : ((Y > 255) ? 255 : Y));
                // Only even rows at even pixel indices write a V-then-U pair, one pair per 2x2
                // block, and the bound check stops writes past the end. For 4x2, row 0 pixels 0
                // and 2 fill bytes 8..11 and row 1 writes none.
                if (j % 2 == 0 && index % 2 == 0 && uvIndex <= yuv.length - 2) {
                    // NV21 puts V before U in each pair.
                    yuv[uvIndex++] = (byte)((V<0) ? 0 : ((V > 255) ? 255 : V));
                    yuv[uvIndex++] = (byte)((U<0) ? 0 : ((U > 255) ? 255 : U));
                }

                index ++;
            }
        }
        return yuv;
    }

    /**
     * Bitmap转BGR24
     *
     * @param bitmap {@link Bitmap}
     * @return BGR数据
     */
    public static byte[] toRgbBytes(Bitmap bitmap) {
        if (bitmap == null) {
            return null;
        }
        // getByteCount covers the whole bitmap, so the buffer receives every pixel as
        // copyPixelsToBuffer lays it out.
        ByteBuffer buffer = ByteBuffer.allocate(bitmap.getByteCount());
        bitmap.copyPixelsToBuffer(buffer);
        byte[] byteArray = buffer.array();

        // Treats each 4 bytes as one pixel in R,G,B,A memory order, as an ARGB_8888 bitmap is
        // copied, and keeps 3 bytes per pixel.
        byte[] bytes = new byte[byteArray.length/4*3];
        for (int i = 0; i < byteArray.length/4; i++) {
            // Writes the channels in reverse order, B,G,R, and drops alpha.
            bytes[i*3] = byteArray[i*4+2];
            bytes[i*3+1] = byteArray[i*4+1];
            bytes[i*3+2] = byteArray[i*4];
        }

        return bytes;
    }

    /**
     * 对图像进行裁剪
     *
     * @param bmp  源{@link Bitmap}
     * @param rect 需要裁剪的矩形
     * @return 经过裁剪后的{@link Bitmap}
     */
    public static Bitmap crop(Bitmap bmp, Rect rect) {
        // Returns null unless the rectangle is non-empty and its right and bottom edges lie within
        // the bitmap.
        if (bmp == null || rect == null || rect.isEmpty() || bmp.getWidth() < rect.right || bmp.getHeight() < rect.bottom) {
            return null;
        }
        // A null matrix with filtering off copies the region without scaling.
        return Bitmap.createBitmap(bmp, rect.left, rect.top, rect.width(), rect.height(), null, false);
    }

    public static Bitmap loadBitmap(Uri imageUri, Context context) {
        if (imageUri == null || context == null) {
            return null;
        }
        Bitmap bitmap = null;
        try {
            // An IOException is logged and null is returned; other exceptions propagate to the
            // caller.
            bitmap = MediaStore.Images.Media.getBitmap(context.getContentResolver(), imageUri);
        } catch (IOException e) {
            e.printStackTrace();
        }
        return bitmap;
    }

    public static Bitmap rotate(Bitmap bmp, float degree) {
        if (bmp == null) {
            return null;
        }
        Matrix matrix = new Matrix();
        matrix.postRotate(degree);
        // The result is sized to the bounding box of the rotated image, so 90 or 270 degrees swaps
        // width and height.
        return Bitmap.createBitmap(bmp, 0, 0, bmp.getWidth(), bmp.getHeight(), matrix, false);
    }

    /**
     * 如果宽度不是4的倍数，则裁剪
     *
     * @param bmp 源{@link Bitmap}
     * @return 经过裁剪后的{@link Bitmap}
     */
    public static Bitmap cropWidthTo4Multiple(Bitmap bmp) {
        // Bitmaps narrower than 4 pixels can't be trimmed to a positive multiple of 4, so they
        // yield null.
        if (bmp == null || bmp.getWidth() < 4) {
            return null;
        }
        int left = 0;
        int top = 0;
        int right = bmp.getWidth();
        int bottom = bmp.getHeight();
        boolean needCrop = false;
        if ((bmp.getWidth() & 3) != 0) {
            // Clearing the low two bits rounds down to a multiple of 4, e.g. 1023 becomes 1020.
            right = bmp.getWidth() & ~3;
            needCrop = true;
        }
        if (needCrop) {
            return crop(bmp, new Rect(left, top, right, bottom));
        } else {
            // Already aligned input comes back as the same object, not a copy.
            return bmp;
        }
    }

    /**
     * 如果宽度不是4的倍数或高度不是2的倍数，则裁剪
     *
     * @param bmp 源{@link Bitmap}
     * @return 经过裁剪后的{@link Bitmap}
     */
    public static Bitmap cropToAlignedSize(Bitmap bmp) {
        if (bmp == null || bmp.getWidth() < 4 || bmp.getHeight() < 2) {
            return null;
        }
        int right = bmp.getWidth();
        int bottom = bmp.getHeight();
        boolean needCrop = false;
        if ((bmp.getWidth() & 3) != 0) {
            right = bmp.getWidth() & ~3;
            needCrop = true;
        }
        if ((bmp.getHeight() & 1) != 0) {
            // An odd height loses its last row, e.g. 1023x767 becomes 1020x766, so every 2x2
            // chroma block is complete.
            bottom = bmp.getHeight() - 1;
            needCrop = true;
        }
        if (needCrop) {
            return crop(bmp, new Rect(0, 0, right, bottom));
        } else {
            return bmp;
        }
    }

}
