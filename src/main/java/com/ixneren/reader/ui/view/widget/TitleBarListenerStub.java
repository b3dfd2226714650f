/*
 * Declares the callbacks an implementer supplies for per-item state, selection toggles and ranges,
 * index positioning and four ordered actions, plus methods to read or set an item's state and
 * visibility by index.
 */
package com.ixneren.reader.ui.view.widget;

public interface TitleBarListenerStub {
    void onReset();

    void onItemStateChanged(int position, boolean cancelSelectorMode);

    void onItemsChanged(int[] indices);

    void onItemRemoved(int index);

    void onItemToggled(int index, boolean selected);

    void onRangeChanged(int first, int last, boolean selected);

    void onIndexSelected(int index);

    void onIndexOffset(int position, float startPos);

    void onPrimaryAction();

    void onSecondaryAction();

    void onTertiaryAction();

    void onQuaternaryAction();

    int getItemState(int position);

    void setItemState(int index, boolean check);

    void setItemVisible(int index, boolean state);
}
