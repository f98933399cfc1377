/*
 * An empty serializable type that declares no fields or methods of its own.
 */
package com.data.model;

import java.io.Serializable;

public class Group implements Serializable {
}
