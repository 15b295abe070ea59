package group.cottrell.android.forms.presentation.views;

import android.app.AlertDialog;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.content.res.AssetFileDescriptor;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.media.ExifInterface;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.provider.MediaStore;
import android.support.v4.content.FileProvider;
import android.view.Display;
import android.view.WindowManager;

import group.cottrell.android.forms.FormsApplication;
import group.cottrell.android.forms.FormsLog;
import group.cottrell.android.forms.R;
import group.cottrell.android.forms.presentation.activities.BaseActivity;

import java.io.File;
import java.io.FileDescriptor;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.List;

/**
 * Static helpers to capture or pick an image, decode it at a bounded size, and correct its EXIF
 * orientation.
 */
public class ImageCapture {
    private final static String LOG_TAG = "ImageCapture";

    /**
     * Pass this as the max edge size to decode at full resolution, because calculateInSampleSize
     * then keeps inSampleSize at 1.
     */
    public static int NO_IMAGE_SCALING = -1;

    /**
     * Indicates whether the device has a working camera.
     *
     * @param appContext Any context from the application, used for checking for device features.
     *
     * @return True if the camera is available, false if there is no camera on the device or there is not
     * a camera app installed.
     */
    public static boolean hasCamera(Context appContext)
    {
        PackageManager pm = appContext.getPackageManager();

        // A device with only a front camera still counts as having a camera.
        if (pm.hasSystemFeature(PackageManager.FEATURE_CAMERA) ||
                pm.hasSystemFeature(PackageManager.FEATURE_CAMERA_FRONT))
        {
            return true;
        }

        return false;
    }

    /**
     * Creates an intent, but doesn't start it.  Used with OnStartActivityForResult
     *
     * @param filename Path to the file to save to.
     */
    public static Intent intentForImageFromCamera(String filename, Context context)
    {
        File imageFile = new File(filename);
        imageFile.deleteOnExit();

        Uri tempImageUri = null;
        try
        {
            // The authority must match a FileProvider declared as "<package>.provider". A file
            // outside that provider's configured paths throws IllegalArgumentException, which ends
            // in the null branch below.
            tempImageUri = FileProvider.getUriForFile(context,
                    context.getApplicationContext().getPackageName() + ".provider",
                    imageFile);
        }
        catch (Exception ex)
        {
            // Just handle the fact that the Uri is null below...
            FormsLog.logErrorLocally(LOG_TAG, "intentForImageFromCamera", ex);
        }

        // Check that we got the temp file, and if not, bail out
        if (tempImageUri == null)
        {
            // The caller gets null and must not start an activity with it. The user is told
            // through the dialog.
            showStorageAccessFailed(context);

            return null;
        }

        // Create the camera intent and add extra parameters, e.g. output file path.
        Intent newImageIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
        newImageIntent.putExtra(MediaStore.EXTRA_VIDEO_QUALITY, 1);
        // With EXTRA_OUTPUT set, the camera app writes the full-size image to this Uri instead of
        // returning a small thumbnail in the result.
        newImageIntent.putExtra(MediaStore.EXTRA_OUTPUT, tempImageUri);
        newImageIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        newImageIntent.addFlags(Intent.FLAG_GRANT_WRITE_URI_PERMISSION);

        // On KitKat and older, the grant flags on the intent are not applied to the EXTRA_OUTPUT
        // Uri. Each app that can handle the intent is therefore granted access directly.
        if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.KITKAT)
        {
            // Grant the camera apps access to the output Uri explicitly
            List<ResolveInfo> resInfoList =
                    context.getPackageManager()
                            .queryIntentActivities(newImageIntent, PackageManager.MATCH_DEFAULT_ONLY);
            for (ResolveInfo resolveInfo : resInfoList)
            {
                String packageName = resolveInfo.activityInfo.packageName;
                context.grantUriPermission(packageName, tempImageUri,
                        Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
            }
        }

        return newImageIntent;
    }

    /**
     * The picked image comes back as a content Uri in the result data, for getImageFromGallery and
     * getExifOrientation(Context, Uri).
     */
    public static Intent intentForImageFromGallery()
    {
        // Launch gallery to pick an image
        Intent gallery = new Intent(Intent.ACTION_PICK);
        gallery.setType("image/*");

        return gallery;
    }

    /**
     * Decodes the image downsampled toward maxEdgeLength. If opening or decoding throws, it falls
     * back to a full-size MediaStore decode that ignores maxEdgeLength, and exceptions from that
     * fallback reach the caller. An undecodable stream can yield null without throwing.
     */
    public static Bitmap getImageFromGallery(Context context, Uri selectedImage, int maxEdgeLength)
            throws FileNotFoundException, IOException
    {
        Bitmap bitmap = null;

        ContentResolver resolver = context.getContentResolver();

        try
        {
            AssetFileDescriptor descriptor = resolver.openAssetFileDescriptor(selectedImage, "r");

            try
            {
                bitmap = ImageCapture.decodeBitmapToSize(descriptor.getFileDescriptor(), maxEdgeLength);
            }
            finally
            {
                // Closed in finally so the descriptor is released even when decoding throws.
                descriptor.close();
            }
        }
        catch (Exception ex)
        {
            FormsLog.logError(context, LOG_TAG, "getImageFromGallery", ex);

            // Try as a backup method
            bitmap = MediaStore.Images.Media.getBitmap(resolver, selectedImage);
        }

        return bitmap;
    }

    /**
     * Notifies the user that the camera file couldn't be saved, in a dialog on the given context,
     * which shows only when it is an activity.
     * <p>
     * Can be called from background threads.
     */
    public static void showStorageAccessFailed(Context context)
    {
        // Set up on UI thread
        BaseActivity.queueOnUiThread(() ->
        {
            AlertDialog.Builder alert;

            // Building and showing happen on the queued UI-thread task, because dialogs must be
            // created there. This is what lets background threads call this method.
            alert = new AlertDialog.Builder(context);

            alert.setTitle(R.string.image_file_error_title);
            alert.setMessage(R.string.image_file_error_message);
            alert.setNeutralButton(R.string.image_file_error_button, null);

            BaseActivity.showDialog(alert.create(), LOG_TAG, "showStorageAccessFailed");
        });
    }

    /**
     * Gets the size of the longer side of the screen in pixels.
     *
     * @return Size of the longer side of the screen in pixels.
     */
    public static int getMaxScreenEdge(Context context)
    {
        // The longer side is taken regardless of current rotation, so one value suits both
        // orientations. For example, 1080x1920 gives 1920.
        WindowManager wm = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
        Display display = wm.getDefaultDisplay();

        return Math.max(display.getWidth(), display.getHeight());
    }

    /**
     * Returns the raw EXIF orientation tag (1 to 8), or 0 when the tag is missing or the file
     * can't be read.
     */
    public static int getExifOrientation(String filename)
    {
        int orientation = 0;

        try
        {
            // Read the current EXIF data
            ExifInterface oldExif = new ExifInterface(filename);
            orientation = oldExif.getAttributeInt(ExifInterface.TAG_ORIENTATION, 0);
        }
        catch (Exception ex)
        {
            // Just handle the fact that orientation didn't get set
            String message = "Failed to read EXIF data for camera image: " +
                    ex.getClass().getName() + " - " + ex.getMessage();
            FormsLog.logErrorLocally(LOG_TAG, "getExifOrientation", message);
        }

        return orientation;
    }

    /**
     * Converts MediaStore's orientation in degrees to the matching EXIF constant, so both
     * overloads feed reorientationMatrix the same kind of value. Returns 0 on an empty cursor or
     * any failure.
     */
    public static int getExifOrientation(Context context, Uri galleryImageUri)
    {
        int orientation = 0;

        try
        {
            // A null cursor makes both getCount and close throw, so it ends in the outer catch
            // with orientation 0.
            final Cursor cur = context.getContentResolver().query(galleryImageUri,
                    new String[]{MediaStore.Images.ImageColumns.ORIENTATION},
                    null,
                    null,
                    null);

            try
            {
                if (cur.getCount() < 1)
                {
                    // No images to read orientation from
                    orientation = 0;
                }
                else
                {
                    // Only the first row is read.
                    cur.moveToFirst();

                    int deviceOrientation = cur.getInt(0);

                    // Only exact 0, 90, 180 or 270 are recognised. Any other degree value becomes
                    // UNDEFINED.
                    switch (deviceOrientation)
                    {
                        case 0:
                            orientation = ExifInterface.ORIENTATION_NORMAL; // 1
                            break;
                        case 90:
                            orientation = ExifInterface.ORIENTATION_ROTATE_90; // 6
                            break;
                        case 180:
                            orientation = ExifInterface.ORIENTATION_ROTATE_180; // 3
                            break;
                        case 270:
                            orientation = ExifInterface.ORIENTATION_ROTATE_270; // 8
                            break;
                        default:
                            orientation = ExifInterface.ORIENTATION_UNDEFINED; // 0
                            break;
                    }
                }
            }
            finally
            {
                cur.close();
            }
        }
        catch (Exception ex)
        {
            String message = "Failed to get image orientation for gallery image: " +
                    ex.getClass().getName() + " - " + ex.getMessage();
            FormsLog.logErrorLocally(LOG_TAG, "getExifOrientation", message);
        }

        return orientation;
    }

    /**
     * Returns a matrix used to scale and rotate a photo to conform width and height.
     * <p>
     * This is used to scale the camera image to the size of the screen and to redraw it in portrait
     * view, if the original has 'rotated' orientation.
     *
     * @param exifOrientation EXIF orientation value of the photo.
     * @param photoWidth      Width of the source photo.
     * @param photoHeight     Height of the source photo.
     * @param screenWidth     Width of the destination.
     * @param screenHeight    Height of the destination.
     * @return Matrix mapping the photo onto the destination.
     */
    public static Matrix reorientationMatrix(int exifOrientation,
                                             float photoWidth, float photoHeight,
                                             float screenWidth, float screenHeight)
    {
        // Each case starts with setScale, which replaces the whole matrix, and then chains post*
        // calls that apply in order in destination coordinates. Reordering the calls changes the
        // result. Example for ROTATE_90 with a 4000x3000 photo and a 1080x1440 screen: scale 0.36
        // gives 1440x1080, rotate 90 places x in [-1080,0], and translating by 1080 brings it to
        // [0,1080]x[0,1440].
        Matrix matrix = new Matrix();

        // This matrix maps source image (camera)
        // to destination (the image view) of the same aspect ratio,
        // correcting for camera rotation, flipping,
        // scaling (screen to camera image size) & translation.

        switch (exifOrientation)
        {
            // These cases represent what the image looks like when displayed on the device
            // as it was originally taken.
            case ExifInterface.ORIENTATION_UNDEFINED:
            case ExifInterface.ORIENTATION_NORMAL:
                // Scale camera image to screen width, height.
                // (if unequal scale, image is stretched along one axis)
                matrix.setScale(screenWidth / photoWidth, screenHeight / photoHeight);
                break;

            case ExifInterface.ORIENTATION_FLIP_HORIZONTAL:
                // scale, then flip
                matrix.setScale(screenWidth / photoWidth, screenHeight / photoHeight);
                matrix.postScale(-1, 1);
                // since scaling negates coordinates, translate back
                matrix.postTranslate(screenWidth, 0);
                break;

            case ExifInterface.ORIENTATION_ROTATE_180:
                // scale, then rotate
                matrix.setScale(screenWidth / photoWidth, screenHeight / photoHeight);
                matrix.postRotate(180);
                // rotation is about the origin, so translate back
                matrix.postTranslate(screenWidth, screenHeight);
                break;

            case ExifInterface.ORIENTATION_FLIP_VERTICAL:
                // scale, then flip
                matrix.setScale(screenWidth / photoWidth, screenHeight / photoHeight);
                matrix.postScale(1, -1);
                // since scaling negates coordinates, translate back
                matrix.postTranslate(0, screenHeight);
                break;

            // For the cases below, the image is displayed rotated, so need to swap I/O
            // dimensions when scaling.
            case ExifInterface.ORIENTATION_TRANSPOSE:
                // scale, rotate, flip
                matrix.setScale(screenHeight / photoWidth, screenWidth / photoHeight);
                matrix.postRotate(90);
                matrix.postScale(-1, 1);
                // Rotating 90 and then mirroring maps (x,y) to (y,x). The image already lies in
                // the positive quadrant, so no translation is needed.
                break;

            case ExifInterface.ORIENTATION_ROTATE_90:
                // scale, then rotate
                matrix.setScale(screenHeight / photoWidth, screenWidth / photoHeight);
                matrix.postRotate(90);
                // rotation is about the origin, so translate right
                matrix.postTranslate(screenWidth, 0);
                break;

            case ExifInterface.ORIENTATION_TRANSVERSE:
                // scale, rotate, flip, then translate back
                matrix.setScale(screenHeight / photoWidth, screenWidth / photoHeight);
                matrix.postRotate(270);
                matrix.postScale(-1, 1);
                // Rotating 270 and then mirroring maps (x,y) to (-y,-x), hence the translation by
                // both screen dimensions.
                matrix.postTranslate(screenWidth, screenHeight);
                break;

            case ExifInterface.ORIENTATION_ROTATE_270:
                // scale, then rotate
                matrix.setScale(screenHeight / photoWidth, screenWidth / photoHeight);
                matrix.postRotate(270);
                // rotation is about the origin, so translate up
                matrix.postTranslate(0, screenHeight);

                break;
        }

        // Any orientation value not listed above returns the identity matrix, with no scaling.
        return matrix;
    }

    /**
     * Loads and decodes an image to the specified size.
     *
     * @param desc        Descriptor of the file to decode.
     * @param maxEdgeSize Maximum size of either edge for the given platform.
     * @return Bitmap of the decoded image, otherwise null.
     */
    public static Bitmap decodeBitmapToSize(FileDescriptor desc, int maxEdgeSize)
    {
        // Get size before loading
        BitmapFactory.Options options = getBoundsOnlyBitmapDecodeOptions();

        // A bounds-only pass returns null and only fills outWidth and outHeight.
        BitmapFactory.decodeFileDescriptor(desc, null, options);

        // Load to specified dimensions
        scaleBitmapDecodeOptions(options, maxEdgeSize);

        return BitmapFactory.decodeFileDescriptor(desc, null, options);
    }

    /**
     * Loads and decodes an image file, fits it into the given size and rotates it
     * according to its EXIF orientation.
     *
     * @param photoPath Path of the image file.
     * @param width     Maximum width.
     * @param height    Maximum height.
     * @return The resulting bitmap, or null if the file couldn't be decoded.
     */
    public static Bitmap getResizedBitmap(String photoPath, int width, int height) {
        // decode at a quarter of the original size
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inPreferredConfig = Bitmap.Config.ARGB_8888;
        // The image is always decoded at a quarter of each dimension before fitting, regardless of
        // the requested size. For example, 4000x3000 becomes 1000x750.
        options.inSampleSize = 4;

        Bitmap photo = BitmapFactory.decodeFile(photoPath, options);
        if (photo == null) {
            return null;
        }

        // pass 0 for width or height to not scale
        if (height > 0 && width > 0) {
            float ratioBitmap = (float)photo.getWidth()/(float)photo.getHeight();
            float ratioMax = (float)width/(float)height;

            int finalWidth = width;
            int finalHeight = height;
            // A box wider than the photo keeps the requested height and derives the width from the
            // photo ratio. Otherwise the width is kept and the height derived. For example, a
            // 1000x750 photo in an 800x600 box gives 800/1.333 = 600, so 800x600.
            if (ratioMax > ratioBitmap) {
                finalWidth = (int) (height * ratioBitmap);
            } else {
                finalHeight = (int) (width / ratioBitmap);
            }
            photo = Bitmap.createScaledBitmap(photo, finalWidth, finalHeight, true);
        }

        // Rotation happens after scaling, so the sizes above are in the file's stored orientation.
        // Mirrored orientations give 0 and are left as stored.
        int rotation = getRotationFromFile(photoPath);
        return rotate(photo, rotation);
    }

    /**
     * The same two-pass decode as the descriptor overload, reading from a path.
     */
    public static Bitmap decodeBitmapToSize(String filePath, int maxEdgeSize)
    {
        // Get size before loading
        BitmapFactory.Options options = getBoundsOnlyBitmapDecodeOptions();

        BitmapFactory.decodeFile(filePath, options);

        // Load to specified dimensions
        scaleBitmapDecodeOptions(options, maxEdgeSize);

        return BitmapFactory.decodeFile(filePath, options);
    }

    /**
     * Creates a BitmapFactory.Options object with the bounds-only value set.
     *
     * @return Options that only decode the image bounds.
     */
    private static BitmapFactory.Options getBoundsOnlyBitmapDecodeOptions()
    {
        BitmapFactory.Options options = new BitmapFactory.Options();
        // In this mode no pixel memory is allocated and decode returns null.
        options.inJustDecodeBounds = true;

        return options;
    }

    /**
     * Sets options on a BitmapFactory.Options object so it will scale when decoding.
     *
     * @param options BitmapFactory.Options object that specifies settings when decoding.
     * @param maxEdgeSize Maximum size of any edge.
     */
    private static void scaleBitmapDecodeOptions(BitmapFactory.Options options, int maxEdgeSize)
    {
        // Must run after the bounds pass, since it reads outWidth and outHeight.
        options.inSampleSize = calculateInSampleSize(options, maxEdgeSize);

        // Without switching this back, the second decode would also return only bounds and null.
        options.inJustDecodeBounds = false;

        // Allow the OS to delete these if needed
        options.inPurgeable = true;
        options.inInputShareable = true;
    }

    /**
     * Calculate a scale to apply when loading based on the known size of the image and desired
     * maximum size.
     *
     * Values of 1 or less mean no scaling will be done.
     */
    private static int calculateInSampleSize(BitmapFactory.Options options, int maxEdgeSize)
    {
        // Raw height and width of image
        final int height = options.outHeight;
        final int width = options.outWidth;
        // Example: a 4000x3000 image with max 1920 gives round(2.08)=2 and round(1.56)=2, so
        // inSampleSize is 2 and the image decodes at 2000x1500. BitmapFactory rounds values down
        // to a power of two, so 3 acts as 2, and the result can exceed the max edge.
        int inSampleSize = 1;

        // Don't scale anything if scaling is turned off
        if (maxEdgeSize != NO_IMAGE_SCALING)
        {
            if (width >= maxEdgeSize ||
                    height >= maxEdgeSize)
            {
                // Calculate ratios of width and height to the requested edge size
                final int widthRatio = Math.round((float) width / (float) maxEdgeSize);
                final int heightRatio = Math.round((float) height / (float) maxEdgeSize);

                // Choose the largest ratio as inSampleSize value
                inSampleSize = Math.max(heightRatio, widthRatio);
            }
        }

        return inSampleSize;
    }

    /**
     * Returns a temp file when gallery saving is off, which may be null. Otherwise it returns a
     * not-yet-created file in a "Forms" folder on shared external storage. The label is
     * upper-cased and must be non-null. The timestamp has minute resolution, so two captures with
     * the same label in one minute share a path.
     */
    public static File createImageFile(String photoLabel, Context context) {
        File imageFile;

        if (!FormsApplication.isSaveImageInGalleryOn()) {
            // don't save image to gallery
            imageFile = createTempImageFile(context);
        } else {
            String imageDirectoryPath = Environment.getExternalStorageDirectory() + File.separator + "Forms";
            File dirFile = new File(imageDirectoryPath);
            if (!dirFile.exists()) {
                dirFile.mkdirs();
            }
            
            String timeStamp = new SimpleDateFormat("yyyyMMdd_HHmm").format(Calendar.getInstance().getTime());
            imageFile = new File(imageDirectoryPath, photoLabel.toUpperCase() + "_" + timeStamp + ".jpg" );
        }
        return imageFile;
    }

    public static File createTempImageFile(Context context) {
        // A null context returns null.
        if (context == null) return null;
        File image = null;
        String imageFileName = "ImageQuestionControllerCachedImage";
        File storageDir = context.getExternalFilesDir(Environment.DIRECTORY_PICTURES);
        // External storage may be unavailable; fall back to the cache dir below
        if (storageDir != null) {
            try {
                storageDir.mkdirs();
                // createTempFile adds a unique suffix and creates the empty file, so each call
                // leaves a new file behind.
                image = File.createTempFile(imageFileName, ".jpg", storageDir);
            } catch (IOException e) {
                FormsApplication.logCrashlyticsException(e);
            }
        }
        // Used when external storage is unavailable or creation there failed. If this also fails,
        // null is returned.
        if (image == null) {
            File outputDir = context.getCacheDir();
            try {
                image = File.createTempFile(imageFileName, ".jpg", outputDir);
            } catch (IOException e) {
                FormsApplication.logCrashlyticsException(e);
            }
        }
        return image;
    }

    /**
     * Returns the same instance for 0. Otherwise it creates a new bitmap, with width and height
     * swapped for 90 and 270, and the input is not recycled.
     */
    private static Bitmap rotate(Bitmap bm, int rotation){
        Bitmap rotatedBitmap = bm;
        if (rotation != 0){
            Matrix matrix = new Matrix();
            matrix.postRotate(rotation);
            rotatedBitmap = Bitmap.createBitmap(bm, 0, 0, bm.getWidth(), bm.getHeight(),
                    matrix, true);
        }
        return rotatedBitmap;
    }

    /**
     * Only the three pure rotations map to an angle. Flip, transpose and transverse, as well as
     * read errors, give 0.
     */
    private static int getRotationFromFile(String photoPath){
        int rotationAngle = 0;
        try {
            ExifInterface oldExif = new ExifInterface(photoPath);
            // Get the current value, default to 'normal'
            int ori = oldExif.getAttributeInt(ExifInterface.TAG_ORIENTATION,
                    ExifInterface.ORIENTATION_NORMAL);

            switch (ori) {
                case ExifInterface.ORIENTATION_ROTATE_90:
                    rotationAngle = 90;
                    break;
                case ExifInterface.ORIENTATION_ROTATE_180:
                    rotationAngle = 180;
                    break;
                case ExifInterface.ORIENTATION_ROTATE_270:
                    rotationAngle = 270;
                    break;
            }
        } catch (Exception e) {
            FormsApplication.logCrashlyticsException(e);
        }
        return rotationAngle;
    }
}
