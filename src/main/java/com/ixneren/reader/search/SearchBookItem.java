/*
 * Extends BookDetail with three stored values for search lists, an editable flag, a checked flag
 * and an int named rank2, each with a plain getter and setter.
 */
package com.ixneren.reader.search;

import com.ixneren.readerapi.entity.BookDetail;

public class SearchBookItem extends BookDetail {
    /**
     * All three fields start as false or zero until their setters are called.
     */
    private boolean editable;
    private boolean checked;
    private int rank2;

    public boolean isChecked() {
        return checked;
    }
    
    public void setChecked(boolean checked) {
        this.checked = checked;
    }

    public boolean isEditable() {
        return editable;
    }

    public void setEditable(boolean editable) {
        this.editable = editable;
    }


    public int getRank2() {
        return rank2;
    }

    public void setRank2(int rank2) {
        this.rank2 = rank2;
    }

}
