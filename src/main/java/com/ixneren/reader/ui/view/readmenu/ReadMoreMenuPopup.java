/*
 * Shows a "more" drop-down over the reader that lists actions for the current book and forwards
 * the chosen one to a ReadMenuListener. setBook must be called first, because it stores the
 * ShelfBook, builds the item list from the book's type and sizes the ListView to fit every row.
 * Each show overload then refreshes the bookmark row from the bookmarks on the current page, so
 * the row's title and selected state follow the page. A click dismisses the popup and hands the
 * action to ReadMenuWidget.hideMenu as a Runnable; the share action builds its ContentValues from
 * the same stored book.
 */
package com.ixneren.reader.ui.view.readmenu;

import android.content.ContentValues;
import android.content.Context;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.ixneren.dbservice.aidl.ShelfBook;
import com.ixneren.dbservice.entity.IBook;
import com.ixneren.reader.ui.adapter.BaseListAdapter;
import com.ixneren.reader.ui.util.LogService;
import com.ixneren.readerapi.common.CommentConstants;
import com.ixneren.readerapi.network.UrlManager;
import com.mianfeia.book.R;

import java.util.ArrayList;
import java.util.List;

import org.geometerplus.fbreader.fbreader.FBReaderApp;
import org.geometerplus.fbreader.formats.BasicChapterReader;
import org.geometerplus.fbreader.formats.IChapterReadBook;
import org.geometerplus.fbreader.library.Bookmark;
import org.geometerplus.zlibrary.core.application.ZLApplication;

public class ReadMoreMenuPopup extends ReadMenuBasePopupWindow implements
        AdapterView.OnItemClickListener {
    /**
     * Item type codes are stored in MenuItem.type and matched in onItemClick, so they only need to
     * differ from each other.
     */
    private static final int ITEM_DOWNLOAD = 2;
    private static final int ITEM_MARK = 3;
    private static final int ITEM_COMMENT = 4;
    private static final int ITEM_SHARE = 5;
    private ListView listView;
    private MoreMenuAdapter moreAdapter;
    private ReadMenuListener menuCallback;
    private ReadMenuWidget readMenu;
    private ShelfBook shelfBook;

    public ReadMoreMenuPopup(Context context, ReadMenuWidget readMenu, ReadMenuListener menuCallback) {
        super(context);
        this.readMenu = readMenu;
        this.menuCallback = menuCallback;
        this.setFocusable(true);
        this.setOutsideTouchable(true);

        setWidth(context.getResources().getDimensionPixelOffset(R.dimen.rv3_read_more_width));

        View content = LayoutInflater.from(context).inflate(R.layout.rv3_reader_setting_more_layout, null);
        setContentView(content);

        listView = (ListView) findView(R.id.rv_read_setting_more_listview);
        moreAdapter = new MoreMenuAdapter(context);

        listView.setAdapter(moreAdapter);
        listView.setOnItemClickListener(this);
    }


    @Override
    protected void applyPopupAnimation() {
        super.setAnimationStyle(R.style.top_right_popwin_ani_style);
    }

    /**
     * The list depends on the book: a Type_Txt book gets only the bookmark row, any other type
     * gets download, bookmark, chapter comment and share, and with no book the list is left empty.
     */
    private void buildMenuItems() {
        List<ReadMenuWidget.MenuItem> items = new ArrayList<>();
        if (null != shelfBook) {
            if (shelfBook.getBookType() == IBook.BookType.Type_Txt.ordinal()) {
                items.add(new ReadMenuWidget.MenuItem(ITEM_MARK, context.getString(R.string.txt_mark), R.drawable.rv3_btn_read_mark_selector));
            } else {
                items.add(new ReadMenuWidget.MenuItem(ITEM_DOWNLOAD, context.getString(R.string.txt_download), R.drawable.rv3_btn_read_down_selector));
                items.add(new ReadMenuWidget.MenuItem(ITEM_MARK, context.getString(R.string.txt_mark), R.drawable.rv3_btn_read_mark_selector));
                items.add(new ReadMenuWidget.MenuItem(ITEM_COMMENT, context.getString(R.string.comment_write_for_chapter), R.drawable.ic_comment));
                items.add(new ReadMenuWidget.MenuItem(ITEM_SHARE, context.getString(R.string.txt_share), R.drawable.icon_read_share));

            }
        }
        moreAdapter.setItems(items);
        // The ListView gets an exact height so the popup is as tall as its rows. Each row is
        // inflated and measured with unspecified specs, then the dividers between rows are added;
        // e.g. four rows of 48 px with a 1 px divider give 4*48 + 3*1 = 195 px.
        int listViewHeight = 0;
        for (int i = 0; i < moreAdapter.getCount(); i++) {
            // Passing null as convertView inflates a fresh row used only for measuring; it is not
            // kept.
            View listItem = moreAdapter.getView(i, null, listView);
            listItem.measure(0, 0);
            listViewHeight += listItem.getMeasuredHeight();
        }

        ViewGroup.LayoutParams params = listView.getLayoutParams();
        params.height = listViewHeight + listView.getDividerHeight() * (moreAdapter.getCount() - 1);
        listView.setLayoutParams(params);
    }

    /**
     * Rebuilds the items and the list height on every call, so call it again whenever the book
     * changes.
     */
    public void setBook(ShelfBook shelfBook) {
        this.shelfBook = shelfBook;
        this.buildMenuItems();
    }

    /**
     * Each show overload checks the current page before the window appears; a null or empty
     * bookmark list gives the plain mark title, otherwise the delete-mark title.
     */
    @Override
    public void showAsDropDown(View anchor, int xOff, int yOff) {
        List<Bookmark> bookmarkBook = ZLApplication.Instance().getCurrentView().getBookmarksInCurPage();
        moreAdapter.setBookmarkState(bookmarkBook != null && !bookmarkBook.isEmpty());
        super.showAsDropDown(anchor, xOff, yOff);
    }

    @Override
    public void showAtLocation(View parent, int gravity, int x, int y) {
        List<Bookmark> bookmarkBook = ZLApplication.Instance().getCurrentView().getBookmarksInCurPage();
        moreAdapter.setBookmarkState(bookmarkBook != null && !bookmarkBook.isEmpty());
        super.showAtLocation(parent, gravity, x, y);
    }

    @Override
    public void showAsDropDown(View anchor, int xOff, int yOff, int gravity) {
        List<Bookmark> bookmarkBook = ZLApplication.Instance().getCurrentView().getBookmarksInCurPage();
        moreAdapter.setBookmarkState(bookmarkBook != null && !bookmarkBook.isEmpty());
        super.showAsDropDown(anchor, xOff, yOff, gravity);
    }

    @Override
    public void onItemClick(AdapterView<?> adapterView, View view, int pos, long itemId) {
        // The popup is dismissed first, so it is gone before the main menu hides and the action is
        // handed on.
        dismiss();

        // The item is looked up by position and the switch works on its type code, not on the row
        // index, because the same index means different actions for Txt and other books.
        ReadMenuWidget.MenuItem item = moreAdapter.getItem(pos);
        switch (item.type) {
            case ITEM_DOWNLOAD://下载
                readMenu.hideMenu(new Runnable() {
                    @Override
                    public void run() {
                        menuCallback.onDownload();
                    }
                });
                break;
            case ITEM_MARK://书签
                readMenu.hideMenu(new Runnable() {
                    @Override
                    public void run() {
                        menuCallback.onBookmark();
                    }
                });
                break;
            case ITEM_COMMENT://章节评论
                readMenu.hideMenu(new Runnable() {
                    @Override
                    public void run() {

                        // The comment action only fires when the open book has a chapter being
                        // read; the cast assumes the model's book implements IChapterReadBook.
                        FBReaderApp fbReaderApp = (FBReaderApp) FBReaderApp.Instance();
                        if (fbReaderApp != null) {
                            BasicChapterReader reader = ((IChapterReadBook) fbReaderApp.Model.Book)
                                    .getReader();

                            if (reader != null && reader.getReadingChapter() != null) {
                                LogService.getInstance().logWithDid(shelfBook.getBookId(), "2004", "4-119");

                                menuCallback.onComment(CommentConstants.COMMENT_TYPE.CHAPTR_TYPE.value);
                            }
                        }
                    }
                });
                break;
            case ITEM_SHARE://分享
                readMenu.hideMenu(new Runnable() {
                    @Override
                    public void run() {
                        LogService.getInstance().logWithDid(shelfBook.getBookId(), "2100", "1-5");
                        // buildShareValues returns null when no book is set, and that null is
                        // passed on to onShare.
                        menuCallback.onShare(buildShareValues());
                    }
                });
                break;
            default:
                break;
        }
    }

    @Override
    public void release() {
        // After release the callback and adapter are null, so the popup must not be shown or
        // clicked again.
        super.release();
        this.menuCallback = null;

        if (moreAdapter != null) {
            moreAdapter.release();
            moreAdapter = null;
        }
    }

    /**
     * Adapter for the menu rows; setBookmarkState edits the bookmark item in place and then
     * refreshes the list.
     */
    class MoreMenuAdapter extends BaseListAdapter<ReadMenuWidget.MenuItem> {
        public MoreMenuAdapter(Context context) {
            super(context);
        }

        /**
         * Only items with type ITEM_MARK change; e.g. with bookmarks present the mark row gets
         * selected = true and the delete-mark title, and without them it goes back to the plain
         * mark title.
         */
        public void setBookmarkState(boolean hasBookmark) {
            for (ReadMenuWidget.MenuItem item : items) {
                if (item.type == ITEM_MARK) {
                    item.selected = hasBookmark;
                    if (hasBookmark) {
                        item.title = context.getString(R.string.txt_delete_mark);
                    } else {
                        item.title = context.getString(R.string.txt_mark);
                    }
                }
            }
            notifyDataSetChanged();
        }

        @Override
        public View getView(int index, View convertView, ViewGroup viewGroup) {
            // Rows are recycled through convertView, so every field below is set again on each
            // call.
            View babyView = convertView;
            if (babyView == null) {
                babyView = LayoutInflater.from(context).inflate(
                        R.layout.item_rv3_reader_setting_more_layout, null);
            }

            ReadMenuWidget.MenuItem item = getItem(index);
            ImageView icon = (ImageView) babyView
                    .findViewById(R.id.item_rv3_more_icon);
            icon.setImageResource(item.iconRes);

            TextView title = (TextView) babyView
                    .findViewById(R.id.item_rv3_more_title);
            title.setTextColor(Color.WHITE);
            title.setText(item.title);

            // Both branches are needed because a recycled row may still carry the selected state
            // of an earlier item; the flag lets the icon and title selectors show the bookmark
            // state.
            if (item.selected) {
                icon.setSelected(true);
                title.setSelected(true);
            } else {
                icon.setSelected(false);
                title.setSelected(false);
            }
            return babyView;
        }
    }

    /**
     * Packs the share fields under fixed keys; the title wraps the book name in 《》 marks, and the
     * target URL comes from UrlManager for the book id.
     */
    private ContentValues buildShareValues() {
        if (null != shelfBook) {
            ContentValues values = new ContentValues();
            //分享标题 | 《书名》
            values.put("share_title", "《" + shelfBook.getBookName() + "》");
            //分享简介 | 这是一本好书，很值得你读一读！
            values.put("share_desc", "这是一本好书，很值得你读一读！");
            //分享图片 | 书图
            values.put("share_contenturl", shelfBook.getBookImg());
            // Any image path not containing "http", an empty one included, is replaced with a
            // fixed icon URL.
            if (!shelfBook.getBookImg().contains("http")) {
                values.put("share_contenturl", "http://img.example/static/images/ico.png");
            }

            //分享跳转链接
            values.put("share_targeturl", UrlManager.getShareLandingUrl(shelfBook.getBookId()));
            values.put("share_bookId", shelfBook.getBookId());
            return values;
        } else {
            return null;
        }
    }
}
