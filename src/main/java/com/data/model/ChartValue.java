package com.data.model;

/** A labelled pair of values of a chart, like a chart point. */
public class ChartValue extends ChartPoint {
}
