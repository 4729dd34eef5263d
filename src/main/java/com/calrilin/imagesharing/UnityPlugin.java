/*
 * Static entry points called from Unity that forward to one shared ImageSharing instance or to the
 * image picker. Init must run before the sharing calls, since each of them dereferences
 * m_ImageSharing, and Close clears it again. Share targets arrive as strings and are turned into
 * E_ShareTarget values; unknown names are logged and reported as unavailable.
 */
package com.calrilin.imagesharing;

import android.util.Log;

import com.calrilin.unity3d.UnityInterface;

public class UnityPlugin extends UnityInterface
{
    public static final String TAG = "MFImageSharing";

    /**
     * Shared by all static calls; it is null before Init and after Close, and the forwarding
     * methods then throw NullPointerException.
     */
    private static ImageSharing m_ImageSharing = null;
	
    public static boolean Init()
    {
        m_ImageSharing = new ImageSharing(activity());
        return m_ImageSharing != null;
    }

    public static void Close()
    {
        m_ImageSharing = null;
    }

    // Image sharing

    public static void NativeIntent(String pathToImage, String text, String subject, String chooserTitle)
    {
        m_ImageSharing.NativeIntent(pathToImage, text, subject, chooserTitle);
    }

    public static void NativeIntentWithoutUsedApps(String pathToImage, String text, String subject, String chooserTitle)
    {
        m_ImageSharing.NativeIntentWithoutListedSocials(pathToImage, text, subject, chooserTitle);
    }

    public static boolean NativeIntentSpecificApp(String shareTarget, String pathToImage, String text, String subject, String chooserTitle)
    {
        ImageSharing.E_ShareTarget shareTargetEnum = ShareTargetFromString(shareTarget);
        // An unrecognised target name returns false without opening any chooser.
        return shareTargetEnum != null ? m_ImageSharing.NativeIntentSpecificApp(shareTargetEnum, pathToImage, text, subject, chooserTitle) : false;
    }

    public static void NativeIntentEmail(String address, String subject, String text, String pathToImage, String chooserTitle)
    {
        m_ImageSharing.NativeIntentEmail(address, subject, text, pathToImage, chooserTitle);
    }

    public static boolean IsShareTargetAvailable(String shareTarget, String mime)
    {
        ImageSharing.E_ShareTarget shareTargetEnum = ShareTargetFromString(shareTarget);
        return shareTargetEnum != null ? m_ImageSharing.IsAppInstalled(shareTargetEnum, mime) : false;
    }

    public static String GetExternalStoragePicturesFilepath(String subdir, String filename)
    {
        return m_ImageSharing.GetExternalStoragePicturesFilepath(subdir, filename);
    }

    public static void InvokeMediaScanner(String pathToImage)
    {
        m_ImageSharing.InvokeMediaScanner(pathToImage);
    }

    // Image picker

    public static void ShowImagePicker()
    {
        // Does not use m_ImageSharing, so it works without Init; the result comes back through
        // OnImagePicked.
        ImagePickerActivity.Show(activity());
    }

    // Native access

    public static ImageSharing GetImageSharing()
    {
        // Returns a new instance on each call, separate from m_ImageSharing and with its own
        // platform table; each construction also resets the StrictMode VM policy.
        return new ImageSharing(activity());
    }

    // Tools

    private static ImageSharing.E_ShareTarget ShareTargetFromString(String shareTarget)
    {
        ImageSharing.E_ShareTarget shareTargetEnum = null;

        try
        {
            // valueOf matches constant names exactly and case-sensitively: "Twitter" succeeds,
            // while "twitter" is logged and yields null.
            shareTargetEnum = ImageSharing.E_ShareTarget.valueOf(shareTarget);
        }
        catch (IllegalArgumentException ex)
        {
            Log.e(TAG, "Unknown share target: " + shareTarget);
        }

        return shareTargetEnum;
    }
}
