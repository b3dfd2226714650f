/*
 * Builds a horizontal search box made of a search icon, a text field and a clear button. When
 * built as inputable, the field is an EditText: typing, clearing or setting its text reports the
 * trimmed text to an InputListener, and the keyboard's search action or the Enter key submits it.
 * Otherwise the field is a read-only TextView, and tapping it or the bar opens SearchActivity.
 * getText treats the default hint as an empty query. The listener and text watcher are released
 * when the view is detached.
 */
package com.ixneren.reader.ui.view.widget;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Color;
import android.text.Editable;
import android.text.InputFilter;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.ixneren.reader.search.SearchActivity;
import com.ixneren.reader.ui.util.LogService;
import com.ixneren.readerapi.utils.DeviceUtils;
import com.common.libraries.util.WvLogger;
import com.mianfeia.book.R;

/**
 * The TextWatcher callbacks are only attached in inputable mode; the click listener serves the
 * bar, the read-only text view and the clear button.
 */
public class SearchBar extends LinearLayout implements TextWatcher, View.OnClickListener {

    /**
     * Typed as TextView so it can hold either an EditText or a plain TextView; every EditText-only
     * call is guarded by instanceof or made inside the inputable branch.
     */
    private TextView searchInput;
    private ImageView clearButton;
    private InputListener inputListener;

    /**
     * Trimmed text from before the latest edit, so whitespace-only edits raise no change callback.
     */
    private String lastText;
    private String defaultHint;

    public SearchBar(Context context, boolean inputable) {
        super(context);
        // This must run before initViews, because initViews sets this string as the field's hint
        // and getText compares against it.
        defaultHint = getResources().getString(R.string.txt_dft_search_hint);
        initViews(inputable);
    }

    private void initViews(boolean inputable) {
        setOrientation(HORIZONTAL);
        setBackgroundResource(R.drawable.bg_search_input);

        Resources res = getResources();

        int editMarginPadding = getResources().getDimensionPixelSize(R.dimen.title_bar_search_padding_lr);

        setPadding(editMarginPadding, 0, editMarginPadding, 0);

        ImageView searchHint = new ImageView(getContext());
        searchHint.setImageResource(R.drawable.icon_search_hint);
        int hintIconSize = res.getDimensionPixelSize(R.dimen.title_bar_hint_icon_size);
        LinearLayout.LayoutParams hintLp = new LinearLayout.LayoutParams(hintIconSize, hintIconSize);
        hintLp.gravity = Gravity.CENTER_VERTICAL;
        addView(searchHint, hintLp);

        if (inputable) {
            searchInput = new EditText(getContext());
            // The cursor stays hidden until the user taps the field.
            searchInput.setCursorVisible(false);
            searchInput.setBackgroundColor(Color.TRANSPARENT);
            ((EditText) searchInput).addTextChangedListener(this);
            searchInput.setPadding(0, 0, 0, 0);
            ((EditText) searchInput).setFilters(new InputFilter[]{new InputFilter.LengthFilter(20)});// 设置输入框最大位数
            searchInput.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    searchInput.setCursorVisible(true);
                }
            });
            ((EditText) searchInput).setImeOptions(EditorInfo.IME_ACTION_SEARCH);
            searchInput.setOnEditorActionListener(new TextView.OnEditorActionListener() {
                @Override
                public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                    // A hardware Enter key arrives with a KeyEvent, so the search fires only on
                    // ACTION_UP and not a second time on key down. The soft keyboard's search
                    // button arrives with a null event and the action id instead.
                    if (event != null) {
                        if (event.getAction() == KeyEvent.ACTION_UP && event.getKeyCode() == KeyEvent.KEYCODE_ENTER) {
                            if (SearchBar.this.inputListener != null) {
                                inputListener.onSearch(getText());
                            }
                        }
                    } else if (actionId == EditorInfo.IME_ACTION_SEARCH) {
                        if (SearchBar.this.inputListener != null) {
                            inputListener.onSearch(getText());
                        }
                    }
                    // Returning false leaves the action unconsumed, so the default editor handling
                    // still runs after onSearch.
                    return false;
                }
            });
        } else {
            searchInput = new TextView(getContext());
            // In read-only mode both the text and the surrounding bar open the search screen
            // through onClick.
            searchInput.setOnClickListener(this);
            setOnClickListener(this);
        }
        searchInput.setHint(defaultHint);
        searchInput.setGravity(Gravity.CENTER_VERTICAL);
        searchInput.setSingleLine(true);
        searchInput.setHintTextColor(res.getColor(R.color.gray_999));
        searchInput.setTextColor(res.getColor(R.color.rv411_note_edit_font_color));
        searchInput.setTextSize(TypedValue.COMPLEX_UNIT_PX, res.getDimensionPixelSize(R.dimen.title_bar_search_font_size));
        int hintMarginLR = res.getDimensionPixelSize(R.dimen.title_bar_search_int_margin_lr);
        // A zero width with weight 1 makes the text field take all the space left between the two
        // icons.
        LinearLayout.LayoutParams searchHintLP = new LinearLayout.LayoutParams(0, LayoutParams.MATCH_PARENT);
        searchHintLP.weight = 1;
        searchHintLP.leftMargin = hintMarginLR;
        searchHintLP.rightMargin = hintMarginLR;
        addView(searchInput, searchHintLP);

        clearButton = new ImageView(getContext());
        clearButton.setImageResource(R.drawable.icon_ad_closes);
        LinearLayout.LayoutParams clearLp = new LinearLayout.LayoutParams(hintIconSize, hintIconSize);
        clearLp.gravity = Gravity.CENTER_VERTICAL;
        addView(clearButton, clearLp);

        clearButton.setOnClickListener(this);
        // INVISIBLE rather than GONE keeps the button's space, so the text field does not resize
        // when the button appears.
        clearButton.setVisibility(INVISIBLE);
    }

    /**
     * Returns the trimmed text, or the hint if the text is empty, and then returns "" if the
     * result equals the default hint. For example, empty text with the hint "foo" gives "foo",
     * while empty text with the default hint gives "".
     */
    public String getText() {
        String input = searchInput.getText().toString().trim();
        if (TextUtils.isEmpty(input)) {
            input = searchInput.getHint().toString();
        }
        if (defaultHint.equals(input)) {
            input = "";
        }
        return input;
    }

    public void setInputFocus(boolean show) {
        //请求前将光标置于输入的最后
        if (searchInput instanceof EditText) {
            ((EditText) searchInput).setSelection(searchInput.getText().length());
        }

        // The caret is first moved to the end of any text. After that, show requests focus and
        // opens the soft keyboard, and hide only hides the cursor and the keyboard.
        if (show) {
            searchInput.setCursorVisible(true);
            searchInput.requestFocus();
            DeviceUtils.showSoftInput(getContext(), searchInput);
        } else {
            searchInput.setCursorVisible(false);
            DeviceUtils.hideSoftInput(getContext(), searchInput);
        }
    }

    public void setInputListener(InputListener inputListener) {
        this.inputListener = inputListener;
    }

    /**
     * On an EditText, hintNotText sets the hint only when the string is non-empty. Otherwise it
     * replaces the text, which goes through the watcher and can call onInputChanged. A read-only
     * TextView only ever takes a non-empty hint.
     */
    public void setHintOrText(String hintOrText, boolean hintNotText) {
        if (searchInput instanceof EditText) {
            if (hintNotText) {
                if (!TextUtils.isEmpty(hintOrText)) {
                    searchInput.setHint(hintOrText);
                }
            } else {
                searchInput.setText(hintOrText);
                // The 20-character length filter also applies to setText, so a 25-character string
                // is stored as 20 characters and setSelection(25) throws. The exception is logged
                // and the caret stays where it is.
                try {
                    ((EditText) searchInput).setSelection(hintOrText == null ? 0 : hintOrText.length());
                } catch (IndexOutOfBoundsException e) {
                    WvLogger.e(this, "set selection exception");
                }
            }
        } else {
            if (!TextUtils.isEmpty(hintOrText)) {
                searchInput.setHint(hintOrText);
            }
        }
        // In every branch the cursor is hidden 100 ms later, on the view's thread.
        searchInput.postDelayed(new Runnable() {
            @Override
            public void run() {
                searchInput.setCursorVisible(false);
            }
        }, 100);
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        // The watcher was only added to an EditText. Clearing the listener stops searches or text
        // changes after detach from reaching it.
        if (searchInput instanceof EditText) {
            searchInput.removeTextChangedListener(this);
        }
        inputListener = null;
    }

    @Override
    public void onClick(View v) {
        if (v == this || v == searchInput) {
            // The bar and the read-only text open the search screen and log a usage event.
            getContext().startActivity(SearchActivity.createIntent(getContext()));
            LogService.getInstance().logSimple("2001", "1-67");
        } else if (v == clearButton) {
            // Clearing the text also goes through afterTextChanged, which reports "" to the
            // listener if the previous trimmed text was not empty.
            searchInput.setText("");
            clearButton.setVisibility(View.INVISIBLE);
        }
    }

    @Override
    public void beforeTextChanged(CharSequence s, int start, int count, int after) {
        lastText = searchInput.getEditableText().toString().trim();
    }

    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count) {

    }

    @Override
    public void afterTextChanged(Editable s) {
        String input = s.toString();
        // The watcher is attached before clearButton is created in initViews, so a text change
        // during construction would find it null.
        if (clearButton != null) {
            // Visibility uses the untrimmed input, so spaces alone still show the clear button,
            // while the listener compares trimmed text.
            if (TextUtils.isEmpty(input)) {
                clearButton.setVisibility(View.INVISIBLE);
            } else {
                clearButton.setVisibility(View.VISIBLE);
            }
        }
        input = input.trim();
        // Example: changing "abc" to "abc " trims to the same string, so the listener is not
        // called.
        if (!input.equals(lastText) && inputListener != null) {
            inputListener.onInputChanged(input);
        }
        lastText = input;

    }
}
