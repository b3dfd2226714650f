/*
 * Lays out a stack page of banner boards and category tiles. setItems copies the given StackItems,
 * inserts a spacer item wherever the item type changes, and numbers each item within its run.
 * getItemViewType maps StackItem type 10 to a board row and 11 to a category row; every other type
 * becomes a 1 px spacer. Board images go through ImageLoader.displayImage with rounded,
 * disk-cached options. Category icons come from BookCoverCache, or from a loadImage request whose
 * listener finds the icon by its URL tag inside the first parent seen. Clicks on either kind hand
 * the item's target URL to BoardHelper.handleUrl.
 */
package com.ixneren.reader.index.adapter;

import android.content.Context;
import android.graphics.Bitmap;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.ixneren.reader.index.BoardHelper;
import com.ixneren.reader.index.entity.StackItem;
import com.ixneren.reader.index.view.BoardImageView;
import com.ixneren.reader.ui.util.LogService;
import com.ixneren.reader.util.BookCoverCache;
import com.ixneren.readerapi.utils.DeviceUtils;
import com.mianfeia.book.R;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.FailReason;
import com.nostra13.universalimageloader.core.assist.ImageScaleType;
import com.nostra13.universalimageloader.core.display.RoundedBitmapDisplayer;
import com.nostra13.universalimageloader.core.listener.ImageLoadingListener;

import java.util.ArrayList;
import java.util.List;

public class BookStacksAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    /**
     * These values must match the literals 0, 1 and 2 that getItemViewType returns.
     */
    public static final int TYPE_SPACER = 0;
    public static final int TYPE_BOARD = 1;
    public static final int TYPE_CLASSIFY = 2;

    private Context context;
    /**
     * Set only on the first onCreateViewHolder call; the image listener searches this view for the
     * tagged icon.
     */
    private ViewGroup container;
    private LayoutInflater inflater;
    private List<StackItem> items;
    private int screenWidth;

    private ImageLoadingListener imageLoadingListener = new ImageLoadingListener() {
        @Override
        public void onLoadingStarted(String imageUri, View view) {
        }

        @Override
        public void onLoadingFailed(String imageUri, View view, FailReason failReason) {
        }

        @Override
        public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage) {
            if (container != null && !TextUtils.isEmpty(imageUri)
                    && loadedImage != null && !loadedImage.isRecycled()) {
                // The icon is found by its tag rather than by a stored reference, so a recycled
                // tile that now carries another URL keeps its own image.
                Bitmap originCover = BookCoverCache.buildCover(imageUri, loadedImage);
                final View coverView = container.findViewWithTag(imageUri);
                if (coverView != null && coverView instanceof ImageView) {
                    ((ImageView) coverView).setImageBitmap(originCover);
                }
            }
        }

        @Override
        public void onLoadingCancelled(String imageUri, View view) {
        }
    };
    private DisplayImageOptions displayOptions;

    public BookStacksAdapter(Context context) {
        this.context = context;
        inflater = LayoutInflater.from(context);
        items = new ArrayList<StackItem>();

        screenWidth = DeviceUtils.getScreenSize().first;

        // Used only for board images: they are cached on disk but not in memory, decoded as
        // RGB_565 and drawn with 4 dp rounded corners.
        displayOptions = new DisplayImageOptions.Builder()
                .cacheInMemory(false)
                .cacheOnDisk(true)
                .considerExifParams(true)
                .imageScaleType(ImageScaleType.IN_SAMPLE_INT)
                .bitmapConfig(Bitmap.Config.RGB_565)
                .displayer(new RoundedBitmapDisplayer(DeviceUtils.dpToPx(4)))
                .build();
    }

    /**
     * Example: types [10, 10, 11] become [item pos 0, item pos 1, spacer, item pos 0]. A null or
     * empty list leaves the adapter empty.
     */
    public void setItems(List<StackItem> items) {
        this.items.clear();
        if (items != null && !items.isEmpty()) {
            List<StackItem> list = new ArrayList<StackItem>(items.size());
            list.addAll(items);
            int index = 0;
            StackItem prevItem = null;
            for (StackItem item : list) {
                // A spacer is inserted only between two consecutive items of different types,
                // never before the first item.
                if (prevItem != null && item.getType() != prevItem.getType()) {
                    // Type -1 matches neither 10 nor 11, so getItemViewType maps it to
                    // TYPE_SPACER.
                    StackItem spacerItem = new StackItem(-1);//插入一条空白数据
                    this.items.add(spacerItem);
                    index = 0;
                }
                // The list copy holds the same objects, so setPosition also changes the items the
                // caller passed in.
                item.setPosition(index);
                this.items.add(item);
                prevItem = item;
                index++;
            }
            list.clear();
        }
        notifyDataSetChanged();
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        if (this.container == null) {
            this.container = parent;
        }

        RecyclerView.ViewHolder holder;
        if (viewType == TYPE_BOARD) {
            holder = new BoardHolder(inflater.inflate(R.layout.item_stacks_board_layout, parent, false));
        } else if (viewType == TYPE_CLASSIFY) {
            holder = new ClassifyHolder(inflater.inflate(R.layout.item_stacks_classify_layout, parent, false));
        } else {
            // The spacer is a plain view one pixel high and as wide as the parent;
            // onBindViewHolder has nothing to bind for it.
            View spacer = new View(context);
            spacer.setLayoutParams(new RecyclerView.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT, 1));
            holder = new SpacerHolder(spacer);
        }
        return holder;
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        if (holder instanceof BoardHolder) {
            ((BoardHolder) holder).bind(getItem(position));
        } else if (holder instanceof ClassifyHolder) {
            ((ClassifyHolder) holder).bind(getItem(position));
        }
    }

    @Override
    public int getItemCount() {
        return items.size();
    }

    public StackItem getItem(int pos) {
        // Out-of-range positions return null, and getItemViewType turns that into a spacer row.
        if (pos < 0 || pos >= getItemCount()) return null;
        return items.get(pos);
    }

    @Override
    public int getItemViewType(int position) {
        StackItem item = getItem(position);
        int type = 0;
        if (item != null) {
            if (item.getType() == 10) {
                type = 1;
            } else if (item.getType() == 11) {
                type = 2;
            }
        }
        return type;
    }

    private class BoardHolder extends RecyclerView.ViewHolder {

        private BoardImageView boardView;

        public BoardHolder(View itemView) {
            super(itemView);
            boardView = (BoardImageView) itemView.findViewById(R.id.item_stacks_board_view);
            LinearLayout.LayoutParams layoutParams = (LinearLayout.LayoutParams) boardView.getLayoutParams();
            // On a 1080 px wide screen the board is (int) 367.2 = 367 px wide and (int) 154.14 =
            // 154 px high.
            layoutParams.width = (int) (screenWidth * 0.34);//每个banner图片的宽
            layoutParams.height = (int) (layoutParams.width * 0.42);
        }

        public void bind(final StackItem item) {
            // The old bitmap is cleared first so that a recycled board does not show the previous
            // banner while the new one loads.
            boardView.setImageBitmap(null);
            boardView.setTag(item.getImageUrl());
            if (TextUtils.isEmpty(item.getImageUrl())) {
                boardView.setImageDefault(false);
            } else {
                boardView.setImageDefault(false);
                ImageLoader.getInstance().displayImage(item.getImageUrl(), boardView, displayOptions);
            }

            boardView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The target URL is handed to BoardHelper even when it is empty, but the click
                    // is logged only when the URL is non-empty.
                    BoardHelper.handleUrl(context, item.getTargetUrl());
                    if (!TextUtils.isEmpty(item.getTargetUrl())) {
                        LogService.getInstance().logWithDid(item.getId() + "", "2027", "");
                    }
                }
            });
        }
    }

    private class ClassifyHolder extends RecyclerView.ViewHolder {

        private ImageView iconView, tagView;
        private TextView titleView;

        public ClassifyHolder(View itemView) {
            super(itemView);
            iconView = (ImageView) itemView.findViewById(R.id.item_stacks_classify_iv);
            FrameLayout.LayoutParams layoutParams = (FrameLayout.LayoutParams) iconView.getLayoutParams();
            // On a 1080 px wide screen the icon is (int) 140.4 = 140 px wide and (int) 184.8 = 184
            // px high.
            layoutParams.width = (int) (screenWidth * 0.13);
            layoutParams.height = (int) (layoutParams.width * 1.32);

            tagView = (ImageView) itemView.findViewById(R.id.item_stacks_tag_iv);
            titleView = (TextView) itemView.findViewById(R.id.item_stacks_classify_tv);
        }

        public void bind(final StackItem item) {
            // Classify types 1 to 3 show their tag icon. Any other value clears and hides the tag,
            // so a recycled tile does not keep an earlier badge.
            switch (item.getClassifyType()) {
                case 1:
                    tagView.setImageResource(R.drawable.icon_classify_1);
                    tagView.setVisibility(View.VISIBLE);
                    break;
                case 2:
                    tagView.setImageResource(R.drawable.icon_classify_2);
                    tagView.setVisibility(View.VISIBLE);
                    break;
                case 3:
                    tagView.setImageResource(R.drawable.icon_classify_3);
                    tagView.setVisibility(View.VISIBLE);
                    break;
                default:
                    tagView.setImageBitmap(null);
                    tagView.setVisibility(View.GONE);
                    break;
            }
            titleView.setText(item.getTitle());

            // The tag is set before any load starts, because the listener uses it to find this
            // icon when the bitmap arrives.
            iconView.setTag(item.getImageUrl());
            if (TextUtils.isEmpty(item.getImageUrl())) {
                iconView.setImageBitmap(BookCoverCache.getDefaultCover());
            } else {
                Bitmap bitmap = BookCoverCache.getCached(item.getImageUrl());
                if (bitmap == null || bitmap.isRecycled()) {
                    iconView.setImageBitmap(BookCoverCache.getDefaultCover());
                    // The default cover is shown until the listener replaces it with the cover
                    // that BookCoverCache builds.
                    ImageLoader.getInstance().loadImage(item.getImageUrl(), imageLoadingListener);
                } else {
                    iconView.setImageBitmap(bitmap);
                }
            }

            itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    BoardHelper.handleUrl(context, item.getTargetUrl());
                    if (!TextUtils.isEmpty(item.getTargetUrl())) {
                        LogService.getInstance().logWithDid(item.getId() + "", "2027", "");
                    }
                }
            });
        }
    }

    private class SpacerHolder extends RecyclerView.ViewHolder {

        SpacerHolder(View itemView) {
            super(itemView);
        }
    }

    /**
     * Drops the context and empties the list; afterwards getItemCount returns 0.
     */
    public void release() {
        context = null;
        items.clear();
    }
}
