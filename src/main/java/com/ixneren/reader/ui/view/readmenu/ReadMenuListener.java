package com.ixneren.reader.ui.view.readmenu;

import android.content.ContentValues;

/**
 * 阅读菜单的回调：菜单（ReadMenuWidget）及其弹窗（更多、样式、设置、夜间悬浮按钮）通过它通知阅读页。
 */
public interface ReadMenuListener {

    /** 返回按钮 */
    void onBack();

    /** 目录 */
    void onDirectory();

    /** 添加/删除书签 */
    void onBookmark();

    /** 下载整本书 */
    void onDownload();

    /** 分享，values 为分享内容（无书时为 null） */
    void onShare(ContentValues values);

    /** 写评论（悬浮按钮、顶栏评论按钮），commentType 为 CommentConstants.COMMENT_TYPE 的值 */
    void onWriteComment(int commentType);

    /** 更多菜单中的章节评论 */
    void onComment(int commentType);

    /** 听书 */
    void onListenBook();

    /** 日夜间模式已切换 */
    void onNightModeChanged();

    /** 阅读背景主题已切换 */
    void onThemeChanged();

    /** 菜单隐藏完成 */
    void onMenuDismissed();

    /** 翻页动画已切换 */
    void onStyleChanged();

    /** 字号、行距已改变，需要重新排版 */
    void onReadLayoutChanged();

    /** 音量键翻页开关 */
    void onVolumeKeyPagingChanged(boolean isOn);
}
