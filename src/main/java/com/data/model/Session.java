package com.data.model;

/** The owner's app reads the one process-wide session under this name too. */
public class Session extends AppData.Session {
}
