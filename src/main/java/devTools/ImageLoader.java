package devTools;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.BitmapShader;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.RectF;
import android.graphics.Shader;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.view.View;
import android.widget.ImageView;

import com.caverock.androidsvg.SVG;
import com.squareup.picasso.MemoryPolicy;
import com.squareup.picasso.Picasso;
import com.squareup.picasso.RequestCreator;
import com.squareup.picasso.Target;
import com.squareup.picasso.Transformation;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Collections;
import java.util.HashSet;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Loads pictures from URLs, files and the app's assets into views, through Picasso. Sizes are in
 * dp. A load that names a folder keeps the downloaded file in baseDir/folder (named as the URL's
 * last part) and shows that copy from then on, also offline. A view whose tag is a String other
 * than the URL has been given another picture meanwhile and is left alone. SVG icons of the theme
 * are drawn at the given size and tinted with the given colour.
 */
public class ImageLoader {

	private static final String TAG = "ImageLoader";
	private static final ExecutorService executor = Executors.newFixedThreadPool(3);
	private static final Handler mainThread = new Handler(Looper.getMainLooper());
	/** Picasso holds targets weakly: these are kept until their picture arrives. */
	private static final Set<Target> pending = Collections.synchronizedSet(new HashSet<Target>());

	public final File baseDir;
	private final Context context;
	private final float density;

	public ImageLoader(Context context) {
		this.context = context.getApplicationContext() != null ? context.getApplicationContext() : context;
		this.baseDir = new File(this.context.getFilesDir(), "images");
		this.density = context.getResources().getDisplayMetrics().density;
	}

	public void ensureFolder(String folder) {
		new File(baseDir, folder).mkdirs();
	}

	// ---------------------------------------------------------------- pictures into image views

	public void loadImage(String url, Context ctx, ImageView view) {
		show(url, null, view, 0, 0, 0, true);
	}

	public void loadImage(String url, Context ctx, ImageView view, int width, int height) {
		show(url, null, view, width, height, 0, true);
	}

	public void loadImage(String url, Context ctx, ImageView view, String folder, int width, int height) {
		show(url, folder, view, width, height, 0, true);
	}

	/** crop: fill the size and cut the overflow; else fit inside it. */
	public void loadImage(String url, Context ctx, ImageView view, String folder, int width, int height, boolean crop) {
		show(url, folder, view, width, height, 0, crop);
	}

	public void loadImage(String url, Context ctx, ImageView view, String folder, int width, int height, int placeholder) {
		show(url, folder, view, width, height, placeholder, true);
	}

	/** A local picture (path or URL), with corners of the given radius when rounded. */
	public void loadImage(String path, ImageView view, boolean cache, boolean rounded, int width, int height, int radius) {
		RequestCreator request = request(path);
		if (request == null)
			return;
		request = sized(request, width, height, true);
		if (!cache)
			request = request.memoryPolicy(MemoryPolicy.NO_CACHE, MemoryPolicy.NO_STORE);
		if (rounded)
			request = request.transform(new RoundCorners(radius * density));
		request.into(view);
	}

	/** The picture the app ships in its assets under assetPath, else the one at url. */
	public void load(String url, String assetPath, Context ctx, ImageView view, int width, int height) {
		show(hasAsset(assetPath) ? "file:///android_asset/" + assetPath : url, null, view, width, height, 0, true);
	}

	private void show(final String url, String folder, final ImageView view, final int width, final int height,
			final int placeholder, final boolean crop) {
		if (view == null)
			return;
		if (placeholder != 0)
			view.setImageResource(placeholder);
		if (url == null || url.trim().isEmpty())
			return;
		request(url, folder, new Use() {
			@Override
			public void with(RequestCreator request, boolean late) {
				if (!late || !(view.getTag() instanceof String) || url.equals(view.getTag()))
					into(request, view, width, height, placeholder, crop);
			}
		});
	}

	private void into(RequestCreator request, ImageView view, int width, int height, int placeholder, boolean crop) {
		if (request == null)
			return;
		request = sized(request, width, height, crop);
		if (placeholder != 0)
			request = request.placeholder(placeholder).error(placeholder);
		request.into(view);
	}

	// ---------------------------------------------------------------- backgrounds of any view

	public void loadBackground(String url, Context ctx, View view, int width, int height) {
		background(url, null, view, width, height);
	}

	public void loadBackground(String url, Context ctx, View view, String folder, int width, int height) {
		background(url, folder, view, width, height);
	}

	/** An image view shows the picture, any other view gets it as its background. */
	private void background(final String url, String folder, final View view, final int width, final int height) {
		if (view instanceof ImageView) {
			show(url, folder, (ImageView) view, width, height, 0, true);
			return;
		}
		if (view == null || url == null || url.trim().isEmpty())
			return;
		request(url, folder, new Use() {
			@Override
			public void with(RequestCreator request, boolean late) {
				if (!late || !(view.getTag() instanceof String) || url.equals(view.getTag()))
					backgroundInto(request, view, width, height);
			}
		});
	}

	private void backgroundInto(RequestCreator request, final View view, int width, int height) {
		if (request == null)
			return;
		Target target = new Target() {
			@Override
			public void onBitmapLoaded(Bitmap bitmap, Picasso.LoadedFrom from) {
				pending.remove(this);
				view.setBackground(new BitmapDrawable(view.getResources(), bitmap));
			}

			@Override
			public void onBitmapFailed(Drawable errorDrawable) {
				pending.remove(this);
			}

			@Override
			public void onPrepareLoad(Drawable placeHolderDrawable) {
			}
		};
		pending.add(target);
		sized(request, width, height, true).into(target);
	}

	// ---------------------------------------------------------------- theme icons (SVG)

	public void loadSvg(String url, String name, ImageView view, String folder, String color, int width, int height) {
		loadSvg(url, name, view, folder, color, width, height, true);
	}

	/**
	 * Draws the SVG at url (kept as folder/name) at width x height and, when tint is set, paints
	 * it in color.
	 */
	public void loadSvg(final String url, final String name, final ImageView view, String folder, final String color,
			final int width, final int height, final boolean tint) {
		if (view == null || url == null)
			return;
		final File file = new File(new File(baseDir, folder == null ? "" : folder), name);
		executor.execute(new Runnable() {
			@Override
			public void run() {
				if (!file.exists() && !download(url, file))
					return;
				final Bitmap bitmap = renderSvg(file, Math.max(1, Math.round(width * density)), Math.max(1, Math.round(height * density)));
				if (bitmap == null)
					return;
				mainThread.post(new Runnable() {
					@Override
					public void run() {
						if (view.getTag() instanceof String && !url.equals(view.getTag()))
							return;
						view.setImageBitmap(bitmap);
						if (tint && color != null) {
							try {
								view.setColorFilter(Color.parseColor(color.trim()), PorterDuff.Mode.SRC_IN);
							} catch (IllegalArgumentException e) {
								Log.w(TAG, "not a colour: " + color);
							}
						}
					}
				});
			}
		});
	}

	private static Bitmap renderSvg(File file, int width, int height) {
		try (InputStream in = new FileInputStream(file)) {
			SVG svg = SVG.getFromInputStream(in);
			Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
			svg.renderToCanvas(new Canvas(bitmap), new RectF(0, 0, width, height));
			return bitmap;
		} catch (Exception e) {
			Log.w(TAG, "bad SVG " + file + ": " + e);
			return null;
		}
	}

	// ---------------------------------------------------------------- bitmaps

	/** Downloads the picture into folder (unless it is there) and decodes it near width x height px. Not on the main thread. */
	public Bitmap downloadBitmap(String url, String folder, int width, int height) {
		if (url == null || url.isEmpty())
			return null;
		File file = new File(new File(baseDir, folder), fileName(url));
		if (!file.exists() && !download(url, file))
			return null;
		return decode(file, width, height);
	}

	/** A picture from the app's assets, or null. */
	public Bitmap loadBitmap(Context ctx, String assetPath) {
		try (InputStream in = ctx.getAssets().open(assetPath)) {
			return BitmapFactory.decodeStream(in);
		} catch (IOException e) {
			return null;
		}
	}

	/** A picture stored by save(), decoded near width x height px, or null. */
	public Bitmap loadCached(String name, String folder, int width, int height) {
		return decode(new File(new File(baseDir, folder), name), width, height);
	}

	public void save(Bitmap bitmap, String folder, String name) {
		File file = new File(new File(baseDir, folder), name);
		file.getParentFile().mkdirs();
		try (OutputStream out = new FileOutputStream(file)) {
			bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
		} catch (IOException e) {
			Log.w(TAG, "can't save " + file + ": " + e);
		}
	}

	private static Bitmap decode(File file, int width, int height) {
		if (!file.exists())
			return null;
		BitmapFactory.Options options = new BitmapFactory.Options();
		options.inJustDecodeBounds = true;
		BitmapFactory.decodeFile(file.getPath(), options);
		int sample = 1;
		while (width > 0 && height > 0 && options.outWidth / (sample * 2) >= width && options.outHeight / (sample * 2) >= height)
			sample *= 2;
		options = new BitmapFactory.Options();
		options.inSampleSize = sample;
		return BitmapFactory.decodeFile(file.getPath(), options);
	}

	// ---------------------------------------------------------------- helpers

	private interface Use {
		void with(RequestCreator request, boolean late);
	}

	/**
	 * Hands use the request for url; with a folder, for the kept copy, downloaded first (off the
	 * main thread, then late) when it is missing.
	 */
	private void request(final String url, String folder, final Use use) {
		final File file = folder == null ? null : new File(new File(baseDir, folder), fileName(url));
		if (file == null || file.exists() || !isRemote(url)) {
			use.with(file != null && file.exists() ? Picasso.with(context).load(file) : request(url), false);
			return;
		}
		executor.execute(new Runnable() {
			@Override
			public void run() {
				final boolean saved = download(url, file);
				mainThread.post(new Runnable() {
					@Override
					public void run() {
						use.with(saved ? Picasso.with(context).load(file) : request(url), true);
					}
				});
			}
		});
	}

	private RequestCreator sized(RequestCreator request, int width, int height, boolean crop) {
		if (width <= 0 || height <= 0)
			return request;
		request = request.resize(Math.round(width * density), Math.round(height * density));
		return crop ? request.centerCrop() : request.centerInside();
	}

	/** A request for a URL (any scheme) or an absolute file path; null for anything else. */
	private RequestCreator request(String src) {
		if (src.contains(":"))
			return Picasso.with(context).load(src.trim());
		File file = new File(src);
		return file.isAbsolute() ? Picasso.with(context).load(file) : null;
	}

	private boolean hasAsset(String path) {
		try (InputStream in = context.getAssets().open(path)) {
			return true;
		} catch (IOException e) {
			return false;
		}
	}

	private static boolean isRemote(String url) {
		return url.startsWith("http://") || url.startsWith("https://");
	}

	private static String fileName(String url) {
		String name = url.replaceAll("[?#].*$", "");
		return name.substring(name.lastIndexOf('/') + 1);
	}

	/** Fetches url into file (through a temporary file); false when that fails. */
	static boolean download(String url, File file) {
		File temp = new File(file.getPath() + "." + Thread.currentThread().getId() + ".part");
		HttpURLConnection connection = null;
		try {
			file.getParentFile().mkdirs();
			connection = (HttpURLConnection) new URL(url).openConnection();
			connection.setConnectTimeout(15000);
			connection.setReadTimeout(30000);
			connection.setInstanceFollowRedirects(true);
			if (connection.getResponseCode() != HttpURLConnection.HTTP_OK)
				return false;
			try (InputStream in = connection.getInputStream(); OutputStream out = new FileOutputStream(temp)) {
				byte[] buffer = new byte[8192];
				for (int n; (n = in.read(buffer)) > 0; )
					out.write(buffer, 0, n);
			}
			return temp.renameTo(file);
		} catch (IOException | RuntimeException e) {
			Log.w(TAG, "can't load " + url + ": " + e);
			temp.delete();
			return false;
		} finally {
			if (connection != null)
				connection.disconnect();
		}
	}

	/** Clips a picture to a rectangle with rounded corners. */
	private static class RoundCorners implements Transformation {

		private final float radius;

		RoundCorners(float radius) {
			this.radius = radius;
		}

		@Override
		public Bitmap transform(Bitmap source) {
			Bitmap result = Bitmap.createBitmap(source.getWidth(), source.getHeight(), Bitmap.Config.ARGB_8888);
			Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
			paint.setShader(new BitmapShader(source, Shader.TileMode.CLAMP, Shader.TileMode.CLAMP));
			new Canvas(result).drawRoundRect(new RectF(0, 0, source.getWidth(), source.getHeight()), radius, radius, paint);
			source.recycle();
			return result;
		}

		@Override
		public String key() {
			return "corners" + radius;
		}
	}
}
