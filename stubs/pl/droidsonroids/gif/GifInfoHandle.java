// Stand-in for the android-gif-drawable library's native decoder handle, under its obfuscated member names:
// it decodes nothing and describes an empty GIF (no frames, no size); seeking draws nothing.
package pl.droidsonroids.gif;

import android.graphics.Bitmap;

final class GifInfoHandle {

    /** Sets the sample size and opacity. */
    void a(char sampleSize, boolean isOpaque) {
    }

    /** The comment. */
    String e() {
        return null;
    }

    /** The loop count. */
    int f() {
        return 0;
    }

    /** The source length in bytes. */
    long g() {
        return 0;
    }

    /** Seeks to a time, drawing into the bitmap. */
    void a(int position, Bitmap bitmap) {
    }

    /** Seeks to a frame, drawing into the bitmap. */
    void b(int frameIndex, Bitmap bitmap) {
    }

    /** The allocation byte count. */
    long m() {
        return 0;
    }

    /** The duration of a frame. */
    int b(int frameIndex) {
        return 0;
    }

    /** The duration. */
    int i() {
        return 0;
    }

    /** The width. */
    int s() {
        return 0;
    }

    /** The height. */
    int t() {
        return 0;
    }

    /** The number of frames. */
    int u() {
        return 0;
    }

    /** Recycles the handle. */
    void a() {
    }
}
