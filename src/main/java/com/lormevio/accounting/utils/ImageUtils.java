/*
 * Turns a picked or photographed picture into a readable file in the app's cache. It can also make
 * a JPEG copy no larger than 640 pixels on its longest side, derive thumbnail names, and crop
 * avatars to a circle. Every path-returning method signals failure with "" instead of throwing.
 * getCameraImagePath falls back on getAlbumImagePath, and the files it writes go through saveJpeg.
 * processImage decodes in two passes, first for size and then for pixels, so a large photo is
 * never loaded at full size.
 */
package com.lormevio.accounting.utils;

import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.BitmapShader;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Shader;
import android.net.Uri;
import android.provider.MediaStore;
import android.text.TextUtils;

import com.squareup.picasso.Transformation;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Local image files: the picked or taken picture as a file, a scaled-down JPEG copy, thumbnail
 * names and the round avatar.
 */
public class ImageUtils {
    /** The longest side of a processed image, in pixels. */
    private static final int MAX_SIDE = 640;

    /** The file path of the image picked from the album, "" when there is none. */
    public static String getAlbumImagePath(Context context, Intent data) {
        Uri uri = data == null ? null : data.getData();
        if (uri == null) {
            return "";
        }
        // A file URI already names a path, so there is nothing to look up or copy.
        if ("file".equals(uri.getScheme())) {
            return uri.getPath();
        }
        Cursor cursor = null;
        try {
            cursor = context.getContentResolver().query(uri,
                    new String[]{MediaStore.Images.Media.DATA}, null, null, null);
            if (cursor != null && cursor.moveToFirst()) {
                String path = cursor.getString(0);
                // The DATA column's path is used only when it is present and the file can be read.
                // Otherwise the content is copied into the cache below.
                if (!TextUtils.isEmpty(path) && new File(path).canRead()) {
                    return path;
                }
            }
        } catch (Exception e) {
            // no file column: copy the content below
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        InputStream in = null;
        OutputStream out = null;
        try {
            in = context.getContentResolver().openInputStream(uri);
            if (in == null) {
                return "";
            }
            // Naming the file after the current time in milliseconds keeps successive picks from
            // overwriting each other.
            File file = new File(context.getCacheDir(), "picked_" + System.currentTimeMillis() + ".jpg");
            out = new FileOutputStream(file);
            byte[] buffer = new byte[8192];
            int n;
            while ((n = in.read(buffer)) != -1) {
                out.write(buffer, 0, n);
            }
            return file.getAbsolutePath();
        } catch (IOException e) {
            return "";
        } finally {
            AppUtils.closeQuietly(in);
            AppUtils.closeQuietly(out);
        }
    }

    /**
     * The file path of the picture taken by the camera: its data URI if it gave one, else its
     * "data" bitmap saved to a cache file; "" when there is none.
     */
    public static String getCameraImagePath(Context context, Intent data) {
        if (data == null) {
            return "";
        }
        if (data.getData() != null) {
            // A camera that returns a URI is treated like an album pick.
            return getAlbumImagePath(context, data);
        }
        // Otherwise the picture, if any, is the bitmap stored under the "data" extra, and it is
        // written out as a JPEG.
        Bitmap bitmap = data.getExtras() == null ? null : (Bitmap) data.getExtras().get("data");
        if (bitmap == null) {
            return "";
        }
        File file = new File(context.getCacheDir(), "camera_" + System.currentTimeMillis() + ".jpg");
        return saveJpeg(bitmap, file) ? file.getAbsolutePath() : "";
    }

    /**
     * A JPEG copy of the image at path, scaled down to at most 640 pixels a side, in the cache
     * directory; returns its path, or "" when the image cannot be read or written.
     */
    public static String processImage(Context context, String path) {
        if (TextUtils.isEmpty(path) || !new File(path).exists()) {
            return "";
        }
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inJustDecodeBounds = true;
        // With inJustDecodeBounds set, only outWidth and outHeight are filled in; no pixels are
        // loaded. If the file cannot be decoded, both are -1, the loop below does not run, and the
        // second decode returns null.
        BitmapFactory.decodeFile(path, options);
        int sample = 1;
        // The sample size doubles while halving once more would still leave a side of at least
        // 640. A 4000×3000 photo gets a sample of 4 and decodes at 1000×750.
        while (options.outWidth / (sample * 2) >= MAX_SIDE || options.outHeight / (sample * 2) >= MAX_SIDE) {
            sample *= 2;
        }
        options.inJustDecodeBounds = false;
        options.inSampleSize = sample;
        Bitmap bitmap = BitmapFactory.decodeFile(path, options);
        if (bitmap == null) {
            return "";
        }
        int side = Math.max(bitmap.getWidth(), bitmap.getHeight());
        if (side > MAX_SIDE) {
            // That 1000×750 bitmap then scales by 0.64 to 640×480. The Math.max calls keep a very
            // thin image at least 1 pixel wide or tall.
            float ratio = (float) MAX_SIDE / side;
            Bitmap scaled = Bitmap.createScaledBitmap(bitmap, Math.max(1, Math.round(bitmap.getWidth() * ratio)),
                    Math.max(1, Math.round(bitmap.getHeight() * ratio)), true);
            // createScaledBitmap can return the same instance when the size does not change, and
            // recycling that would destroy the only copy.
            if (scaled != bitmap) {
                bitmap.recycle();
                bitmap = scaled;
            }
        }
        File file = new File(context.getCacheDir(), "processed_" + System.currentTimeMillis() + ".jpg");
        boolean saved = saveJpeg(bitmap, file);
        // The bitmap is recycled whether or not saving worked, since only the file is returned.
        bitmap.recycle();
        return saved ? file.getAbsolutePath() : "";
    }

    private static boolean saveJpeg(Bitmap bitmap, File file) {
        FileOutputStream out = null;
        try {
            out = new FileOutputStream(file);
            // JPEG at quality 85. The result is false when the encoder fails or the file cannot be
            // opened.
            return bitmap.compress(Bitmap.CompressFormat.JPEG, 85, out);
        } catch (IOException e) {
            return false;
        } finally {
            AppUtils.closeQuietly(out);
        }
    }

    /** The thumbnail's name for an image name: "_thumb" before the extension, e.g. a_thumb.jpg. */
    public static String getThumbImageName(String imageName) {
        if (TextUtils.isEmpty(imageName)) {
            return imageName;
        }
        int dot = imageName.lastIndexOf('.');
        // The name has no extension when it has no dot after its last slash, or when its only dot
        // opens the file name. "abc" gives "abc_thumb", ".jpg" gives ".jpg_thumb", and "a.jpg"
        // gives "a_thumb.jpg".
        if (dot <= imageName.lastIndexOf('/') + 1) {
            return imageName + "_thumb";
        }
        return imageName.substring(0, dot) + "_thumb" + imageName.substring(dot);
    }

    /**
     * Crops an image to a circle (the centre square of it) for the user's avatar.
     */
    public static class AvatarTransformation implements Transformation {
        @Override
        public Bitmap transform(Bitmap source) {
            int size = Math.min(source.getWidth(), source.getHeight());
            Bitmap result = Bitmap.createBitmap(size, size, Bitmap.Config.ARGB_8888);
            BitmapShader shader = new BitmapShader(source, Shader.TileMode.CLAMP, Shader.TileMode.CLAMP);
            Matrix matrix = new Matrix();
            // Shifts the source so that its centred square lands on the result. A 300×200 source
            // gives size 200 and a shift of −50 px in x.
            matrix.setTranslate(-(source.getWidth() - size) / 2f, -(source.getHeight() - size) / 2f);
            shader.setLocalMatrix(matrix);
            Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
            paint.setShader(shader);
            new Canvas(result).drawCircle(size / 2f, size / 2f, size / 2f, paint);
            // Picasso expects a transformation that returns a new bitmap to recycle the source.
            source.recycle();
            return result;
        }

        @Override
        public String key() {
            // Picasso adds this key to its cache key, so circular avatars are cached apart from
            // the plain image.
            return "avatar_circle";
        }
    }
}
