/*
 * Plays the animated opening of a book from the shelf and then starts ReadActivity. openBook
 * checks that the book can be read, then startOpenAnimation attaches a full-screen overlay window.
 * The overlay holds a reader-background bitmap and the book's cover, both placed over the cover's
 * on-screen rectangle, and animates them toward the content area. When the cover animation ends,
 * the listener launches the reader. AnimationHandler, registered with MessageCenter, reacts to
 * later shelf messages in three ways: it can play the animations in reverse back to the cover's
 * new position, remove the overlay, or rebuild the background bitmap. The animating flag blocks a
 * second open while one is running. release() unregisters the handler.
 */
package com.ixneren.reader.util;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.PixelFormat;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.text.TextUtils;
import android.util.Pair;
import android.view.View;
import android.view.WindowManager;
import android.view.animation.AccelerateDecelerateInterpolator;
import android.view.animation.Animation;
import android.widget.AbsoluteLayout;
import android.widget.ImageView;

import com.ixneren.dbservice.aidl.ShelfBook;
import com.ixneren.dbservice.common.FileUtils;
import com.ixneren.dbservice.entity.IBook;
import com.ixneren.dbservice.entity.SOURCE_TYPE;
import com.ixneren.reader.anim.BackgroundScaleAnimation;
import com.ixneren.reader.anim.CoverRotateAnimation;
import com.ixneren.reader.index.fragment.BookShelfFragment;
import com.ixneren.reader.ui.FrameActivity;
import com.ixneren.reader.ui.ReadActivity;
import com.ixneren.reader.ui.dialog.InvalidDialog;
import com.ixneren.reader.ui.util.BookShelfManager;
import com.ixneren.reader.ui.util.GlobalApp;
import com.ixneren.reader.ui.util.LogService;
import com.ixneren.reader.ui.util.ReadSettings;
import com.ixneren.reader.ui.util.ToastUtil;
import com.ixneren.readerapi.common.GlobalConstants;
import com.ixneren.readerapi.entity.ReadIntent;
import com.ixneren.readerapi.utils.DeviceUtils;
import com.common.libraries.util.WvLogger;
import com.mianfeia.book.R;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.lang.ref.SoftReference;

import org.geometerplus.zlibrary.core.util.ZLColor;

public class ShelfCoverTransition {
    private static final String TAG = ShelfCoverTransition.class.getSimpleName();
    /**
     * Both animations use this duration in milliseconds, so they finish together.
     */
    private static final long ANIMATION_DURATION = 600;
    private AbsoluteLayout coverLayout;//添加到window的布局，包含两个动画层
    private ImageView bitmapView;//阅读背景层
    private ImageView coverView;//书籍封面层
    //动画
    private BackgroundScaleAnimation openAnimation;//背景缩放动画
    private CoverRotateAnimation frameAnimation;//封面翻转动画

    private WindowManager windowManager;
    private WindowManager.LayoutParams layoutParams;
    private int[] location;//封面在屏幕上的左上角坐标
    private CoverAnimationListener animationListener;
    private ReadSettings readSettings = null;// 阅读器配置信息

    private Handler handler;

    private Activity activity;
    private BookShelfManager bookManager;
    private BookShelfFragment shelfFragment;

    /**
     * Static, so it is shared by every instance. It holds the book being opened until
     * updateCoverPosition consumes it or openBook replaces it.
     */
    private static ShelfBook currentBook = null;

    private Bitmap coverBitmap;

    // 当前书籍打开动画是否正在执行
    private boolean animating = false;

    /**
     * The context is cast to FrameActivity, so passing any other kind of context throws
     * ClassCastException. The overlay is a panel window on the activity. It is not focusable and
     * not touch-modal, so touches outside its views still reach the activity beneath.
     */
    public ShelfCoverTransition(Context context, BookShelfManager bookManager, BookShelfFragment shelfFragment) {
        activity = (FrameActivity) context;
        this.bookManager = bookManager;
        handler = new AnimationHandler(this);
        readSettings = ReadSettings.getInstance();
        MessageCenter.addHandler(handler);
        this.shelfFragment = shelfFragment;

        windowManager = activity.getWindowManager();
        location = new int[2];
        coverLayout = new AbsoluteLayout(activity);

        coverView = new ImageView(activity);
        coverView.setScaleType(ImageView.ScaleType.FIT_XY);
        bitmapView = new ImageView(activity);
        bitmapView.setScaleType(ImageView.ScaleType.FIT_XY);

        layoutParams = new WindowManager.LayoutParams(WindowManager.LayoutParams.MATCH_PARENT,
                WindowManager.LayoutParams.MATCH_PARENT, 0, 0, WindowManager.LayoutParams.TYPE_APPLICATION_PANEL,
                WindowManager.LayoutParams.FLAG_FULLSCREEN, PixelFormat.RGBA_8888);
        layoutParams.flags |= WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE
                | WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL;
    }

    public void openBook(ShelfBook book) {
        // A tap while the open animation runs is ignored and keeps the animating book.
        if (animating) {
            return;
        }
        // The previous book is cleared first, so a null book or an unhandled type leaves no stale
        // currentBook for later messages.
        currentBook = null;
        if (book != null) {
            String bookGroup = book.getGroupId();
            if (!TextUtils.isEmpty(bookGroup) && bookGroup.equals(GlobalConstants.RECOMMEND_CACHE_KEY)) {
                LogService.getInstance().logSimple("2001", "1-102");
            }

            currentBook = book;
            // Online books reset their unread update counter when they are in the shelf. They
            // animate when the device is online. Offline, they animate only if a downloaded copy
            // exists under the book directory.
            if (book.getBookType() == IBook.BookType.Type_IxneRen.ordinal()) {
                if (bookManager.isBookInShelf(book.getBookId()) && book.getUpdateCount() > 0) {
                    book.setUpdateCount(0);
                    bookManager.updateBook(book);
                }
                if (DeviceUtils.isOnline() && !activity.isFinishing()) {
                    startOpenAnimation(book);
                } else {
                    //都没有网络，拿本地是否存在本书检测
                    String bookPath = GlobalConstants.FREEBOOK_DIR + "/book/" + book.getBookId();
                    File bookFile = new File(bookPath);
                    if (bookFile.exists()) {
                        startOpenAnimation(book);
                    } else {
                        ToastUtil.showToast(R.string.txt_network_exception);
                    }
                }
            } else if (book.getBookType() == IBook.BookType.Type_Txt.ordinal()) {
                // 本地TXT书籍
                WvLogger.d3(TAG, "onBookItemClick bookType  is TXT " + book.getBookId());
                // For TXT books the id is the file path, so a missing file opens the invalid-book
                // dialog instead of the reader. Book types other than these two are recorded as
                // currentBook but start nothing here.
                String filePath = book.getBookId();
                if (!TextUtils.isEmpty(filePath) && FileUtils.isFileExists(filePath)) {
                    startOpenAnimation(book);
                } else {
                    InvalidDialog.newInstance(book).showInActivity(activity);
                }
            }
        } else {
            // 书籍信息无法获取
            ToastUtil.showToast(R.string.txt_book_load_fail);
        }
    }

    /**
     * Uses the measured size, which is only meaningful after the view has gone through a layout
     * pass.
     */
    public Pair<Integer, Integer> getViewSize(View v) {
        int width = v.getMeasuredWidth();
        int height = v.getMeasuredHeight();
        return Pair.create(width, height);
    }

    public int[] getScreenLocation(View v) {
        int[] location = new int[2];
        v.getLocationOnScreen(location);
        return location;
    }

    private void startOpenAnimation(ShelfBook book) {
        // A non-null parent means the overlay is still attached to the window from an earlier open
        // that has not been cleared.
        if (animating || coverLayout.getParent() != null) {
            return;
        }
        if (null == shelfFragment) {
            return;
        }
        // When the shelf cannot find the cover view, or building the overlay throws, the reader
        // opens without animation. launchReader then resets animating, which is set just below.
        View view = shelfFragment.findBookView((IBook) book);
        animating = true;
        if (view != null) {
            try {
                // 设置封面覆盖层的布局参数
                Pair<Integer, Integer> size = getViewSize(view);
                location = getScreenLocation(view);

                // 设置封面层图片
                ImageView cover = (ImageView) view.findViewById(R.id.img_book_cover);
                coverView.setImageDrawable(cover.getDrawable());

                // The background bitmap is kept between opens and rebuilt only when it is missing
                // or has been recycled by clearCover or resetCover.
                if (coverBitmap == null || coverBitmap.isRecycled()) {
                    coverBitmap = createCoverBitmap();
                }

                bitmapView.setImageBitmap(coverBitmap);
                // 加入覆盖层并开始动画
                AbsoluteLayout.LayoutParams params = new AbsoluteLayout.LayoutParams(size.first, size.second, location[0], location[1]);
                // Both layers get the same rectangle as the shelf cover. bitmapView is added
                // first, so coverView draws on top of it until the cover animation rotates it
                // away.
                windowManager.addView(coverLayout, layoutParams);
                coverLayout.addView(bitmapView, params);
                coverLayout.addView(coverView, params);
                prepareAnimations(size.first, size.second);
                bitmapView.clearAnimation();
                bitmapView.startAnimation(openAnimation);
                coverView.clearAnimation();
                coverView.startAnimation(frameAnimation);
            } catch (Exception e) {
                e.printStackTrace();
                launchReader(book);
            }
        } else {
            launchReader(book);
        }
    }

    /**
     * Handles message 1284: the old bitmap is recycled and a new one is drawn from the current
     * reading background, so the next open shows the current theme.
     */
    void resetCover() {
        if (coverBitmap != null && !coverBitmap.isRecycled()) {
            coverBitmap.recycle();
        }
        coverBitmap = null;
        coverBitmap = createCoverBitmap();
        bitmapView.setImageBitmap(coverBitmap);
    }

    private Intent buildReadIntent(ShelfBook book) {
        WvLogger.i3(TAG, "book >>>>>>>>>>>>>>>= " + book.toString());
        ReadIntent readIntent = new ReadIntent();
        // The source type follows the book type. Other types keep whatever defaults ReadIntent
        // has. The book's last-read time is stamped here, on the same object the intent carries.
        if (book.getBookType() == IBook.BookType.Type_IxneRen.ordinal()) {
            readIntent.setChapterId("");
            readIntent.setSourceType(SOURCE_TYPE.ST_BOOKINTRODUCTION);
        } else if (book.getBookType() == IBook.BookType.Type_Epub.ordinal()) {
            readIntent.setSourceType(SOURCE_TYPE.ST_LOCALFILE);
        } else if (book.getBookType() == IBook.BookType.Type_Txt.ordinal()) {
            // 本地TXT书籍
            readIntent.setChapterId("");
            readIntent.setSourceType(SOURCE_TYPE.ST_LOCALFILE_TXT);
        }
        book.setLastReadTime(System.currentTimeMillis());
        Bundle bundle = new Bundle();
        Intent result = new Intent();
        readIntent.setShelfBook(book);
        bundle.putSerializable("ChapterIntent", readIntent);
        result.putExtras(bundle);
        result.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
        return result;
    }

    /**
     * The scale factors stretch the cover rectangle to the content area. With 1080x1920 content
     * and a 180x240 cover, scaleX is 6.0 and scaleY is 8.0. Only frameAnimation gets the listener,
     * so each run produces one end callback; this relies on both animations sharing the same
     * duration.
     */
    private void prepareAnimations(int iwidth, int iheight) {
        // 获取内容区域大小
        View contentView = activity.findViewById(android.R.id.content);
        int height = contentView.getHeight();
        int width = contentView.getWidth();
        if (animationListener == null) {
            animationListener = new CoverAnimationListener();
        }
        AccelerateDecelerateInterpolator interpolator = new AccelerateDecelerateInterpolator();
        float scaleX = (float) width / iwidth;
        float scaleY = (float) height / iheight;
        if (openAnimation != null) {
            openAnimation = null;
        }
        openAnimation = new BackgroundScaleAnimation(this.location[0],this.location[1],scaleX,scaleY,false);
        openAnimation.setInterpolator(interpolator);
        openAnimation.setDuration(ANIMATION_DURATION);
        openAnimation.setFillAfter(true);

        if (frameAnimation != null) {
            frameAnimation = null;
        }
        frameAnimation = new CoverRotateAnimation(0,-145,this.location[0],this.location[1],scaleX,scaleY,false);
        frameAnimation.setInterpolator(interpolator);
        frameAnimation.setDuration(ANIMATION_DURATION);
        frameAnimation.setFillAfter(true);
        frameAnimation.setAnimationListener(animationListener);
    }

    /**
     * After starting the reader, the shelf scrolls to the top of its group 500 ms later, unless
     * release() has already dropped the handler. animating is cleared even when book is null.
     */
    private void launchReader(ShelfBook book) {
        if (book != null) {
            Intent intent = buildReadIntent(book);
            intent.setClass(activity, ReadActivity.class);
            activity.startActivity(intent);
            activity.overridePendingTransition(R.anim.anim_myself, R.anim.anim_myself);
            if (null != handler) {
                handler.postDelayed(scrollRunnable, 500);
            }
        }
        animating = false;
    }

    /**
     * The ImageView reference is cleared before the bitmap is recycled, so the view never draws a
     * recycled bitmap. Setting the animations to null makes any late end callback return early.
     */
    private void clearCover() {
        try {
            if (bitmapView != null) {
                bitmapView.setImageBitmap(null);
            }
            // The overlay is removed from the window only while it is attached. This lets
            // clearCover run safely from several paths.
            if (windowManager != null && coverLayout.getParent() != null) {
                windowManager.removeView(coverLayout);
            }
            coverLayout.removeAllViews();
            frameAnimation = null;
            openAnimation = null;
            if (coverBitmap != null && !coverBitmap.isRecycled()) {
                coverBitmap.recycle();
            }
            coverBitmap = null;
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Runs 100 ms after message 1282. currentBook is consumed here, so a repeated 1282 message
     * finds it null and just clears the overlay.
     */
    private void updateCoverPosition() {
        if (currentBook == null) {
            clearCover();
        } else if (shelfFragment != null) {
            View bookView = shelfFragment.findBookView((IBook) currentBook);
            currentBook = null;
            if (bookView == null) {
                clearCover();
            } else {
                location = getScreenLocation(bookView);
                // The animations are reversed only when both still run forward. Both layers move
                // to the cover's new position, then play back toward it. When the reversed cover
                // animation ends, the listener sees isReversed and removes the overlay. If a
                // reversal has already been played, nothing changes.
                if (openAnimation != null && !openAnimation.isReversed() && frameAnimation != null && !frameAnimation.isReversed()) {
                    // 更新封面层位置
                    AbsoluteLayout.LayoutParams layoutParams = (AbsoluteLayout.LayoutParams) coverView.getLayoutParams();
                    layoutParams.x = location[0];
                    layoutParams.y = location[1];
                    coverView.setLayoutParams(layoutParams);
                    AbsoluteLayout.LayoutParams params = (AbsoluteLayout.LayoutParams) bitmapView.getLayoutParams();
                    params.x = location[0];
                    params.y = location[1];
                    bitmapView.setLayoutParams(params);
                    // 反向播放动画，回到封面的新位置
                    openAnimation.reverse();
                    openAnimation.setPosition(location[0], location[1]);
                    bitmapView.startAnimation(openAnimation);
                    frameAnimation.reverse();
                    frameAnimation.setPosition(location[0], location[1]);
                    coverView.startAnimation(frameAnimation);
                }
            }
        }
    }

    /**
     * Must be called when the owner goes away: it detaches the overlay, unregisters from
     * MessageCenter and drops queued messages and runnables. Later messages, including the delayed
     * scroll, no longer arrive.
     */
    public void release() {
        clearCover();
        if (handler != null) {
            MessageCenter.removeHandler(handler);
            handler.removeCallbacksAndMessages(null);
            handler = null;
        }
        openAnimation = null;
        frameAnimation = null;
        bitmapView = null;
        coverView = null;
        activity = null;
    }

    /**
     * A String background names an asset image. Any other value is cast to ZLColor and filled into
     * a screen-sized bitmap. In both cases a loading drawable is centred horizontally with its top
     * at 24.2% of the bitmap height. An empty asset name leaves the result null.
     */
    private Bitmap createCoverBitmap() {
        // 根据当前的背景创建一个位图
        Bitmap bitmap = null;
        Object background = readSettings.getBackgroundValue();
        if (background instanceof String) {
            String name = (String) background;
            InputStream stream = null;
            try {
                if (!TextUtils.isEmpty(name)) {
                    stream = GlobalApp.getInstance().getAssets().open(name);
                }
                if (stream != null) {
                    BitmapFactory.Options options = new BitmapFactory.Options();
                    options.inJustDecodeBounds = true;
                    BitmapFactory.decodeStream(stream, null, options);
                    stream.close();
                    // 计算缩放比例
                    options.inSampleSize =
                            Math.round(0.5f +
                                    Math.max(1.0f * options.outWidth / DeviceUtils.getScreenSize().first.intValue(),
                                            1.0f * options.outHeight / DeviceUtils.getScreenSize().second.intValue()));
                    options.inPreferredConfig = Bitmap.Config.ARGB_4444;
                    options.inJustDecodeBounds = false;
                    // The stream is opened again because the bounds-only decode consumed the first
                    // one.
                    stream = GlobalApp.getInstance().getAssets().open(name);
                    Bitmap tempBitmap = BitmapFactory.decodeStream(stream, null, options);
                    // The copy is mutable, as Canvas requires. The decoded original is recycled
                    // once copied.
                    bitmap = tempBitmap.copy(tempBitmap.getConfig(), true);
                    tempBitmap.recycle();

                    // The bitmap may be smaller than the screen after sampling. The drawable's
                    // size is scaled by the same ratios so that it keeps its on-screen
                    // proportions.
                    float scaleX = (float) bitmap.getWidth() / DeviceUtils.getScreenSize().first.intValue();
                    float scaleY = (float) bitmap.getHeight() / DeviceUtils.getScreenSize().second.intValue();
                    Canvas canvas = new Canvas(bitmap);
                    Drawable mask;
                    if (readSettings.getCurrentTheme().equals("READWALLPAPER_YANGPI")) {
                        // 羊皮背景使用单独的loading图标
                        mask = GlobalApp.getInstance().getResources().getDrawable(R.drawable.read_loading_frame1_yangpi);
                    } else {
                        mask = GlobalApp.getInstance().getResources().getDrawable(R.drawable.read_loading_frame1_common);
                    }
                    int height = (int) (canvas.getHeight() * 0.242f);
                    if (mask != null) {
                        int left = (int) ((canvas.getWidth() - mask.getIntrinsicWidth() * scaleX) / 2f);
                        int right = (int) ((canvas.getWidth() + mask.getIntrinsicWidth() * scaleX) / 2f);
                        int bottom = (int) (height + mask.getIntrinsicHeight() * scaleY);
                        mask.setBounds(left, height, right, bottom);
                        mask.draw(canvas);
                    }
                }
            } catch (IOException e) {
                e.printStackTrace();
            } finally {
                if (stream != null) {
                    try {
                        stream.close();
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                }
            }
        } else {
            bitmap = Bitmap.createBitmap(DeviceUtils.getScreenSize().first.intValue(),
                    DeviceUtils.getScreenSize().second.intValue(), Bitmap.Config.RGB_565);
            bitmap.eraseColor(((ZLColor) background).getIntValue());
            Canvas canvas = new Canvas(bitmap);
            Drawable mask;
            if (readSettings.getCurrentTheme().equals("READWALLPAPER_YANGPI")) {
                // 羊皮背景使用单独的loading图标
                mask = GlobalApp.getInstance().getResources().getDrawable(R.drawable.read_loading_frame1_yangpi);
            } else {
                mask = GlobalApp.getInstance().getResources().getDrawable(R.drawable.read_loading_frame1_common);
            }
            if (mask != null) {
                mask.setBounds((canvas.getWidth() - mask.getIntrinsicWidth()) / 2, (int) (canvas.getHeight() * 0.242f), (canvas.getWidth() + mask.getIntrinsicWidth()) / 2, (int) (canvas.getHeight() * 0.242f) + mask.getIntrinsicHeight());
                mask.draw(canvas);
            }
        }
        return bitmap;
    }

    /**
     * Holds the transition only through a SoftReference and runs on the main looper, so messages
     * sent from MessageCenter execute on the UI thread.
     */
    static class AnimationHandler extends Handler {
        private SoftReference<ShelfCoverTransition> activityRef;

        AnimationHandler(ShelfCoverTransition activity) {
            super(Looper.getMainLooper());
            activityRef = new SoftReference<>(activity);
        }

        @Override
        public void handleMessage(Message msg) {
            ShelfCoverTransition activity = null;
            if (null != activityRef) {
                activity = activityRef.get();
            }
            if (null != activity) {
                switch (msg.what) {
                    case 1282:
                        // 当前的小说封面位置需要更新
                        activity.handler.postDelayed(activity.finishRunnable, 100);
                        break;

                    case 1283:
                        // 其他书籍变化时移除覆盖层
                        Object obj = msg.obj;
                        // The overlay is removed only when the changed book differs by id from the
                        // one being opened. Changes to the same book leave it in place.
                        if (currentBook != null && obj != null && obj instanceof ShelfBook) {
                            if (!currentBook.getBookId().equals(((ShelfBook) obj).getBookId())) {
                                activity.clearCover();
                            }
                        }
                        break;
                    case 1284:
                        activity.resetCover();
                        break;
                }
            }
        }
    }

    /**
     * Attached only to frameAnimation. A forward run ends by launching the reader and a reversed
     * run ends by removing the overlay. Either way animating is cleared first.
     */
    class CoverAnimationListener implements Animation.AnimationListener {
        @Override
        public void onAnimationStart(Animation animation) {

        }

        @Override
        public void onAnimationEnd(Animation animation) {
            animating = false;
            // clearCover or release may already have nulled the animations, and then the end event
            // is ignored.
            if (frameAnimation == null || openAnimation == null) {
                return;
            }
            if (openAnimation.isReversed()) {
                // 反向动画结束，移除覆盖层
                clearCover();
            } else {
                // 跳转到阅读器界面
                if (currentBook != null) {
                    launchReader(currentBook);
                }
            }
        }

        @Override
        public void onAnimationRepeat(Animation animation) {

        }
    }

    private Runnable finishRunnable = new Runnable() {
        @Override
        public void run() {
            updateCoverPosition();
        }
    };

    /**
     * 打开阅读器后，书架和主界面滚动到分组顶部
     */
    private Runnable scrollRunnable = new Runnable() {
        @Override
        public void run() {
            if (null != shelfFragment) {
                shelfFragment.scrollToTop();
            }
            // Only a FrameActivity can scroll to the group top. After release() the activity is
            // null and this step is skipped.
            if (activity instanceof FrameActivity) {
                ((FrameActivity) activity).scroll2GroupTop();
            }
        }
    };

}
