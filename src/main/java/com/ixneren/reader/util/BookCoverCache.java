/*
 * Builds book cover bitmaps at a fixed size taken from the screen width and keeps them in a
 * byte-bounded LRU cache keyed by string. Each cover is a scaled shadow frame with the book image
 * drawn inside it, clipped to rounded corners. getCached returns a live entry. getDefaultCover and
 * getAddShelfCover fall back to buildCover, which decodes a drawable, composes it and stores the
 * result. Each build rewrites the static insets, so the inset getters describe the last cover
 * built.
 */
package com.ixneren.reader.util;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Rect;
import android.support.v4.util.LruCache;
import android.text.TextUtils;

import com.ixneren.reader.ui.util.GlobalApp;
import com.ixneren.readerapi.utils.DeviceUtils;
import com.mianfeia.book.R;

public class BookCoverCache {

    /**
     * buildCover overwrites these shared values, so they are zero before the first build and
     * follow the last shadow size used afterwards.
     */
    private static int leftInset = 0;
    private static int topInset;
    private static int rightInset = 0;


    /**
     * sizeOf returns the bitmap byte count, so the limit counts bytes, not entries.
     */
    private static LruCache<String, Bitmap> bitmapCache = new LruCache<String, Bitmap>(1024 * 1024) {
        // Example: a 280 by 380 ARGB_4444 cover has 560 row bytes times 380 rows = 212800 bytes,
        // so the 1048576-byte limit holds four such covers before the least recently used one is
        // evicted.
        @Override
        protected int sizeOf(String key, Bitmap value) {
            return value.getRowBytes() * value.getHeight();
        }

        // Runs for evictions (evicted true) and also for remove and replacing put (evicted false),
        // but the hook it forwards to is empty, so removed bitmaps are not recycled here.
        @Override
        protected void entryRemoved(boolean evicted, String key, Bitmap oldValue, Bitmap newValue) {
            onEntryEvicted(evicted, key, oldValue, newValue);
        }

        protected void onEntryEvicted(boolean evicted, String key, Bitmap oldValue, Bitmap newValue) {
        }
    };

    /**
     * Width is 26% of the screen's first dimension and height is 1.36 times that, both truncated;
     * a 1080-pixel width gives 280 by 380.
     */
    private static int coverWidth = (int) (DeviceUtils.getScreenSize().first * 0.26f);
    private static int coverHeight = (int) (coverWidth * 1.36);

    /**
     * A recycled entry is removed as well as reported as null, so the next caller rebuilds instead
     * of drawing a dead bitmap.
     */
    public static Bitmap getCached(String id){
        if (TextUtils.isEmpty(id)){
            return null;
        }
        Bitmap bitmap = bitmapCache.get(id);
        if (bitmap == null || bitmap.isRecycled()){
            bitmapCache.remove(id);
            bitmap = null;
        }
        return bitmap;
    }

    public static Bitmap getDefaultCover(){
        String key = R.drawable.default_book_bg_small + "";
        Bitmap bitmap = getCached(key);
        if (bitmap == null){
            bitmap = buildCover(key, BitmapFactory.decodeResource(
                    GlobalApp.getInstance().getResources(), R.drawable.default_book_bg_small));
        }
        return bitmap;
    }

    public static Bitmap getAddShelfCover(){
        String key = R.drawable.add_shelf_bg + "";
        Bitmap bitmap = getCached(key);
        if (bitmap == null){
            bitmap = buildCover(key, BitmapFactory.decodeResource(
                    GlobalApp.getInstance().getResources(), R.drawable.add_shelf_bg));
        }
        return bitmap;
    }

    /**
     * Returns null, and caches nothing, when the source is null or recycled; the source is only
     * read and stays the caller's to manage.
     */
    public static Bitmap buildCover(String key, Bitmap bitmap){
        if (bitmap == null || bitmap.isRecycled()){
            return null;
        }
        Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        paint.setFilterBitmap(true);
        Bitmap resultBitmap = Bitmap.createBitmap(coverWidth, coverHeight, Bitmap.Config.ARGB_4444);
        Canvas cvs = new Canvas(resultBitmap);

        Bitmap bg = BitmapFactory.decodeResource(
                    GlobalApp.getInstance().getResources(), R.drawable.shadow_book_cover);
        float wScale = coverWidth * 1.0f / bg.getWidth();
        float hScale = coverHeight * 1.0f / bg.getHeight();
        // The original is recycled only when scaling produced a new object, because
        // createScaledBitmap can return the same bitmap when the sizes already match.
        Bitmap scaledBg = Bitmap.createScaledBitmap(bg, coverWidth, coverHeight, false);
        if (scaledBg != bg) {
            recycleBitmap(bg);
        }
        cvs.drawBitmap(scaledBg, 0, 0, paint);
        recycleBitmap(scaledBg);
        leftInset = 0;
        // The shadow's fixed pixel margins are scaled by the same ratios; with both scales 2, top
        // is 4, right is 12 and bottom is round(56 - 2) = 54, which leaves a 268 by 322 image area
        // in a 280 by 380 cover.
        topInset = Math.round(2.0f * hScale);
        rightInset = Math.round(6.0f * wScale);
        int bottomInset = Math.round(28.0f * hScale - 2.0f);
        Bitmap coverBitmap = maskBitmap(bitmap, coverWidth - leftInset - rightInset,
                coverHeight - topInset - bottomInset, DeviceUtils.dpToPx(3), DeviceUtils.dpToPx(7));
        cvs.drawBitmap(coverBitmap, leftInset, topInset, paint);
        recycleBitmap(coverBitmap);
        // An empty key still builds a cover but leaves it uncached.
        if(!TextUtils.isEmpty(key)) {
            bitmapCache.put(key, resultBitmap);
        }
        return resultBitmap;
    }



    public static int getRightInset() {
        return rightInset;
    }

    public static int getLeftInset() {
        return leftInset;
    }

    public static int getTopInset() {
        return topInset;
    }

    /**
     * Fills an opaque black rounded shape first, then draws the scaled source with SRC_IN, which
     * keeps source pixels only where that shape is opaque, so the corners stay transparent.
     */
    private static Bitmap maskBitmap(Bitmap bitmap, int width, int height, int lt_radius, int rb_radius){
        Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        paint.setFilterBitmap(true);
        Bitmap resultBitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_4444);

        Canvas cvs = new Canvas(resultBitmap);
        clearCorners(cvs, width, height, lt_radius, rb_radius, paint);
        Bitmap scaledBitmap = Bitmap.createScaledBitmap(bitmap, width, height, false);
        paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_IN));
        cvs.drawBitmap(scaledBitmap, 0, 0, paint);
        if (scaledBitmap != bitmap) {
            recycleBitmap(scaledBitmap);
        }
        return resultBitmap;
    }

    /**
     * Left corners use lt_radius and right corners use rb_radius; the three rectangles and four
     * circles together form one rounded shape.
     */
    private static void clearCorners(Canvas cvs, int width, int height, int lt_radius, int rb_radius, Paint paint){
        paint.setXfermode(null);
        paint.setColor(Color.BLACK);
        cvs.drawRect(new Rect(lt_radius, 0, width - rb_radius, height), paint);
        cvs.drawRect(new Rect(0, lt_radius, lt_radius, height - lt_radius), paint);
        cvs.drawRect(new Rect(width - rb_radius, rb_radius, width, height - rb_radius), paint);
        cvs.drawCircle(lt_radius, lt_radius, lt_radius, paint);
        cvs.drawCircle(lt_radius, height - lt_radius, lt_radius, paint);
        cvs.drawCircle(width - rb_radius, rb_radius, rb_radius, paint);
        cvs.drawCircle(width - rb_radius, height - rb_radius, rb_radius, paint);
    }

    private static void recycleBitmap(Bitmap bitmap){
        if (bitmap != null && !bitmap.isRecycled()){
            bitmap.recycle();
        }
    }

    public static void clearCache(){
        bitmapCache.evictAll();
    }

}
