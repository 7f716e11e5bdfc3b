/*
 * Reads files from the app's asset folder through the Context's AssetManager, either as raw bytes
 * or decoded into a Bitmap; on an IOException both methods report it and return null instead of
 * throwing.
 */
package com.lanlazo.imaging;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.util.Log;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;

public class ImageLoader
{
	private static final String TAG = "com.lanlazo.imaging.ImageLoader";

	public static byte[] readAsset(Context ctx, String fn)
	{
		ByteArrayOutputStream bo = new ByteArrayOutputStream();
		InputStream is = null;
		try
		{
			is = ctx.getAssets().open(fn);
			// Copies in 16 KiB chunks, writing only the nread bytes of each read because the last
			// read is usually short.
			byte[] buff = new byte[16384];
			int nread = 0;
			while ((nread = is.read(buff, 0, buff.length)) != -1) {
				bo.write(buff, 0, nread);
			}
			// The finally block still runs after this return and closes both streams.
			return bo.toByteArray();
		}
		catch (IOException e)
		{
			Log.e(TAG, e.getMessage());
		}
		finally
		{
			try
			{
				bo.close();
				if (is != null) {
					is.close();
				}
			}
			catch (IOException e)
			{
				e.printStackTrace();
			}
		}
		return null;
	}

	public static Bitmap decodeAsset(Context ctx, String fileName)
	{
		try
		{
			InputStream is = ctx.getAssets().open(fileName);
			// decodeStream returns null for data it cannot decode, so a null result can also come
			// from here.
			Bitmap bm = BitmapFactory.decodeStream(is);
			is.close();
			return bm;
		}
		catch (IOException e)
		{
			e.printStackTrace();
		}
		return null;
	}
}
