/*
 * Wraps a single, replaceable EmptyView type so that the empty-state kind can be passed around as
 * one object.
 */
package com.ixneren.reader.index.entity;

import com.ixneren.reader.ui.view.EmptyView;

public class EmptyViewState {
    private EmptyView.EmptyViewType type;

    public EmptyViewState(EmptyView.EmptyViewType type) {
        this.type = type;
    }

    public EmptyView.EmptyViewType getType() {
        return type;
    }

    public void setType(EmptyView.EmptyViewType type) {
        this.type = type;
    }
}
