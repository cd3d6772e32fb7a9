/*
 * Activity with no layout that centre-crops a picture file in place and finishes at once. It reads
 * the path and the aspect ratio from its Intent, cuts the largest centred rectangle of that ratio,
 * rewrites the same file as JPEG, and returns the path on success.
 */
package com.example.myapplication;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;

import java.io.FileOutputStream;
import java.io.IOException;

/**
 * Crops the picture at the image-path extra to its centred aspectX:aspectY area and writes it back
 * to the same file. An unreadable picture returns RESULT_CANCELED.
 */
public class CropImage extends Activity
{
	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		Intent intent = getIntent();
		String path = intent.getStringExtra("image-path");
		int aspectX = intent.getIntExtra("aspectX", 1);
		int aspectY = intent.getIntExtra("aspectY", 1);
		Bitmap source = path == null ? null : BitmapFactory.decodeFile(path);
		// Cancel is set first, so a missing path, an undecodable file or a write error all end
		// with RESULT_CANCELED.
		setResult(RESULT_CANCELED);
		if (source != null)
		{
			int width = source.getWidth();
			// The crop starts at full width. For example, an 800x600 picture at 1:1 gives a height
			// of 800, which is too tall, so the crop falls back to 600x600.
			int height = width * aspectY / aspectX;
			if (height > source.getHeight())
			{
				height = source.getHeight();
				width = height * aspectX / aspectY;
			}
			// Halving the leftover space centres the crop. In the 800x600 case this starts at x
			// 100 and y 0.
			Bitmap cropped = Bitmap.createBitmap(source, (source.getWidth() - width) / 2,
					(source.getHeight() - height) / 2, width, height);
			try (FileOutputStream out = new FileOutputStream(path))
			{
				cropped.compress(Bitmap.CompressFormat.JPEG, 100, out);
				setResult(RESULT_OK, new Intent().putExtra("image-path", path));
			} catch (IOException e)
			{
				e.printStackTrace();
			}
		}
		finish();
	}
}
