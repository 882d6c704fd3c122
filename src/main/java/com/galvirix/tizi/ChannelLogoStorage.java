package com.galvirix.tizi;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import java.io.IOException;
import java.io.InputStream;
import java.util.HashMap;
import java.util.Map;

/**
 * Channel logos from the assets folder "logos", one "<lower-case channel name>.png" each. Each
 * logo is decoded once and kept; a channel without a logo gets null.
 */
public class ChannelLogoStorage
{
	private static final String TAG = "ChannelLogoStorage";
	private static final ChannelLogoStorage instance_ = new ChannelLogoStorage();

	private final Map<String, Bitmap> logos_ = new HashMap<String, Bitmap>();

	private ChannelLogoStorage()
	{
	}

	public static ChannelLogoStorage getInstance()
	{
		return instance_;
	}

	public Bitmap imageForChannelWithName(Context context, String name)
	{
		String key = name.toLowerCase();
		synchronized (logos_)
		{
			if (!logos_.containsKey(key))
			{
				Bitmap logo = null;
				try (InputStream in = context.getAssets().open("logos/" + key + ".png"))
				{
					logo = BitmapFactory.decodeStream(in);
				}
				catch (IOException e)
				{
					Log.d(TAG, "No logo for " + name);
				}
				logos_.put(key, logo);
			}
			return logos_.get(key);
		}
	}
}
