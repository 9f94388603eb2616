/*
 * Turns a bitmap into a circular avatar. A filled circle is drawn first, and then the centered
 * square crop is drawn with SRC_IN, so only pixels inside the circle are kept.
 */
package com.custom.util;

import android.graphics.Bitmap;
import android.graphics.Bitmap.Config;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.PorterDuff.Mode;
import android.graphics.PorterDuffXfermode;
import android.graphics.Rect;
import android.graphics.RectF;

public class BitmapUtil {

	/**
	 * 把头像裁成居中的正方形并把四角圆到边长的一半(即圆形头像)，返回新的Bitmap，原图不回收
	 */
	public static Bitmap getRoundedCornerBitmap(Bitmap bitmap) {
		int width = bitmap.getWidth();
		int height = bitmap.getHeight();
		int size = Math.min(width, height);
		Bitmap output = Bitmap.createBitmap(size, size, Config.ARGB_8888);
		Canvas canvas = new Canvas(output);

		final Paint paint = new Paint();
		// The source is the largest centered square: a 200x100 image gives size 100 and src (50,
		// 0, 150, 100).
		final Rect src = new Rect((width - size) / 2, (height - size) / 2,
				(width + size) / 2, (height + size) / 2);
		final Rect dst = new Rect(0, 0, size, size);
		final RectF rectF = new RectF(dst);
		final float roundPx = size / 2f;

		paint.setAntiAlias(true);
		canvas.drawARGB(0, 0, 0, 0);
		canvas.drawRoundRect(rectF, roundPx, roundPx, paint);
		// SRC_IN keeps the bitmap only where the circle is already opaque, so the circle must be
		// drawn before the image.
		paint.setXfermode(new PorterDuffXfermode(Mode.SRC_IN));
		canvas.drawBitmap(bitmap, src, dst, paint);
		return output;
	}
}
