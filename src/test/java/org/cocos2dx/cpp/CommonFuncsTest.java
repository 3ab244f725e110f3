/*
 * Exercises CommonFuncs under Robolectric against a real AppActivity. It checks the share chooser
 * intents, URL launching, and how one shared picture is written to external storage, recorded in
 * MediaStore and later removed. Each test reads started activities and the resolver's insert and
 * delete statements from Robolectric shadows instead of a device.
 */
package org.cocos2dx.cpp;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore.Images.Media;
import java.io.File;
import java.nio.file.Files;
import java.util.List;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowContentResolver.DeleteStatement;
import org.robolectric.shadows.ShadowContentResolver.InsertStatement;

@RunWith(RobolectricTestRunner.class)
public class CommonFuncsTest {
    private AppActivity activity;
    private ContentResolver resolver;

    @Before
    public void startApp() {
        // setup() runs onCreate, so AppActivity.getInstance() already points at this activity
        // before any CommonFuncs call needs it.
        activity = Robolectric.buildActivity(AppActivity.class).setup().get();
        resolver = activity.getContentResolver();
        CommonFuncs.deleteImageFromLocal(); // the kept Uri is static and outlives a test
    }

    @Test
    public void startsAppActivity() {
        assertSame(activity, AppActivity.getInstance());
        // The manifest must declare AppActivity as the launcher entry; otherwise this returns null
        // and the next line throws a NullPointerException.
        Intent launch = activity.getPackageManager().getLaunchIntentForPackage(activity.getPackageName());
        assertEquals(AppActivity.class.getName(), launch.getComponent().getClassName());
    }

    @Test
    public void sharesText() {
        // A null picture name selects the plain text share; the title goes on the chooser while
        // the subject stays fixed.
        CommonFuncs.onClickShare("Title", "message", null);
        Intent share = sharedIntent();
        assertEquals(Intent.ACTION_SEND, share.getAction());
        assertEquals("text/plain", share.getType());
        assertEquals("HI-POP", share.getStringExtra(Intent.EXTRA_SUBJECT));
        assertEquals("message", share.getStringExtra(Intent.EXTRA_TEXT));
    }

    @Test
    public void sharesPictureFromAssets() {
        // The named asset is expected to be written out as a JPEG and shared as a stream.
        CommonFuncs.onClickShare("Title", "message", "share.png");
        Intent share = sharedIntent();
        assertEquals("image/jpeg", share.getType());
        // With a null bitmap the call is expected to hand back the Uri kept by the share above, so
        // it must match the stream extra.
        assertEquals(CommonFuncs.addImageAsApplication(resolver, null), share.getParcelableExtra(Intent.EXTRA_STREAM));
        File file = new File(lastRow().getAsString(Media.DATA));
        assertTrue(file.getPath().endsWith("/HIPOP/sharePictureForHiPop.jpg"));
        assertTrue(file.length() > 0);
    }

    @Test
    public void missingAssetSharesText() {
        // An asset that cannot be opened falls back to the text share and leaves MediaStore
        // untouched.
        CommonFuncs.onClickShare("Title", "message", "missing.png");
        assertEquals("text/plain", sharedIntent().getType());
        assertTrue(inserts().isEmpty());
    }

    @Test
    public void opensUrlInBrowser() {
        CommonFuncs.openUrl("https://example.com/");
        Intent intent = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, intent.getAction());
        assertEquals(Uri.parse("https://example.com/"), intent.getData());
        // The first attempt names the stock browser activity explicitly.
        assertEquals("com.android.browser.BrowserActivity", intent.getComponent().getClassName());

        // With activity checking on, starting an intent that no installed activity resolves fails,
        // so the explicit browser target cannot start.
        shadowOf(activity.getApplication()).checkActivities(true); // no stock browser installed
        ResolveInfo browser = new ResolveInfo();
        browser.activityInfo = new ActivityInfo();
        // setComponent(null) turns the recorded intent into a generic view intent in place, and
        // the resolve info makes it launchable, so the second openUrl must fall back to it.
        shadowOf(activity.getPackageManager()).addResolveInfoForIntent(intent.setComponent(null), browser);
        CommonFuncs.openUrl("https://example.com/");
        assertEquals(Uri.parse("https://example.com/"), shadowOf(activity).getNextStartedActivity().getData());
    }

    @Test
    public void savesPictureAndKeepsItsUri() throws Exception {
        Uri uri = CommonFuncs.addImageAsApplication(resolver, bitmap());
        ContentValues row = lastRow();
        assertEquals("sharePictureForHiPop.jpg", row.getAsString(Media.DISPLAY_NAME));
        assertEquals("image/jpeg", row.getAsString(Media.MIME_TYPE));
        assertTrue(row.getAsLong(Media.DATE_TAKEN) > 0);
        File file = new File(row.getAsString(Media.DATA));
        byte[] written = Files.readAllBytes(file.toPath());
        assertTrue(written.length > 0);

        // Deleting the file shows the second call reuses the kept Uri: no new insert, and no file
        // is written again.
        file.delete();
        assertEquals(uri, CommonFuncs.addImageAsApplication(resolver, bitmap()));
        assertEquals(1, inserts().size());
        assertFalse(file.exists());
    }

    @Test
    public void writesJpegBytesWhenBitmapIsNull() throws Exception {
        // Here the folder and file name are given explicitly, and with no bitmap to compress the
        // given bytes must land on disk unchanged.
        String directory = Environment.getExternalStorageDirectory().toString();
        byte[] jpeg = {(byte) 0xFF, (byte) 0xD8, (byte) 0xFF, (byte) 0xD9};
        CommonFuncs.addImageAsApplication(resolver, "title", 1L, directory, "bytes.jpg", null, jpeg);
        assertArrayEquals(jpeg, Files.readAllBytes(new File(directory, "bytes.jpg").toPath()));
        // The DATA column is the directory and file name joined with a slash.
        assertEquals(directory + "/bytes.jpg", lastRow().getAsString(Media.DATA));
    }

    @Test
    public void deletesPicture() {
        Uri first = CommonFuncs.addImageAsApplication(resolver, bitmap());
        String path = lastRow().getAsString(Media.DATA);
        // Expected to remove the file, delete its MediaStore row matched by path, and forget the
        // kept Uri.
        CommonFuncs.deleteImageFromLocal();
        assertFalse(new File(path).exists());
        List<DeleteStatement> deletes = shadowOf(resolver).getDeleteStatements();
        DeleteStatement delete = deletes.get(deletes.size() - 1);
        assertEquals(Media.EXTERNAL_CONTENT_URI, delete.getUri());
        assertArrayEquals(new String[] {path}, delete.getSelectionArgs());
        // A different Uri proves the kept one was cleared and a new row inserted.
        assertNotEquals(first, CommonFuncs.addImageAsApplication(resolver, bitmap()));
    }

    private Intent sharedIntent() {
        // Every share goes through a chooser, whose EXTRA_INTENT holds the actual send intent.
        Intent chooser = shadowOf(activity).getNextStartedActivity();
        assertEquals("Title", chooser.getStringExtra(Intent.EXTRA_TITLE));
        return chooser.getParcelableExtra(Intent.EXTRA_INTENT);
    }

    private static Bitmap bitmap() {
        // Pixel content is never checked, only that some bytes were written.
        return Bitmap.createBitmap(4, 4, Bitmap.Config.ARGB_8888);
    }

    private List<InsertStatement> inserts() {
        return shadowOf(resolver).getInsertStatements();
    }

    private ContentValues lastRow() {
        // The newest insert is the row from the most recent add call in this test.
        return inserts().get(inserts().size() - 1).getContentValues();
    }
}
