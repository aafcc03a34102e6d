/*
 * Runs a subclass's blocking run() work on one scheduler and delivers its result or error on
 * another, the IO pool and the Android main thread unless a subclass overrides the two scheduler
 * getters. execute() wraps run() in a Single, subscribes with onResult and onSubscribeError as the
 * two callbacks, and keeps the returned Disposable so unSubscribe() can cancel the work later. A
 * null from run() never reaches onResult; it becomes an error that onSubscribeError logs by
 * default.
 */
package org.valnoria.mobile.task;

import io.reactivex.Scheduler;
import io.reactivex.Single;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.annotations.NonNull;
import io.reactivex.disposables.Disposable;
import io.reactivex.functions.Consumer;
import io.reactivex.schedulers.Schedulers;

import java.util.concurrent.Callable;

import timber.log.Timber;

@Deprecated
public abstract class RxTask<T> {

    /**
     * Holds only the subscription from the latest execute(); a second call overwrites it, so
     * unSubscribe() then cancels just that newest one.
     */
    private Disposable disposable;

    public Disposable execute() {

        disposable = createObservable()
                .subscribeOn(getSubscribeScheduler())
                .observeOn(getObservableScheduler())
                .subscribe(
                        new Consumer<T>() {
                            @Override
                            public void accept(@NonNull T t) throws Exception {
                                onResult(t);
                            }
                        },
                        new Consumer<Throwable>() {
                            @Override
                            public void accept(@NonNull Throwable throwable) throws Exception {
                                onSubscribeError(throwable);
                            }
                        }
                );


        return disposable;
    }

    public void unSubscribe() {
        // The null check lets unSubscribe() run before execute(), and the isDisposed check makes
        // repeated calls harmless.
        if (disposable != null && !disposable.isDisposed()) {
            disposable.dispose();
        }
    }

    private Single<T> createObservable() {
        return Single.fromCallable(new Callable<T>() {
            @Override
            public T call() throws Exception {
                T t = run();
                // RxJava 2 rejects null emissions, so a null result is turned into an exception
                // that Single.fromCallable routes to the error consumer instead.
                if (t == null) {
                    throw new IllegalStateException("RxTask.run() cannot have a return value of NULL!  (RxJava 2 does not support null)");
                }
                return t;
            }
        });
    }

    protected abstract void onResult(T result);

    @android.support.annotation.NonNull
    protected abstract T run();

    protected Scheduler getSubscribeScheduler() {
        return Schedulers.io();
    }

    protected Scheduler getObservableScheduler() {
        return AndroidSchedulers.mainThread();
    }

    /**
     * Default handling only logs the error with its localized message; subclasses override this to
     * react to failures.
     */
    protected void onSubscribeError(Throwable error) {
        Timber.e(error, error.getLocalizedMessage());
    }

    protected void onSubscribeCompleted() {
        unSubscribe();
    }

}
