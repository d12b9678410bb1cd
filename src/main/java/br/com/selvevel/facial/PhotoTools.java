/*
 * Turns an image file into an upright JPEG of at most 150000 bytes. It downsamples while decoding
 * and applies the EXIF orientation. It then scales the longest side to at most 800 pixels,
 * flattens the image onto white and lowers quality until the size fits.
 */
package br.com.selvevel.facial;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.media.ExifInterface;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;

final class PhotoTools {
    static byte[] prepare(File source) throws IOException {
        // The first pass reads only the dimensions, so an unreadable file fails before pixels are
        // allocated.
        BitmapFactory.Options bounds = new BitmapFactory.Options(); bounds.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(source.getAbsolutePath(), bounds);
        if (bounds.outWidth <= 0 || bounds.outHeight <= 0) throw new IOException("A imagem selecionada não pôde ser lida.");
        // The sample size doubles until the longest side is at most 1600: a 4000-pixel side needs
        // 4, which gives 1000.
        BitmapFactory.Options decode = new BitmapFactory.Options(); decode.inSampleSize = 1;
        while (Math.max(bounds.outWidth, bounds.outHeight) / decode.inSampleSize > 1600) decode.inSampleSize *= 2;
        Bitmap original = BitmapFactory.decodeFile(source.getAbsolutePath(), decode);
        if (original == null) throw new IOException("Imagem inválida.");
        try {
            int orientation = ExifInterface.ORIENTATION_NORMAL;
            // Unreadable EXIF keeps the normal orientation instead of failing.
            try { orientation = new ExifInterface(source.getAbsolutePath()).getAttributeInt(ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_NORMAL); }
            catch (IOException ignored) { }
            Matrix matrix = new Matrix();
            switch (orientation) { case ExifInterface.ORIENTATION_ROTATE_90: matrix.setRotate(90); break; case ExifInterface.ORIENTATION_ROTATE_180: matrix.setRotate(180); break; case ExifInterface.ORIENTATION_ROTATE_270: matrix.setRotate(-90); break; case ExifInterface.ORIENTATION_FLIP_HORIZONTAL: matrix.setScale(-1, 1); break; case ExifInterface.ORIENTATION_FLIP_VERTICAL: matrix.setScale(1, -1); break; case ExifInterface.ORIENTATION_TRANSPOSE: matrix.setRotate(90); matrix.postScale(-1, 1); break; case ExifInterface.ORIENTATION_TRANSVERSE: matrix.setRotate(-90); matrix.postScale(-1, 1); break; }
            // Only shrinks: a 1000x600 bitmap is scaled by 0.8 to 800x480, while a 700-pixel one
            // stays as it is; the scale is applied after rotation.
            float scale = Math.min(1f, 800f / Math.max(original.getWidth(), original.getHeight()));
            matrix.postScale(scale, scale);
            Bitmap oriented = Bitmap.createBitmap(original, 0, 0, original.getWidth(), original.getHeight(), matrix, true);
            // createBitmap may return the same object, so the source is recycled only when a new
            // bitmap was made.
            if (oriented != original) { original.recycle(); original = oriented; }
            if (Math.min(original.getWidth(), original.getHeight()) < 200) throw new IOException("Foto pequena demais. Use uma imagem com pelo menos 200 pixels em cada lado.");
            // Drawing onto a white RGB_565 bitmap turns transparent areas white before JPEG
            // encoding.
            Bitmap opaque = Bitmap.createBitmap(original.getWidth(), original.getHeight(), Bitmap.Config.RGB_565);
            Canvas canvas = new Canvas(opaque); canvas.drawColor(Color.WHITE); canvas.drawBitmap(original, 0, 0, null); original.recycle(); original = opaque;
            // Lower JPEG quality step by step until the photo fits the size limit
            for (int quality = 90; quality >= 40; quality -= 10) {
                // Qualities 90 down to 40 are tried in steps of 10, and the first output of 150000
                // bytes or less is returned.
                ByteArrayOutputStream output = new ByteArrayOutputStream();
                if (!original.compress(Bitmap.CompressFormat.JPEG, quality, output)) throw new IOException("Falha ao preparar a foto.");
                if (output.size() <= 150000) return output.toByteArray();
            }
            throw new IOException("A foto não coube no limite. Escolha uma foto com fundo simples.");
        } finally { if (!original.isRecycled()) original.recycle(); }
    }
}
