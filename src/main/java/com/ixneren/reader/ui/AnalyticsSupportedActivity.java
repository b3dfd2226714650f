/*
 * Base activity for swipe-back screens: onCreate can make the status bar translucent and builds a
 * NightModeOverlay, while onResume and onPause drive that overlay and report page start, page end
 * and session state to MobclickAgent, keyed by the activity's toString(). Subclasses tune it
 * through shouldStatusBarTranslucent, allowNightMode and overridePendingTransition. finish
 * dismisses the overlay and plays the exit animation, whereas toFinish calls hide(false) and skips
 * that animation.
 */
package com.ixneren.reader.ui;

import android.os.Bundle;

import com.ixneren.reader.ui.util.DisplayModeUtil;
import com.mianfeia.book.R;
import com.swipe.SwipeBackActivity;
import com.umeng.analytics.MobclickAgent;

public abstract class AnalyticsSupportedActivity extends SwipeBackActivity 
{
	protected NightModeOverlay mNightHelper;
	
    @Override
	protected void onCreate (Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		if (shouldStatusBarTranslucent()) {
			DisplayModeUtil.setTranslucent(this);
		}
		// Created after super.onCreate; onResume and onPause use mNightHelper without a null
		// check, so it must exist before the first resume.
		mNightHelper = NightModeOverlay.create(this, allowNightMode());
	}
	
	protected boolean shouldStatusBarTranslucent() {
		return true;
	}
	
	@Override
	public void onResume()
	{
		super.onResume();
		mNightHelper.show();
        // Any exception from the analytics calls is caught, so a reporting failure does not break
        // the lifecycle callback.
        try{
            MobclickAgent.onPageStart(this.toString());
            MobclickAgent.onResume(this);
        } catch (Exception e){
            e.printStackTrace();
        }
	}
	
	@Override
	public void onPause()
	{
		super.onPause();
		mNightHelper.onAttach();
        try{
            MobclickAgent.onPageEnd(this.toString());
            MobclickAgent.onPause(this);
        } catch (Exception e){
        	
        }
	}
	
	
	@Override
	protected void onPostCreate(Bundle savedInstanceState) {
		super.onPostCreate(savedInstanceState);
	}
	
	@Override
	protected void onDestroy() {
		super.onDestroy();
		mNightHelper.destroy();
		mNightHelper = null;
	}
	
	@Override
	protected void onSaveInstanceState (Bundle outState)
	{
		super.onSaveInstanceState(outState);
	}
	
	@Override
	public void finish ()
	{
		super.finish();
		// onDestroy sets mNightHelper to null, so a finish() that arrives after destruction skips
		// the overlay.
		if (mNightHelper != null){
			mNightHelper.dismiss();
		}
		overridePendingTransition();
	}

	/**
     * 是否允许日夜色调转换覆盖层全显。
     */
    protected boolean allowNightMode(){
        return true;
    }
    
    protected void overridePendingTransition() {
		overridePendingTransition(R.anim.anim_myself, R.anim.back_exit);
	}
    
    @Override
    public void toFinish()
	{
		super.finish();
		if (mNightHelper != null){
			mNightHelper.hide(false);
		}
	}
}
