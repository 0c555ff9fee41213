package com.talsadex.mp3.freedown.library;

import android.os.Handler;
import android.os.Looper;

import java.io.IOException;
import java.util.concurrent.CountDownLatch;

/**
 * Creating one starts it: onWork runs on a new thread, then its result goes to onComplete on the
 * main thread. An IOException from either is logged and swallowed; after a failed onWork,
 * onComplete is not called.
 */
public abstract class Dispatch<T> {
    private final CountDownLatch completed = new CountDownLatch(1);

    public Dispatch() {
        final Handler mainHandler = new Handler(Looper.getMainLooper());
        new Thread(() -> {
            final T result;
            try {
                result = onWork();
            } catch (IOException e) {
                L.e("work failed : " + e);
                completed.countDown();
                return;
            }
            mainHandler.post(() -> {
                try {
                    onComplete(result);
                } catch (IOException e) {
                    L.e("completion failed : " + e);
                } finally {
                    completed.countDown();
                }
            });
        }).start();
    }

    public abstract T onWork() throws IOException;

    public abstract void onComplete(T result) throws IOException;

    /**
     * Waits until onComplete has run. Must not be called on the main thread.
     */
    public void block() {
        try {
            completed.await();
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
    }
}
