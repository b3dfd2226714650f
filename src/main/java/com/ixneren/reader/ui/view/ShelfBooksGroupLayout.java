/*
 * Shows one bookshelf group as an overlay: a dimmed background plus a panel with an editable group
 * name, a select-all button and a three-column grid of the group's books. show copies and sorts
 * the group's books into the adapter and plays the enter animations. hide plays the exit
 * animations, and when the panel's exit animation ends the whole view is hidden and the group
 * dropped. The shared flags selectMode and inEditMode steer the click, focus and touch handlers.
 * Together they decide whether a tap commits the name, asks the listener to handle editing, or
 * closes the overlay. The group whose id matches the recommend cache key cannot be selected or
 * renamed, and it gets an extra AddShelfData entry.
 */
package com.ixneren.reader.ui.view;

import android.content.Context;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.ixneren.dbservice.aidl.ShelfBook;
import com.ixneren.dbservice.aidl.ShelfBookGroup;
import com.ixneren.dbservice.entity.AddShelfData;
import com.ixneren.dbservice.entity.IBook;
import com.ixneren.reader.ui.util.BookShelfManager;
import com.ixneren.reader.ui.util.GlobalApp;
import com.ixneren.reader.ui.util.LogService;
import com.ixneren.reader.ui.util.ShelfBookCache;
import com.ixneren.reader.ui.util.ToastUtil;
import com.ixneren.readerapi.common.GlobalConstants;
import com.ixneren.readerapi.utils.DeviceUtils;
import com.mianfeia.book.R;

import java.util.ArrayList;
import java.util.List;

/**
 * 自定义分组控件
 */
public class ShelfBooksGroupLayout extends FrameLayout implements View.OnClickListener {

    /**
     * Used for inflation, animations and the soft keyboard; set to null on detach.
     */
    private Context context;

    private View bgView;

    private View layoutView;

    private TextView selectView;

    private ClearEditText nameEdit;

    private View okView;

    private RecyclerView gridView;

    private BookShelfAdapter adapter;

    /**
     * True while the group is shown for picking books; show and loadBooks force it false for the
     * recommend group.
     */
    private boolean selectMode;

    /**
     * True while the name field has focus; only the focus listener sets and clears it, so clearing
     * focus is how edit mode ends.
     */
    private boolean inEditMode;

    /**
     * Group currently displayed; null before show and after the exit animation finishes, so code
     * reading its books relies on show having run.
     */
    private ShelfBookGroup shelfGroup;

    private ShelfGroupListener listener;

    private Animation showAnim, hideAnim;

    /**
     * Screen position of the name field, allocated on the first ACTION_DOWN and refilled on each
     * one.
     */
    private int[] nameLocation;

    /**
     * Reused: first for the grid's screen position, then, while scanning, for each visible item's
     * position.
     */
    private int[] gridLocation = new int[2];

    /**
     * Set by any ACTION_MOVE, so a drag is passed to children on ACTION_UP instead of closing the
     * overlay.
     */
    private boolean moved;

    /**
     * Set on ACTION_DOWN when the press hits the name field or a visible grid item, or when it
     * lands outside the name field while editing; ACTION_UP is dispatched only if this or moved is
     * true.
     */
    private boolean touchInside;

    /**
     * Host callbacks: onGroupClose fires at the start of hide, onGroupHide after a new name is
     * saved, and onEditRequested on a root tap in select mode or after the select button toggles.
     */
    public interface ShelfGroupListener {
        void onGroupHide();

        void onEditRequested();

        void onGroupClose();
    }

    public ShelfBooksGroupLayout(Context context) {
        super(context);
        initView(context);
    }

    public ShelfBooksGroupLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        initView(context);
    }

    public ShelfBooksGroupLayout(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        initView(context);
    }

    /**
     * Every constructor calls this to wire the root click handler, inflate the panel and bind its
     * child views.
     */
    private void initView(Context context) {
        this.context = context;
        // A click reaching this root view did not land on a clickable child. While editing it
        // commits the name; in select mode with a listener it requests editing; otherwise it
        // closes the overlay.
        setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                if (!inEditMode) {
                    if (selectMode && listener != null) {
                        listener.onEditRequested();
                    } else {
                        hide();
                    }
                } else {
                    commitGroupName();
                }
            }
        });
        LayoutInflater.from(this.context).inflate(R.layout.ygz220_shelf_group_layout, this);
        bgView = findViewById(R.id.wgt_group_bg_view);
        layoutView = findViewById(R.id.wgt_group_layout);

        FrameLayout.LayoutParams layoutParams = (FrameLayout.LayoutParams) layoutView.getLayoutParams();
        // The panel is 85% of the screen height, e.g. 1920 px gives (int) 1632.0 = 1632 px; params
        // are created if the inflated panel had none.
        int height = (int) (GlobalApp.getInstance().getScreenHeight() * 0.85);
        if (layoutParams == null) {
            layoutParams = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, height);
        } else {
            layoutParams.width = FrameLayout.LayoutParams.MATCH_PARENT;
            layoutParams.height = height;
        }
        layoutView.setLayoutParams(layoutParams);

        // Giving the title row a click listener makes it consume its own clicks, though onClick
        // has no case for its id.
        findViewById(R.id.wgt_group_title_layout).setOnClickListener(this);
        selectView = (TextView) findViewById(R.id.wgt_group_select_view);
        selectView.setVisibility(View.INVISIBLE);
        selectView.setOnClickListener(this);

        nameEdit = (ClearEditText) findViewById(R.id.wgt_group_name_view);
        nameEdit.setFocusable(true);
        nameEdit.setEnabled(true);

        // Gaining focus enters edit mode: it hides the OK and select buttons, shows the clear icon
        // only if text exists and opens the keyboard. Losing focus reverses this and brings the
        // select button back only in select mode.
        nameEdit.setOnFocusChangeListener(new OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                if (hasFocus) {
                    inEditMode = true;
                    nameEdit.setSelected(true);

                    okView.setVisibility(View.INVISIBLE);
                    selectView.setVisibility(View.INVISIBLE);

                    nameEdit.setClearIconVisible((nameEdit.getText().length() > 0));

                    DeviceUtils.showSoftInput(ShelfBooksGroupLayout.this.context, nameEdit);
                } else {
                    inEditMode = false;
                    DeviceUtils.hideSoftInput(ShelfBooksGroupLayout.this.context, nameEdit);

                    okView.setVisibility(View.INVISIBLE);

                    if (selectMode) {
                        selectView.setVisibility(View.VISIBLE);
                    }

                    nameEdit.setClearIconVisible(false);
                }

            }
        });

        okView = findViewById(R.id.wgt_group_ok_view);
        okView.setVisibility(View.INVISIBLE);
        okView.setOnClickListener(this);

        gridView = (RecyclerView) findViewById(R.id.wgt_group_gridview);
        // Three books per row; the adapter starts empty until show or refreshBooks loads data.
        gridView.setLayoutManager(new GridLayoutManager(context, 3));

        adapter = new BookShelfAdapter(context, null);
        gridView.setAdapter(adapter);
    }

    /**
     * Handles the select button and the OK button; other ids registered here fall through without
     * effect.
     */
    @Override
    public void onClick(View v) {
        switch (v.getId()) {

            case R.id.wgt_group_select_view:
                // Toggles the whole group in ShelfBookCache: if every book is already selected
                // they are all removed, otherwise all are added. The label and grid are refreshed
                // afterwards.
                if (selectMode && !inEditMode) {

                    // 选择、全选
                   if (ShelfBookCache.containsAll(shelfGroup.getBooks())) {
                        ShelfBookCache.removeBooks(shelfGroup.getBooks());
                    } else {
                        ShelfBookCache.addBooks(shelfGroup.getBooks());
                    }
                    updateSelectButton();
                    refreshBooks(selectMode);

                    listener.onEditRequested();
                }
                break;

            case R.id.wgt_group_ok_view:
                // A name that is blank after trimming is refused with a toast, and edit mode stays
                // on.
                if (TextUtils.isEmpty(nameEdit.getEditableText().toString().trim())) {
                    ToastUtil.showToast(R.string.txt_group_name_notnull);
                } else {
                    commitGroupName();
                }
                break;
        }
    }

    /**
     * Decides per gesture whether the overlay handles a tap itself or passes it on, using raw
     * screen coordinates so the panel's offset inside this view does not matter.
     */
    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {
        boolean result = true;
        if (ev.getAction() == MotionEvent.ACTION_DOWN) {
            // Each new gesture starts with both flags cleared.
            touchInside = false;
            moved = false;
            float x = ev.getRawX();
            float y = ev.getRawY();

            if (inEditMode) {
                if (nameLocation == null) {
                    nameLocation = new int[2];
                }
                nameEdit.getLocationOnScreen(nameLocation);
                // While editing, a press outside the name field commits the name and returns true
                // without dispatching the ACTION_DOWN, so that press does not also reach a child.
                if (!(x > nameLocation[0] && x < nameLocation[0] + nameEdit.getWidth() && y > nameLocation[1]
                        && y < nameLocation[1] + nameEdit.getHeight())) {
                    commitGroupName();
                    touchInside = true;
                    return result;
                }
            } else {

                if (nameLocation == null) {
                    nameLocation = new int[2];
                }
                nameEdit.getLocationOnScreen(nameLocation);
                if (x > nameLocation[0] && x < nameLocation[0] + nameEdit.getWidth() && y > nameLocation[1]
                        && y < nameLocation[1] + nameEdit.getHeight()) {
                    touchInside = true;
                }
            }

            // The grid's bounds are tested first, so the per-item scan only runs for presses
            // inside the grid.
            gridView.getLocationOnScreen(gridLocation);

            if (x < gridLocation[0] || x > gridLocation[0] + gridView.getWidth() || y < gridLocation[1]
                    || y > gridLocation[1] + gridView.getHeight()) {
            } else {

                // Only laid-out items are hit-tested: findViewHolderForAdapterPosition returns
                // null for positions without a view, and those are skipped.
                int count = adapter.getItemCount();
                for (int i = 0; i < count; i++) {
                    RecyclerView.ViewHolder vh = gridView.findViewHolderForAdapterPosition(i);
                    if (vh != null) {
                        View itemView = vh.itemView;
                        itemView.getLocationOnScreen(gridLocation);
                        if (x >= gridLocation[0] && x <= gridLocation[0] + itemView.getWidth() && y >= gridLocation[1]
                                && y <= gridLocation[1] + itemView.getHeight()) {
                            touchInside = true;
                            break;
                        }
                    }
                }
            }

        } else if (ev.getAction() == MotionEvent.ACTION_MOVE) {
            moved = true;
        } else if (ev.getAction() == MotionEvent.ACTION_UP) {
            // A press that hit nothing tracked and did not move closes the overlay unless in
            // select mode. Either way this ACTION_UP is not dispatched to children.
            if (touchInside || moved) {
                result = super.dispatchTouchEvent(ev);
            } else {
                if (!selectMode) {
                    hide();
                }
                return result;
            }
            return result;
        }

        result = super.dispatchTouchEvent(ev);

        return result;
    }

    /**
     * Blank names, and new names that hasGroupName reports as taken, get a toast and keep edit
     * mode on. An unchanged name skips saving, while a new one is stored through BookShelfManager
     * and reported via onGroupHide. Clearing focus then ends edit mode through the focus listener.
     */
    private void commitGroupName() {
        String name = nameEdit.getEditableText().toString().trim();

        if (TextUtils.isEmpty(name)) {
            ToastUtil.showToast(R.string.txt_group_name_notnull);
        } else {
            if (!name.equals(shelfGroup.getGroupName())) {
                if (BookShelfManager.startThread().hasGroupName(name)) {
                    ToastUtil.showToast(R.string.txt_group_name_notrepeat);
                    return;
                } else {
                    shelfGroup.setGroupName(name);
                    BookShelfManager.startThread().updateGroup(shelfGroup);
                    listener.onGroupHide();
                }
            }
            nameEdit.clearFocus();
        }
    }

    /**
     * The panel is set GONE before its exit animation starts; that GONE state is what animListener
     * checks to finish hiding. The background fades out over 300 ms.
     */
    public void hide() {
        if (listener != null) {
            listener.onGroupClose();
        }

        layoutView.setVisibility(View.GONE);
        Animation anim = AnimationUtils.loadAnimation(context, R.anim.rv3_common_dialog_exit);
        anim.setAnimationListener(animListener);
        layoutView.clearAnimation();
        layoutView.startAnimation(anim);

        if (hideAnim == null) {
            hideAnim = new AlphaAnimation(1F, 0F);
            hideAnim.setDuration(300);
        }
        bgView.clearAnimation();
        bgView.startAnimation(hideAnim);
    }

    /**
     * Attached only to the panel's exit animation; the background fade has no listener.
     */
    private Animation.AnimationListener animListener = new Animation.AnimationListener() {
        @Override
        public void onAnimationStart(Animation animation) {
        }

        @Override
        public void onAnimationRepeat(Animation animation) {
        }

        @Override
        public void onAnimationEnd(Animation animation) {
            // If show made the panel visible again before the exit animation ended, the overlay
            // stays open and keeps its group.
            if (layoutView.getVisibility() == View.VISIBLE) {
                return;
            }
            ShelfBooksGroupLayout.this.setVisibility(View.GONE);
            shelfGroup = null;
        }
    };

    /**
     * False when no group is shown; otherwise true only when the group id equals
     * GlobalConstants.RECOMMEND_CACHE_KEY.
     */
    private boolean isSpecialGroup() {
        if (shelfGroup != null) {
            return shelfGroup.getGroupId().equals(GlobalConstants.RECOMMEND_CACHE_KEY);
        }
        return false;
    }

    /**
     * The books are copied into a new list, so appending and sorting leave the group's own list as
     * it is. For the recommend group, select mode is switched off, the select button hidden, touch
     * focus on the name blocked and an event logged.
     */
    public void show(ShelfBookGroup shelfGroup, boolean selectMode) {
        this.selectMode = selectMode;
        this.shelfGroup = shelfGroup;
        if (this.shelfGroup != null) {
            // Re-enabled on every show because the recommend group turns it off.
            nameEdit.setFocusableInTouchMode(true);
            List<IBook> datas = new ArrayList<>();

            datas.addAll(this.shelfGroup.getBooks());
            if (isSpecialGroup()) {
                this.selectMode = false;
                selectView.setVisibility(View.INVISIBLE);
                nameEdit.setFocusableInTouchMode(false);

                AddShelfData data = new AddShelfData();
                datas.add(data);
                //get user action.
                LogService.getInstance().logSimple("2001", "1-101");
            }
            // Sorting runs after the AddShelfData entry is appended, so its position follows
            // sortByLastRead's ordering.
            BookShelfManager.startThread().sortByLastRead(datas);
            loadBooks(datas, this.selectMode);
        }

        // The enter animation and the name text are applied only when the overlay is not already
        // showing. Calling show again while open just reloads the books.
        if (!isShowing()) {
            setVisibility(View.VISIBLE);
            layoutView.setVisibility(View.VISIBLE);
            Animation anim = AnimationUtils.loadAnimation(context, R.anim.rv3_common_dialog_enter);
            layoutView.clearAnimation();
            layoutView.startAnimation(anim);
            nameEdit.setText(shelfGroup.getGroupName());

            if (showAnim == null) {
                showAnim = new AlphaAnimation(0F, 1F);
                showAnim.setDuration(300);
            }
            bgView.clearAnimation();
            bgView.startAnimation(showAnim);
        }
    }

    public ShelfBookGroup getShelfGroup() {
        return this.shelfGroup;
    }

    /**
     * The selectMode argument is only a request; the recommend group always overrides it to false
     * before the button and adapter are updated.
     */
    private void loadBooks(List<IBook> books, boolean selectMode) {
        if (isSpecialGroup()) {
            this.selectMode = false;
        } else {
            this.selectMode = selectMode;
        }
        updateSelectButton();
        adapter.setDataAndSelectMode(books, this.selectMode);
    }

    /**
     * The label reads cancel when every book of the group is in ShelfBookCache and select-all
     * otherwise; outside select mode the button is INVISIBLE, so it keeps its space.
     */
    private void updateSelectButton() {
        if (selectMode) {
            selectView.setVisibility(View.VISIBLE);
            if (selectMode) {
                // 选择、全选
                if (ShelfBookCache.containsAll(shelfGroup.getBooks())) {
                    selectView.setText(R.string.do_set_cancel);
                } else {
                    selectView.setText(R.string.do_set_all);
                }
            }
        } else {
            selectView.setVisibility(View.INVISIBLE);
        }
    }

    public void setSelection(int position) {
        gridView.scrollToPosition(position);
    }

    /**
     * Converts the adapter position to a child index by subtracting the first visible position,
     * e.g. position 7 with position 3 first visible gives child 4. Returns null when the adapter
     * does not hold the book.
     */
    public View findItemView(IBook book) {
        if (adapter != null) {
            int position = adapter.indexOfBook(book);
            if (position >= 0) {
                GridLayoutManager gridLayoutManager = (GridLayoutManager) gridView.getLayoutManager();
                return gridView.getChildAt(position - gridLayoutManager.findFirstVisibleItemPosition());
            }
        }
        return null;
    }

    public void setShelfGroupLayoutListener(ShelfGroupListener listener) {
        this.listener = listener;
    }

    /**
     * The flag is stored first; turning selection on for the recommend group then returns without
     * touching the adapter or button. The button is updated only while the overlay is showing.
     */
    public void setSelectMode(boolean select) {
        this.selectMode = select;
        if (select && isSpecialGroup()) return;
        adapter.setSelectMode(selectMode);
        if (isShowing()) {
            updateSelectButton();
        }
    }

    public BookShelfAdapter getAdapter() {
        return adapter;
    }

    public boolean isSpecialGroupActive() {
        return isSpecialGroup();
    }

    /**
     * Both this view and its panel must be VISIBLE; hide sets the panel GONE at once, so this
     * turns false as soon as hiding starts.
     */
    public boolean isShowing() {
        return getVisibility() == VISIBLE && layoutView.getVisibility() == VISIBLE;
    }

    /**
     * Reloads from getDataBaseBooks rather than getBooks. A null or empty result closes the
     * overlay unless selectMode is true, in which case the grid keeps its old content.
     */
    public void refreshBooks(boolean selectMode) {
        if (shelfGroup != null) {
            List<ShelfBook> books = shelfGroup.getDataBaseBooks();
            if (books == null || books.isEmpty()) {
                if (!selectMode) {
                    hide();
                }
            } else {
                List<IBook> datas = new ArrayList<>();
                datas.addAll(books);

                if (isSpecialGroup()) {
                    AddShelfData data = new AddShelfData();
                    datas.add(data);
                }
                BookShelfManager.startThread().sortByLastRead(datas);
                loadBooks(datas, selectMode);
                // Called after setDataAndSelectMode so the grid redraws with the new list.
                adapter.notifyDataSetChanged();
            }
        }
    }

    /**
     * On detach the context, listener, animations and group are released, and the adapter's data
     * is cleared before the adapter is released too.
     */
    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();

        context = null;
        listener = null;
        showAnim = null;
        hideAnim = null;
        shelfGroup = null;
        if (adapter != null) {
            adapter.clear();
            adapter = null;
        }
        gridView = null;
        System.gc();
        System.gc();
        System.gc();
    }
}
