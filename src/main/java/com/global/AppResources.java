package com.global;

import android.content.res.Resources;

/**
 * The resources of the owner's screens (MyApp, Composer): the base resources, looked up as they are
 * (the same implementation and class loader).
 */
public class AppResources extends Resources {

	public AppResources(Resources base) {
		super(base.getClassLoader());
		setImpl(base.getImpl());
	}
}
