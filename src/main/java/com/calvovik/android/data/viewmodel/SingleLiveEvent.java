/*
 * LiveData subclass in which setValue raises a pending flag. Every observer is wrapped so that it
 * passes a value on only when it is the one to clear that flag.
 */
package com.calvovik.android.data.viewmodel;

import androidx.annotation.MainThread;
import androidx.annotation.NonNull;
import androidx.lifecycle.LifecycleOwner;
import androidx.lifecycle.MutableLiveData;
import androidx.lifecycle.Observer;

import java.util.concurrent.atomic.AtomicBoolean;

/**
 * A LiveData for one-off events (navigation, a message): each value set is delivered once, so an
 * observer that comes back after a configuration change does not see the old event again.
 */
public class SingleLiveEvent<T> extends MutableLiveData<T> {

    private final AtomicBoolean mPending = new AtomicBoolean(false);

    @MainThread
    @Override
    public void observe(@NonNull LifecycleOwner owner, @NonNull final Observer<? super T> observer) {
        super.observe(owner, new Observer<T>() {
            @Override
            public void onChanged(T t) {
                // compareAndSet lets one delivery through per setValue. When a returning observer
                // is handed the old value again, the flag is already false and the value is
                // dropped. With several observers, only the first one notified receives it.
                if (mPending.compareAndSet(true, false)) {
                    observer.onChanged(t);
                }
            }
        });
    }

    @MainThread
    @Override
    public void setValue(T value) {
        // The flag must be raised before super.setValue, because super.setValue notifies the
        // observers.
        mPending.set(true);
        super.setValue(value);
    }
}
