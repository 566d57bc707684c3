/*
 * Loads pictures by URL into image views. DisplayImage answers from the in-memory map when it can;
 * otherwise a background worker fetches and decodes the picture, stores it, and posts the display
 * step to the main looper. Both paths end in show, which sets the view and then calls the
 * callback. Nothing ever removes entries, so the map grows with every distinct URL.
 */
package com.ixvidex.libs.imageloader;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.widget.ImageView;

import java.io.InputStream;
import java.net.URL;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Fetches pictures by address in the background, keeps each one in memory once fetched, shows it
 * in the given view on the main thread and then tells the caller's callback.
 */
public class ImageLoader {

	/**
	 * Shared by every caller of getInstance for as long as the process lives.
	 */
	private static ImageLoader instance = null;

	/**
	 * Keyed by the exact URL string, and synchronized because worker threads write it while the
	 * main thread reads it.
	 */
	private final Map<String, Bitmap> cache = Collections.synchronizedMap(new HashMap<String, Bitmap>());
	/**
	 * Two workers, so at most two downloads run at once and further requests queue in order.
	 */
	private final ExecutorService executor = Executors.newFixedThreadPool(2);
	/**
	 * Posts to the main looper, since views may only be changed on the UI thread.
	 */
	private final Handler handler = new Handler(Looper.getMainLooper());

	/**
	 * Created on the first call; later calls may pass null and get the same loader.
	 */
	public static ImageLoader getInstance(Context context) {
		if (instance == null) {
			instance = new ImageLoader();
		}
		return instance;
	}

	/**
	 * Told on the main thread once the picture is shown in its view. A picture that can't be
	 * fetched or decoded leaves the view as it was and is not told.
	 */
	public abstract class ILCallback {
		public abstract void onImageLoaded(String url, ImageView imageView, Bitmap bitmap);
	}

	public void DisplayImage(final String url, final ImageView imageView, final ILCallback callback) {
		// On a hit the view is set at once on the caller's thread, with no trip through the
		// executor.
		Bitmap bitmap = cache.get(url);
		if (bitmap != null) {
			show(url, imageView, bitmap, callback);
			return;
		}
		executor.execute(new Runnable() {
			@Override
			public void run() {
				final Bitmap loaded = fetch(url);
				// Failed fetches are not stored, so the next request for the same URL tries again.
				if (loaded == null) return;
				cache.put(url, loaded);
				handler.post(new Runnable() {
					@Override
					public void run() {
						show(url, imageView, loaded, callback);
					}
				});
			}
		});
	}

	private void show(String url, ImageView imageView, Bitmap bitmap, ILCallback callback) {
		imageView.setImageBitmap(bitmap);
		if (callback != null) callback.onImageLoaded(url, imageView, bitmap);
	}

	private Bitmap fetch(String url) {
		// try-with-resources closes the stream on success and on failure. Any exception, including
		// a malformed URL, is logged and turns into null. decodeStream also gives null for data it
		// can't decode.
		try (InputStream is = new URL(url).openStream()) {
			return BitmapFactory.decodeStream(is);
		} catch (Exception ex) {
			Log.d(ImageLoader.class.getName(), "Error loading image " + url + ": " + ex.getMessage());
			return null;
		}
	}
}
