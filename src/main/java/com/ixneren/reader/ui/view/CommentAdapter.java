/*
 * Shows a list of CommentBean rows in a RecyclerView and lets the user toggle a thumb-up on each
 * row. The constructor stores the caller's list as the adapter's items, and the base adapter calls
 * onBindItemViewHolder and onLoadMore. Load-more requests go to the OnLoadMoreListener the owning
 * view passed in. Each bind fills the row from its bean and attaches a click handler. That handler
 * changes the bean and the row at once, then sends the request through CommentManager, so the row
 * shows the new state before any server reply.
 */
package com.ixneren.reader.ui.view;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.ixneren.dbservice.entity.AccountData;
import com.ixneren.dbservice.entity.comment.CommentBean;
import com.ixneren.reader.ui.adapter.BaseCommentAdapter;
import com.ixneren.reader.ui.util.GlobalApp;
import com.ixneren.reader.ui.util.ToastUtil;
import com.ixneren.reader.ui.view.widget.ExpandableTextView;
import com.ixneren.readerapi.comment.CommentManager;
import com.ixneren.readerapi.common.CommentConstants;
import com.ixneren.readerapi.network.UrlManager;
import com.ixneren.readerapi.utils.DeviceUtils;
import com.mianfeia.book.R;
import com.nostra13.universalimageloader.core.ImageLoader;

import java.util.List;

public class CommentAdapter extends BaseCommentAdapter<CommentBean> {

    Context context;
    /**
     * Default only; the constructor always overwrites it from sortType.
     */
    private int funType = CommentConstants.FUN_TYPE.HOT_TYPE.value;
    private int sortType = CommentConstants.SORT_TYPE.HOT_TYPE.value;
    OnLoadMoreListener listener;
    /**
     * The current user's id as text, compared with each comment author's id so the user's own
     * comments get a special name.
     */
    private String userId = "";

    public CommentAdapter(Context context, List<CommentBean> comments, int sortType, OnLoadMoreListener listener) {
        this.context = context;
        this.items = comments;
        this.sortType = sortType;
        this.listener = listener;
        // userId is read only here. A login or account change after construction is not seen by
        // bind().
        userId = String.valueOf(GlobalApp.getInstance().getMyUserId());
        // The hot sort type maps to the hot fun type; every other sort value, time included, maps
        // to the time fun type.
        if (CommentConstants.SORT_TYPE.HOT_TYPE.value == this.sortType) {
            this.funType = CommentConstants.FUN_TYPE.HOT_TYPE.value;
        } else {
            this.funType = CommentConstants.FUN_TYPE.TIME_TYPE.value;
        }
    }

    @Override
    protected RecyclerView.ViewHolder onCreateItemViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(context).inflate(R.layout.item_book_commnet_layout, parent, false);
        return new CommentViewHolder((ViewGroup) view);
    }

    @Override
    protected void onBindItemViewHolder(RecyclerView.ViewHolder holder, int position) {
        // Returns early for a position at or past getItemCount(), so items.get is not reached with
        // that index.
        if (position >= getItemCount()) {
            return;
        }
        Object object = items.get(position);
        // Binds only when both the holder and the item have the expected types. The false passed
        // as hasThumb is not read by bind.
        if (holder instanceof CommentViewHolder && object instanceof CommentBean) {
            ((CommentViewHolder) holder).bind(position, (CommentBean) object, false);
        }
    }


    @Override
    public void onLoadMore() {
        if (listener != null) {
            listener.onLoadMore();
        }
    }

    /**
     * Implemented by HotCommentView and TimeCommentView, which pass themselves in so the next page
     * is requested from the view that owns the comment list.
     */
    public interface OnLoadMoreListener {
        void onLoadMore();
    }


    /**
     * Caches the child views of one item layout so bind does not look them up again on each reuse.
     */
    private class CommentViewHolder extends RecyclerView.ViewHolder {

        ImageView avatarView;
        TextView nameView;
        TextView dateView;
        ExpandableTextView contentView;
        LinearLayout thumbupLayout;
        ImageView thumbupIcon;
        TextView thumbupCountView;
        TextView emptyView;

        CommentViewHolder(ViewGroup view) {
            super(view);
            avatarView = (ImageView) view.findViewById(R.id.iv_comment_user);
            nameView = (TextView) view.findViewById(R.id.comment_user_view);
            dateView = (TextView) view.findViewById(R.id.comment_user_date);
            contentView = (ExpandableTextView) view.findViewById(R.id.etv);

            thumbupLayout = (LinearLayout) view.findViewById(R.id.rl_comment_Thumbup_view);
            thumbupIcon = (ImageView) view.findViewById(R.id.iv_comment_Thumbup);
            thumbupCountView = (TextView) view.findViewById(R.id.comment_Thumbup_view);
            emptyView = (TextView) view.findViewById(R.id.empty_view);
            // The per-row empty view is hidden once at creation, and bind never shows it.
            emptyView.setVisibility(View.GONE);
        }

        /**
         * Author name goes by priority: the fixed "我" label when the author id equals userId, then
         * the author's nickname, then the "昵称" placeholder when there is no user info or the
         * nickname is null.
         */
        void bind(int postion, final CommentBean commentBean, boolean hasThumb) {
            if (commentBean == null) {
                return;
            }
            String nickName = "昵称";
            if (!TextUtils.isEmpty(userId) && commentBean.getUserInfo() != null && userId.equals(commentBean.getUserInfo().getId())) {
                nickName = "我";
            } else {
                if (commentBean.getUserInfo() == null || commentBean.getUserInfo().getNickName() == null) {
                    nickName = "昵称";
                } else {
                    nickName = commentBean.getUserInfo().getNickName();
                }
            }
            if (commentBean.getUserInfo() != null && !TextUtils.isEmpty(commentBean.getUserInfo().getLogo())) {
                // The avatar URL joins the image server base with the logo path, for example base
                // + "a/b.png".
                ImageLoader.getInstance().displayImage(UrlManager.getImgServerUrl() + commentBean.getUserInfo().getLogo(), avatarView, GlobalApp.getInstance().getDisplayImageOptions());
            } else {
                // Sets the default avatar when there is no logo, because a recycled holder would
                // otherwise keep the previous comment's image.
                avatarView.setImageResource(R.drawable.img_slider_header);
            }
            nameView.setText(TextUtils.isEmpty(nickName) ? "" : nickName);
            dateView.setText(commentBean.getCreateTime());
            // Resets the expand state before the text is set, so a recycled row does not open
            // already expanded.
            contentView.setShrinkOrExpandState(0);
            contentView.setText(commentBean.getContent());


            // Only the two known status values change the icon and colour. Any other value leaves
            // whatever the recycled row last showed.
            if (CommentConstants.THUMBUP_STATUS.THUMBUP.value == commentBean.getThumbupStatus()) {
                thumbupIcon.setImageResource(R.drawable.icon_thumbup1x);
                thumbupCountView.setTextColor(CommentAdapter.this.context.getResources().getColor(R.color.icon_thumbup_FF9B00));
            } else if (CommentConstants.THUMBUP_STATUS.THUMBUP_NO.value == commentBean.getThumbupStatus()) {
                // Stores 0 as the bean's status before it draws the not-liked state.
                commentBean.setThumbupStatus(0);
                thumbupIcon.setImageResource(R.drawable.icon_no_thumbup1x);
                thumbupCountView.setTextColor(CommentAdapter.this.context.getResources().getColor(R.color.gray_999));
            }

            // Negative counts show as 0; for example, -2 is shown as "0".
            thumbupCountView.setText(String.valueOf(commentBean.getThumbupCount() > 0 ? commentBean.getThumbupCount() : 0));

            // The listener is set again on each bind and captures this bean, so a recycled row
            // always acts on the comment it now shows.
            thumbupLayout.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    // When offline, only a toast is shown; neither the bean nor the row changes.
                    if (!DeviceUtils.isOnline()) {
                        ToastUtil.showResToast(R.string.txt_network_exception);
                        return;
                    } else {
                        AccountData accountData = GlobalApp.getInstance().getAccountData();
                        String userId = "";
                        // An account with a positive id supplies userId. An account with id 0 or
                        // less goes on with an empty userId. A null account shows a login toast
                        // and stops.
                        if (accountData != null && accountData.getId() > 0) {
                            userId = String.valueOf(accountData.getId());
                        } else if (accountData == null) {
                            ToastUtil.showToast("请先登录！");
                            return;
                        }
                        boolean isThumbup = false;
                        // Toggles the state. Not-liked becomes liked and the count goes up by 1.
                        // Liked becomes not-liked and the count goes down by 1 but never below 0,
                        // so a count of 0 stays 0.
                        if (CommentConstants.THUMBUP_STATUS.THUMBUP_NO.value == commentBean.getThumbupStatus()) {
                            commentBean.setThumbupStatus(CommentConstants.THUMBUP_STATUS.THUMBUP.value);
                            commentBean.setThumbupCount(commentBean.getThumbupCount() + 1);

                            thumbupIcon.setImageResource(R.drawable.icon_thumbup1x);
                            thumbupCountView.setTextColor(CommentAdapter.this.context.getResources().getColor(R.color.icon_thumbup_FF9B00));
                            isThumbup = true;
                        } else if (CommentConstants.THUMBUP_STATUS.THUMBUP.value == commentBean.getThumbupStatus()) {
                            isThumbup = false;
                            commentBean.setThumbupStatus(CommentConstants.THUMBUP_STATUS.THUMBUP_NO.value);
                            commentBean.setThumbupCount(commentBean.getThumbupCount() > 0 ? commentBean.getThumbupCount() - 1 : 0);
                            thumbupIcon.setImageResource(R.drawable.icon_no_thumbup1x);
                            thumbupCountView.setTextColor(CommentAdapter.this.context.getResources().getColor(R.color.gray_999));
                        }
                        // Uses the same floor at 0 as bind, so the count looks the same after a
                        // click and after a rebind.
                        thumbupCountView.setText(String.valueOf(commentBean.getThumbupCount() > 0 ? commentBean.getThumbupCount() : 0));

                        // The request uses the local userId found above from the current account.
                        // If the status was neither known value, isThumbup stays false.
                        CommentManager.getInstance().thumbupComment(isThumbup, String.valueOf(commentBean.getCommentId()), userId, commentBean.getCommentKey());
                    }
                }
            });
        }
    }
}
