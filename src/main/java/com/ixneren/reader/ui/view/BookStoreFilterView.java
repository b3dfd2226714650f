/*
 * A book-store filter panel with three rows: sort choices, type buttons built from a SparseArray,
 * and status choices. It keeps the current choice as three ints (sort 1 hot or 2 newest; status 0
 * all, 1 serialization or 3 end; type as the SparseArray key). It reports all three through
 * BookStoreCheckedListener when the user changes one. setFilter pushes a choice in from outside,
 * and the arrow button shows or hides the type and status rows.
 */
package com.ixneren.reader.ui.view;

import android.content.Context;
import android.support.annotation.Nullable;
import android.util.AttributeSet;
import android.util.SparseArray;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RadioGroup;

import com.google.android.flexbox.FlexboxLayout;
import com.mianfeia.book.R;

public class BookStoreFilterView extends LinearLayout {

    public interface BookStoreCheckedListener {
        void onFilterChanged(int sortType, int typeIndex, int statusType);
    }

    private RadioGroup sortGroup;
    private FlexboxLayout typeGroup;
    private RadioGroup statusGroup;
    private ImageView filterButton;

    private int sortType = 0;
    private int typeIndex = 0;
    private int statusType = 0;

    private BookStoreCheckedListener checkedListener;

    public BookStoreFilterView(Context context) {
        super(context);

        initViews();
    }

    public BookStoreFilterView(Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);

        initViews();
    }

    public BookStoreFilterView(Context context, @Nullable AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);

        initViews();
    }

    private void initViews() {
        setOrientation(LinearLayout.VERTICAL);

        // The empty listener makes the panel clickable, so taps on its blank areas are consumed
        // rather than reaching views beneath it.
        setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View view) {
                // do-nothing
            }
        });

        // add container
        LayoutInflater.from(getContext()).inflate(R.layout.wgt_book_store_filter_view, this, true);
        sortGroup = (RadioGroup) findViewById(R.id.filter_group_1);
        filterButton = (ImageView) findViewById(R.id.iv_filter_button);
        typeGroup = (FlexboxLayout) findViewById(R.id.filter_group_2);
        statusGroup = (RadioGroup) findViewById(R.id.filter_group_3);

        // set listeners;
        sortGroup.setOnCheckedChangeListener(groupCheckedListener);
        statusGroup.setOnCheckedChangeListener(groupCheckedListener);
        filterButton.setOnClickListener(filterButtonClickListener);
    }

    public void setExpanded(boolean expanded) {
        if (expanded) {
            filterButton.setImageResource(R.drawable.book_store_filter_btn_up);
            typeGroup.setVisibility(View.VISIBLE);
            statusGroup.setVisibility(View.VISIBLE);
        } else {
            filterButton.setImageResource(R.drawable.book_store_filter_btn_down);
            typeGroup.setVisibility(View.GONE);
            statusGroup.setVisibility(View.GONE);
        }
    }

    public boolean isExpanded() {
        // True when either lower row is visible, while the arrow button collapses only when both
        // are, so the two checks differ if just one row is shown.
        return typeGroup.getVisibility() == View.VISIBLE || statusGroup.getVisibility() == View.VISIBLE;
    }

    public void setTypeFilterButton(SparseArray<String> array) {
        typeGroup.removeAllViews();

        for (int i = 0; i < array.size(); i++) {
            // The key becomes the button's tag and is the typeIndex reported when the button is
            // tapped, e.g. key 5 gives typeIndex 5.
            Integer key = array.keyAt(i);
            String text = array.valueAt(i);
            View container = LayoutInflater.from(getContext()).inflate(R.layout.item_store_filter_button_view, null);
            CustomRadioButton radioButton = (CustomRadioButton) container.findViewById(R.id.filter_radio_button);
            radioButton.setTag(key);
            radioButton.setText(text);
            radioButton.setOnClickListener(typeClickListener);
            // The last button hides its separator dot, so no dot trails the final entry.
            if (i == array.size() - 1) {
                container.findViewById(R.id.filter_point).setVisibility(View.GONE);
            }
            typeGroup.addView(container);
        }
    }

    public void setFilter(int sortType, int typeIndex, int statusType) {
        this.sortType = sortType;
        // clearCheck and check notify groupCheckedListener, so with a listener attached setFilter
        // can fire onFilterChanged while typeIndex and statusType still hold their earlier values.
        // A sort value other than 1 or 2 leaves the group unchecked.
        sortGroup.clearCheck();
        if (this.sortType == 1) {
            sortGroup.check(R.id.filter_hot);
        } else if (this.sortType == 2) {
            sortGroup.check(R.id.filter_newest);
        }

        // Unchecks the old type's button before switching, so only the new one shows as checked;
        // setTypeChecked ignores tags that match no button.
        setTypeChecked(this.typeIndex, false);
        this.typeIndex = typeIndex;
        setTypeChecked(this.typeIndex, true);

        this.statusType = statusType;
        statusGroup.clearCheck();
        if (this.statusType == 0) {
            statusGroup.check(R.id.filter_all);
        } else if (this.statusType == 3) {
            statusGroup.check(R.id.filter_end);
        } else if (this.statusType == 1) {
            statusGroup.check(R.id.filter_serialization);
        }
    }

    private void setTypeChecked(int typeIndex, boolean checked) {
        // The int is boxed and matched with equals against the Integer tags set in
        // setTypeFilterButton; the search reaches the button nested in each container.
        View button = typeGroup.findViewWithTag(typeIndex);
        if (button != null && button instanceof CustomRadioButton) {
            ((CustomRadioButton) button).setCheckedInternal(checked, false);
        }
    }

    public void setOnBookStoreCheckedListener(BookStoreCheckedListener listener) {
        checkedListener = listener;
    }

    private final RadioGroup.OnCheckedChangeListener groupCheckedListener = new RadioGroup.OnCheckedChangeListener() {
        @Override
        public void onCheckedChanged(RadioGroup radioGroup, int i) {
            // The values are updated only while a listener is attached. The -1 passed by
            // clearCheck matches no branch and keeps both values.
            if (checkedListener != null) {
                if (i == R.id.filter_hot) {
                    sortType = 1;
                } else if (i == R.id.filter_newest) {
                    sortType = 2;
                } else if (i == R.id.filter_all) {
                    statusType = 0;
                } else if (i == R.id.filter_end) {
                    statusType = 3;
                } else if (i == R.id.filter_serialization) {
                    statusType = 1;
                }
                checkedListener.onFilterChanged(sortType, typeIndex, statusType);
            }
        }
    };

    private final OnClickListener typeClickListener = new OnClickListener() {
        @Override
        public void onClick(View view) {
            if (view.getTag() instanceof Integer) {
                int tag = (Integer) view.getTag();
                // Tapping the selected type keeps it checked and sends nothing. Tapping another
                // type unchecks only the previous button here, records the new tag and reports it.
                if (tag == typeIndex) {
                    setTypeChecked(typeIndex, true);
                } else {
                    setTypeChecked(typeIndex, false);
                    typeIndex = tag;

                    if (checkedListener != null) {
                        checkedListener.onFilterChanged(sortType, typeIndex, statusType);
                    }
                }
            }
        }
    };

    private final OnClickListener filterButtonClickListener = new OnClickListener() {
        @Override
        public void onClick(View view) {
            if (view.getId() == R.id.iv_filter_button) {
                if (typeGroup.getVisibility() == View.VISIBLE
                        && statusGroup.getVisibility() == View.VISIBLE) {
                    setExpanded(false);
                } else {
                    setExpanded(true);
                }
            }
        }
    };
}
