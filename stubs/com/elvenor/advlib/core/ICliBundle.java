// Stand-in for the DianGuan (elvenor) ad SDK: one delivered ad.
package com.elvenor.advlib.core;

public class ICliBundle {
    public String lastError;
    public String title;
    public String img_extra_title;
    public String img_extra_desc;
    public String onClickURL;
    /** 1: an image ad. */
    public int DataType;
    /** 1: one image with a title, 2: an image with extra title and text, 3: several images. */
    public int DataContent;
    public String[] bmpurlarr;
}
