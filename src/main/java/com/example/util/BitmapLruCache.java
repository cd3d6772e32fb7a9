/*
 * Volley's ImageLoader calls getBitmap before fetching a URL and putBitmap after fetching it, so
 * this cache decides whether a URL is downloaded again. A memory hit skips decoding. A file hit
 * survives a process restart and is then promoted back into memory.
 */
package com.example.util;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.util.Log;
import android.util.LruCache;

import com.android.volley.toolbox.ImageLoader;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.math.BigInteger;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

/**
 * Image cache in two levels: an LRU in memory, sized in bytes, and one file a URL in a folder.
 * A memory miss is read back from the URL's file when there is one.
 */
public class BitmapLruCache extends LruCache<String, Bitmap> implements ImageLoader.ImageCache {
	private final File dir;

	/**
	 * @param maxSize       memory limit in bytes
	 * @param diskCacheSize limit of the folder; the files are not limited here, callers pass 0
	 * @param dir           folder of the files, made when missing
	 */
	public BitmapLruCache(int maxSize, int diskCacheSize, File dir) {
		super(maxSize);
		this.dir = dir;
		dir.mkdirs();
	}

	@Override
	protected int sizeOf(String key, Bitmap value) {
		// Entries are weighted by their pixel bytes, so maxSize is a byte budget. For example, a
		// 320x100 ARGB_8888 bitmap counts as 128000.
		return value.getByteCount();
	}

	private File fileOf(String url) {
		try {
			byte[] digest = MessageDigest.getInstance("MD5").digest(url.getBytes(StandardCharsets.UTF_8));
			// The file is named by the MD5 of the URL in 32 hex digits. %032x keeps leading zeros
			// that BigInteger would drop, so every name has the same length.
			return new File(dir, String.format("%032x", new BigInteger(1, digest)));
		} catch (NoSuchAlgorithmException e) {
			// Every Java platform must provide MD5, so this branch is not expected to run.
			throw new IllegalStateException(e);
		}
	}

	@Override
	public Bitmap getBitmap(String url) {
		Bitmap bitmap = get(url);
		File file = fileOf(url);
		if (bitmap == null && file.exists()) {
			// A file that cannot be decoded gives null. It is returned as a miss, which lets
			// Volley fetch the image again.
			bitmap = BitmapFactory.decodeFile(file.getPath());
			if (bitmap != null) {
				// Promoted into memory so that the next request for this URL skips the disk.
				put(url, bitmap);
			}
		}
		return bitmap;
	}

	@Override
	public void putBitmap(String url, Bitmap bitmap) {
		put(url, bitmap);
		try (OutputStream out = new FileOutputStream(fileOf(url))) {
			// PNG is lossless, so the file reproduces the fetched bitmap exactly. A write failure
			// is only logged, and the memory entry still serves.
			bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
		} catch (IOException e) {
			Log.w("BitmapLruCache", "cannot store " + url, e);
		}
	}

	/**
	 * Empties the memory; with removeLocalData the files are deleted too.
	 */
	public void clear(boolean removeLocalData) {
		evictAll();
		// Files are listed only when removeLocalData asks for it. listFiles gives null for a
		// missing folder, which the check below covers.
		File[] files = removeLocalData ? dir.listFiles() : null;
		if (files != null) {
			for (File file : files) {
				file.delete();
			}
		}
	}
}
