/*
 * Supplies the RecyclerView setup and link handling for the board screen. createLayoutManager and
 * BoardItemDecoration both read BoardAdapter view types. The layout manager maps each type to a
 * width in a four-span grid, and the decoration adds spacing around items and draws dividers under
 * runs of type 1 rows. handleUrl turns a board link into a live room, a reader launch, a channel
 * board, another activity or a web page, checking in that order. getGgCode and matchesGgCode look
 * up fixed code strings per channel and slot, and the border factories build outlined
 * rounded-rectangle drawables.
 */
package com.ixneren.reader.index;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.ShapeDrawable;
import android.graphics.drawable.shapes.Shape;
import android.net.Uri;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.View;

import com.ixneren.dbservice.aidl.ShelfBook;
import com.ixneren.dbservice.entity.IBook;
import com.ixneren.live.LiveLauncher;
import com.ixneren.reader.index.adapter.BoardAdapter;
import com.ixneren.reader.ui.BoardActivity;
import com.ixneren.reader.ui.FrameActivity;
import com.ixneren.reader.ui.ReaderNavigator;
import com.ixneren.reader.ui.util.GlobalApp;
import com.ixneren.reader.ui.view.StartNewWebActivity;
import com.ixneren.readerapi.content.ReadLauncher;
import com.ixneren.readerapi.network.UrlManager;
import com.ixneren.readerapi.utils.DeviceUtils;
import com.common.libraries.util.WvLogger;
import com.mianfeia.book.R;

import java.util.HashMap;
import java.util.Map;

public class BoardHelper {
    /**
     * Channel ids passed to BoardActivity.createIntent and used as the first part of ggCodeMap
     * keys; handleUrl maps the hosts channel_0 to channel_5 onto them.
     */
    public static final int CHANNEL_0 = 0;
    public static final int CHANNEL_1 = 1;
    public static final int CHANNEL_2 = 2;
    public static final int CHANNEL_3 = 3;
    public static final int CHANNEL_4 = 4;
    public static final int CHANNEL_5 = 5;

    /**
     * Keys join channel and slot with an underscore, so CHANNEL_1 slot 2 becomes "1_2". Only
     * channel 0 (slots 1 to 5) and channels 1 and 2 (slots 1 and 2) have entries, and channels 3
     * to 5 have none. The map is private, filled once in the static block and only read
     * afterwards.
     */
    private static final Map<String, String> ggCodeMap = new HashMap<>();

    static {
        ggCodeMap.put(CHANNEL_0 + "_1", "GG-45");
        ggCodeMap.put(CHANNEL_0 + "_2", "GG-57");
        ggCodeMap.put(CHANNEL_0 + "_3", "GG-69");
        ggCodeMap.put(CHANNEL_0 + "_4", "GG-70");
        ggCodeMap.put(CHANNEL_0 + "_5", "GG-71");

        ggCodeMap.put(CHANNEL_1 + "_1", "GG-58");
        ggCodeMap.put(CHANNEL_1 + "_2", "GG-59");

        ggCodeMap.put(CHANNEL_2 + "_1", "GG-60");
        ggCodeMap.put(CHANNEL_2 + "_2", "GG-61");
    }

    private BoardHelper() {
    }

    /**
     * Rows are four spans wide. Types 8, 12 and 15 take 2 spans, so two sit side by side, and
     * types 2 and 14 take 1, so four share a row. Every other type fills the row, so a run of five
     * type 2 items lays out as four on one row and one on the next.
     */
    public static GridLayoutManager createLayoutManager(Context context, final BoardAdapter adapter) {
        GridLayoutManager layoutManager = new SafeGridLayoutManager(context, 4);
        layoutManager.setSpanSizeLookup(new GridLayoutManager.SpanSizeLookup() {
            @Override
            public int getSpanSize(int position) {
                int spanSize = 0;
                int viewType = adapter.getItemViewType(position);
                switch (viewType) {
                    case 8:
                    case 12:
                    case 15:
                        spanSize = 2;
                        break;
                    case 2:
                    case 14:
                        spanSize = 1;
                        break;
                    default:
                        spanSize = 4;
                        break;
                }
                return spanSize;
            }
        });
        return layoutManager;
    }

    public static BoardItemDecoration createItemDecoration(final BoardAdapter adapter) {
        return new BoardItemDecoration(adapter);
    }

    /**
     * Adds spacing around board items and draws divider lines; both callbacks query the adapter by
     * position, so the adapter must stay set while the decoration is attached.
     */
    public static class BoardItemDecoration extends RecyclerView.ItemDecoration {
        private BoardAdapter adapter;

        /**
         * Pixel size of R.dimen.board_space_height, used for vertical gaps, for the last item's
         * bottom margin and for the divider's overshoot to the right.
         */
        private int spaceHeight;

        /**
         * Anti-aliased paint in R.color.gray_e3, used for the divider lines in onDraw.
         */
        private Paint dividerPaint;

        BoardItemDecoration(BoardAdapter adapter) {
            this.adapter = adapter;
            spaceHeight = GlobalApp.getInstance().getResources().getDimensionPixelSize(R.dimen.board_space_height);
            dividerPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
            dividerPaint.setStyle(Paint.Style.FILL);
            dividerPaint.setColor(GlobalApp.getInstance().getResources().getColor(R.color.gray_e3));
        }

        @Override
        public void getItemOffsets(Rect outRect, View view, RecyclerView parent, RecyclerView.State state) {
            int top = 0;
            int left = 0;
            int right = 0;
            int buttom = 0;

            int position = parent.getChildAdapterPosition(view);
            int viewType = adapter.getItemViewType(position);
            switch (viewType) {
                // Types 4 and 6 take the board_left size as their top gap when a type 8 item sits
                // directly before or after them. They get no gap right after a type 11 and
                // spaceHeight otherwise. The checks run in that order, so a following type 8 wins
                // over a preceding type 11.
                case 4:
                case 6:
                    // The position > 0 and position < count - 1 tests keep the neighbour lookups
                    // inside the adapter's range.
                    if (position > 0 && adapter.getItemViewType(position - 1) == 8) {
                        top = GlobalApp.getInstance().getResources().getDimensionPixelSize(R.dimen.board_left);
                    } else if (position < adapter.getItemCount() - 1 && adapter.getItemViewType(position + 1) == 8) {
                        top = GlobalApp.getInstance().getResources().getDimensionPixelSize(R.dimen.board_left);
                    } else if (position > 0 && adapter.getItemViewType(position - 1) == 11) {
                        // no top spacing directly after a type 11 item
                        top = 0;
                    } else {
                        top = spaceHeight;
                    }
                    break;

                case 9:
                    top = spaceHeight;
                    break;

                // Type 15 cells sit two per row, and the 1px inset on each side leaves 2px between
                // neighbouring cells.
                case 15:
                    top = spaceHeight;
                    left = 1;
                    right = 1;
                    break;

                // A type 1 item other than the first reserves 1px at its bottom, next to where
                // onDraw places dividers under type 1 items.
                case 1:
                    if (position > 0) {
                        buttom = 1;
                    }
                    break;
                default:
                    break;
            }
            // The last item always ends with spaceHeight below it, replacing any 1px bottom set
            // above.
            if (position == adapter.getItemCount() - 1) {
                buttom = spaceHeight;
            }
            outRect.top = top;
            outRect.bottom = buttom;
            outRect.right = right;
            outRect.left = left;
        }

        @Override
        public void onDraw(Canvas c, RecyclerView parent, RecyclerView.State state) {
            // Only attached children are visited, so dividers are drawn for rows currently on
            // screen.
            int childCount = parent.getChildCount();
            for (int index = 0; index < childCount; index++) {
                View view = parent.getChildAt(index);
                final int pos = parent.getChildAdapterPosition(view);
                int viewType = adapter.getItemViewType(pos);
                if (viewType == 1) {
                    // -1 stands for no next item, so the last item never gets a divider. A divider
                    // appears only when the next item is type 1 or 5; for types 1, 1, 5, 3, lines
                    // go under the first two items.
                    int viewType2 = pos + 1 < adapter.getItemCount() ? adapter.getItemViewType(pos + 1) : -1;
                    boolean needDraw = viewType2 == viewType || viewType2 == 5;

                    if (needDraw) {
                        RecyclerView.LayoutParams params = (RecyclerView.LayoutParams) view.getLayoutParams();
                        float startX = parent.getLeft();
                        // The line runs along the view's bottom edge plus its bottom margin, from
                        // the parent's left to spaceHeight * 2 past the parent's right.
                        float startY = view.getBottom() + params.bottomMargin;
                        float stopX = parent.getRight() + spaceHeight * 2;
                        float stopY = view.getBottom() + params.bottomMargin + 1;
                        c.drawLine(startX, startY, stopX, stopY, dividerPaint);
                    }
                }
            }
        }

        /**
         * Drops the adapter reference; call only once the decoration is removed, since
         * getItemOffsets and onDraw dereference the adapter.
         */
        public void releaseAdapter() {
            this.adapter = null;
        }
    }

    /**
     * Grid layout manager that catches failures during layout and vertical scrolling instead of
     * letting them propagate.
     */
    static class SafeGridLayoutManager extends GridLayoutManager {

        SafeGridLayoutManager(Context context, int spanCount) {
            super(context, spanCount);
        }

        @Override
        public void onLayoutChildren(RecyclerView.Recycler recycler, RecyclerView.State state) {
            // Any exception from the base layout pass is printed and discarded, and this layout
            // pass then ends without rethrowing.
            try {
                super.onLayoutChildren(recycler, state);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        /**
         * Logs an IndexOutOfBoundsException from the layout and reports no scroll.
         */
        @Override
        public int scrollVerticallyBy(int dy, RecyclerView.Recycler recycler, RecyclerView.State state) {
            int scrollBy = 0;
            try {
                scrollBy = super.scrollVerticallyBy(dy, recycler, state);
            } catch (IndexOutOfBoundsException e) {
                WvLogger.e2(this, "scrollVerticallyBy error:" + e);
            }
            return scrollBy;
        }
    }

    /**
     * The first match wins, in this order: empty URL, live URL, readBook: prefix, client scheme
     * hosts, then the book-detail, VIP and web fallbacks. The live and readBook branches cast
     * context to Activity, so they need an Activity caller.
     */
    public static void handleUrl(Context context, String url) {
        if (TextUtils.isEmpty(url))
            return;
        if (LiveLauncher.isLiveUrl(url)) {
            LiveLauncher.openLive((Activity) context, url);
            return;
        }
        if (url.startsWith("readBook:")) {
            // The payload is id,name,author, so readBook:123,Title,Writer yields id 123. A name
            // containing a comma, or a trailing empty field that split drops, gives a count other
            // than 3, and the link is ignored.
            String[] str = url.substring("readBook:".length()).split(",");
            if (str.length == 3) {
                ShelfBook book = new ShelfBook();
                book.setBookId(str[0]);
                book.setBookName(str[1]);
                book.setAuthorName(str[2]);
                book.setBookType(IBook.BookType.Type_IxneRen.ordinal());
                ReadLauncher.openBook((Activity) context, book, null);
            }
            return;
        }
        Uri uri = Uri.parse(url);
        Intent intent = null;
        // client links pick a screen by host; an unknown host leaves intent null, so nothing
        // starts.
        if ("client".equals(uri.getScheme())) {
            String host = uri.getHost();

            if ("channel_0".equals(host)) {
                intent = BoardActivity.createIntent(context, CHANNEL_0);
            } else if ("channel_1".equals(host)) {
                intent = BoardActivity.createIntent(context, CHANNEL_1);
            } else if ("channel_2".equals(host)) {
                intent = BoardActivity.createIntent(context, CHANNEL_2);
            } else if ("channel_3".equals(host)) {
                intent = BoardActivity.createIntent(context, CHANNEL_3);
            } else if ("channel_4".equals(host)) {
                intent = BoardActivity.createIntent(context, CHANNEL_4);
            } else if ("channel_5".equals(host)) {
                intent = BoardActivity.createIntent(context, CHANNEL_5);
            } else if ("make_money".equals(host)) {
                // make_money opens FrameActivity with the other_activity extra set to a fixed
                // value.
                intent = new Intent(context, FrameActivity.class);
                intent.putExtra("other_activity", "FrameActivity.SearchFragment");
            }
        } else {
            // Other links first try the book-detail and monthly VIP handlers, and open in
            // StartNewWebActivity only when neither takes the URL.
            if (ReaderNavigator.openBookDetailFromUrl(context, url))
                return;
            if (UrlManager.isMyVipUrl(url)) {
                ReaderNavigator.openMonthly(context);
                return;
            }
            intent = new Intent(context, StartNewWebActivity.class);
            intent.putExtra("url", url);
        }
        if (intent != null) {
            // NEW_TASK lets the intent start from a non-Activity context such as the application.
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            context.startActivity(intent);
        }
    }

    /**
     * Returns null for pairs with no entry: getGgCode(3, 1) gives null while getGgCode(1, 2) gives
     * GG-59.
     */
    public static String getGgCode(int channel, int pos) {
        String key = channel + "_" + pos;

        if (ggCodeMap.containsKey(key)) {
            return ggCodeMap.get(key);
        }
        return null;
    }

    /**
     * True when code equals the channel's entry for any slot from 1 to 5; slots with no entry are
     * skipped and a null code never matches. matchesGgCode(1, "GG-45") is false because that code
     * belongs to channel 0, slot 1.
     */
    public static boolean matchesGgCode(int channel, String code) {
        String matchesCode = getGgCode(channel, 1);
        if (!TextUtils.isEmpty(matchesCode) && matchesCode.equals(code)) {
            return true;
        }
        matchesCode = getGgCode(channel, 2);
        if (!TextUtils.isEmpty(matchesCode) && matchesCode.equals(code)) {
            return true;
        }

        matchesCode = getGgCode(channel, 3);
        if (!TextUtils.isEmpty(matchesCode) && matchesCode.equals(code)) {
            return true;
        }

        matchesCode = getGgCode(channel, 4);
        if (!TextUtils.isEmpty(matchesCode) && matchesCode.equals(code)) {
            return true;
        }

        matchesCode = getGgCode(channel, 5);
        if (!TextUtils.isEmpty(matchesCode) && matchesCode.equals(code)) {
            return true;
        }

        return false;
    }

    /**
     * Draws a 1px outline with a 9dp corner radius across the canvas. The padding of 5dp left and
     * right and 2dp top and bottom is what views using this drawable as a background report.
     */
    public static Drawable createRoundedBorder(final int color) {
        final int pl = DeviceUtils.dpToPx(5);
        final int pv = DeviceUtils.dpToPx(2);
        final int radius = DeviceUtils.dpToPx(9);
        ShapeDrawable shapeDrawable = new ShapeDrawable();
        shapeDrawable.setPadding(pl, pv, pl, pv);
        shapeDrawable.setShape(new Shape() {
            @Override
            public void draw(Canvas canvas, Paint paint) {
                // The paint belongs to the ShapeDrawable and is reset to stroke style on every
                // draw, so the color argument replaces any color set on that paint.
                paint.setAntiAlias(true);
                paint.setColor(color);
                RectF rect = new RectF(0, 0, canvas.getWidth(), canvas.getHeight());
                paint.setStyle(Paint.Style.STROKE);
                paint.setStrokeWidth(1);
                canvas.drawRoundRect(rect, radius, radius, paint);
            }
        });
        return shapeDrawable;
    }

    public static Drawable createDefaultBorder() {
        return createRoundedBorder(Color.parseColor("#999999"));
    }
}
