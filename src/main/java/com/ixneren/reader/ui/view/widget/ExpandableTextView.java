/*
 * Shows text in a shrunk form that fits a fixed number of lines, ending the last line with an
 * ellipsis and an optional tap-to-expand hint, and shows the full text once expanded. setText
 * normalises the text, and getNewTextByConfig lays it out with DynamicLayout at the view's width;
 * when there are more lines than maxLines it stores the leading text and a trimmed last line in
 * lines, plus the x offset where the hint starts. onMeasure repeats that layout with the measured
 * width and sizes the view to the shrunk lines, onDraw paints them along with the hint, and a
 * press inside the hint's rectangle switches to the expanded state, after which the stock TextView
 * measuring and drawing take over.
 */
package com.ixneren.reader.ui.view.widget;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.support.v7.widget.AppCompatTextView;
import android.text.DynamicLayout;
import android.text.Layout;
import android.text.TextPaint;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.TextView;

import com.ixneren.reader.ui.util.GlobalApp;
import com.ixneren.readerapi.utils.DensityUtil;
import com.ixneren.readerapi.utils.DeviceUtils;
import com.common.libraries.util.WvLogger;
import com.mianfeia.book.R;

import java.util.ArrayList;
import java.util.List;

@SuppressWarnings("ALL")

public class ExpandableTextView extends AppCompatTextView {
    public static final int STATE_SHRUNK = 0;
    public static final int STATE_EXPANDED = 1;

    private static final String ELLIPSIS = ".."; // 末尾省略符
    private static final String SPACE = " "; // 间隔符
    private static final int DEFAULT_MAX_LINES = 2; // 缺省最大行数
    private static final boolean DEFAULT_EXPANDABLE = true; // 是否可以展开缺省值

    private Layout layout;
    private TextPaint paint; // 画笔
    private Paint.FontMetrics fontMetrics; // 字符测量
    private CharSequence originalText; // 原始的内容
    private String ellipsisText; // 省略符文本
    private String expandHint; // 展开提示
    private String separator = SPACE; // 分隔符
    private boolean expandEnabled = DEFAULT_EXPANDABLE; // 可否展开

    private int maxLines = DEFAULT_MAX_LINES; // 允许的最大行数
    private int shrinkOrExpandState = STATE_SHRUNK; // 收起STATE_SHRUNK/展开STATE_EXPANDED的状态

    /**
     * Line count of the last layout. It is -1 when paint is not ready or the text is empty, which
     * makes onMeasure keep the height from super.
     */
    private int lineCount = -1;
    /**
     * Gap between drawn rows in dp, converted with DensityUtil.dip2px wherever it is used.
     */
    private int lineSpacing = 5;
    /**
     * Hit area for the expand hint, written by onDraw and read by onTouchEvent. It keeps its last
     * values after the state changes.
     */
    private Rect expandRect = new Rect(); // 展开提示框区域
    private TextView.BufferType bufferType = TextView.BufferType.NORMAL; // 缓冲类型

    /**
     * Text for the two drawn rows: first everything before the last kept line, then that line
     * trimmed to leave room for the hint. It is filled only when shrinking is needed.
     */
    private List<String> lines = new ArrayList<>();
    private int viewWidth = 0;
    /**
     * Width of the trimmed last line, which is the x position where onDraw starts the ellipsis and
     * hint.
     */
    private float lastLineOffset = 0;
    /**
     * Computed as descent minus top of the font metrics, so it covers the full glyph height, not
     * just the ascent.
     */
    private float lineHeight = 0.0F;

    private Context context;

    public ExpandableTextView(Context context) {
        super(context);
        this.context = context;
        initView();
    }

    public ExpandableTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
        this.context = context;
        readAttributes(context, attrs);
        initView();
    }

    public ExpandableTextView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        this.context = context;
        readAttributes(context, attrs);
        initView();
    }

    /**
     * 读取配置属性
     *
     * @param context context
     * @param attrs   attrs
     */
    private void readAttributes(Context context, AttributeSet attrs) {
        if (attrs != null) {
            TypedArray ta = context.obtainStyledAttributes(attrs, R.styleable.ExpandableTextView);
            if (ta != null) {

                int count = ta.getIndexCount();
                int index = 0;
                for (int i = 0; i < count; i += 1) {
                    index = ta.getIndex(i);
                    if (index == 0) {
                        this.maxLines = ta.getInteger(index, DEFAULT_MAX_LINES);
                    } else if (index == 1) {
                        this.ellipsisText = ta.getString(index); // 省略符
                    } else if (index == 2) {
                        this.expandHint = ta.getString(index); // 展开提示
                    } else if (index == 7) {
                        this.expandEnabled = ta.getBoolean(index, true); // 是否展开
                    } else if (index == 13) {
                        this.lineSpacing = ta.getInt(index, this.lineSpacing); // 间距
                    } else if (index == 14) {
                        this.shrinkOrExpandState = ta.getInteger(index, 0); // 收起STATE_SHRUNK/展开STATE_EXPANDED的状态 状态
                    } else if (index == 4) {
                        this.separator = ta.getString(index);
                    }
                }
                // TypedArray instances must be recycled once read.
                ta.recycle();
            }
        }
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // super.onMeasure runs first, so its size stands whenever the branches below do not
        // override it: in the expanded state, or when there are no lines.
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        // viewWidth is set before the layout call so getNewTextByConfig wraps at the measured
        // width.
        viewWidth = getDefaultSize(getSuggestedMinimumWidth(), widthMeasureSpec);
        getNewTextByConfig();
        if (shrinkOrExpandState == STATE_SHRUNK) { //收缩
            if (lineCount >= maxLines) {
                // Height for the shrunk form. For example, with lineHeight 20 px and 5 dp spacing
                // at 2x density, the height is 2*20 + 10 = 50 px.
                setMeasuredDimension(viewWidth, (int) ((2 * lineHeight) + DensityUtil.dip2px(GlobalApp.getInstance(), lineSpacing)));
            } else if (lineCount > 0) {
                // For text that fits, the height is n rows plus n-1 gaps, so a single line gives
                // just lineHeight.
                setMeasuredDimension(viewWidth, (int) ((lineCount * lineHeight) + (lineCount - 1) * DensityUtil.dip2px(GlobalApp.getInstance(), lineSpacing)));
            }
        }
    }

    /**
     * 页面参数和界面视图初始化
     */
    private void initView() {
        if (lines == null) {
            lines = new ArrayList<>();
        }
        paint = getPaint();
        paint.setColor(getResources().getColor(R.color.gray_666));
        if (TextUtils.isEmpty(ellipsisText)) {
            ellipsisText = ELLIPSIS;
        }

        if (TextUtils.isEmpty(expandHint)) {
            expandHint = this.getResources().getString(R.string.to_expand_hint);
        }

    }

    /**
     * Changes only the flag. Nothing is re-laid out or redrawn until the next setText, measure or
     * draw.
     */
    public void setShrinkOrExpandState(int state) {
        shrinkOrExpandState = state;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        WvLogger.d(this, " onDraw lineCount = " + lines.size());
        // 展开提示文字
        if (lineCount > maxLines && shrinkOrExpandState != STATE_EXPANDED) { // 按需绘制文本行，不超过实际行数
            if (lines != null && !lines.isEmpty()) {
                // The first baseline sits |top| below the view's top so the tallest glyphs are not
                // clipped. The second baseline is one line height plus the spacing lower.
                float baseline = Math.abs(fontMetrics.top);
                canvas.drawText(lines.get(0).toString(), 0, baseline, paint);
                baseline += lineHeight + DensityUtil.dip2px(GlobalApp.getInstance(), lineSpacing);
                canvas.drawText(lines.get(1).toString(), 0, baseline, paint);
                // The hint text is the ellipsis, followed by the separator and hint when expanding
                // is enabled. It is drawn with a separate paint of the same text size.
                StringBuilder builder = new StringBuilder(ellipsisText)
                        .append(expandEnabled ? nullToEmpty(separator) + nullToEmpty(expandHint) : "");
                Paint expandHintPaint = new Paint();
                expandHintPaint.setColor(this.getResources().getColor(R.color.write_comment));
                expandHintPaint.setTextSize(paint.getTextSize());
                // The rectangle runs from the end of the trimmed last line to the right edge, one
                // line high above the second baseline. onTouchEvent tests presses against it.
                expandRect.top = (int) (baseline - lineHeight);
                expandRect.left = (int) (0 + lastLineOffset);
                expandRect.right = viewWidth + 0; // 撑满宽度
                expandRect.bottom = (int) (baseline);
                canvas.drawText(builder.toString(), expandRect.left, baseline, expandHintPaint);
            }
        } else {
            super.onDraw(canvas);
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) { // 展开提示文字的单击响应
        float x = event.getX();
        float y = event.getY();

        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
                if (expandEnabled && expandRect.left < x && expandRect.right > x && expandRect.top < y && expandRect.bottom > y) {
                    if (shrinkOrExpandState == STATE_SHRUNK) {
                        shrinkOrExpandState = STATE_EXPANDED;
                        // The new layout makes onMeasure keep super's height and onDraw fall
                        // through to the full text.
                        requestLayout();
                    }
                }
                break;
        }
        return true;
    }

    /**
     * Always returns originalText. What it really does is fill lines, lineCount, lineHeight and
     * lastLineOffset. Empty text returns early after clearing lines and resetting lineCount.
     */
    private CharSequence getNewTextByConfig() {
        // paint is assigned only in initView, so a setText made during the superclass constructor
        // returns the text without laying it out.
        if (paint == null) {
            return originalText;
        }
        lines.clear();
        lineCount = -1;
        if (TextUtils.isEmpty(originalText)) {
            return originalText;
        }
        fontMetrics = paint.getFontMetrics();
        lineHeight = fontMetrics.descent - fontMetrics.top; // 行高
        // The layout uses viewWidth, which is 0 until the first onMeasure; onMeasure calls this
        // method again with the real width.
        layout = new DynamicLayout(originalText, paint, viewWidth, Layout.Alignment.ALIGN_OPPOSITE, 1.0f, 0.0f, false);
        lineCount = layout.getLineCount();
        if (lineCount > maxLines && shrinkOrExpandState != STATE_EXPANDED) {
            // These are the bounds of the last line to keep, line maxLines - 1, which is the
            // second line by default.
            int end = layout.getLineEnd(maxLines - 1);
            int start = layout.getLineStart(maxLines - 1);
            // Backs the end off by the length of the ellipsis, plus the hint and separator when
            // expanding is enabled. For example, '..' plus ' ' plus a 2-character hint removes 5
            // characters. If that would reach the line start, the original end is kept.
            int trimmedEnd = end - safeLength(ellipsisText) - (expandEnabled ? safeLength(expandHint) + safeLength(separator) : 0);
            if (trimmedEnd > start) { // 最后一行要显示的部分不够省略号",展开"等提示信息显示时保留原结束位置
                end = trimmedEnd;
            }
            // 起始
            lines.add(originalText.subSequence(0, start).toString());
            // spaceWidth is the free room left on the last line after its kept text, and addSpace
            // is the width the ellipsis and hint need.
            int spaceWidth = layout.getWidth()
                    - (int) (paint.measureText(originalText.subSequence(start, end).toString()) + 0.5);
            float addSpace = paint.measureText(nullToEmpty(ellipsisText)
                    + (expandEnabled ? (nullToEmpty(expandHint)) + nullToEmpty(separator) : ""));

            // With enough room, characters are added one at a time while they still fit beside the
            // hint. The loop stops at the first count that overflows or runs past the text, and
            // end moves by one less than that count; if 3 more characters fit but 4 do not, end
            // moves by 3.
            if (spaceWidth > addSpace) {
                // 添加文字
                int validLength = 0;
                do {
                    validLength += 1;
                    if (end + validLength > originalText.length()) { // 文字不够长的情况
                        break;
                    }
                } while (spaceWidth > addSpace + (int) (paint
                        .measureText(originalText.subSequence(end, end + validLength).toString()) + 0.5));
                end = end + validLength - 1;
            } else {
                // With too little room, characters are dropped from the end until the removed
                // width covers the shortfall, stopping at the line start.
                int validLength = 0;
                int removedWidth = 0;
                while (spaceWidth + removedWidth < addSpace) {
                    validLength -= 1;
                    if (end + validLength <= start) { // 文字不够长的情况
                        break;
                    }
                    removedWidth = (int) (paint
                            .measureText(originalText.subSequence(end + validLength, end).toString()) + 0.5);
                }
                end = end + validLength;
            }

            String s = originalText.subSequence(0, end).toString();

            // Trailing newlines are dropped so the last row does not end in a line break. If that
            // leaves s shorter than start, substring throws and the catch below shows the text
            // expanded.
            s = trimTrailingNewlines(s);

            try {
                lines.add(s.substring(start, s.length()));
            } catch (Exception e) {
                // Switching to expanded sends onMeasure and onDraw down the stock TextView path.
                shrinkOrExpandState = ExpandableTextView.STATE_EXPANDED;//直接显示
                return originalText;
            }

            if (maxLines < lineCount) {
                // The offset is measured on the same trimmed text that onDraw paints as the second
                // row.
                lastLineOffset = paint.measureText(s.substring(start, s.length()));
            }

            // If the view is currently at least three rows plus two gaps tall, for example after
            // showing longer text, a new layout is requested so onMeasure can shrink it.
            if (getHeight() >= (int) (lineHeight * 3 + DensityUtil.dip2px(GlobalApp.getInstance(), lineSpacing) * 2)) {
                requestLayout();
            }
        }
        return originalText;
    }


    /**
     * Removes each trailing \n one at a time; carriage returns and spaces stay.
     */
    private String trimTrailingNewlines(CharSequence s) {
        String s1 = s.toString();
        while (s1.endsWith("\n")) {
            s1 = s1.substring(0, s1.length() - 1);
        }
        return s1;
    }

    @Override
    public void setText(CharSequence text, TextView.BufferType type) {
        // The raw text is kept first. Non-empty text is then converted with toHalfWidth and
        // trimmed, so leading and trailing whitespace never reaches the layout.
        originalText = text;
        bufferType = type;
        if (!TextUtils.isEmpty(originalText)) {
            originalText = DeviceUtils.toHalfWidth(originalText.toString()).trim();
        }

        // getNewTextByConfig returns the normalised full text, which goes to super unchanged; the
        // shrunk rows are computed as a side effect.
        setTextInternal(getNewTextByConfig(), type);
    }

    /**
     * Calls the superclass setter directly so the text is not normalised and laid out a second
     * time by this class's setText.
     */
    private void setTextInternal(CharSequence text, TextView.BufferType type) {
        super.setText(text, type);
    }

    /**
     * These null-safe helpers make an absent ellipsis, separator or hint count as empty in width
     * and length sums.
     */
    private int safeLength(String text) {
        return null == text ? 0 : text.length();
    }

    private String nullToEmpty(String text) {
        return null == text ? "" : text;
    }
}
