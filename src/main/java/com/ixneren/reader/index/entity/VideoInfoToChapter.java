/*
 * Parses a video-detail response that holds one link URL; parseJson returns a new instance, or
 * null when the input is null or empty.
 */
package com.ixneren.reader.index.entity;

import android.text.TextUtils;

import com.ixneren.dbservice.common.JsonUtils;
import com.ixneren.readerapi.entity.BaseBean;

/**
 * 查询视频详情类
 */
public class VideoInfoToChapter extends BaseBean {
    private String linkUrl; // 返回当前视频的链接

    public String getLinkUrl() {
        return linkUrl;
    }

    public void setLinkUrl(String linkUrl) {
        this.linkUrl = linkUrl;
    }

    @Override
    public Object parseJson(String json) {
        if (TextUtils.isEmpty(json)) {
            return null;
        }

        VideoInfoToChapter videoInfo = null;
        try {
            // Exceptions are swallowed, so malformed JSON also comes back as null.
            videoInfo = JsonUtils.parseObject(json, VideoInfoToChapter.class);
        } catch (Exception e) {
            // 解析失败时返回null
        }
        return videoInfo;
    }
}
