/*
 * Drives one plugin call from the command line inside a Robolectric activity, playing the Unity
 * host's part. Run builds an activity, publishes it as UnityPlayer.currentActivity and calls
 * UnityPlugin.Init before anything else. It then registers share apps from the apps property,
 * invokes the named method by reflection with every argument as a String, and prints the returned
 * value and any started intent. For the picker call it also opens ImagePickerActivity with that
 * intent and answers its gallery request, so the picker's message to Unity appears in the console
 * log.
 */
package com.calrilin.imagesharing;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Parcelable;

import com.unity3d.player.UnityPlayer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowMediaScannerConnection;

import java.io.File;
import java.util.Arrays;

/**
 * Plays Unity's part so that a person can run one job of the plugin by hand (see README):
 * mvn test -Dtest=UnityHostExample -Dapps=package/Class,... -Dcall=Method -Dargs="a|b|c" [-Dpick=file]
 */
@RunWith(RobolectricTestRunner.class)
public class UnityHostExample
{
    @Test
    public void Run() throws Exception
    {
        // Sending Robolectric's log to standard output makes the messages logged by
        // UnitySendMessage visible on the console.
        ShadowLog.stream = System.out;
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        // Set before Init and the call, so the plugin finds this activity through
        // UnityPlayer.currentActivity.
        UnityPlayer.currentActivity = activity;
        UnityPlugin.Init();

        // An empty apps property splits into one empty string, which the check below skips; each
        // entry is a flattened component such as pkg/Class, and the whole entry doubles as the
        // app's label.
        for (String app : System.getProperty("apps", "").split(","))
        {
            if (app.isEmpty())
                continue;
            ComponentName component = ComponentName.unflattenFromString(app);
            UnityPluginTest.Install(activity, component.getPackageName(), component.getClassName(), app, "image/*", null);
        }

        String call = System.getProperty("call");
        String given = System.getProperty("args", "");
        // Limit -1 keeps trailing empty fields, so "a||" gives three arguments; an empty property
        // gives no arguments rather than one empty one.
        String[] args = given.isEmpty() ? new String[0] : given.split("\\|", -1);
        Class<?>[] types = new Class<?>[args.length];
        Arrays.fill(types, String.class);
        // OpenStoreForApp is an ImageSharing instance method, so it is looked up there and invoked
        // on the plugin's instance; other calls are static UnityPlugin methods invoked with a null
        // receiver, and an unknown name or argument count throws NoSuchMethodException. Without
        // -Dcall, call is null and this line throws.
        boolean store = call.equals("OpenStoreForApp");
        Object result = (store ? ImageSharing.class : UnityPlugin.class).getMethod(call, types)
            .invoke(store ? UnityPlugin.GetImageSharing() : null, (Object[])args);
        System.out.println(call + " returned: " + result);
        if (call.equals("InvokeMediaScanner"))
            System.out.println("Handed to the media scanner: " + ShadowMediaScannerConnection.getSavedPaths());

        // Reads the next activity started through the host activity, which is where a chooser or
        // the picker launch lands.
        Intent started = shadowOf(activity).getNextStartedActivity();
        System.out.println("Started: " + (started == null ? "nothing" : ""));
        if (started != null)
            Print("  ", started);

        if (call.equals("ShowImagePicker"))
        {
            // Building ImagePickerActivity from the started intent does what the system would do
            // with that launch.
            ImagePickerActivity picker = Robolectric.buildActivity(ImagePickerActivity.class, started).setup().get();
            Intent pick = shadowOf(picker).getNextStartedActivityForResult().intent;
            System.out.println("The picker asks the gallery:");
            Print("  ", pick);
            String file = System.getProperty("pick", "");
            // With no pick property the gallery answers cancelled; otherwise it returns a file URI
            // for the given path.
            if (file.isEmpty())
                shadowOf(picker).receiveResult(pick, Activity.RESULT_CANCELED, null);
            else
                shadowOf(picker).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(new File(file))));
        }
    }

    /**
     * Prints an intent, its data URI and its extras, recursing into nested intents such as a
     * chooser's target, two spaces deeper per level.
     */
    private static void Print(String indent, Intent intent)
    {
        System.out.println(indent + intent);
        if (intent.getData() != null)
            System.out.println(indent + "  data = " + intent.getData());
        Bundle extras = intent.getExtras();
        if (extras == null)
            return;
        for (String key : extras.keySet())
        {
            Object value = extras.get(key);
            if (value instanceof Intent)
            {
                System.out.println(indent + "  " + key + ":");
                Print(indent + "    ", (Intent)value);
            }
            else if (value instanceof Parcelable[])
            {
                System.out.println(indent + "  " + key + ": " + ((Parcelable[])value).length);
                // Elements are printed as intents, as in a chooser's initial-intents array.
                for (Parcelable p : (Parcelable[])value)
                    Print(indent + "    ", (Intent)p);
            }
            else
                System.out.println(indent + "  " + key + " = " + value);
        }
    }
}
