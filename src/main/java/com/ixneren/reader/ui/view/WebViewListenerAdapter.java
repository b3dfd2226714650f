/*
 * No-op base for WebView callbacks: every hook is empty and the boolean ones return false, so a
 * subclass overrides only the events it needs and by default leaves each one unhandled.
 */
package com.ixneren.reader.ui.view;

/**
 *@className WebViewListenerAdapter.java
 *@Description   WebView监听适配器
 */
public class WebViewListenerAdapter{

    public boolean onUrlLoading(String url){
        return false;
    }

    public void onPageStarted(String title){
    }

    public void onPageFinished(){
    }

    public void onJump(WebViewController.JumpedName jumped){

    }

    public boolean onJsFunCall(WebViewController.JsFun window,String param){
        return false;
    }

    public void onReceivedTitle(String title){

    }

    public boolean onKeyEvent(boolean goBack, boolean goForward) {
        return false;
    }

    public void onPageLoaded(String url){

    }
    public void onBackPressed(){

    }
}
