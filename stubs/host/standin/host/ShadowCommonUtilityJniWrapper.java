package standin.host;

import android.graphics.Bitmap;

import com.telverel.receiverutil.CommonUtilityJniWrapper;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

/**
 * Stand-in for the native pixel helpers of CommonUtilityJniWrapper (its library can't be had):
 * SetPixels copies a block of 4-byte R, G, B, A pixels into the bitmap.
 */
@Implements(CommonUtilityJniWrapper.class)
public class ShadowCommonUtilityJniWrapper
{
	@Implementation
	protected static int SetPixels(Bitmap dstBitmap, byte[] pixels, int dstX, int dstY, int width, int height)
	{
		int[] colors = new int[width * height];
		for (int i = 0; i < colors.length; i++) {
			int p = i * 4;
			colors[i] = (pixels[p + 3] & 0xff) << 24 | (pixels[p] & 0xff) << 16 | (pixels[p + 1] & 0xff) << 8 | (pixels[p + 2] & 0xff);
		}
		dstBitmap.setPixels(colors, 0, width, dstX, dstY, width, height);
		return 0;
	}
}
