/*
 * Lets Unity code pick an image from the device gallery and receive its bytes as text. Show starts
 * this activity from the given activity; onCreate launches the gallery pick intent.
 * onActivityResult reads the chosen content fully, Base64-encodes it and sends it to the Unity
 * object MFImageSharing through OnImagePicked, or sends an empty string. The static m_Shown flag
 * is shared across instances: it is set when the picker is launched and cleared once a result is
 * handled.
 */
package com.calrilin.imagesharing;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.util.Base64;

import com.unity3d.player.UnityPlayer;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;

public class ImagePickerActivity extends Activity
{
	private static Activity m_Activity = null;
	/**
	 * Keeps a recreated instance from launching a second picker while one is pending; only
	 * onActivityResult resets it.
	 */
	private static boolean m_Shown = false;

	@Override
    public void onCreate(Bundle savedInstanceState) 
	{
		super.onCreate(savedInstanceState);
		
		if (!m_Shown) 
		{			
			Intent intent = new Intent(Intent.ACTION_PICK,MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
			// The same request code is checked in onActivityResult, so results for any other
			// request are ignored there.
			startActivityForResult(intent, 75319);
			m_Shown = true;
		}
	}

	@Override
	protected void onActivityResult(final int requestCode, final int resultCode, final Intent data)
	{
		super.onActivityResult(requestCode, resultCode, data);

		if (requestCode == 75319) 
		{
			if (resultCode == RESULT_OK) 
			{
				try 
				{
					Uri selectedImage = data.getData();

					// A failure to open the content reaches the catch below; read failures do not,
					// since GetAllData swallows them.
					InputStream data_stream = getContentResolver().openInputStream(selectedImage);

					String base64_image = Base64.encodeToString(GetAllData(data_stream), Base64.DEFAULT);
					UnityPlayer.UnitySendMessage("MFImageSharing", "OnImagePicked", base64_image);
				} 
				catch (Exception e) 
				{
					UnityPlayer.UnitySendMessage("MFImageSharing", "OnImagePicked", "");
				}
			} 
			else
			{
				// An empty string tells the Unity side the pick was cancelled (or, above, that it failed).
				UnityPlayer.UnitySendMessage("MFImageSharing", "OnImagePicked", "");
			}

			finish();
			m_Shown = false;
		}
	}
	
    public static void Show(Activity activity)
    {
        m_Activity = activity;

		Intent intent = new Intent(m_Activity, ImagePickerActivity.class);
		m_Activity.startActivity(intent);
    }

	/**
	 * Reads in 1024-byte chunks; if a read fails, returns whatever was read before the failure.
	 * The stream is closed either way.
	 */
	private static byte[] GetAllData(InputStream stream)
	{
		ByteArrayOutputStream dataBuf = new ByteArrayOutputStream();
		
		try (stream)
		{
			byte[] buf = new byte[1024];
			while (true)
			{
				int len = stream.read(buf);
				if (len == -1)
					break;
				dataBuf.write(buf, 0, len);
			}
		}
		catch (Exception e)
		{
		}

		return dataBuf.toByteArray();
	}
}
