/*
 * Tests drive each job of the image-sharing plugin through the static entry points a Unity game
 * calls, under Robolectric. Setup installs a fresh activity as Unity's current activity, then
 * Init, so every test starts from a live plugin instance. Tests install fake apps into the shadow
 * package manager, call one plugin method, and then read the next started activity or the log to
 * check what was sent. Helpers unwrap the chooser into its base and initial intents, and check
 * that each share carries the same fixed text, subject and image stream.
 */
package com.calrilin.imagesharing;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ActivityInfo;
import android.net.Uri;
import android.os.Environment;
import android.os.Parcelable;
import android.os.StrictMode;

import com.unity3d.player.UnityPlayer;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowMediaScannerConnection;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.List;

/**
 * Each job of the plugin called as a Unity game calls it, through UnityPlugin's static methods.
 */
@RunWith(RobolectricTestRunner.class)
public class UnityPluginTest
{
    /**
     * Path handed to every share call. Its lowercase .png suffix is what selects the png mime type
     * in the sharing tests.
     */
    private static final String IMAGE = "/sdcard/shot.png";

    private Activity m_Activity;

    @Before
    public void SetUp()
    {
        // As on Android 7+: a file:// URI leaving the app is fatal unless the plugin relaxes it.
        StrictMode.enableDeathOnFileUriExposure();
        // The activity must be live and set as Unity's current activity before Init, which has to
        // report success for any later call to work.
        m_Activity = Robolectric.buildActivity(Activity.class).setup().get();
        UnityPlayer.currentActivity = m_Activity;
        assertTrue(UnityPlugin.Init());
    }

    /** Installs an activity that takes ACTION_SEND of mime, or ACTION_VIEW of scheme's links when scheme is given. */
    static void Install(Activity activity, String packageName, String className, String label, String mime, String scheme) throws Exception
    {
        ActivityInfo info = new ActivityInfo();
        info.packageName = packageName;
        info.name = className;
        info.nonLocalizedLabel = label;
        shadowOf(activity.getPackageManager()).addOrUpdateActivity(info);
        // A null scheme makes a share target keyed by mime type, and a scheme makes a link viewer,
        // in which case mime is ignored.
        IntentFilter filter = new IntentFilter(scheme == null ? Intent.ACTION_SEND : Intent.ACTION_VIEW);
        // Implicit intents only resolve to filters that carry the default category, so the fake
        // app would not be found without it.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        if (scheme != null)
            filter.addDataScheme(scheme);
        else
            filter.addDataType(mime);
        shadowOf(activity.getPackageManager()).addIntentFilterForActivity(new ComponentName(packageName, className), filter);
    }

    private void InstallShareApp(String packageName, String label) throws Exception
    {
        Install(m_Activity, packageName, packageName + ".Share", label, "image/*", null);
    }

    private Intent Started()
    {
        // Each call consumes one started intent, so a second call sees the next one, and null
        // means nothing was started.
        return shadowOf(m_Activity).getNextStartedActivity();
    }

    private static Intent Target(Intent chooser)
    {
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        return chooser.getParcelableExtra(Intent.EXTRA_INTENT);
    }

    /** The chooser's targets in the order a person sees them: initial intents, then the base one. */
    private static List<String> Targets(Intent chooser)
    {
        List<String> classes = new ArrayList<String>();
        for (Parcelable p : chooser.getParcelableArrayExtra(Intent.EXTRA_INITIAL_INTENTS))
            classes.add(((Intent)p).getComponent().getClassName());
        classes.add(Target(chooser).getComponent().getClassName());
        return classes;
    }

    private static void AssertShareOf(Intent share, String mime)
    {
        assertEquals(Intent.ACTION_SEND, share.getAction());
        assertEquals(mime, share.getType());
        assertEquals("My score", share.getStringExtra(Intent.EXTRA_TEXT));
        assertEquals("Look", share.getStringExtra(Intent.EXTRA_SUBJECT));
        // The share stream is a file URI built from the raw path, not a content URI, which is why
        // setup relaxes the death-on-file-URI rule.
        assertEquals(Uri.parse("file:///" + IMAGE), share.getParcelableExtra(Intent.EXTRA_STREAM));
    }

    // Lifecycle

    @Test(expected = NullPointerException.class)
    public void CloseDropsTheInstance()
    {
        // After Close the plugin instance is gone, so the next entry point fails with a
        // NullPointerException instead of sharing.
        UnityPlugin.Close();
        UnityPlugin.NativeIntent(IMAGE, "My score", "Look", "Share");
    }

    // Share to any app, and the png/jpeg rule

    @Test
    public void NativeIntentSharesTheImageThroughTheChooser()
    {
        UnityPlugin.NativeIntent(IMAGE, "My score", "Look", "Share");
        Intent chooser = Started();
        assertEquals("Share", chooser.getStringExtra(Intent.EXTRA_TITLE));
        AssertShareOf(Target(chooser), "image/png");

        // The png check is case-sensitive: an uppercase .PNG suffix falls through to the jpeg mime
        // type.
        UnityPlugin.NativeIntent("/sdcard/shot.PNG", "My score", "Look", "Share");
        assertEquals("image/jpeg", Target(Started()).getType());
    }

    // Share without the listed socials

    @Test
    public void WithoutUsedAppsLeavesOutEachPlatformsTopAppSortedByLabel() throws Exception
    {
        InstallShareApp("com.twitter.android", "Twitter");
        InstallShareApp("jp.r246.twicca", "Twicca");
        InstallShareApp("com.facebook.katana", "Facebook");
        InstallShareApp("com.example.notes", "Notes");
        InstallShareApp("com.example.album", "Album");

        // Of the five installed apps, the test expects the top app of each listed platform to be
        // left out, while a second app of one platform stays. The three apps left are sorted by
        // label, and the last one becomes the chooser's base intent, because Targets lists initial
        // intents first.
        UnityPlugin.NativeIntentWithoutUsedApps(IMAGE, "My score", "Look", "Share");
        Intent chooser = Started();
        List<String> expected = new ArrayList<String>();
        expected.add("com.example.album.Share");
        expected.add("com.example.notes.Share");
        expected.add("jp.r246.twicca.Share");
        assertEquals(expected, Targets(chooser));
        AssertShareOf(Target(chooser), "image/png");
    }

    @Test
    public void WithoutUsedAppsShowsNothingWhenNoneIsLeft() throws Exception
    {
        InstallShareApp("com.instagram.android", "Instagram");
        // When every installed share app is excluded, no chooser is started at all.
        UnityPlugin.NativeIntentWithoutUsedApps(IMAGE, "My score", "Look", "Share");
        assertNull(Started());
    }

    // Share to one platform, and its rules

    @Test
    public void SpecificAppSharesToThePlatformsMostPreferredApp() throws Exception
    {
        // The alternative app is installed first, so the preferred app is picked by the platform's
        // preference, not by install order.
        InstallShareApp("jp.r246.twicca", "Twicca");
        InstallShareApp("com.twitter.android", "Twitter");

        assertTrue(UnityPlugin.NativeIntentSpecificApp("Twitter", IMAGE, "My score", "Look", "Share"));
        Intent chooser = Started();
        // A one-platform share pins the base intent to a single component and adds no initial
        // intents.
        assertEquals(0, chooser.getParcelableArrayExtra(Intent.EXTRA_INITIAL_INTENTS).length);
        Intent share = Target(chooser);
        assertEquals(new ComponentName("com.twitter.android", "com.twitter.android.Share"), share.getComponent());
        AssertShareOf(share, "image/png");
    }

    @Test
    public void SpecificAppIsFalseForAnUnknownNameOrNoInstalledApp() throws Exception
    {
        InstallShareApp("com.twitter.android", "Twitter");
        // Platform names are matched case-sensitively, so the lowercase form of a known name
        // returns false. The second call uses a name for which no matching app is installed.
        // Neither call starts an activity.
        assertFalse(UnityPlugin.NativeIntentSpecificApp("twitter", IMAGE, "My score", "Look", "Share"));
        assertFalse(UnityPlugin.NativeIntentSpecificApp("Pinterest", IMAGE, "My score", "Look", "Share"));
        assertNull(Started());
    }

    @Test
    public void GooglePlusMatchesOnlyItsGatewayActivity() throws Exception
    {
        // An app from the right package is not enough: availability for this platform needs one
        // exact activity class.
        Install(m_Activity, "com.google.android.apps.plus", "com.google.android.apps.plus.Other", "Other", "image/*", null);
        assertFalse(UnityPlugin.IsShareTargetAvailable("GooglePlus", "image/png"));

        Install(m_Activity, "com.google.android.apps.plus", "com.google.android.libraries.social.gateway.GatewayActivity", "Google+", "image/*", null);
        assertTrue(UnityPlugin.IsShareTargetAvailable("GooglePlus", "image/png"));
    }

    // E-mail

    @Test
    public void EmailSendsToTheAddressWithTheImage()
    {
        // Arguments come in a different order here than in the share calls: the address comes
        // first, and the subject comes before the body text.
        UnityPlugin.NativeIntentEmail("me@example.com", "Look", "My score", IMAGE, "Mail");
        Intent chooser = Started();
        assertEquals("Mail", chooser.getStringExtra(Intent.EXTRA_TITLE));
        Intent mail = Target(chooser);
        assertEquals(Intent.ACTION_SENDTO, mail.getAction());
        assertEquals("mailto", mail.getData().getScheme());
        // The address goes into the mailto URI's scheme-specific part, not into an extra.
        assertEquals("me@example.com", mail.getData().getSchemeSpecificPart());
        assertEquals("Look", mail.getStringExtra(Intent.EXTRA_SUBJECT));
        assertEquals("My score", mail.getStringExtra(Intent.EXTRA_TEXT));
        assertEquals(Uri.parse("file:///" + IMAGE), mail.getParcelableExtra(Intent.EXTRA_STREAM));
    }

    // Is a platform available

    @Test
    public void ShareTargetIsAvailableOnlyForAnAppTakingThatMime() throws Exception
    {
        // The app declares only image/jpeg, so availability depends on the mime asked for as well
        // as on the package.
        Install(m_Activity, "com.instagram.android", "com.instagram.android.Share", "Instagram", "image/jpeg", null);
        assertTrue(UnityPlugin.IsShareTargetAvailable("Instagram", "image/jpeg"));
        assertFalse(UnityPlugin.IsShareTargetAvailable("Instagram", "image/png"));
    }

    // Where to save a picture

    @Test
    public void PicturesFilepathMakesTheFolderNotTheFile()
    {
        String path = UnityPlugin.GetExternalStoragePicturesFilepath("MyGame", "shot.png");
        File folder = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES), "MyGame");
        assertEquals(new File(folder, "shot.png").toString(), path);
        assertTrue(folder.isDirectory());
        // The call creates the folder but only returns the file path, so the game writes the file
        // itself.
        assertFalse(new File(path).exists());
    }

    // Media scan

    @Test
    public void MediaScannerIsHandedTheFile()
    {
        UnityPlugin.InvokeMediaScanner(IMAGE);
        // The path is checked against the shadow scanner's saved paths, so no real scan has to
        // finish.
        assertTrue(ShadowMediaScannerConnection.getSavedPaths().contains(IMAGE));
    }

    // Pick an image, and its cancel or failed read

    private ImagePickerActivity OpenPicker()
    {
        UnityPlugin.ShowImagePicker();
        Intent intent = Started();
        assertEquals(ImagePickerActivity.class.getName(), intent.getComponent().getClassName());
        // The picker is built from the exact intent the plugin started, so any extras it set reach
        // the activity.
        return Robolectric.buildActivity(ImagePickerActivity.class, intent).setup().get();
    }

    private static String SentToUnity()
    {
        List<ShadowLog.LogItem> logs = ShadowLog.getLogsForTag("UnityPlayer");
        // The latest message logged under the UnityPlayer tag is taken as the message sent to
        // Unity, so earlier logs are ignored.
        return logs.get(logs.size() - 1).msg;
    }

    @Test
    public void ImagePickerSendsThePickedImageInBase64() throws Exception
    {
        File image = File.createTempFile("picked", ".png");
        try (FileOutputStream out = new FileOutputStream(image))
        {
            out.write("picture".getBytes("UTF-8"));
        }
        ImagePickerActivity picker = OpenPicker();
        // On creation the picker launches a pick request for a result, and the test answers that
        // request directly.
        Intent pick = shadowOf(picker).getNextStartedActivityForResult().intent;
        assertEquals(Intent.ACTION_PICK, pick.getAction());

        shadowOf(picker).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(image)));
        // The argument is the Base64 of the file's bytes, with the encoder's trailing newline
        // kept. The picker finishes itself after sending it.
        assertEquals("MFImageSharing.OnImagePicked(cGljdHVyZQ==\n)", SentToUnity());
        assertTrue(picker.isFinishing());
    }

    @Test
    public void ImagePickerSendsEmptyWhenCancelledOrUnreadable()
    {
        ImagePickerActivity picker = OpenPicker();
        Intent pick = shadowOf(picker).getNextStartedActivityForResult().intent;
        // A cancelled pick with no data still calls back, with an empty argument, so the game is
        // never left waiting.
        shadowOf(picker).receiveResult(pick, Activity.RESULT_CANCELED, null);
        assertEquals("MFImageSharing.OnImagePicked()", SentToUnity());

        // Clearing the log ensures the next assertion can only pass on a message from the second
        // picker, not one left over from the first.
        ShadowLog.clear();
        picker = OpenPicker();
        pick = shadowOf(picker).getNextStartedActivityForResult().intent;
        // A path that cannot be read is reported the same way as a cancel, with an empty argument.
        shadowOf(picker).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(new File("/no/such/picture.png"))));
        assertEquals("MFImageSharing.OnImagePicked()", SentToUnity());
    }

    // Store page, and its fallback

    @Test
    public void StoreOpensTheMarketLink() throws Exception
    {
        // With activity checking on, starting an intent that nothing resolves throws, so
        // installing only the market handler decides which link succeeds.
        shadowOf(m_Activity.getApplication()).checkActivities(true);
        Install(m_Activity, "com.android.vending", "com.android.vending.Store", "Store", null, "market");
        UnityPlugin.GetImageSharing().OpenStoreForApp("com.example.game");
        assertEquals(Uri.parse("market://details?id=com.example.game"), Started().getData());
    }

    @Test
    public void StoreFallsBackToTheWebPage() throws Exception
    {
        shadowOf(m_Activity.getApplication()).checkActivities(true);
        // Only an http handler exists here, so the market link cannot start and the plugin falls
        // back to the web store page.
        Install(m_Activity, "com.android.browser", "com.android.browser.Browser", "Browser", null, "http");
        UnityPlugin.GetImageSharing().OpenStoreForApp("com.example.game");
        assertEquals(Uri.parse("http://play.google.com/store/apps/details?id=com.example.game"), Started().getData());
    }
}
