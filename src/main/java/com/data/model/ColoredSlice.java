package com.data.model;

/** A pie slice drawn in a colour given by its position. */
public class ColoredSlice extends PieSlice {
}
