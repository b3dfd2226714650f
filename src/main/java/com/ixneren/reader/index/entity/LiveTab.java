/*
 * Serializable type with no fields, holding only its fixed serialVersionUID.
 */
package com.ixneren.reader.index.entity;

import java.io.Serializable;

/**
 * 侧边栏接口下发的直播标签配置（缓存于 "live_tab_dynamic_img"，交给直播页使用）。
 */
public class LiveTab implements Serializable {
    private static final long serialVersionUID = 1L;
}
