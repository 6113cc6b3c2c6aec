package com.daltanor.chromaconfigurator.schedulers;

import io.reactivex.b.c;
import io.reactivex.b_2;
import io.reactivex.f_2;
import io.reactivex.g_2;
import io.reactivex.p;
import io.reactivex.q;
import io.reactivex.r;
import io.reactivex.u;
import io.reactivex.y;
import io.reactivex.z;

/**
 * Transformers that move streams onto the main thread or the io scheduler.
 */
public class SchedulerTransformers {

    /**
     * Accepts null and skips a disposable that already reports b() as true, so callers can pass
     * fields that were never assigned or were already released.
     */
    public static void dispose(c disposable) {
        if (null != disposable && !disposable.b()) {
            disposable.j_();
        }
    }

    private static q applyMainSingle(p upstream) {
        return upstream.a(io.reactivex.a.b.a_2.a());
    }

    /**
     * Each public factory wraps one private helper in a lambda, so one helper serves every element
     * type; the returned transformer never changes the element type.
     */
    public static <T> r<T, T> singleMainTransformer() {
        return upstream -> applyMainSingle(upstream);
    }

    public static <T> z<T, T> observableMainTransformer() {
        return upstream -> applyMainObservable(upstream);
    }

    private static y applyMainObservable(u upstream) {
        return upstream.a(io.reactivex.a.b.a_2.a());
    }

    private static f_2 applyMainCompletable(b_2 upstream) {
        return upstream.a(io.reactivex.a.b.a_2.a());
    }

    public static g_2 completableMainTransformer() {
        return upstream -> applyMainCompletable(upstream);
    }

    /**
     * Unlike subscribeOnIo, this calls a() rather than b() on the upstream, the same call the
     * main-thread helpers make.
     */
    private static y observeOnIo(u upstream) {
        return upstream.a(io.reactivex.j.a_2.b());
    }

    public static <T> z<T, T> observableObserveIoTransformer() {
        return upstream -> observeOnIo(upstream);
    }

    private static y subscribeOnIo(u upstream) {
        return upstream.b(io.reactivex.j.a_2.b());
    }

    public static <T> z<T, T> observableSubscribeIoTransformer() {
        return upstream -> subscribeOnIo(upstream);
    }

    private static f_2 subscribeOnIoCompletable(b_2 upstream) {
        return upstream.b(io.reactivex.j.a_2.b());
    }

    public static g_2 completableSubscribeIoTransformer() {
        return upstream -> subscribeOnIoCompletable(upstream);
    }
}
