/*
 * Composes shelf cover bitmaps. Single-book covers get a spine shadow inside a scaled shadow
 * frame, and group covers tile up to four small book covers in a two-by-two grid over a group
 * background. Each background is read from assets first, and from a drawable resource when the
 * asset is absent or cannot be decoded. Results go into a byte-bounded LRU cache, and a group
 * cover is cached only when every tiled image came from the image loader's disk cache. Images not
 * found there are requested asynchronously, and each completed load posts a message through
 * MessageCenter.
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
import android.graphics.RectF;
import android.os.Message;
import android.support.v4.util.LruCache;
import android.text.TextUtils;
import android.view.View;

import com.ixneren.dbservice.aidl.ShelfBook;
import com.ixneren.dbservice.aidl.ShelfBookGroup;
import com.ixneren.reader.ui.util.BookShelfManager;
import com.ixneren.reader.ui.util.GlobalApp;
import com.ixneren.readerapi.utils.DeviceUtils;
import com.mianfeia.book.R;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.FailReason;
import com.nostra13.universalimageloader.core.listener.ImageLoadingListener;
import com.nostra13.universalimageloader.utils.DiskCacheUtils;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

public class ShelfCoverCache {

    /**
     * buildCover overwrites these shared values, so the getters report the insets of the most
     * recent single-book cover.
     */
    private static int leftInset = 0;
    private static int topInset;
    private static int rightInset = 0;

    /**
     * sizeOf returns the bitmap byte count, so the limit counts bytes, not entries.
     */
    private static LruCache<String, Bitmap> bitmapCache = new LruCache<String, Bitmap>(1024 * 1024) {
        // Example: a 280 by 392 ARGB_4444 cover takes 560 times 392 = 219520 bytes, so the 1 MiB
        // limit keeps four such covers.
        @Override
        protected int sizeOf(String key, Bitmap value) {
            return value.getRowBytes() * value.getHeight();
        }

        @Override
        protected void entryRemoved(boolean evicted, String key, Bitmap oldValue, Bitmap newValue) {
            onEntryEvicted(evicted, key, oldValue, newValue);
        }

        protected void onEntryEvicted(boolean evicted, String key, Bitmap oldValue, Bitmap newValue) {
        }
    };

    /**
     * Same width rule as the book cover, but the height is 1.4 times the width: a width of 280
     * gives a height of 392.
     */
    private static int coverWidth = (int) (DeviceUtils.getScreenSize().first * 0.26f);
    private static int coverHeight = (int) (coverWidth * 1.4);

    /**
     * Empty ids, misses and recycled entries all yield null, and a recycled entry is dropped so it
     * gets rebuilt.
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

    /**
     * Same composition as the book cover, but with square corners (both radii 0) and a spine
     * shadow on the left edge; the source bitmap stays with the caller.
     */
    public static Bitmap buildCover(String key, Bitmap bitmap){
        if (bitmap == null || bitmap.isRecycled()){
            return null;
        }
        Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        paint.setFilterBitmap(true);
        Bitmap resultBitmap = Bitmap.createBitmap(coverWidth, coverHeight, Bitmap.Config.ARGB_4444);
        Canvas cvs = new Canvas(resultBitmap);
        Bitmap bg = null;
        // decodeAsset throws when the asset cannot be opened, and decodeStream may return null; in
        // either case the drawable resource is decoded instead.
        try {
            bg = decodeAsset("res/shadow_book_cover.png");
        } catch (IOException e) {
            e.printStackTrace();
        }
        if(bg == null) {
            bg = BitmapFactory.decodeResource(
                    GlobalApp.getInstance().getResources(), R.drawable.shadow_book_cover);
        }
        int bgWidth = bg.getWidth();
        int bgHeight = bg.getHeight();
        float wScale = coverWidth * 1.0f / bgWidth;
        float hScale = coverHeight * 1.0f / bgHeight;
        Bitmap scaledBg = Bitmap.createScaledBitmap(bg, coverWidth, coverHeight, false);
        if (scaledBg != bg) {
            recycleBitmap(bg);
        }
        cvs.drawBitmap(scaledBg, 0, 0, paint);
        recycleBitmap(scaledBg);
        leftInset = 0;
        topInset = Math.round(2.0f * hScale);
        rightInset = Math.round(6.0f * wScale);
        // With hScale 2 this is round(55.5) = 56, one pixel more than the minus-2 rule in the book
        // cover builder gives.
        int bottomInset = Math.round(28.0f * hScale - 0.5f);
        Bitmap coverBitmap = maskBitmap(bitmap, coverWidth - leftInset - rightInset,
                coverHeight - topInset - bottomInset, 0, 0, true);
        cvs.drawBitmap(coverBitmap, leftInset, topInset, paint);
        recycleBitmap(coverBitmap);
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
     * Frames one book for a group tile, using equal left and right insets, fixed pixel radii of 2
     * and 10 and no spine shadow; unlike buildCover it neither caches the result nor touches the
     * shared insets.
     */
    private static Bitmap buildSmallCover(Bitmap bitmap, int w, int h){
        if (bitmap == null || bitmap.isRecycled()){
            return null;
        }
        Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        paint.setFilterBitmap(true);
        Bitmap resultBitmap = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_4444);
        Canvas cvs = new Canvas(resultBitmap);
        Bitmap bg = null;
        try {
            bg = decodeAsset("res/shadow_book_cover_small.png");
        } catch (IOException e) {
            e.printStackTrace();
        }
        if (bg == null){
            bg = BitmapFactory.decodeResource(
                    GlobalApp.getInstance().getResources(),
                    R.drawable.shadow_book_cover_small);
        }
        int bgWidth = bg.getWidth();
        int bgHeight = bg.getHeight();
        float wScale = w * 1.0f / bgWidth;
        float hScale = h * 1.0f / bgHeight;

        Bitmap scaledBg = Bitmap.createScaledBitmap(bg, w, h, false);

        if (scaledBg != bg) {
            recycleBitmap(bg);
        }
        cvs.drawBitmap(scaledBg, 0, 0, paint);
        recycleBitmap(scaledBg);

        int lInset = Math.round(6.0f * wScale);
        int tInset = Math.round(3.0f * hScale);
        int bottomInset = Math.round(12.0f * hScale - 0.5f);

        Bitmap coverBitmap = maskBitmap(bitmap, w - lInset * 2,
                h - tInset - bottomInset, 2, 10, false);
        cvs.drawBitmap(coverBitmap, lInset, tInset, paint);
        recycleBitmap(coverBitmap);
        return resultBitmap;
    }

    /**
     * Returns null for a null group; an empty group gets only the scaled background and is never
     * cached, because loadAccess stays false.
     */
    public static Bitmap buildGroupCover(ShelfBookGroup group){
        if (group == null){
            return null;
        }

        //load background
        Bitmap bg = null;
        try {
            bg = decodeAsset("res/shadow_group_cover.png");
        } catch (IOException e) {
            e.printStackTrace();
        }
        if (bg == null){
            bg = BitmapFactory.decodeResource(GlobalApp.getInstance().getResources(), R.drawable.shadow_group_cover);
        }
        float wScale = coverWidth * 1.0f / bg.getWidth();
        float hScale = coverHeight * 1.0f / bg.getHeight();
        Bitmap scaledBg = Bitmap.createScaledBitmap(bg, coverWidth, coverHeight, false);
        if (scaledBg != bg) {
            recycleBitmap(bg);
        }

        Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        paint.setFilterBitmap(true);
        Bitmap resultBitmap = Bitmap.createBitmap(coverWidth, coverHeight, Bitmap.Config.ARGB_4444);
        Canvas cvs = new Canvas(resultBitmap);
        cvs.drawBitmap(scaledBg, 0, 0, paint);

        boolean loadAccess = false;
        if (!group.isEmpty()){
            loadAccess = true;

            // Example with both scales 1 and a 280 by 392 cover: the insets are 15, 15 and 37,
            // since Math.round(14.5) = 15 and Math.round(36.5) = 37. The full area is 275 by 382,
            // so each tile is (275 - 30) / 2 = 122 by (382 - 15 - 37) / 2 = 165.
            int lInset = Math.round(14.0f * wScale + 0.5f);
            int tInset = Math.round(14.0f * hScale + 0.5f);
            int bottomInset = Math.round(36.0f * hScale + 0.5f);
            int fullSW = coverWidth - 5;
            int fullSH = coverHeight - 10;
            int smallW = (fullSW - (lInset * 2)) / 2;
            int smallH = (fullSH - tInset - bottomInset) / 2;
            List<ShelfBook> bookList = new ArrayList<>();
            bookList.addAll(group.getBooks());
            // The books are sorted by last read, so the four drawn are the first four in that
            // order.
            BookShelfManager.startThread().sortByLastRead(bookList);
            Bitmap resizedBitmap;
            Bitmap smallBitmap;
            for (int i=0; i<bookList.size(); i++){
                if (i > 3){
                    break;
                }
                ShelfBook book = bookList.get(i);
                // Only the loader's disk cache is checked here, so no network read blocks the
                // build.
                java.io.File cachedFile = TextUtils.isEmpty(book.getBookImg()) ? null : DiskCacheUtils.findInCache(book.getBookImg(), ImageLoader.getInstance().getDiskCache());
                resizedBitmap = cachedFile == null ? null : BitmapFactory.decodeFile(cachedFile.getPath());
                // A miss marks the cover incomplete so it is not cached, puts the default cover in
                // this tile and asks the loader to fetch the real image in the background.
                if (resizedBitmap == null){
                    loadAccess = false;
                    resizedBitmap = BitmapFactory.decodeResource(
                            GlobalApp.getInstance().getResources(), R.drawable.default_book_bg_small);
                    ImageLoader.getInstance().loadImage(book.getBookImg(), loadingListener);
                }
                smallBitmap = buildSmallCover(resizedBitmap, smallW, smallH);
                // buildSmallCover draws the decoded image into a new bitmap, so the decoded copy
                // can be recycled at once.
                recycleBitmap(resizedBitmap);
                if (smallBitmap != null){
                    // Index i maps to column i % 2 and row i / 2; column 1 moves right by smallW
                    // plus 5, and every tile moves down 5. With the numbers above, i = 3 lands at
                    // x = 122 + 15 + 5 = 142 and y = 165 + 15 + 5 = 185.
                    cvs.drawBitmap(smallBitmap, (i % 2) * smallW + lInset + (i % 2) * 5,
                            (i / 2) * smallH + tInset + 5, paint);
                }
            }
        }
        // The cover is stored under the group's image string, so getCached with that string
        // returns it.
        if (loadAccess && !TextUtils.isEmpty(group.getBookImg())) {
            bitmapCache.put(group.getBookImg(), resultBitmap);
        }
        return resultBitmap;
    }

    /**
     * Groups that are null, empty or without an image string share one background decoded at its
     * resource size, without scaling, under a fixed key. Every other group is rebuilt on each
     * call, because this method does not look it up in the cache.
     */
    public static Bitmap getGroupCover(ShelfBookGroup group){
        Bitmap result;
        if (group == null || TextUtils.isEmpty(group.getBookImg()) || group.isEmpty()){
            String groupKey = "2130838057";
            result = bitmapCache.get(groupKey);
            if (result == null || result.isRecycled()){
                result = BitmapFactory.decodeResource(
                        GlobalApp.getInstance().getResources(), R.drawable.shadow_group_cover);
                bitmapCache.put(groupKey, result);
            }
        }else{
            result = buildGroupCover(group);
        }
        return result;
    }

    /**
     * When hasSpineShadow is set, the xfermode is reset before the shadow is drawn, so the shadow
     * blends over the image with normal source-over rather than SRC_IN.
     */
    private static Bitmap maskBitmap(Bitmap bitmap, int width, int height, int lt_radius, int rb_radius, boolean hasSpineShadow){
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
        if (hasSpineShadow){
            paint.setXfermode(null);
            Bitmap shadowBitmap = createSpineShadow(height, lt_radius);
            cvs.drawBitmap(shadowBitmap, 0, 0, paint);
            recycleBitmap(shadowBitmap);
        }
        return resultBitmap;
    }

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

    /**
     * Clears a strip 8 dp wide and as tall as the cover, then fills a low-alpha rounded rectangle
     * twice the strip's width. Only its left half, with the rounded left corners, falls inside the
     * strip; with radius 0, as buildCover passes, those corners are square.
     */
    private static Bitmap createSpineShadow(int sh, int radius) {
        int shadowWidth = DeviceUtils.dpToPx(8);
        Paint shadowPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        shadowPaint.setFilterBitmap(true);
        Bitmap shadow = Bitmap.createBitmap(shadowWidth, sh, Bitmap.Config.ARGB_4444);
        shadowPaint.setColor(0x1f333333);
        Canvas shadowCvs = new Canvas(shadow);
        shadowCvs.drawARGB(0, 0, 0, 0);
        shadowCvs.drawRoundRect(new RectF(0, 0, shadowWidth * 2, sh), radius, radius, shadowPaint);
        return shadow;
    }

    /**
     * Closing in finally releases the stream whether decoding returns a bitmap, returns null or
     * throws.
     */
    private static Bitmap decodeAsset(String path) throws IOException {
        InputStream in = GlobalApp.getInstance().getAssets().open(path);
        try {
            return BitmapFactory.decodeStream(in);
        } finally {
            in.close();
        }
    }

    /**
     * Null and already-recycled bitmaps are skipped, so callers can pass either without checking.
     */
    private static void recycleBitmap(Bitmap bitmap){
        if (bitmap != null && !bitmap.isRecycled()){
            bitmap.recycle();
        }
    }

    /**
     * Empty keys are ignored; after removal, getCached returns null for that key.
     */
    public static void evictCached(String key){
        if (!TextUtils.isEmpty(key)){
            bitmapCache.remove(key);
        }
    }

    /**
     * Entries are only dropped from the cache; their bitmaps are not recycled.
     */
    public static void clearCache(){
        bitmapCache.evictAll();
    }

    /**
     * One listener instance serves every loadImage call from buildGroupCover; only completion does
     * anything.
     */
    private static ImageLoadingListener loadingListener = new ImageLoadingListener() {
        @Override
        public void onLoadingStarted(String imageUri, View view) {

        }

        @Override
        public void onLoadingFailed(String imageUri, View view, FailReason failReason) {

        }

        @Override
        public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage) {
            // Sends what = 516 with no payload, so receivers learn that some image finished but
            // not which one. Failures and cancellations send nothing, and the default tile stays
            // in place.
            if (loadedImage != null && !loadedImage.isRecycled()){
                Message message = Message.obtain();
                message.what = 516;
                MessageCenter.dispatchMessage(message);
            }
        }

        @Override
        public void onLoadingCancelled(String imageUri, View view) {

        }
    };

}
