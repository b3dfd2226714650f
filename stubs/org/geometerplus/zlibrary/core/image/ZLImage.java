/*
 * Stand-in for the FBReader text engine (org.geometerplus): a plain replacement with only the
 * members this app calls.
 */
package org.geometerplus.zlibrary.core.image;

/**
 * A book's cover image. The app's plugin never gives one.
 */
public interface ZLImage {
}
