/*
 * Returns a nine-patch drawable for a frame image, downloading it into a single cache file in app
 * storage only when DeviceInfo reports the cache stale for this URL, then decoding that file.
 * After a download completes, the URL is recorded through DeviceInfo.setFrameUrl. Returns null for
 * a null URL, an undecodable file or an image without a valid nine-patch chunk; network and file
 * errors propagate as IOException.
 */
package net.talveren.android.tracker.device;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.NinePatch;
import android.graphics.drawable.NinePatchDrawable;
import android.util.Log;

import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

import net.talveren.android.tracker.ad.NinePatchChunk;

public final class NinePatchLoader
{
	public static NinePatchDrawable load(String frameURL, Context context)
		throws IOException
	{
		if (frameURL == null)
		{
			Log.e("TrackerLog", "URL is null.");
			return null;
		}
		Bitmap bitmap;
		NinePatchDrawable ninePatchDrawable;
		URL url;
		HttpURLConnection conn;
		InputStream input;
		FileOutputStream fos;
		byte[] buf;
		int len;
		byte[] chunk;
		if (DeviceInfo.isFrameCacheStale(frameURL, context))
		{
			url = new URL(frameURL);
			conn = (HttpURLConnection)url.openConnection();

			// Connecting and reading each give up after five seconds, raising an IOException to
			// the caller.
			conn.setConnectTimeout(5000);
			conn.setReadTimeout(5000);
			conn.setInstanceFollowRedirects(true);

			input = conn.getInputStream();

			// the cached frame is replaced, not appended to
			fos = new FileOutputStream(context.getFilesDir() + "/frame_cache.9.png", false);
			buf = new byte[4096];
			do
			{
				len = input.read(buf);
				if (len == -1) {
					break;
				}
				fos.write(buf, 0, len);
			} while (true);
			fos.close();

			// An exception during the download skips this call, so the new URL is recorded only
			// after the whole body is written.
			DeviceInfo.setFrameUrl(frameURL);
		}
		// Decoded from the file even when no download happened, so a fresh cache reuses the image
		// saved earlier.
		bitmap = BitmapFactory.decodeFile(context.getFilesDir() + "/frame_cache.9.png");
		if (bitmap == null)
			return null;
		chunk = bitmap.getNinePatchChunk();
		if (NinePatch.isNinePatchChunk(chunk))
		{
			NinePatchChunk ninePatchChunk = NinePatchChunk.parse(chunk);
			// Padding comes from the parsed chunk so content insets match the image.
			ninePatchDrawable = new NinePatchDrawable(context.getResources(), bitmap, chunk, ninePatchChunk.padding, null);
			return ninePatchDrawable;
		}
		return null;
	}
}
