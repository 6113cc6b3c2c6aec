package com.daltanor.chromaconfigurator.schedulers;

import io.reactivex.disposables.Disposable;
import io.reactivex.Completable;
import io.reactivex.CompletableSource;
import io.reactivex.CompletableTransformer;
import io.reactivex.Observable;
import io.reactivex.ObservableSource;
import io.reactivex.ObservableTransformer;
import io.reactivex.Single;
import io.reactivex.SingleSource;
import io.reactivex.SingleTransformer;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.schedulers.Schedulers;

/**
 * Transformers that move streams onto the main thread or the io scheduler.
 */
public class SchedulerTransformers {

    /**
     * Accepts null and skips a disposable that already reports isDisposed() as true, so callers can pass
     * fields that were never assigned or were already released.
     */
    public static void dispose(Disposable disposable) {
        if (null != disposable && !disposable.isDisposed()) {
            disposable.dispose();
        }
    }

    private static ObservableSource applyMainObservable(Observable upstream) {
        return upstream.observeOn(AndroidSchedulers.mainThread());
    }

    /**
     * Each public factory wraps one private helper in a lambda, so one helper serves every element
     * type; the returned transformer never changes the element type.
     */
    public static <T> ObservableTransformer<T, T> observableMainTransformer() {
        return upstream -> applyMainObservable(upstream);
    }

    public static <T> SingleTransformer<T, T> singleMainTransformer() {
        return upstream -> applyMainSingle(upstream);
    }

    private static SingleSource applyMainSingle(Single upstream) {
        return upstream.observeOn(AndroidSchedulers.mainThread());
    }

    private static CompletableSource applyMainCompletable(Completable upstream) {
        return upstream.observeOn(AndroidSchedulers.mainThread());
    }

    public static CompletableTransformer completableMainTransformer() {
        return upstream -> applyMainCompletable(upstream);
    }

    /**
     * Unlike subscribeOnIo, this calls observeOn rather than subscribeOn on the upstream, the same call the
     * main-thread helpers make.
     */
    private static SingleSource observeOnIo(Single upstream) {
        return upstream.observeOn(Schedulers.io());
    }

    public static <T> SingleTransformer<T, T> singleObserveIoTransformer() {
        return upstream -> observeOnIo(upstream);
    }

    private static SingleSource subscribeOnIo(Single upstream) {
        return upstream.subscribeOn(Schedulers.io());
    }

    public static <T> SingleTransformer<T, T> singleSubscribeIoTransformer() {
        return upstream -> subscribeOnIo(upstream);
    }

    private static CompletableSource subscribeOnIoCompletable(Completable upstream) {
        return upstream.subscribeOn(Schedulers.io());
    }

    public static CompletableTransformer completableSubscribeIoTransformer() {
        return upstream -> subscribeOnIoCompletable(upstream);
    }
}
