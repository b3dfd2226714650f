/*
 * Renders each chapter comment row: avatar, display name, date, expandable text, and a thumbs-up
 * count with its toggle. Rows reuse views through a ViewHolder stored in the view's tag. A
 * thumbs-up tap updates the comment object and the row at once, then sends the change through
 * CommentManager. The userId field labels the current user's own comments. It is read at
 * construction and replaced from the logged-in user on a tap.
 */
package com.ixneren.readerapi.comment.view;

import android.content.Context;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.ixneren.dbservice.entity.AccountData;
import com.ixneren.dbservice.entity.comment.CommentBean;
import com.ixneren.reader.ui.NightModeOverlay;
import com.ixneren.reader.ui.adapter.BaseListAdapter;
import com.ixneren.reader.ui.util.GlobalApp;
import com.ixneren.reader.ui.util.ReadSettings;
import com.ixneren.reader.ui.util.ToastUtil;
import com.ixneren.reader.ui.view.widget.ExpandableTextView;
import com.ixneren.readerapi.comment.CommentManager;
import com.ixneren.readerapi.common.CommentConstants;
import com.ixneren.readerapi.network.UrlManager;
import com.ixneren.readerapi.utils.DeviceUtils;
import com.mianfeia.book.R;
import com.nostra13.universalimageloader.core.ImageLoader;

public class CommentListAdapter extends BaseListAdapter<CommentBean> {
    private String bookId;
    private String chapterId;
    private boolean nightMode;
    private Context context;
    CommentManager.CommentListener callback;
    private String userId;

    public void setCallback(CommentManager.CommentListener callback) {
        this.callback = callback;
    }

    /**
     * Caches a row's child views, so findViewById runs only when a row view is first inflated.
     */
    class ViewHolder {
        ImageView avatarView;
        TextView nameView;
        TextView dateView;
        ExpandableTextView contentView;
        LinearLayout thumbupLayout;
        ImageView thumbupIcon;
        TextView thumbupCountView;
        TextView emptyView;//空内容
        View splitLine;
    }

    /**
     * nightMode and userId are captured once here; the thumbs-up handler may later overwrite
     * userId.
     */
    public CommentListAdapter(Context context, String bookId, String chapterId) {
        super(context);
        this.context = context;
        this.nightMode = NightModeOverlay.isDayMode();
        this.userId = String.valueOf(GlobalApp.getInstance().getMyUserId());
        this.bookId = bookId;
        this.chapterId = chapterId;
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
        // The comment is final so the click handler built below captures this position's item.
        final CommentBean comment = getItem(position);
        final ViewHolder holder;
        if (convertView == null) {
            convertView = inflater.inflate(R.layout.item_book_commnet_layout, null);
            holder = new ViewHolder();
            holder.avatarView = (ImageView) convertView.findViewById(R.id.iv_comment_user);
            holder.nameView = (TextView) convertView.findViewById(R.id.comment_user_view);
            holder.dateView = (TextView) convertView.findViewById(R.id.comment_user_date);
            holder.contentView = (ExpandableTextView) convertView.findViewById(R.id.etv);
            // Applied only when the row view is first built, not when a view is reused.
            holder.contentView.setShrinkOrExpandState(0);
            holder.thumbupLayout = (LinearLayout) convertView.findViewById(R.id.rl_comment_Thumbup_view);
            holder.thumbupIcon = (ImageView) convertView.findViewById(R.id.iv_comment_Thumbup);
            holder.thumbupCountView = (TextView) convertView.findViewById(R.id.comment_Thumbup_view);
            holder.emptyView = (TextView) convertView.findViewById(R.id.empty_view);
            holder.splitLine = convertView.findViewById(R.id.split_line);
            // The empty-content view is hidden once at creation and not changed afterwards.
            holder.emptyView.setVisibility(View.GONE);
            convertView.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }
        String username = "";
        // Own comments show a fixed self label. Rows with no user or no nickname show a fixed
        // placeholder. All others show the nickname.
        if (!TextUtils.isEmpty(userId) && comment.getUser() != null && userId.equals(comment.getUser().getId())) {
            username = "我";
        } else if (comment.getUser() == null || comment.getUser().getNickName() == null) {
            username = "昵称";
        } else {
            username = comment.getUser().getNickName();
        }
        //头像
        if (comment.getUser() != null && !TextUtils.isEmpty(comment.getUser().getLogo())) {
            // The logo is a path appended to the image server URL. Rows without one get the
            // default header image, which also replaces any image a reused row still shows.
            ImageLoader.getInstance().displayImage(UrlManager.getImgServerUrl() + comment.getUser().getLogo(), holder.avatarView, GlobalApp.getInstance().getHeaderOptions());
        } else {
            holder.avatarView.setImageResource(R.drawable.img_slider_header);
        }
        //昵称
        holder.nameView.setText(username == null ? "" : username);
        // Same isScreenStatus() switch as the popup: false picks the dark name colour and divider.
        if (!ReadSettings.getInstance().isScreenStatus()) {
            holder.nameView.setTextColor(context.getResources().getColor(R.color.menu_title_color_night_555));
            holder.splitLine.setBackgroundColor(context.getResources().getColor(R.color.menu_title_color_night_555));
        } else {
            holder.nameView.setTextColor(context.getResources().getColor(R.color.black_33));
            holder.splitLine.setBackgroundColor(context.getResources().getColor(R.color.gray_white));
        }

        //评论时间
        holder.dateView.setText(comment.getDate());
        //评论内容
        holder.contentView.setText(comment.getContent() == null ? "" : comment.getContent());

        //点赞计数
        holder.thumbupCountView.setText(String.valueOf(comment.getThumbupCount() > 0 ? comment.getThumbupCount() : 0));
        // A new listener is set on every bind, so it acts on this position's comment and holder
        // rather than on what the reused view showed before.
        holder.thumbupLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (!DeviceUtils.isOnline()) {
                    ToastUtil.showToast(R.string.txt_network_exception);
                    return;
                }
                boolean thumbStatus = true;//点赞状态：false取消；true点赞
                AccountData user = GlobalApp.getInstance().getCurrentUser();
                // A logged-in user with a positive id replaces userId. A non-null user without a
                // positive id continues with the userId already held. Only a missing user stops
                // with a login prompt.
                if (user != null && user.getId() > 0) {
                    userId = String.valueOf(user.getId());
                } else {
                    if (user == null) {
                        ToastUtil.showMessage("请先登录！");
                        return;
                    }
                }

                // The change shows before the server is asked. Not-liked becomes liked with count
                // plus one. Liked becomes not-liked with count minus one, never below zero, so 0
                // stays 0. A status matching neither leaves the comment as it is, and the request
                // still goes out as a like.
                if (CommentConstants.THUMBUP_STATUS.THUMBUP_NO.value == comment.getThumbupStatus()) {
                    //未点赞：点赞、点赞数+1
                    comment.setThumbupCount(comment.getThumbupCount() + 1);
                    comment.setThumbupStatus(CommentConstants.THUMBUP_STATUS.THUMBUP.value);
                    thumbStatus = true;
                    holder.thumbupIcon.setImageResource(R.drawable.icon_thumbup1x);
                    holder.thumbupCountView.setTextColor(context.getResources().getColor(R.color.icon_thumbup_FF9B00));
                } else if (CommentConstants.THUMBUP_STATUS.THUMBUP.value == comment.getThumbupStatus()) {
                    //已点赞：取消点赞、点赞数-1
                    comment.setThumbupCount(comment.getThumbupCount() > 0 ? comment.getThumbupCount() - 1 : 0);
                    comment.setThumbupStatus(CommentConstants.THUMBUP_STATUS.THUMBUP_NO.value);
                    thumbStatus = false;
                    holder.thumbupIcon.setImageResource(R.drawable.icon_no_thumbup1x);
                    holder.thumbupCountView.setTextColor(context.getResources().getColor(R.color.gray_999));
                }
                holder.thumbupCountView.setText(String.valueOf(comment.getThumbupCount() > 0 ? comment.getThumbupCount() : 0));
                //点赞评论
                CommentManager.getInstance().thumbupComment(thumbStatus, String.valueOf(comment.getCommentId()), userId, comment.getTargetKey());
            }
        });

        //点赞状态
        if (CommentConstants.THUMBUP_STATUS.THUMBUP.value == comment.getThumbupStatus()) {
            holder.thumbupIcon.setImageResource(R.drawable.icon_thumbup1x);
            holder.thumbupCountView.setTextColor(context.getResources().getColor(R.color.icon_thumbup_FF9B00));
        } else if (CommentConstants.THUMBUP_STATUS.THUMBUP_NO.value == comment.getThumbupStatus()) {
            holder.thumbupIcon.setImageResource(R.drawable.icon_no_thumbup1x);
            holder.thumbupCountView.setTextColor(context.getResources().getColor(R.color.gray_999));
        }
        return convertView;
    }
}
