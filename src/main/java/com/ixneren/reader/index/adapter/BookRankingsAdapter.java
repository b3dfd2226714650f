/*
 * Backs a ranking list in a RecyclerView, where each row comes from the class of the object at
 * that position in items: a book bean, a trailing FooterItem or an EmptyViewState. Callers add
 * pages with appendData, move the footer through its states with the setFooter methods, and
 * replace the whole list with a single empty-state row through showEmpty. Content rows take their
 * covers from ShelfCoverCache when a usable bitmap is cached. Otherwise they start an ImageLoader
 * request. The shared listener then finds the matching cover view by its URL tag inside the last
 * parent seen by onCreateViewHolder.
 */
package com.ixneren.reader.index.adapter;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.ixneren.reader.index.BoardHelper;
import com.ixneren.reader.index.entity.BookRankingsListBean;
import com.ixneren.reader.index.entity.EmptyViewState;
import com.ixneren.reader.index.entity.FooterItem;
import com.ixneren.reader.ui.ReaderNavigator;
import com.ixneren.reader.ui.util.LogService;
import com.ixneren.reader.ui.util.ToastUtil;
import com.ixneren.reader.ui.view.EmptyView;
import com.ixneren.reader.ui.view.EmptyView.EmptyViewListener;
import com.ixneren.reader.ui.view.EmptyView.EmptyViewType;
import com.ixneren.reader.util.ShelfCoverCache;
import com.ixneren.readerapi.entity.BookDetail;
import com.ixneren.readerapi.utils.DeviceUtils;
import com.mianfeia.book.R;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.FailReason;
import com.nostra13.universalimageloader.core.listener.ImageLoadingListener;

import java.util.ArrayList;
import java.util.List;

public class BookRankingsAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
    /**
     * getItemViewType returns this for a position out of range and for an object that is none of
     * the three row classes; onCreateViewHolder has no branch for it.
     */
    private static final int TYPE_INVALID = -1;
    private static final int TYPE_CONTENT = 0;
    private static final int TYPE_LOADING = 1;
    private static final int TYPE_EMPTY = 2;
    private Context context;
    /**
     * The cover listener searches this view by tag, so it does nothing until at least one holder
     * has been created.
     */
    private ViewGroup container;
    private LayoutInflater inflater;
    /**
     * Holds book beans, an EmptyViewState placed by showEmpty, and a FooterItem that appendData
     * keeps as the last element; clear, appendData and showEmpty change it only while holding its
     * lock.
     */
    private final List<Object> items;
    private EmptyViewListener emptyClickListener;

    private int coverWidth, coverHeight;

    private ImageLoadingListener imageLoadingListener = new ImageLoadingListener() {
        @Override
        public void onLoadingStarted(String imageUri, View view) {
        }

        @Override
        public void onLoadingFailed(String imageUri, View view, FailReason failReason) {
        }

        @Override
        public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage) {
            // Skips callbacks that arrive before any parent is known, that have no URI, or whose
            // bitmap is missing or already recycled.
            if (container != null && !TextUtils.isEmpty(imageUri)
                    && loadedImage != null && !loadedImage.isRecycled()) {
                Bitmap bmCover = ShelfCoverCache.buildCover(imageUri, loadedImage);
                // bind tags every cover with its current URL, so a recycled row that now shows
                // another book no longer matches and keeps its own image.
                final View coverView = container.findViewWithTag(imageUri);
                if (coverView != null && coverView instanceof ImageView) {
                    ((ImageView) coverView).setImageBitmap(bmCover);
                }
            }
        }

        @Override
        public void onLoadingCancelled(String imageUri, View view) {
        }
    };

    public BookRankingsAdapter(Context context) {
        this.context = context;
        inflater = LayoutInflater.from(context);
        items = new ArrayList<Object>();

        // On a 1080 px wide screen the width is (int) 176.04 = 176 and the height is (int) 246.4 =
        // 246; every ContentHolder applies these sizes once.
        coverWidth = (int) (DeviceUtils.getScreenSize().first * 0.163f);
        coverHeight = (int) (coverWidth * 1.4);
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // This is overwritten on every call, so the image listener always searches the parent of
        // the most recently created holder.
        this.container = parent;
        RecyclerView.ViewHolder viewHolder = null;
        if (viewType == TYPE_LOADING) {
            viewHolder = new LoadMoreHolder(inflater.inflate(R.layout.item_loading_more_layout, parent, false));
        }
        if (viewType == TYPE_CONTENT) {
            viewHolder = new ContentHolder(inflater.inflate(R.layout.item_rankings_content_layout, parent, false));
        }
        if (viewType == TYPE_EMPTY) {
            viewHolder = new NoResultHolder(inflater.inflate(R.layout.item_no_result_rankings_layout, parent, false));
        }
        return viewHolder;
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        // A holder is bound only when both its class and the item's class match; any other pairing
        // leaves the view showing its earlier content.
        Object item = items.get(position);
        if (holder instanceof LoadMoreHolder && item instanceof FooterItem)
            ((LoadMoreHolder) holder).bindFooter((FooterItem) item);
        else if (holder instanceof ContentHolder && item instanceof BookRankingsListBean.DataBean.DataListBean)
            ((ContentHolder) holder).bind((BookRankingsListBean.DataBean.DataListBean) item);
        else if (holder instanceof NoResultHolder && item instanceof EmptyViewState)
            ((NoResultHolder) holder).bindEmptyState((EmptyViewState) item);
    }

    @Override
    public int getItemViewType(int position) {
        int type = TYPE_INVALID;
        // The bounds check lets out-of-range positions fall through to TYPE_INVALID instead of
        // throwing from items.get.
        if (position >= 0 && position < getItemCount()) {
            Object item = items.get(position);
            if (item instanceof BookRankingsListBean.DataBean.DataListBean) {
                type = TYPE_CONTENT;
            } else if (item instanceof FooterItem) {
                type = TYPE_LOADING;
            } else if (item instanceof EmptyViewState) {
                type = TYPE_EMPTY;
            }
        }
        return type;
    }

    @Override
    public int getItemCount() {
        return items.size();
    }

    public void clear() {
        synchronized (items) {
            items.clear();
            notifyDataSetChanged();
        }
    }

    /**
     * Keeps the footer as the last row. Example: [A, B, footer] plus [C, D] becomes [A, B, C, D,
     * footer], and the footer is handed D through addItem(0, D).
     */
    public void appendData(List<BookRankingsListBean.DataBean.DataListBean> list) {
        synchronized (items) {
            FooterItem footer = null;
            // The trailing footer is taken out first so that the new rows are inserted before it
            // rather than after it.
            if (getItemCount() > 0) {
                Object lastItem = items.get(getItemCount() - 1);
                if (lastItem instanceof FooterItem) {
                    footer = (FooterItem) lastItem;
                    items.remove(lastItem);
                }
            }
            items.addAll(list);
            // If both the current rows and the new list are empty, nothing is added and no footer
            // is created. With [A, footer] and an empty list, the footer returns and is handed A
            // again.
            Object newLastItem = getItemCount() > 0 ? items.get(getItemCount() - 1) : null;
            if (newLastItem != null && !(newLastItem instanceof FooterItem)) {
                if (footer != null) {
                    footer.addItem(0, newLastItem);
                } else {
                    footer = new FooterItem(0, newLastItem);
                }
                items.add(footer);
            }
            notifyDataSetChanged();
        }
    }

    /**
     * This replaces the footer as well, so the footer queries and setters below do nothing, or
     * return false or null, until appendData adds rows again.
     */
    public void showEmpty(final EmptyViewType type) {
        synchronized (items) {
            items.clear();
            items.add(new EmptyViewState(type));
            notifyDataSetChanged();
        }
    }

    /**
     * Only the last element is checked, and only the NO_DATA and NO_NET types count; an
     * EmptyViewState of any other type returns false.
     */
    public boolean isShowingEmpty() {
        int count = getItemCount();
        if (count > 0) {
            Object last = items.get(count - 1);
            if (last instanceof EmptyViewState) {
                return ((EmptyViewState) last).getType() == EmptyViewType.NO_DATA
                        || ((EmptyViewState) last).getType() == EmptyViewType.NO_NET;
            }
        }
        return false;
    }

    /**
     * 判断列表页尾是否已经隐藏或者加载失败
     */
    public boolean isFooterHiddenOrFailed() {
        // Uses the state codes listed above bindFooter: 0 is hidden and 2 is failed.
        int count = getItemCount();
        if (count > 0) {
            Object last = items.get(count - 1);
            if (last instanceof FooterItem) {
                return ((FooterItem) last).state == 0
                        || ((FooterItem) last).state == 2;
            }
        }
        return false;
    }

    public boolean isFooterLoading() {
        int count = getItemCount();
        if (count > 0) {
            Object last = items.get(count - 1);
            if (last instanceof FooterItem) {
                return ((FooterItem) last).state == 1;
            }
        }
        return false;
    }

    /**
     * As with the two setters that follow, this is a silent no-op unless the last row is a
     * FooterItem; notifyItemChanged rebinds only that row.
     */
    public void setFooterLoading() {
        int count = getItemCount();
        if (count > 0) {
            Object last = items.get(count - 1);
            if (last instanceof FooterItem) {
                ((FooterItem) last).state = 1;
                notifyItemChanged(count - 1);
            }
        }
    }

    public void setFooterLoadFailed() {
        int count = getItemCount();
        if (count > 0) {
            Object last = items.get(count - 1);
            if (last instanceof FooterItem) {
                ((FooterItem) last).state = 2;
                notifyItemChanged(count - 1);
            }
        }
    }

    public void setFooterAllShown() {
        int count = getItemCount();
        if (count > 0) {
            Object last = items.get(count - 1);
            if (last instanceof FooterItem) {
                ((FooterItem) last).state = 3;
                notifyItemChanged(count - 1);
            }
        }
    }

    /**
     * Returns null when the list is empty or does not end with a footer.
     */
    public Object getLastFooterData() {
        int count = getItemCount();
        if (count > 0) {
            Object last = items.get(count - 1);
            if (last instanceof FooterItem) {
                return ((FooterItem) last).getData();
            }
        }
        return null;
    }

    public void setEmptyClickListener(EmptyViewListener listener) {
        this.emptyClickListener = listener;
    }

    public final class ContentHolder extends RecyclerView.ViewHolder {
        ImageView coverView;
        TextView titleView, authorView, wordsView, typeView, summaryView, rankingText;
        ImageView rankingIcon;

        public ContentHolder(View itemView) {
            super(itemView);
            coverView = (ImageView) itemView.findViewById(R.id.search_result_cover_view);
            titleView = (TextView) itemView.findViewById(R.id.search_result_title_view);
            rankingIcon = (ImageView) itemView.findViewById(R.id.iv_search_result_ranking_view);
            rankingText = (TextView) itemView.findViewById(R.id.tv_search_result_ranking_view);
            summaryView = (TextView) itemView.findViewById(R.id.search_result_summary_view);
            wordsView = (TextView) itemView.findViewById(R.id.search_result_words_view);
            typeView = (TextView) itemView.findViewById(R.id.search_result_type_view);
            authorView = (TextView) itemView.findViewById(R.id.search_result_author_view);

            // The cast requires the cover's layout parameters to be LinearLayout.LayoutParams,
            // which means its parent in item_rankings_content_layout must be a LinearLayout.
            LinearLayout.LayoutParams layoutParams = (LinearLayout.LayoutParams) coverView.getLayoutParams();
            layoutParams.width = coverWidth;
            layoutParams.height = coverHeight;
            coverView.setLayoutParams(layoutParams);
        }

        public void bind(final BookRankingsListBean.DataBean.DataListBean item) {
            // A missing or recycled cached bitmap shows the default cover while the real one
            // loads.
            Bitmap bitmap = ShelfCoverCache.getCached(item.getCover());
            if (bitmap == null || bitmap.isRecycled()) {
                // The tag is set before the load starts, because the listener uses it to find this
                // view when the bitmap arrives.
                coverView.setTag(item.getCover());
                coverView.setImageBitmap(ShelfCoverCache.getDefaultCover());
                if (!TextUtils.isEmpty(item.getCover())) {
                    // With an empty cover URL no request is made and the default cover stays.
                    ImageLoader.getInstance().loadImage(item.getCover(), imageLoadingListener);
                }
            } else {
                coverView.setTag(item.getCover());
                coverView.setImageBitmap(bitmap);
            }
            titleView.setText(item.getNewBookName());
            authorView.setText(item.getAuthorName());

            wordsView.setText(item.getWordCount());
            wordsView.setBackgroundDrawable(BoardHelper.createDefaultBorder());

            typeView.setText(item.getCategoryName());
            int tagColor;
            // A missing color, or one without a leading #, falls back to #ffffff; for example
            // "red" is never parsed. A value such as "#zz" reaches parseColor, throws, and also
            // falls back. Surrounding spaces are trimmed before parsing.
            if (TextUtils.isEmpty(item.getCategoryColor()) || !item.getCategoryColor().startsWith("#")) {
                tagColor = Color.parseColor("#ffffff");
            } else {
                try {
                    tagColor = Color.parseColor(item.getCategoryColor().trim());
                } catch (IllegalArgumentException e) {
                    tagColor = Color.parseColor("#ffffff");
                }
            }
            typeView.setTextColor(tagColor);
            typeView.setBackgroundDrawable(BoardHelper.createRoundedBorder(tagColor));

            summaryView.setText(item.getIntro());

            // Both badges are hidden first because holders are reused; only the branch for this
            // position shows one again.
            rankingIcon.setVisibility(View.GONE);
            rankingText.setVisibility(View.GONE);
            // Uses the row's layout position. Rows 0 to 2 get medal icons, and row 3 shows the
            // text "4".
            switch (getLayoutPosition()) {
                case 0:
                    rankingIcon.setVisibility(View.VISIBLE);
                    rankingIcon.setImageResource(R.drawable.icon_book_rankings_first);
                    break;
                case 1:
                    rankingIcon.setVisibility(View.VISIBLE);
                    rankingIcon.setImageResource(R.drawable.icon_book_rankings_second);
                    break;
                case 2:
                    rankingIcon.setVisibility(View.VISIBLE);
                    rankingIcon.setImageResource(R.drawable.icon_book_rankings_third);
                    break;
                default:
                    rankingText.setVisibility(View.VISIBLE);
                    rankingText.setText(String.valueOf(getLayoutPosition() + 1));
                    break;
            }

            itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Offline clicks only show a toast; nothing is opened and nothing is logged.
                    if (!DeviceUtils.isOnline()) {
                        ToastUtil.showToast(R.string.txt_network_exception);
                        return;
                    }
                    //打开书城详情页
                    BookDetail detail = new BookDetail();
                    // The BookDetail fields carry the ranking values in other slots: publisher
                    // holds the author, title the book id, summary the cover URL, author the book
                    // name, isbn the intro, status the parsed tag color and coverUrl the word
                    // count.
                    detail.setPublisher(item.getAuthorName());
                    detail.setTitle(item.getBookid());//用bookId传值
                    detail.setSummary(item.getCover());
                    detail.setAuthor(item.getNewBookName());
                    detail.setIsbn(item.getIntro());
                    detail.setCategory(item.getCategoryName());
                    int tagColor;
                    if (TextUtils.isEmpty(item.getCategoryColor()) || !item.getCategoryColor().startsWith("#")) {
                        tagColor = Color.parseColor("#ffffff");
                    } else {
                        try {
                            tagColor = Color.parseColor(item.getCategoryColor().trim());
                        } catch (IllegalArgumentException e) {
                            tagColor = Color.parseColor("#ffffff");
                        }
                    }
                    detail.setStatus(tagColor);
                    detail.setCoverUrl(item.getWordCount());
                    ReaderNavigator.openBookDetailInfo(context, detail);
                    // Logging happens after navigation has been requested, with the book id and
                    // name.
                    LogService.getInstance().logWithMsg(item.getBookid(), "2410", "1-1", item.getNewBookName());
                }
            });
        }
    }

    public final class LoadMoreHolder extends RecyclerView.ViewHolder {
        TextView hintView;
        ProgressBar progressBar;

        public LoadMoreHolder(View itemView) {
            super(itemView);
            hintView = (TextView) itemView.findViewById(R.id.item_load_more_view);
            progressBar = (ProgressBar) itemView.findViewById(R.id.item_load_more_pg);
        }

        // 页尾状态：0 隐藏，1 加载中，2 加载失败，3 已全部显示
        void bindFooter(FooterItem item) {
            // State 1 and any value not matched here fall through to the final branch, which shows
            // the loading hint and spinner on a #ffffff background.
            if (item.state == 0) {
                itemView.setVisibility(View.GONE);
            } else if (item.state == 2) {
                itemView.setVisibility(View.VISIBLE);
                itemView.setBackgroundColor(Color.TRANSPARENT);
                hintView.setText(R.string.txt_load_fail);
                progressBar.setVisibility(View.GONE);
            } else if (item.state == 3) {
                itemView.setVisibility(View.VISIBLE);
                itemView.setBackgroundColor(Color.TRANSPARENT);
                hintView.setText(R.string.txt_all_shown);
                progressBar.setVisibility(View.GONE);
            } else {
                itemView.setVisibility(View.VISIBLE);
                itemView.setBackgroundColor(Color.parseColor("#ffffff"));
                hintView.setText(R.string.txt_loading);
                progressBar.setVisibility(View.VISIBLE);
            }
        }
    }

    public final class NoResultHolder extends RecyclerView.ViewHolder {
        EmptyView emptyView;

        public NoResultHolder(View itemView) {
            super(itemView);
            // The root of item_no_result_rankings_layout must itself be an EmptyView, or this cast
            // throws.
            emptyView = (EmptyView) itemView;
        }

        void bindEmptyState(EmptyViewState emptyViewState) {
            // Types other than NO_DATA and NO_NET hide the empty view.
            if (emptyViewState.getType() == EmptyViewType.NO_DATA) {
                emptyView.showState(EmptyViewType.NO_DATA, -1, context.getString(R.string.txt_board_no_data), "");
            } else if (emptyViewState.getType() == EmptyViewType.NO_NET) {
                emptyView.show(EmptyViewType.NO_NET);
            } else {
                emptyView.setVisibility(View.GONE);
            }
            // The adapter's emptyClickListener is read at click time, so a listener set after
            // binding still receives the click.
            emptyView.setOnClickListener(new EmptyViewListener() {
                @Override
                public void onEmptyViewClick(EmptyViewType type) {
                    if (emptyClickListener != null) {
                        emptyClickListener.onEmptyViewClick(type);
                    }
                }
            });
        }
    }
}
