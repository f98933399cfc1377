/*
 * Shows pictures full screen, one page each, in a ViewPager. The adapter builds an ImageView per
 * page on demand, loads its picture, and removes it when the pager lets it go; the pager then
 * opens at the requested index.
 */
package com.jaltaTix;

import android.app.Activity;
import android.os.Bundle;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.paptap.R;

import devTools.ImageLoader;
import devTools.Utils;

/**
 * Pictures full screen, one a page, swiped left and right: the extra "galleryImages" (URLs, or names of
 * the business's images), opened at the index "galleryPosition".
 */
public class Slider extends Activity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.slider);

		final String[] images = getIntent().getStringArrayExtra("galleryImages");
		final ImageLoader imageLoader = new ImageLoader(this);

		ViewPager pager = (ViewPager) findViewById(R.id.sliderPager);
		pager.setAdapter(new PagerAdapter() {
			@Override
			public int getCount() {
				return images.length;
			}

			@Override
			public boolean isViewFromObject(View view, Object object) {
				// Each page's key object is its ImageView itself, as instantiateItem returns it.
				return view == object;
			}

			@Override
			public Object instantiateItem(ViewGroup container, int position) {
				ImageView image = new ImageView(Slider.this);
				image.setScaleType(ImageView.ScaleType.FIT_CENTER);
				// resolveUrl gets both the business-images URL built from the entry and the raw
				// entry, so a full URL or a bare image name both load.
				imageLoader.loadImage(Utils.resolveUrl(String.format("%s/bizImages/%s", Utils.getPref("paptapUrl", Slider.this), images[position]), images[position]), Slider.this, image);
				container.addView(image);
				return image;
			}

			@Override
			public void destroyItem(ViewGroup container, int position, Object object) {
				// Pages are built again when swiped back, so a released page's view is simply
				// removed.
				container.removeView((View) object);
			}
		});
		// With no "galleryPosition" extra the pager opens on the first picture.
		pager.setCurrentItem(getIntent().getIntExtra("galleryPosition", 0));
	}
}
