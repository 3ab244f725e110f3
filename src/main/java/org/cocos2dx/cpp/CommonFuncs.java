/*
 * Shares text or a bundled asset image through the system chooser, opens links in a browser, and
 * keeps one shared JPEG on external storage registered in the MediaStore. onClickShare decodes the
 * asset and passes the bitmap to addImageAsApplication, which writes it under a fixed name and
 * caches the inserted content Uri in picUri. Later calls reuse that Uri until deleteImageFromLocal
 * removes the file and the MediaStore row and clears the cache. The methods reach the app context
 * through AppActivity.getInstance(), so that instance must exist before they are called.
 */
package org.cocos2dx.cpp;

import android.content.ActivityNotFoundException;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Intent;
import android.content.res.AssetManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;
import android.util.Log;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public class CommonFuncs {
    private static final Uri IMAGE_URI = MediaStore.Images.Media.EXTERNAL_CONTENT_URI;
    private static final String TAG = "ImageManager";
    private static final String APPLICATION_NAME = "HIPOP";
    private static final String PATH = Environment.getExternalStorageDirectory().toString() + "/"
        + APPLICATION_NAME;
    /**
     * Cached Uri of the registered share image; while it is non-null, addImageAsApplication
     * returns it without writing anything, and only deleteImageFromLocal resets it.
     */
    private static Uri picUri = null;

    /**
     * Share Image/Text
     * @param title
     * @param message
     * @param filePath When filePath is null, then share text only
     */
	public static void onClickShare(final String title, final String message, final String filePath) {
        Uri imageUri = null;

        // A null or empty path, or any IO failure below, leaves imageUri null, so the share falls
        // back to plain text with the same subject and message.
        if ((filePath != null) && !filePath.isEmpty()) {
            InputStream image_stream = null;
            AssetManager assetManager = AppActivity.getInstance().getAssets();

            try {
                image_stream = assetManager.open(filePath);

                Bitmap bitmap  = BitmapFactory.decodeStream(image_stream);
                ContentResolver cr = AppActivity.getInstance().getContentResolver();

                imageUri = addImageAsApplication(cr, bitmap);
            } catch (IOException e) {
                e.printStackTrace();
            } finally {
                if (image_stream != null) {
                    try {
                        image_stream.close();
                    } catch (IOException e) {
                        // do nothing
                    }
                }
            }
        }

        Intent share = new Intent(Intent.ACTION_SEND);

        // The MIME type follows whether an image was registered, and the stream extra is attached
        // only in that case.
        if (imageUri == null) {
            share.setType("text/plain");
        } else {
            share.setType("image/jpeg");
            share.putExtra(Intent.EXTRA_STREAM, imageUri);
        }

        share.putExtra(Intent.EXTRA_SUBJECT, "HI-POP");
        share.putExtra(Intent.EXTRA_TEXT, message);
        share.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

        AppActivity.getInstance().startActivity(Intent.createChooser(share, title));
    }
    
	public void twiPostWithBitmap() {
		
	}

	public static void openUrl(String url){
			Log.d(TAG, url + " to open");
			
			Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
			// Names the stock browser first; the catch below drops that component so the system
			// resolves any viewer instead.
			intent.setClassName("com.android.browser", "com.android.browser.BrowserActivity");
			try {
				AppActivity.getInstance().startActivity(intent);
			} catch (ActivityNotFoundException e) {
				// no stock browser: let any app that views the link open it
				intent.setComponent(null);
				AppActivity.getInstance().startActivity(intent);
			}
	}
	
	public static Uri addImageAsApplication(ContentResolver cr, Bitmap source) {
		long dateTaken = System.currentTimeMillis();
		String filename = createName(dateTaken) + ".jpg";
		return addImageAsApplication(cr, filename, dateTaken, PATH, filename, source, null);
	}

	/**
	 * Delete the shared picture from local storage and from the MediaStore.
	 */
    public static void deleteImageFromLocal() {
    	// createName ignores its argument, so this is always the path the share image is written
    	// to: PATH/sharePictureForHiPop.jpg.
    	String query = PATH + "/" + createName(0) + ".jpg";
		File f = new File(query);
		if ((f.exists()) && (f.isFile())){
			f.delete();
    		Log.d(TAG, query + " deleted");
		}
		
    	ContentResolver cr = AppActivity.getInstance().getContentResolver();
    	
        try {
            // Removes the MediaStore row whose DATA column equals that path; failures are only
            // logged, and picUri is cleared either way.
            String where = MediaStore.Images.Media.DATA + "=?";
            String[] selectionArgs =  { query };
            int ret = cr.delete(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, where, selectionArgs);
            Log.d(TAG, "delete ret = " + ret);
        } catch (Exception e) {
            e.printStackTrace();
        }
		
        picUri = null;
    }
    
	/**
	 * Returns a constant and does not use dateTaken, so every share image gets the same name and
	 * at most one exists at a time.
	 */
	private static String createName(long dateTaken) {
	    return "sharePictureForHiPop";
	}

	public static Uri addImageAsApplication(ContentResolver cr, String title,
		long dateTaken, String directory, String filename, Bitmap source, byte[] jpegData) {
		OutputStream outputStream = null;
		String filePath = directory + "/" + filename;
		try {
	        // On a cache hit the new source, jpegData and filename are not used at all.
	        if (picUri != null) {
	            return picUri;
	        }

	        // delete file exists in external storage directory
	        deleteImageFromLocal();

			File dir = new File(directory);
			if (!dir.exists()) {
				dir.mkdirs();
	    		Log.d(TAG, dir.toString() + " create");
			}
			
			File file = new File(directory, filename);
			// an existing file is registered as it is
			if (!file.exists() && file.createNewFile()) {
				outputStream = new FileOutputStream(file);
				// The bitmap wins when both are given and is compressed at quality 75; otherwise
				// jpegData is written as raw bytes.
				if (source != null) {
					source.compress(Bitmap.CompressFormat.JPEG, 75, outputStream);
				} else {
					outputStream.write(jpegData);
				}
			}
		} catch (FileNotFoundException e) {
			Log.w(TAG, e);		
			return null;
		} catch (IOException e) {
			Log.w(TAG, e);	
			return null;
		} finally {
			if (outputStream != null) {
				try {
					outputStream.close();
				} catch (Throwable t) {
					// do nothing
				}
			}
		}
		ContentValues values = new ContentValues(7);
		values.put(MediaStore.Images.ImageColumns.TITLE, title);		
		values.put(MediaStore.Images.ImageColumns.DISPLAY_NAME, filename);
		values.put(MediaStore.Images.ImageColumns.DATE_TAKEN, dateTaken);
		values.put(MediaStore.Images.ImageColumns.MIME_TYPE, "image/jpeg");
		// Storing the file path in DATA is what lets deleteImageFromLocal find this row later.
		values.put(MediaStore.Images.ImageColumns.DATA, filePath);		
        // The insert result is cached as it comes; if it is null, the next call deletes and
        // rewrites the file.
        picUri = cr.insert(IMAGE_URI, values);
        return picUri;
	}
}
