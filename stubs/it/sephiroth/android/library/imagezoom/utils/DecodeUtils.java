// Stand-in for imagezoom's DecodeUtils (not in the served imagezoom 2.3.0 aar): a small working
// replacement that decodes the image a Uri names, sub-sampled to fit the bounds (-1 = no bound).
package it.sephiroth.android.library.imagezoom.utils;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;

public class DecodeUtils {

	public static Bitmap decode(Context context, Uri uri, int maxW, int maxH) {
		try {
			BitmapFactory.Options options = new BitmapFactory.Options();
			options.inJustDecodeBounds = true;
			decodeStream(context, uri, options);
			int sampleSize = 1;
			while ((maxW > 0 && options.outWidth / sampleSize > maxW)
					|| (maxH > 0 && options.outHeight / sampleSize > maxH))
				sampleSize *= 2;
			options.inJustDecodeBounds = false;
			options.inSampleSize = sampleSize;
			return decodeStream(context, uri, options);
		} catch (IOException e) {
			e.printStackTrace();
			return null;
		}
	}

	private static Bitmap decodeStream(Context context, Uri uri, BitmapFactory.Options options) throws IOException {
		InputStream in = "file".equals(uri.getScheme()) ? new FileInputStream(uri.getPath())
				: context.getContentResolver().openInputStream(uri);
		try {
			return BitmapFactory.decodeStream(in, null, options);
		} finally {
			in.close();
		}
	}
}
