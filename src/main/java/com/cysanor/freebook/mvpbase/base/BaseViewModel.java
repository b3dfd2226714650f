/*
 * Keeps a list of subscriptions to dispose together and builds a header map for requests.
 */
package com.cysanor.freebook.mvpbase.base;

import android.content.Context;

import io.reactivex.disposables.Disposable;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class BaseViewModel {
    private List<Disposable> disposables = new ArrayList<>();
    protected Context context;

    public BaseViewModel(Context context) {
        this.context = context;
    }

    public void addDisposable(Disposable disposable) {
        disposables.add(disposable);
    }

    /**
     * Builds a new mutable map on each call with only the app-type entry, so callers can add to
     * it.
     */
    public Map getHeaders() {
        Map headers = new HashMap();
        headers.put("app-type", "Android");

        return headers;
    }


    /**
     * Disposes each entry in insertion order and then empties the list. The view model stays
     * usable for new subscriptions afterwards.
     */
    public void clearDisposables(){
        if(disposables.size() > 0){
            for(Disposable d: disposables){
                d.dispose();
            }

            disposables.clear();
        }
    }



}
