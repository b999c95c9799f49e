package unnamed;

import android.content.Context;
import android.content.res.AssetFileDescriptor;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.Matrix;
import android.media.ExifInterface;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.provider.MediaStore;
import android.support.v4.content.ContextCompat;
import android.widget.ImageView;

import com.alrafen.alrafen.R;
import com.alrafen.alrafen.model.User;
import com.squareup.picasso.Picasso;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * Static helpers for creating capture files, loading images and avatars through Picasso, and
 * decoding bitmaps sampled down and rotated to their stored orientation.
 */
public class ImageUtils
{
    /**
     * This projection has a single column, so the orientation is read at column index 0 below.
     */
    private static final String[] ORIENTATION_PROJECTION = new String[]{ MediaStore.Images.ImageColumns.ORIENTATION };

    /**
     * Creates a temporary image file.
     *
     * @return The temporary image file.
     * @throws IOException Thrown if there is an error creating the file.
     */
    public static File createImageFile() throws IOException
    {
        // The timestamp is to the second. createTempFile adds its own unique part, so two calls in
        // the same second still get distinct files.
        String timeStamp = new SimpleDateFormat("yyyyMMdd_HHmmss", Locale.getDefault()).format(new Date());
        String imageFileName = "JPEG_" + timeStamp + "_";
        // The file goes in the shared public Pictures directory, not in app-private storage.
        File storageDir = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES);

        return File.createTempFile(imageFileName, ".jpg", storageDir);
    }

    /**
     * Uses picasso to asynchronously load an image.
     *
     * @param context The context to use to.
     * @param intoView The ImageView to load into.
     * @param url The URL to the image to load.
     */
    public static void loadImage(Context context, ImageView intoView, String url)
    {
        // Only the empty string is skipped. A null url is not checked here, unlike in the avatar
        // loaders.
        if(!"".equals(url))
        {
            Picasso.with(context)
                    .load(url)
                    .fit()
                    .centerCrop()
                    .into(intoView);
        }
    }

    /**
     * Use picasso for loading user avatar. If the path is not set it loads resources for female/male avatar.
     *
     * @param context the context to use
     * @param intoView The ImageView to load into
     * @param url The URL to the image to load
     * @param user to check male/female
     */
    public static void loadUserAvatar(Context context, ImageView intoView, String url, User user) {
        // "".equals(url) is false for null, so the null check after it never dereferences url.
        // Empty or null falls back to a gender drawable.
        if(!"".equals(url) && url!=null)
            Picasso.with(context)
                    .load(url)
                    .fit()
                    .centerCrop()
                    .into(intoView);
        else{
            // Any gender other than "Female" (case-insensitive) gets the male drawable. A null
            // gender throws NullPointerException.
            if(user.getGender().equalsIgnoreCase("Female")){
                intoView.setBackgroundColor(Color.TRANSPARENT);
                intoView.setBackground(ContextCompat.getDrawable(context,R.drawable.image_border_transparent));
                intoView.setImageDrawable(ContextCompat.getDrawable(context,R.drawable.ic_female));
            }else {
                intoView.setBackgroundColor(Color.TRANSPARENT);
                intoView.setBackground(ContextCompat.getDrawable(context, R.drawable.image_border_transparent));
                intoView.setImageDrawable(ContextCompat.getDrawable(context, R.drawable.ic_male));
            }
        }
    }

    /**
     * Set a faded avatar to ImageView.
     *
     * @param context the context to use
     * @param intoView The ImageView to load into
     * @param url The URL to the image to load
     * @param gender Gender - male or female
     */
    public static void showGreyAvatarPlaceholder(Context context,ImageView intoView, String url, String gender){
        // The outer if has no braces and governs the whole inner if/else. When a url is set, the
        // view is left unchanged.
        if("".equals(url) || url==null)
            if(gender.equalsIgnoreCase("Female"))
            {
                intoView.setBackgroundColor(Color.TRANSPARENT);
                // With a null context only the background colour is cleared and no drawable is
                // set.
                if(context != null) {
                    intoView.setBackground(ContextCompat.getDrawable(context, R.drawable.image_border_transparent));
                    intoView.setImageDrawable(ContextCompat.getDrawable(context, R.drawable.ic_female_grey));
                }
            }
            else {
                intoView.setBackgroundColor(Color.TRANSPARENT);
                if(context != null) {
                    intoView.setBackground(ContextCompat.getDrawable(context, R.drawable.image_border_transparent));
                    intoView.setImageDrawable(ContextCompat.getDrawable(context, R.drawable.ic_male_grey));
                }
            }
    }

    /**
     * Loads an avatar in an ImageView or a placeholder if the avatar's path is not set.
     *
     * @param context The context to use
     * @param intoView The ImageView to load
     * @param url The URL to the avatar
     * @param gender Gender - male or female
     */
    public static void loadAvatarOrPlaceholder(Context context, ImageView intoView, String url, String gender) {
        // Same fallback as loadUserAvatar, but the gender comes as a string and a null context is
        // tolerated in the fallback.
        if(!"".equals(url) && url!=null)
            Picasso.with(context)
                    .load(url)
                    .fit()
                    .centerCrop()
                    .into(intoView);
        else{
            if(gender.equalsIgnoreCase("Female"))
            {
                intoView.setBackgroundColor(Color.TRANSPARENT);
                if(context != null) {
                    intoView.setBackground(ContextCompat.getDrawable(context, R.drawable.image_border_transparent));
                    intoView.setImageDrawable(ContextCompat.getDrawable(context, R.drawable.ic_female));
                }
            }
            else {
                intoView.setBackgroundColor(Color.TRANSPARENT);
                if(context != null) {
                    intoView.setBackground(ContextCompat.getDrawable(context, R.drawable.image_border_transparent));
                    intoView.setImageDrawable(ContextCompat.getDrawable(context, R.drawable.ic_male));
                }
            }
        }
    }

    /**
     * Loads an avatar in an ImageView or a grey placeholder if the avatar's path is not set.
     *
     * @param context The context to use
     * @param intoView The ImageView to load
     * @param url The URL to the avatar
     * @param gender Gender - male or female
     */
    public static void loadAvatarOrGreyPlaceholder(Context context,ImageView intoView, String url, String gender) {
        // Same as loadAvatarOrPlaceholder except that the fallback drawables are the grey
        // variants.
        if(!"".equals(url) && url!=null)
            Picasso.with(context)
                    .load(url)
                    .fit()
                    .centerCrop()
                    .into(intoView);
        else{
            if(gender.equalsIgnoreCase("Female"))
            {
                intoView.setBackgroundColor(Color.TRANSPARENT);
                if(context != null) {
                    intoView.setBackground(ContextCompat.getDrawable(context, R.drawable.image_border_transparent));
                    intoView.setImageDrawable(ContextCompat.getDrawable(context, R.drawable.ic_female_grey));
                }
            }
            else {
                intoView.setBackgroundColor(Color.TRANSPARENT);
                if(context != null) {
                    intoView.setBackground(ContextCompat.getDrawable(context, R.drawable.image_border_transparent));
                    intoView.setImageDrawable(ContextCompat.getDrawable(context, R.drawable.ic_male_grey));
                }
            }
        }
    }


    /**
     * Uses picasso to asynchronously load an image, transforming and resizing it.
     *
     * @param context The context to use to.
     * @param intoView The ImageView to load into.
     * @param uri The URI to the image to load.
     */
    public static void loadResizedImage(Context context, ImageView intoView, String uri)
    {
        if(!"".equals(uri))
        {
            // Side length of a square with the pixel count of 1024x768.
            int maxPixels = (int)(Math.ceil(Math.sqrt(1024 * 768)));

            // maxPixels is 887: sqrt(786432) is about 886.8, rounded up.
            Picasso.with(context)
                    .load(uri)
                    .transform(new ScaledBitmapTransform(1024, 768))
                    .resize(maxPixels, maxPixels)
                    .centerCrop()
                    .into(intoView);
        }
    }

    /**
     * Decode and sample down a bitmap from a file to the requested width and height.
     *
     * @param context Application context used to access resources.
     * @param uri The uri to the image to load.
     * @param reqWidth The requested width of the resulting bitmap.
     * @param reqHeight The requested height of the resulting bitmap.
     * @return A bitmap sampled down from the original with the same aspect ratio and dimensions that
     *         are equal to or greater than the requested width and height.
     */
    public static Bitmap decodeSampledBitmap(Context context, Uri uri, int reqWidth, int reqHeight) throws IOException
    {
        // Stays null, and is returned as null, when the resolver gives no descriptor or the data
        // does not decode.
        Bitmap decodedBitmap = null;

        BitmapFactory.Options bitmapOptions = new BitmapFactory.Options();

        // First decode with inJustDecodeBounds=true to check dimensions.
        bitmapOptions.inJustDecodeBounds = true;

        AssetFileDescriptor assetDescriptor = context.getContentResolver().openAssetFileDescriptor(uri, "r");
        if(assetDescriptor != null)
        {
            // With inJustDecodeBounds set, this returns no bitmap and only fills outWidth and
            // outHeight, which calculateInSampleSize reads.
            BitmapFactory.decodeFileDescriptor(assetDescriptor.getFileDescriptor(), null, bitmapOptions);

            // Calculate inSampleSize.
            bitmapOptions.inSampleSize = calculateInSampleSize(bitmapOptions, reqWidth, reqHeight);

            // Decode bitmap with inSampleSize set.
            bitmapOptions.inJustDecodeBounds = false;

            Bitmap temporaryBitmap = BitmapFactory.decodeFileDescriptor(assetDescriptor.getFileDescriptor(),
                    null, bitmapOptions);
            assetDescriptor.close();
            // Nothing to rotate when the data does not decode.
            if(temporaryBitmap == null)
                return null;

            // EXIF is read through the resolver, which serves content uris as well as file uris.
            // Before API 24 it is read from the URI's path, a filesystem path for file uris alone.
            InputStream exifStream = context.getContentResolver().openInputStream(uri);
            ExifInterface exifInterface = AppConfig.sdkVersion >= Build.VERSION_CODES.N ? new ExifInterface(exifStream) : new ExifInterface(uri.getPath());
            exifStream.close();
            int exifOrientation = exifInterface.getAttributeInt(ExifInterface.TAG_ORIENTATION,
                    ExifInterface.ORIENTATION_NORMAL);

            int rotationDegrees = exifOrientationToDegrees(exifOrientation);

            // A missing tag yields the ORIENTATION_NORMAL default. The MediaStore column, already
            // in degrees, is queried only when the tag is present with value 0.
            if(exifOrientation == ExifInterface.ORIENTATION_UNDEFINED) {
                Cursor cursor = context.getContentResolver().query(uri, ORIENTATION_PROJECTION, null, null, null);

                // Only a media store uri has the column; other providers may answer without it.
                if (cursor != null && cursor.getColumnCount() > 0 && cursor.moveToFirst())
                {
                    rotationDegrees = cursor.getInt(0);
                    cursor.close();
                }
            }

            Matrix rotationMatrix = new Matrix();

            // For 90 or 270 degrees the resulting bitmap has its width and height swapped.
            if(rotationDegrees != 0)
                rotationMatrix.preRotate(rotationDegrees);

            decodedBitmap = Bitmap.createBitmap(temporaryBitmap, 0, 0, temporaryBitmap.getWidth(),
                    temporaryBitmap.getHeight(), rotationMatrix, true);
        }

        return decodedBitmap;
    }

    /**
     * Converts exif image orientation values to rotation in degrees.
     *
     * @param exifOrientation The exif orientation value to convert.
     * @return The rotation in degrees represented by the exif orientation value.
     */
    private static int exifOrientationToDegrees(int exifOrientation)
    {
        // Flip and transpose orientations fall through to 0, so mirroring is not applied.
        if(exifOrientation == ExifInterface.ORIENTATION_ROTATE_90)
            return 90;
        else if(exifOrientation == ExifInterface.ORIENTATION_ROTATE_180)
            return 180;
        else if(exifOrientation == ExifInterface.ORIENTATION_ROTATE_270)
            return 270;

        return 0;
    }

    /**
     * Scales a bitmap to about one megapixel, keeping its aspect ratio, and recycles the original.
     *
     * @param bitmap the bitmap to scale
     * @return the scaled bitmap
     */
    public static Bitmap scaleToMegapixels(Bitmap bitmap)
    {
        // Example: 4000x3000 gives ratio 1.333 and newHeight sqrt(750000) = 866. The scale is
        // 0.2887, so newWidth is 1154, and 1154x866 is about 999k pixels. Smaller bitmaps are
        // scaled up to the same target.
        double desiredPixels = 1000 * 1000;

        int fileHeight = bitmap.getHeight();
        int fileWidth = bitmap.getWidth();
        double aspectRatio = (double) fileWidth / (double) fileHeight;

        double newHeight = Math.sqrt(desiredPixels / aspectRatio);
        double heightScale = newHeight / fileHeight;
        double newWidth = fileWidth * heightScale;

        Bitmap scaledBitmap = Bitmap.createScaledBitmap(bitmap, (int)newWidth, (int)newHeight, true);

        // The input is recycled, so callers must not use it after this returns.
        bitmap.recycle();
        System.gc();

        return scaledBitmap;
    }

    /**
     * Calculates a sample size that can be used to decode the given {@link android.graphics.BitmapFactory.Options}
     * to a {@link android.graphics.Bitmap} with dimensions that are the same ratio as the original
     * bitmap's dimensions and meet or exceed the given dimensions.
     *
     * @param bitmapOptions The bitmap options that should be used to decode the bitmap.
     * @param reqWidth The width that the bitmap's width must meet or exceed.
     * @param reqHeight The height that the bitmap's height must meet or exceed.
     * @return A power of two that can be used as a sample size to shrink the bitmap's dimensions
     *         using the given options.
     */
    public static int calculateInSampleSize(BitmapFactory.Options bitmapOptions, int reqWidth, int reqHeight)
    {
        // Raw height and width of image
        final int height = bitmapOptions.outHeight;
        final int width = bitmapOptions.outWidth;
        int inSampleSize = 1;

        // An image already within both bounds keeps sample size 1.
        if (height > reqHeight || width > reqWidth)
        {
            // Halving before the loop keeps the result at or above the requested size. Example:
            // 4000x3000 with a 500x500 request gives 2, then 4, then stops at 500 > 500, so it
            // decodes to 1000x750.
            final int halfHeight = height / 2;
            final int halfWidth = width / 2;

            // Calculate the largest inSampleSize value that is a power of 2 and keeps both
            // height and width larger than the requested height and width.
            while ((halfHeight / inSampleSize) > reqHeight && (halfWidth / inSampleSize) > reqWidth)
                inSampleSize *= 2;
        }

        return inSampleSize;
    }
}
