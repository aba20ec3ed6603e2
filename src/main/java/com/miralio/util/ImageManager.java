/*
 * Fills the directory at Constants.Miralio_Preferences_FilePath with app images and reads them
 * back as drawables or bitmaps. Images get there in one of two ways: they are copied from the
 * "Files" asset folder, or they are downloaded over HTTP and saved as PNG. Either way, each file
 * is named by the last "/" segment of the image URL. The navigation and screen helpers run one of
 * these paths over every image field of a model. getImage reads "<name>.png" from that directory,
 * so it only finds a saved file when the URL's last segment equals the model name plus ".png".
 */
package com.miralio.util;

import android.content.Context;
import android.content.res.AssetManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.support.v4.content.ContextCompat;
import android.widget.ImageView;

import com.miralio.models.ImageModel;
import com.miralio.models.MainModel;
import com.miralio.models.NavigationModel;
import com.miralio.models.ScreenModel;
import com.squareup.picasso.Callback;
import com.squareup.picasso.Picasso;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.reflect.Field;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;

@SuppressWarnings("ResultOfMethodCallIgnored")
public class ImageManager {
    /**
     * mainModel is not read. The drawable resource named "splash" in the app package is always
     * resolved, and getIdentifier returns 0 when no such resource exists, which getDrawable cannot
     * resolve.
     */
    public Drawable getOfflineImg(MainModel mainModel, Context context) {
        String imgName = "splash";
        return ContextCompat.getDrawable(context, context.getResources().getIdentifier(imgName, "drawable", context.getPackageName()));
    }

    /**
     * Per-image results are discarded. copyLocalImages catches its own exceptions, so this returns
     * true whenever jObj itself is non-null.
     */
    public static boolean getNavigationImages(Context context, NavigationModel jObj) throws IOException {
        copyLocalImages(jObj.getBackgroundImage(), context);
        copyLocalImages(jObj.getItemBackgroundImage(), context);
        return true;
    }


    /**
     * Copies six image fields and returns true regardless of how many copies succeeded. The
     * catalog image is included here but not in downloadScreenImages.
     */
    public static boolean getScreenImages(Context context, ScreenModel screenModel) throws IOException {
        copyLocalImages(screenModel.getBackgroundImageName(), context);
        copyLocalImages(screenModel.getCatalogImageName(), context);
        copyLocalImages(screenModel.getMainImageName(), context);
        copyLocalImages(screenModel.getTableCellBackground(), context);
        copyLocalImages(screenModel.getTableCellBackground1(), context);
        copyLocalImages(screenModel.getTableCellBackground2(), context);
        return true;
    }

    /**
     * A null imageModel raises a NullPointerException inside the try, which is caught and yields
     * false. For a URL ending in "/img/bg.png" the split takes "bg.png". Trailing empty segments
     * are dropped by split, so a trailing slash yields the segment before it.
     */
    private static boolean copyLocalImages(ImageModel imageModel, Context context) throws IOException {
        boolean copied = false;
        try {
            if (imageModel.getImageURL() != null) {
                String imgName = imageModel.getImageURL().split("/")[(imageModel.getImageURL().split("/").length - 1)];
                copied = copyImage(context, imgName);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return copied;
    }

    // Copies an asset from the "Files" folder into the app's file directory
    private static boolean copyImage(Context context, String imageName) {
        boolean copied = false;
        AssetManager assetManager = context.getAssets();
        InputStream in;
        OutputStream out;
        try {
            in = assetManager.open("Files/" + imageName);
            // The target keeps the asset's file name, so a later downloadImage for the same URL
            // finds it via isFile and skips the network. A missing asset or an unopenable target
            // returns false before any bytes move.
            String newFileName = Constants.Miralio_Preferences_FilePath + "/" + imageName;
            out = new FileOutputStream(newFileName);
        } catch (Exception e) {
            return copied;
        }
        try {
            // Copies in 1024-byte chunks until read returns -1. A failure midway returns false,
            // and whatever bytes were already written stay in the file.
            byte[] buffer = new byte[1024];
            int read;
            while ((read = in.read(buffer)) != -1) {
                out.write(buffer, 0, read);
            }
            in.close();
            out.flush();
            out.close();
            // Success is recorded only after both streams have been closed without error.
            copied = true;
        } catch (Exception e) {
            return copied;
        }
        return copied;
    }

    /**
     * Returns true once a URL is present, even if the file already existed. It returns false for a
     * null model or URL, when the fetch failed, or when an exception escapes.
     */
    public static boolean downloadImage(ImageModel imageModel, Context context) {
        boolean imageDownloaded = false;
        try {
            if (imageModel != null) {
                if (imageModel.getImageURL() != null) {
                    String imgUrl = imageModel.getImageURL();
                    String[] imgName = imgUrl.split("/");
                    // The local path uses the URL's last segment, the same name copyImage writes.
                    // An existing file is therefore kept unless the model is named "splash", which
                    // is refetched on every call. Because of the short-circuit, getName is only
                    // read when the file already exists.
                    File f = new File(Constants.Miralio_Preferences_FilePath + "/" + imgName[imgName.length - 1]);
                    if (!f.isFile() || imageModel.getName().equals("splash")) {
                        Bitmap bitmap = getBitmapFromURL(imgUrl);
                        if (bitmap == null) {
                            return false;
                        }
                        FileOutputStream out = null;
                        try {
                            out = new FileOutputStream(f);
                            // PNG is lossless, so the quality argument of 100 has no effect. If
                            // compress or the stream throws, the error is printed and the method
                            // still reports true.
                            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
                        } catch (Exception e) {
                            e.printStackTrace();
                        } finally {
                            try {
                                if (out != null) {
                                    out.close();
                                }
                            } catch (IOException e) {
                                e.printStackTrace();
                            }
                        }
                    }
                    imageDownloaded = true;
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return imageDownloaded;
    }


    /**
     * Returns true unconditionally. Null models or URLs are absorbed inside downloadImage.
     */
    public static boolean downloadNavigationImages(NavigationModel navigationModel, Context context) {
        downloadImage(navigationModel.getBackgroundImage(), context);
        downloadImage(navigationModel.getItemBackgroundImage(), context);
        return true;
    }

    /**
     * Downloads five of the fields that getScreenImages copies, leaving out the catalog image, and
     * always returns true.
     */
    public static boolean downloadScreenImages(ScreenModel screenModel, Context context) {
        downloadImage(screenModel.getBackgroundImageName(), context);
        downloadImage(screenModel.getMainImageName(), context);
        downloadImage(screenModel.getTableCellBackground(), context);
        downloadImage(screenModel.getTableCellBackground1(), context);
        downloadImage(screenModel.getTableCellBackground2(), context);
        return true;
    }

    /**
     * In stage mode a missing file triggers a download before decoding. In every mode, a null
     * decode triggers one more download and one retry. The result is still null if the file never
     * appears under "<name>.png".
     */
    public static Drawable getImage(ImageModel imageModel, Context context) {
        String imgName = imageModel.getName();
        String imgPath = Constants.Miralio_Preferences_FilePath + "/" + imgName + ".png";
        if (Constants.MiraLio_Stage) {
            File f = new File(imgPath);
            if (!f.exists()) {
                downloadImage(imageModel, context);
            }
        }
        Drawable imgDrawable = imageFromPath(imgPath);
        if (imgDrawable == null) {
            downloadImage(imageModel, context);
            imgDrawable = imageFromPath(imgPath);
        }
        return imgDrawable;
    }

    /**
     * createFromPath gives null for a missing or undecodable file. Any thrown exception is
     * swallowed, so callers only need to check for null.
     */
    public static Drawable imageFromPath(String path) {
        Drawable drawable = null;
        try {
            drawable = Drawable.createFromPath(path);
        } catch (Exception ignored) {
        }
        return drawable;
    }

    /**
     * Both a malformed URL and network errors are IOExceptions, caught here. The method returns
     * null for them and also when BitmapFactory cannot decode the stream.
     */
    public static Bitmap getBitmapFromURL(String src) {
        Bitmap myBitmap = null;
        try {
            URL url = new URL(src);
            HttpURLConnection connection = (HttpURLConnection) url.openConnection();
            connection.setDoInput(true);
            connection.connect();
            InputStream input = connection.getInputStream();
            myBitmap = BitmapFactory.decodeStream(input);
            connection.disconnect();
        } catch (IOException e) {
            e.printStackTrace();
        }
        return myBitmap;
    }

    /**
     * When the cached file exists, Picasso loads it from disk. Otherwise Picasso loads the URL
     * into imageView, and on success the bitmap is read back from that view and written as PNG to
     * the same path, so the next call for this URL uses the local file.
     */
    public static void downloadImageWithPicasso(final Context context, final String imageUrl, final ImageView imageView) {
        String[] imgName = imageUrl.split("/");
        final File f = new File(Constants.Miralio_Preferences_FilePath + "/" + imgName[imgName.length - 1]);
        if (!f.isFile()) {
            Picasso.with(context).load(imageUrl).into(imageView, new Callback() {
                @Override
                public void onSuccess() {
                    Bitmap bitmap = ((BitmapDrawable) imageView.getDrawable()).getBitmap();
                    try {
                        ByteArrayOutputStream bos = new ByteArrayOutputStream();
                        // The quality value 0 is ignored for PNG, so the saved image is still
                        // lossless.
                        bitmap.compress(Bitmap.CompressFormat.PNG, 0, bos);
                        byte[] bitmapData = bos.toByteArray();

                        FileOutputStream fos = new FileOutputStream(f);
                        fos.write(bitmapData);
                        fos.flush();
                        fos.close();

                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                }

                @Override
                public void onError() {

                }
            });
        } else {
            // Uses Picasso's File overload, which reads the local copy without touching the
            // network.
            Picasso.with(context).load(f).into(imageView);
        }
    }


    /**
     * Decodes with a 32 KB temporary buffer. The finally block disconnects whether decoding
     * returns normally or throws, and connection or URL errors propagate to the caller.
     */
    public static Bitmap getBitmapFromUrl(String url, int reqWidth, int reqHeight) throws MalformedURLException, IOException {
        BitmapFactory.Options opts = new BitmapFactory.Options();
        opts.inDither = false;
        opts.inPurgeable = true;
        opts.inInputShareable = true;
        opts.inTempStorage = new byte[32 * 1024];

        HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
        connection.connect();
        try {
            return BitmapFactory.decodeStream(connection.getInputStream(), null, opts);
        } finally {
            connection.disconnect();
        }
    }

    public static Bitmap getLocalBitmapAll(String imgName, String packageName) {
        Bitmap bitmap = null;
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inPurgeable = true;
        try {
            // inNativeAlloc is set by reflection. Each reflection failure is only printed, and
            // decoding then proceeds with just inPurgeable set.
            Field inNativeAlloc = BitmapFactory.Options.class.getField("inNativeAlloc");
            inNativeAlloc.setBoolean(options, true);
        } catch (IllegalArgumentException e) {
            e.printStackTrace();
        } catch (SecurityException e) {
            e.printStackTrace();
        } catch (IllegalAccessException e) {
            e.printStackTrace();
        } catch (NoSuchFieldException e) {
            e.printStackTrace();
        }
        // A null name returns null without touching the disk. Otherwise the file under the
        // package's files directory is decoded, and decodeFile yields null if it is absent or
        // unreadable.
        if (imgName != null)
            bitmap = BitmapFactory.decodeFile("/data/data/" + packageName + "/files/" + imgName, options);
        return bitmap;
    }
}
