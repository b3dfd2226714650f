/*
 * Wraps a GifInfoHandle taken from the given source and forwards each query to it. The optional
 * GifOptions sample size and opacity are applied to the handle once, in the constructor, before
 * any other call. Both frame methods run the private bitmap check before passing the frame index
 * and bitmap on to the handle.
 */
package pl.droidsonroids.gif;

import android.graphics.Bitmap;
import android.support.annotation.IntRange;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import java.io.IOException;

public class d {

    private final GifInfoHandle a;

    public d(@NonNull i gifSource) throws IOException {
        this(gifSource, null);
    }

    public d(@NonNull i gifSource, @Nullable GifOptions options) throws IOException {
        // The handle is fixed at construction; every public method below delegates to it, and j()
        // calls its a().
        a = gifSource.a();

        // With null options the handle keeps whatever settings gifSource.a() gave it.
        if (options != null) {
            a.a(options.inSampleSize, options.inIsOpaque);
        }
    }

    public String a() {
        return a.e();
    }

    public int b() {
        return a.f();
    }

    public long c() {
        return a.g();
    }

    public void a(@IntRange(from = 0, to = Integer.MAX_VALUE) int frameIndex, @NonNull Bitmap bitmap) {
        // Validation comes first, so a bad bitmap throws IllegalArgumentException before the
        // handle receives it.
        a(bitmap);
        a.a(frameIndex, bitmap);
    }

    public void b(@IntRange(from = 0, to = Integer.MAX_VALUE) int frameIndex, @NonNull Bitmap bitmap) {
        a(bitmap);
        a.b(frameIndex, bitmap);
    }

    // Rejects a recycled bitmap or one smaller than the GIF
    private void a(Bitmap bitmap) {
        if (bitmap.isRecycled()) {
            throw new IllegalArgumentException("Bitmap is recycled");
        }
        // The bitmap must be at least as large as the GIF in both dimensions, the same sizes that
        // f() and g() return.
        if (bitmap.getWidth() < a.s() || bitmap.getHeight() < a.t()) {
            throw new IllegalArgumentException("Bitmap ia too small, size must be greater than or equal to GIF size");
        }
    }

    public long d() {
        return a.m();
    }

    public int a(@IntRange(from = 0) int frameIndex) {
        return a.b(frameIndex);
    }

    public int e() {
        return a.i();
    }

    public int f() {
        return a.s();
    }

    public int g() {
        return a.t();
    }

    public int h() {
        return a.u();
    }

    public boolean i() {
        // True only when h() is above 1 and e() is above 0.
        return a.u() > 1 && e() > 0;
    }

    public void j() {
        a.a();
    }
}
