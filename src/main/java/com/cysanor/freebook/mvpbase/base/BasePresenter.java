/*
 * Holds a view reference and a CompositeDisposable, made on first use, for subscriptions.
 * detachView drops the view and disposes all subscriptions. ErrorMapper turns a throwable into an
 * error Observable after passing it through RxErrorHandler.handle, for use as a mapping function
 * on a stream's error path.
 */
package com.cysanor.freebook.mvpbase.base;

import com.cysanor.freebook.mvpbase.base.contract.BaseView;
import com.cysanor.freebook.mvpbase.base.contract.Presenter;
import com.cysanor.freebook.mvpbase.rxjava.RxErrorHandler;

import io.reactivex.annotations.NonNull;
import io.reactivex.disposables.CompositeDisposable;
import io.reactivex.disposables.Disposable;
import io.reactivex.functions.Function;
import io.reactivex.Observable;

public abstract class BasePresenter<V extends BaseView> implements Presenter<V> {

    protected V view;
    protected CompositeDisposable compositeDisposable;


    /**
     * A disposed CompositeDisposable stays disposed. RxJava then disposes anything later passed to
     * add at once instead of tracking it.
     */
    protected void clearDisposables() {
        if (compositeDisposable != null &&  !compositeDisposable.isDisposed()) {
            compositeDisposable.dispose();
        }
    }

    public void addDisposable( Disposable disposable) {
        // Created lazily, so clearDisposables does nothing before the first addDisposable.
        if (compositeDisposable == null) {
            compositeDisposable = new CompositeDisposable();
        }
        compositeDisposable.add(disposable);
    }

    @Override
    public void detachView() {
        this.view = null;
        clearDisposables();
    }

    @Override
    public void attachView(V view) {
        this.view = view;
    }

    @Override
    public V getView() {
        return view;
    }


    // 将异常转换为错误流
    public class ErrorMapper<T> implements Function {
        @Override
        public Object apply( @NonNull Object throwable) throws Exception {
            return toError( (Throwable) throwable);
        }

        public Observable<T> toError( @NonNull Throwable throwable) throws Exception {
            return Observable.error(RxErrorHandler.handle(throwable));
        }
    }

}
