/*
 * Turns a list of volumes into one flat list of rows for a chapter picker and binds each row.
 * refreshChapters rebuilds the row list and two chapter lists: every chapter, and the last
 * recentCount of them. getView uses one row layout for both kinds of row. It shows either the
 * volume header or the chapter row, colours the chapter title by read or cached status, marks the
 * current chapter and puts a dot on recent chapters. release empties and nulls both chapter lists,
 * so refreshChapters and getView must not run after it.
 */
package com.ixneren.reader.ui.view;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.ixneren.dbservice.entity.Chapter;
import com.ixneren.reader.ui.adapter.BaseListAdapter;
import com.ixneren.readerapi.entity.Volume;
import com.ixneren.readerapi.utils.ChapterFileCache;
import com.mianfeia.book.R;

import java.util.ArrayList;
import java.util.List;

/**
 * Rows in items are a mix of Volume headers and Chapter entries, and getView tells them apart with
 * instanceof.
 */
public class ChapterListAdapter extends BaseListAdapter<Object> {

    private Chapter currentChapter = null;
    private String currentChapterId = null;
    /**
     * When true, every chapter title is drawn dark and the cache lookup is skipped.
     */
    private boolean allRead = false;
    /**
     * Number of trailing chapters that get the point icon; zero or a negative value gives none.
     */
    private int recentCount = 0;
    private List<Chapter> allChapters = null;
    /**
     * Holds the last recentCount entries of allChapters, and stays empty unless there are more
     * chapters than recentCount.
     */
    private List<Chapter> recentChapters;
    private LinearLayout container;

    public ChapterListAdapter(Context context, List<Volume> vols, boolean allRead, int recentCount) {
        super(context);
        container = new LinearLayout(context);
        container.setOrientation(LinearLayout.VERTICAL);

        this.allRead = allRead;
        this.recentCount = recentCount;
        allChapters = new ArrayList<>();
        recentChapters = new ArrayList<>();
        refreshChapters(vols);
    }

    /**
     * A null vols leaves the rows and both lists as they were. Volume headers are added only when
     * there is more than one volume. For example, volumes of 3 and 2 chapters give 7 rows (V1, c,
     * c, c, V2, c, c), while a single volume gives just its chapters.
     */
    public void refreshChapters(List<Volume> vols) {
        if (vols != null) {
            items.clear();
            for (Volume volume : vols) {
                if (vols.size() > 1) {
                    items.add(volume);
                }

                List<Chapter> chapters = volume.getChapters();
                items.addAll(chapters);

            }

            // Same chapters in the same order as in items, without the headers, so the recent
            // range can be taken from the end.
            allChapters.clear();
            for (Volume vol : vols) {
                for (Chapter chapter : vol.getChapters()) {
                    allChapters.add(chapter);
                }
            }
            recentChapters.clear();
            // The comparison is strict. With 100 chapters and recentCount 5, chapters 95 to 99 are
            // marked; with exactly 5 chapters and recentCount 5, none are.
            if (allChapters.size() > recentCount && recentCount > 0) {
                // addAll copies the elements of this subList view into recentChapters, so clearing
                // allChapters later does not change them.
                List<Chapter> list = allChapters.subList(allChapters.size() - recentCount,
                        allChapters.size());
                recentChapters.addAll(list);
            }
        }

    }

    /**
     * Only stores the values and does not redraw. The chapter object drives the reading indicator,
     * and the id is the first argument of the cache lookup in getView.
     */
    public void setCurrentChapter(Chapter currentChapter, String chapterId) {
        this.currentChapter = currentChapter;
        this.currentChapterId = chapterId;
    }

    @Override
    public View getView(int position, View convertView, final ViewGroup parent) {
        ViewHolder holder = null;
        Object item = getItem(position);
        // A new row starts with the header, chapter row and point icon hidden. A reused row keeps
        // whatever its last bind set, which is why each branch below sets every visibility again.
        if (convertView == null ) {
            convertView = inflater.inflate(R.layout.checkchapter_item, null);
            holder = new ViewHolder();
            holder.volumeName = (TextView) convertView.findViewById(R.id.txt_volumename);
            holder.volumeLayout = (LinearLayout) convertView.findViewById(R.id.volumeLayout);
            holder.volumeLayout.setVisibility(View.GONE);

            holder.chapterLayout = (RelativeLayout) convertView.findViewById(R.id.chapter_root_view);
            holder.chapterLayout.setVisibility(View.GONE);
            holder.chapterTitle = (TextView) convertView
                    .findViewById(R.id.chapterlist_chaptertitle);
            holder.pointIcon = (ImageView) convertView.findViewById(R.id.iv_point);
            holder.pointIcon.setVisibility(View.GONE);
            holder.indicator = convertView.findViewById(R.id.v_reading_indicator);

            convertView.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }
        if ( item !=null ) {
            // Hidden first so a recycled row that showed a recent chapter doesn't keep its dot.
            holder.pointIcon.setVisibility(View.GONE);
            if (item instanceof Volume) { //卷
                final Volume volume = (Volume) item;
                holder.volumeName.setText(volume.getName());
                holder.volumeLayout.setVisibility(View.VISIBLE);
                holder.chapterLayout.setVisibility(View.GONE);
            } else if (item instanceof Chapter) { //章节
                Chapter chapter = (Chapter)item;
                holder.volumeLayout.setVisibility(View.GONE);
                holder.chapterLayout.setVisibility(View.VISIBLE);

                holder.chapterTitle.setText(chapter.getName());
                holder.indicator.setVisibility(View.GONE);

                // Dark text when the whole book is marked read. Otherwise the text is dark only if
                // ChapterFileCache reports the chapter stored, and light grey (0xffaaaaaa) if not.
                if (allRead) {
                    holder.chapterTitle.setTextColor(context.getResources().getColor(R.color.black_main));

                } else {
                    if (ChapterFileCache.hasChapter(currentChapterId, chapter.getId())) {
                        //如果本地缓存有, 显示深色
                        holder.chapterTitle.setTextColor(context.getResources().getColor(R.color.black_main));

                    } else {
                        holder.chapterTitle.setTextColor(0xffaaaaaa);
                    }
                }
                // With no current chapter the indicator stays hidden from the reset above;
                // otherwise it shows only on the row whose id equals the current chapter's id.
                if (currentChapter != null) {
                    if (chapter.getId().equals(currentChapter.getId())) {
                        // 选中当前章节
                        holder.indicator.setVisibility(View.VISIBLE);
                    } else {
                        holder.indicator.setVisibility(View.GONE);
                    }
                }


                // Membership is decided by Chapter.equals against the stored recent chapters.
                if (recentChapters.contains(chapter)) {
                    holder.pointIcon.setVisibility(View.VISIBLE);
                }
            }
        }
        return convertView;
    }

    /**
     * Calls the base release first, then clears and nulls the chapter lists and the current
     * selection.
     */
    @Override
    public void release() {
        super.release();
        allChapters.clear();
        allChapters = null;
        currentChapterId = null;
        currentChapter = null;

        recentChapters.clear();
        recentChapters = null;
    }

    class ViewHolder {
        private TextView volumeName;
        private ImageView icon,pointIcon;
        private LinearLayout volumeLayout;
        private RelativeLayout chapterLayout;
        private TextView chapterTitle;
        private View indicator;

    }
}
