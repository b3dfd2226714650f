/*
 * Abstract base for a screen-like view component that keeps a title and can forward work to an
 * Android Handler supplied by its host. Subclasses provide the content view, the init, data-load
 * and release steps, message handling and refresh. The message, post and callback-removal helpers
 * do nothing until setHandler has been called, and setTitle only stores the text until
 * setTitleView has been called, so a subclass can use them before it is wired up.
 */
package com.ixneren.reader.ui.view;

import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.TextView;

public abstract  class BaseHandlerView {

    private Handler handler;
    private TextView titleView;

    private String title;

    public BaseHandlerView(String title){
        this.title = title;
    }

    protected void setHandler(Handler handler){
        this.handler = handler;
    }

    protected void setTitleView(TextView titleView){
        this.titleView = titleView;
    }

    /**
     * Returns null while getContentView() is still null, so a lookup made before the content view
     * exists yields null instead of throwing.
     */
    protected View findViewById(int id){
        return getContentView() != null ? getContentView().findViewById(id) : null;
    }

    protected String getTitle(){
        return title != null ? title : "";
    }

    protected void setTitle(String title){
        this.title = title;
        if (titleView != null){
            titleView.setText(title);
        }
    }

    protected void sendMessage(Message msg){
        if (handler != null){
            handler.sendMessage(msg);
        }
    }

    protected void post(Runnable r){
        if (handler != null){
            handler.post(r);
        }
    }

    protected void removeCallbacks(Runnable r){
        if (handler != null){
            handler.removeCallbacks(r);
        }
    }

    public void onShow(){

    }

    public void onHide(){

    }

    protected abstract View getContentView();

    protected abstract void onInit();

    protected abstract void loadData();

    protected abstract void release();

    protected abstract void handleMessage(Message msg);

    public abstract boolean isActive();

    public abstract void refresh();
}
