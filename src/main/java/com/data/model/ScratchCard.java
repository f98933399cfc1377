package com.data.model;

import android.graphics.Bitmap;

import java.io.Serializable;

/** A scratch card prize: its type ("color", ...), its picture's URL and the downloaded picture. */
public class ScratchCard implements Serializable {
	private String type = "";
	private String imageUrl = "";
	private transient Bitmap image;

	public String getType() { return type; }
	public String getImageUrl() { return imageUrl; }
	public void setImage(Bitmap image) { this.image = image; }
	public Bitmap getImage() { return image; }
}
