// Stand-in for the Glide image loader shaded inside the Intercom SDK (served only in AndroidX releases, and only as
// part of that SDK): loads an image from its URL into a view by handing on to Picasso (a GIF shows its first frame).
package io.intercom.com.bumptech.glide;

import android.content.Context;
import android.support.v4.app.Fragment;
import android.widget.ImageView;
import com.squareup.picasso.Picasso;

public final class Glide {

	private Glide() {
	}

	public static RequestManager with(Context context) {
		return new RequestManager(context);
	}

	public static RequestManager with(Fragment fragment) {
		return new RequestManager(fragment.getActivity());
	}

	public static final class RequestManager {

		private final Context context;

		RequestManager(Context context) {
			this.context = context;
		}

		public RequestBuilder load(String url) {
			return new RequestBuilder(context, url);
		}
	}

	public static final class RequestBuilder {

		private final Context context;
		private final String url;

		RequestBuilder(Context context, String url) {
			this.context = context;
			this.url = url;
		}

		public void into(ImageView view) {
			Picasso.with(context).load(url).into(view);
		}
	}
}
