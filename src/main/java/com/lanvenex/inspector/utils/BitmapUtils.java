/*
 * Bitmap helpers for the blurred dialog background: capture a view, keep a copy of the capture in
 * the app's storage, and blur a bitmap (scaled down by the config's factor, then a box blur of the
 * config's radius run across the rows and the columns).
 */
package com.lanvenex.inspector.utils;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Arrays;

public class BitmapUtils {
    private static final String TAG = "BitmapUtils";

    public static Bitmap getScreeCapture(View view) {
        if (view == null || view.getWidth() <= 0 || view.getHeight() <= 0) {
            return null;
        }
        Bitmap bitmap = Bitmap.createBitmap(view.getWidth(), view.getHeight(), Bitmap.Config.ARGB_8888);
        view.draw(new Canvas(bitmap));
        return bitmap;
    }

    public static void saveBitmapToExternalStorage(Bitmap bitmap, String name) {
        File file = new File(AppUtils.getCacheRootDir(AppUtils.getApplication(), true), name + ".png");
        try (FileOutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        } catch (IOException e) {
            InspectLog.e(TAG, "save bitmap failed:" + e.getMessage());
        }
    }

    public static Bitmap createBlurImage(Context context, Bitmap source, BlurConfig config) {
        int scale = Math.max(1, config.downScale);
        int width = Math.max(1, source.getWidth() / scale);
        int height = Math.max(1, source.getHeight() / scale);
        Bitmap result = Bitmap.createScaledBitmap(source, width, height, true).copy(Bitmap.Config.ARGB_8888, true);
        int[] pixels = new int[width * height];
        result.getPixels(pixels, 0, width, 0, 0, width, height);
        int radius = Math.round(config.radius);
        boxBlur(pixels, width, height, radius, 1, width);
        boxBlur(pixels, height, width, radius, width, 1);
        result.setPixels(pixels, 0, width, 0, 0, width, height);
        return result;
    }

    /**
     * Averages each pixel with the radius pixels on each side along one direction: lines of
     * length pixels, step apart within a line and lineStep apart from line to line. The sums of
     * the window slide along the line, so each pixel costs the same whatever the radius.
     */
    private static void boxBlur(int[] pixels, int length, int lines, int radius, int step, int lineStep) {
        int[] line = new int[length];
        int[] sums = new int[4];
        for (int l = 0; l < lines; l++) {
            int start = l * lineStep;
            for (int i = 0; i < length; i++) {
                line[i] = pixels[start + i * step];
            }
            Arrays.fill(sums, 0);
            for (int j = 0; j <= Math.min(radius, length - 1); j++) {
                accumulate(sums, line[j], 1);
            }
            for (int i = 0; i < length; i++) {
                int n = Math.min(length - 1, i + radius) - Math.max(0, i - radius) + 1;
                pixels[start + i * step] = (sums[0] / n) << 24 | (sums[1] / n) << 16 | (sums[2] / n) << 8 | (sums[3] / n);
                if (i + radius + 1 < length) {
                    accumulate(sums, line[i + radius + 1], 1);
                }
                if (i - radius >= 0) {
                    accumulate(sums, line[i - radius], -1);
                }
            }
        }
    }

    private static void accumulate(int[] sums, int color, int sign) {
        sums[0] += sign * (color >>> 24);
        sums[1] += sign * ((color >> 16) & 0xff);
        sums[2] += sign * ((color >> 8) & 0xff);
        sums[3] += sign * (color & 0xff);
    }

    public static class BlurConfig {
        final int downScale;
        final float radius;

        BlurConfig(int downScale, float radius) {
            this.downScale = downScale;
            this.radius = radius;
        }

        public static class Builder {
            private int mDownScale = 1;
            private float mRadius;

            public Builder setDownScale(int downScale) {
                mDownScale = downScale;
                return this;
            }

            public Builder setRadius(float radius) {
                mRadius = radius;
                return this;
            }

            public BlurConfig build() {
                return new BlurConfig(mDownScale, mRadius);
            }
        }
    }
}
