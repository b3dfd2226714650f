/*
 * Builds a row of equal-width tab buttons from a list of BottomMenuItem, keeps one of them in the
 * selected state and reports selections to an OnBottomItemClickListener. setBottomItem creates one
 * TextView per item, with a colour list and an icon selector that both switch on the selected
 * state, and it sets the item itself as the view's tag. Clicks and setCheckIndex then walk the
 * children by index against the same list, so the list and the children must stay aligned.
 * BottomMenu supplies the item sets, chosen by a code string. Repeated fast taps on the bookshelf
 * tab open AppInfoActivity instead of selecting it.
 */
package com.ixneren.reader.ui.view.widget;

import android.content.Context;
import android.content.Intent;
import android.content.res.ColorStateList;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.StateListDrawable;
import android.support.annotation.Nullable;
import android.support.v4.content.ContextCompat;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.ixneren.reader.index.fragment.FragmentTabIndex;
import com.ixneren.reader.ui.AppInfoActivity;
import com.ixneren.reader.ui.util.GlobalApp;
import com.ixneren.readerapi.utils.DeviceUtils;
import com.mianfeia.book.R;

import java.util.ArrayList;
import java.util.List;

public class BottomMenuView extends LinearLayout {
    /**
     * Tab last passed to setCheckIndex(FragmentTabIndex). It stays null until that call, and
     * refreshCheckedState re-applies it.
     */
    private FragmentTabIndex checkedTab;
    /**
     * Items passed to setBottomItem. Child view i was built from items.get(i), which is what lets
     * the click handler and setCheckIndex read items by the child's index.
     */
    private List<BottomMenuItem> items;
    private OnBottomItemClickListener itemClickListener;

    /**
     * Time of the previous bookshelf tap in milliseconds. A value of 0 makes the next tap count as
     * the start of a new run.
     */
    private long lastClickTime = 0;
    /**
     * Number of bookshelf taps that each came within 800 ms of the one before. Reaching 8 opens
     * AppInfoActivity.
     */
    private int clickCount = 0;

    public BottomMenuView(Context context) {
        super(context);
    }

    public BottomMenuView(Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);
    }

    public BottomMenuView(Context context, @Nullable AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }


    public void setBottomItemOnClickListener(OnBottomItemClickListener itemClickListener) {
        this.itemClickListener = itemClickListener;
    }

    /**
     * Replaces all children with one TextView per item, in list order, and keeps the list by
     * reference for later index lookups. Nothing is selected afterwards, so a setCheckIndex call
     * is needed to mark a tab. An empty list leaves the bar empty.
     */
    public void setBottomItem(List<BottomMenuItem> items) {

        this.items = items;
        removeAllViews();

        for (int i = 0; i < items.size(); i++) {
            TextView itemView = new TextView(getContext());
            // Width 0 with weight 1 splits the bar equally, so four items each take a quarter of
            // the width.
            itemView.setLayoutParams(new LayoutParams(0, LayoutParams.WRAP_CONTENT, 1));
            itemView.setGravity(Gravity.CENTER);
            itemView.setText(items.get(i).getTitle());
            // The selected colour goes first and the normal colour second, matching
            // createTextColorList's parameter order.
            ColorStateList colorStateList = createTextColorList(items.get(i).getTextColorSelected(), items.get(i).getTextColorNormal());
            itemView.setTextSize(items.get(i).getTextSize());
            itemView.setTextColor(colorStateList);
            itemView.setBackgroundDrawable(null);
            // iconPressed becomes the selected-state image, not just the pressed one, because
            // createIconSelector keys on state_selected.
            Drawable pressed = ContextCompat.getDrawable(getContext(), items.get(i).getIconPressed());
            Drawable normal = ContextCompat.getDrawable(getContext(), items.get(i).getIconNormal());
            // The icon sits above the text, 4 dp from it, and swaps with the selected state just
            // as the text colour does.
            itemView.setCompoundDrawablesWithIntrinsicBounds(null, createIconSelector(pressed, normal), null, null);
            itemView.setCompoundDrawablePadding(DeviceUtils.dpToPx(4));
            // The item itself is the tag, so ItemClickListener finds the tapped child by comparing
            // tag references.
            itemView.setTag(items.get(i));
            // Each child gets its own listener instance, but all of them read and write the bar's
            // shared tap-counter fields.
            itemView.setOnClickListener(new ItemClickListener());

            addView(itemView);
        }


    }

    /**
     * Marks only the child at itemIndex as selected. Unlike the FragmentTabIndex overload, it
     * clears no other child, records no checkedTab and does not notify the listener.
     */
    public void setCheckIndex(int itemIndex) {
        TextView child = (TextView) getChildAt(itemIndex);
        child.setSelected(true);
    }

    /**
     * Selects each child whose item's tabIndex equals tabIndex, deselects the rest, and calls the
     * listener for every match, so a programmatic selection triggers the same callback as a tap.
     * If no item matches, all children end up unselected.
     */
    public void setCheckIndex(FragmentTabIndex tabIndex) {
        this.checkedTab = tabIndex;
        for (int i = 0; i < getChildCount(); i++) {
            TextView itemView = (TextView) getChildAt(i);
            // Reference comparison. A null tabIndex matches items built without one, such as those
            // from the five- or six-argument constructors.
            if (tabIndex == items.get(i).getTabIndex()) {
                itemView.setSelected(true);
                if (itemClickListener != null) {
                    itemClickListener.onItemClick(i, items.get(i));
                }

            } else {
                itemView.setSelected(false);
            }
        }
    }

    /**
     * Re-applies checkedTab and so calls the listener again for the matching item. Before any
     * setCheckIndex(FragmentTabIndex) call, checkedTab is null and only items without a tabIndex
     * get selected.
     */
    public void refreshCheckedState() {
        setCheckIndex(checkedTab);
    }


    /**
     * Handles taps for every child in one pass over the children: the tapped child is selected and
     * reported, and every other child is deselected.
     */
    public class ItemClickListener implements OnClickListener {


        @Override
        public void onClick(View v) {
            for (int i = 0; i < getChildCount(); i++) {
                TextView child = (TextView) getChildAt(i);
                // Tags are compared by reference, so the match is the child built from the same
                // BottomMenuItem object.
                if (v.getTag() == child.getTag()) {
                    if (items.get(i).getTabIndex() == FragmentTabIndex.BOOKSHELF) {
                        // 连续快速点击书架8次打开应用信息页
                        long currClickTime = System.currentTimeMillis();
                        // Counts a run of fast taps: each tap within 800 ms of the previous one
                        // adds 1, and a slower tap restarts the count at 0. The first tap of a run
                        // sets 0, so eight more fast taps, nine in all, are needed; taps at 0,
                        // 500, 1000 … 4000 ms give counts 0 through 8.
                        if (currClickTime - lastClickTime <= 800)
                            clickCount += 1;
                        else
                            clickCount = 0;
                        lastClickTime = currClickTime;

                        // On the eighth counted tap the activity opens instead of a selection. The
                        // bookshelf child keeps its previous selected state and the listener is
                        // not called, although other children are still deselected.
                        if (clickCount == 8) {


                            Intent intent = new Intent(getContext(), AppInfoActivity.class);
                            getContext().startActivity(intent);
                            // Both counters reset, and lastClickTime 0 makes the next tap start a
                            // new run at 0.
                            clickCount = 0;
                            lastClickTime = 0;
                        } else {
                            child.setSelected(true);
                            if (itemClickListener != null) {
                                itemClickListener.onItemClick(i, items.get(i));
                            }
                        }
                    } else {
                        child.setSelected(true);
                        if (itemClickListener != null) {
                            itemClickListener.onItemClick(i, items.get(i));
                        }
                    }

                } else {
                    child.setSelected(false);
                }

            }
        }
    }


    /**
     * Receives the child index and its item, both from taps and from
     * setCheckIndex(FragmentTabIndex).
     */
    public interface OnBottomItemClickListener {
        public void onItemClick(int index, BottomMenuItem item);

    }

    public interface OnTextSelectedListener {
        void onTextSelected(String text);
    }


    /**
     * 创建文本选择器的selector
     *
     * @param checked 选中颜色
     * @param normal  常态颜色
     * @return ColorStateList
     */
    private ColorStateList createTextColorList(int checked, int normal) {
        // ColorStateList returns the colour of the first state set that matches, so selected views
        // get checked and all other views get normal.
        int[] colors = new int[]{checked, normal};
        int[][] states = new int[2][];

        // 选中状态
        states[0] = new int[]{android.R.attr.state_selected};

        // 默认状态
        states[1] = new int[]{-android.R.attr.state_selected};
        ColorStateList colorList = new ColorStateList(states, colors);


        return colorList;
    }

    /**
     * 创建图片选择器的selector
     *
     * @param checked 选中图片
     * @param normal  常态图片
     * @return Drawable
     */
    private StateListDrawable createIconSelector(Drawable checked, Drawable normal) {
        // Initialize the StateListDrawable
        StateListDrawable stateListDrawable = new StateListDrawable();

        // Same two-state scheme as the text colours: the selected state shows checked and the
        // not-selected state shows normal.
        stateListDrawable.addState(new int[]{android.R.attr.state_selected}, checked);
        stateListDrawable.addState(new int[]{-android.R.attr.state_selected}, normal);


        return stateListDrawable;
    }


    /**
     * Tab sets for the bar, each keyed by a code string. Both sets hold the same four tabs in the
     * same order and differ only in icons and colours.
     */
    public enum BottomMenu {
        CONVEN("0") {
            @Override
            public ArrayList<BottomMenuItem> getButtomItem() {
                // Builds a new list on every call. Titles and the selected colour come from the
                // resources of GlobalApp.getInstance().
                ArrayList<BottomMenuItem> items = new ArrayList<BottomMenuItem>();

                // Text size 9 is stored as given and later handed to TextView.setTextSize, which
                // reads it in scaled pixels.
                items.add(new BottomMenuItem(GlobalApp.getInstance().getResources().getString(R.string.txt_shelf), R.drawable.tab_icon_bookshelf_nor, R.drawable.tab_icon_bookshelf_press, Color.parseColor("#8e9098"), GlobalApp.getInstance().getResources().getColor(R.color.mfszs), 9, FragmentTabIndex.BOOKSHELF));
                items.add(new BottomMenuItem(GlobalApp.getInstance().getResources().getString(R.string.txt_competitive), R.drawable.tab_icon_competitive_nor, R.drawable.tab_icon_competitive_press, Color.parseColor("#8e9098"), GlobalApp.getInstance().getResources().getColor(R.color.mfszs), 9, FragmentTabIndex.BOUTIQUE));
                items.add(new BottomMenuItem(GlobalApp.getInstance().getResources().getString(R.string.txt_ranking), R.drawable.tab_icon_store_nor, R.drawable.tab_icon_store_press, Color.parseColor("#8e9098"), GlobalApp.getInstance().getResources().getColor(R.color.mfszs), 9, FragmentTabIndex.BOOK_STACKS));
                items.add(new BottomMenuItem(GlobalApp.getInstance().getResources().getString(R.string.txt_book_ranking), R.drawable.tab_icon_book_rankings_normal, R.drawable.tab_icon_book_rankings_press, Color.parseColor("#8e9098"), GlobalApp.getInstance().getResources().getColor(R.color.mfszs), 9, FragmentTabIndex.MAKE_MONEY));
                return items;
            }
        },
        NEWYEAR2019("1") {
            @Override
            public ArrayList<BottomMenuItem> getButtomItem() {
                // Same tabs as CONVEN with their own icons. Both text colours are fixed here
                // rather than read from resources.
                ArrayList<BottomMenuItem> items = new ArrayList<BottomMenuItem>();
                items.add(new BottomMenuItem(GlobalApp.getInstance().getResources().getString(R.string.txt_shelf), R.drawable.tab_icon_bookshelf_nor_newyear, R.drawable.tab_icon_bookshelf_press_newyear, Color.parseColor("#999999"), Color.parseColor("#333333"), 9, FragmentTabIndex.BOOKSHELF));
                items.add(new BottomMenuItem(GlobalApp.getInstance().getResources().getString(R.string.txt_competitive), R.drawable.tab_icon_competitive_nor_newyear, R.drawable.tab_icon_competitive_press_newyear, Color.parseColor("#999999"), Color.parseColor("#333333"), 9, FragmentTabIndex.BOUTIQUE));
                items.add(new BottomMenuItem(GlobalApp.getInstance().getResources().getString(R.string.txt_ranking), R.drawable.tab_icon_store_nor_newyear, R.drawable.tab_icon_store_press_newyear, Color.parseColor("#999999"), Color.parseColor("#333333"), 9, FragmentTabIndex.BOOK_STACKS));
                items.add(new BottomMenuItem(GlobalApp.getInstance().getResources().getString(R.string.txt_book_ranking), R.drawable.tab_icon_book_rankings_normal_newyear, R.drawable.tab_icon_book_rankings_press_newyear, Color.parseColor("#999999"), Color.parseColor("#333333"), 9, FragmentTabIndex.MAKE_MONEY));
                return items;
            }


        };

        /**
         * Code string that getCurrentButtom compares against.
         */
        String festivalActivities;

        BottomMenu(String festivalActivities) {
            this.festivalActivities = festivalActivities;
        }

        public abstract ArrayList<BottomMenuItem> getButtomItem();

        /**
         * Returns the constant whose code equals festivalActivities. TextUtils.equals treats two
         * nulls as equal, but no constant has a null code, so null or any unknown code falls back
         * to CONVEN.
         */
        public static BottomMenu getCurrentButtom(String festivalActivities) {
            BottomMenu[] menus = values();
            for (BottomMenu menu : menus) {
                if (TextUtils.equals(menu.festivalActivities, festivalActivities))
                    return menu;
            }

            return BottomMenu.CONVEN;
        }
    }


    /**
     * Holder for one tab: its title, icon resource ids for the normal and selected states, the two
     * text colours, its text size and the tab it stands for.
     */
    public static class BottomMenuItem {
        private String title;
        private int iconNormal;
        private int iconPressed;
        private int textColorNormal;
        private int textColorSelected;
        private int textSize;
        private FragmentTabIndex tabIndex;

        public BottomMenuItem(String title, int iconNormal, int iconPressed, int textColorNormal, int textColorSelected) {
            this.title = title;
            this.iconNormal = iconNormal;
            this.iconPressed = iconPressed;
            this.textColorNormal = textColorNormal;
            this.textColorSelected = textColorSelected;
            // This constructor stores the dpToPx(9) result, while the other two store textSize
            // unchanged. tabIndex stays null in this constructor and the next.
            this.textSize = DeviceUtils.dpToPx(9);
        }

        public BottomMenuItem(String title, int iconNormal, int iconPressed, int textColorNormal, int textColorSelected, int textSize) {
            this.title = title;
            this.iconNormal = iconNormal;
            this.iconPressed = iconPressed;
            this.textColorNormal = textColorNormal;
            this.textColorSelected = textColorSelected;
            this.textSize = textSize;
        }

        public BottomMenuItem(String title, int iconNormal, int iconPressed, int textColorNormal, int textColorSelected, int textSize, FragmentTabIndex tabIndex) {
            this.title = title;
            this.iconNormal = iconNormal;
            this.iconPressed = iconPressed;
            this.textColorNormal = textColorNormal;
            this.textColorSelected = textColorSelected;
            this.textSize = textSize;
            this.tabIndex = tabIndex;
        }

        public String getTitle() {
            return title;
        }

        public void setTitle(String title) {
            this.title = title;
        }

        public int getIconNormal() {
            return iconNormal;
        }

        public void setIconNormal(int iconNormal) {
            this.iconNormal = iconNormal;
        }

        public int getIconPressed() {
            return iconPressed;
        }

        public void setIconPressed(int iconPressed) {
            this.iconPressed = iconPressed;
        }

        public int getTextColorNormal() {
            return textColorNormal;
        }

        public void setTextColorNormal(int textColorNormal) {
            this.textColorNormal = textColorNormal;
        }

        public int getTextColorSelected() {
            return textColorSelected;
        }

        public void setTextColorSelected(int textColorSelected) {
            this.textColorSelected = textColorSelected;
        }

        public int getTextSize() {
            return textSize;
        }

        public void setTextSize(int textSize) {
            this.textSize = textSize;
        }

        public FragmentTabIndex getTabIndex() {
            return tabIndex;
        }

        public void setTabIndex(FragmentTabIndex tabIndex) {
            this.tabIndex = tabIndex;
        }
    }


}
