package ui.objects;

import android.graphics.Bitmap;

import com.squareup.picasso.Transformation;

/**
 * A Picasso transformation that blurs a picture: it shrinks it by the given factor (0.25 keeps a
 * quarter of each side) and box-blurs the result; the view stretches it back.
 */
public class BlurTransformation implements Transformation {

	private static final int RADIUS = 2;

	private final float scale;

	public BlurTransformation(float scale) {
		this.scale = scale;
	}

	@Override
	public Bitmap transform(Bitmap source) {
		int w = Math.max(1, Math.round(source.getWidth() * scale));
		int h = Math.max(1, Math.round(source.getHeight() * scale));
		Bitmap small = Bitmap.createScaledBitmap(source, w, h, true);
		int[] pixels = new int[w * h];
		small.getPixels(pixels, 0, w, 0, 0, w, h);
		pixels = blur(blur(pixels, w, h, 1, w), w, h, w, 1);
		Bitmap result = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
		result.setPixels(pixels, 0, w, 0, 0, w, h);
		if (small != source)
			small.recycle();
		source.recycle();
		return result;
	}

	/** One pass of a box blur along rows (step 1) or columns (step w). */
	private static int[] blur(int[] in, int w, int h, int step, int lineStep) {
		int[] out = new int[in.length];
		int lines = step == 1 ? h : w;
		int length = step == 1 ? w : h;
		for (int line = 0; line < lines; line++) {
			int start = line * lineStep;
			for (int i = 0; i < length; i++) {
				int a = 0, r = 0, g = 0, b = 0, n = 0;
				for (int k = Math.max(0, i - RADIUS); k <= Math.min(length - 1, i + RADIUS); k++) {
					int c = in[start + k * step];
					a += c >>> 24;
					r += (c >> 16) & 0xff;
					g += (c >> 8) & 0xff;
					b += c & 0xff;
					n++;
				}
				out[start + i * step] = (a / n) << 24 | (r / n) << 16 | (g / n) << 8 | (b / n);
			}
		}
		return out;
	}

	@Override
	public String key() {
		return "blur" + scale;
	}
}
