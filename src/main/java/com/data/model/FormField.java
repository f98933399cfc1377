package com.data.model;

import android.widget.ImageView;

import java.io.Serializable;
import java.util.ArrayList;

/**
 * One field of a form. Its id (the tag of its view) is also read as field id, name and tag; its
 * title is its label; the hours of an hour field are read as schedule and time; the character count
 * is the maximum length; the lines count is its input type (FormBuilder passes InputType constants);
 * a locked field is disabled (1); a field whose picture or file was picked is
 * changed, which is what hasImage reads.
 */
public class FormField implements Serializable {
	private String id = "";
	private String key = "";
	private String type = "";
	private String style = "";
	private String title = "";
	private String value = "";
	private boolean required;
	private boolean selected;
	private boolean changed;
	private int disabled;
	private int inputType;
	private int charCount;
	private int linesCount;
	private int imageWidth;
	private int imageHeight;
	private float widthRatio;
	private float heightRatio;
	private ArrayList<FormOption> options = new ArrayList<>();
	private DayHours timing;
	private transient ImageView imageView;

	public String getFieldId() { return id; }
	public String getName() { return id; }
	public String getTag() { return id; }
	public void setId(String id) { this.id = id; }
	public String getKey() { return key; }
	public void setKey(String key) { this.key = key; }
	public String getType() { return type; }
	public void setType(String type) { this.type = type; }
	public String getStyle() { return style; }
	public void setStyle(String style) { this.style = style; }
	public String getLabel() { return title; }
	public void setTitle(String title) { this.title = title; }
	public String getValue() { return value; }
	public void setValue(String value) { this.value = value; }
	public boolean isRequired() { return required; }
	public void setRequired(boolean required) { this.required = required; }
	public void setSelected(boolean selected) { this.selected = selected; }
	public boolean hasImage() { return changed; }
	public void setChanged(boolean changed) { this.changed = changed; }
	public int getDisabled() { return disabled; }
	public void setLocked(boolean locked) { this.disabled = locked ? 1 : 0; }
	public int getInputType() { return inputType; }
	public int getMaxLength() { return charCount; }
	public void setCharCount(int charCount) { this.charCount = charCount; }
	public void setLinesCount(int linesCount) { this.linesCount = linesCount; inputType = linesCount; }
	public int getImageWidth() { return imageWidth; }
	public void setImageWidth(int imageWidth) { this.imageWidth = imageWidth; }
	public int getImageHeight() { return imageHeight; }
	public void setImageHeight(int imageHeight) { this.imageHeight = imageHeight; }
	public float getWidthRatio() { return widthRatio; }
	public void setWidthRatio(float widthRatio) { this.widthRatio = widthRatio; }
	public float getHeightRatio() { return heightRatio; }
	public void setHeightRatio(float heightRatio) { this.heightRatio = heightRatio; }
	public ArrayList<FormOption> getOptions() { return options; }
	public void setOptions(ArrayList<FormOption> options) { this.options = options; }
	public DayHours getSchedule() { return timing; }
	public DayHours getTime() { return timing; }
	public void setTiming(DayHours timing) { this.timing = timing; }
	public void setImageView(ImageView imageView) { this.imageView = imageView; }
}
