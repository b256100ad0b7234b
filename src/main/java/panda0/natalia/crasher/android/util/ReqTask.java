/*
 * Each execute starts a fresh thread named ReqTask, so several calls run side by side and their
 * replies reach the main thread in whatever order their tasks finish.
 */
package panda0.natalia.crasher.android.util;

import android.os.Handler;
import android.os.Looper;

/**
 * Runs doTask on a background thread, then hands its answer to doReplay on the main thread.
 */
public class ReqTask {
    public interface Delegate {
        String doTask();

        void doReplay(String result);
    }

    private final Delegate delegate;

    public ReqTask(Delegate delegate) {
        this.delegate = delegate;
    }

    public void execute() {
        final Handler main = new Handler(Looper.getMainLooper());
        new Thread(new Runnable() {
            @Override
            public void run() {
                // If doTask throws, this thread ends here and doReplay is never posted.
                final String result = delegate.doTask();
                main.post(new Runnable() {
                    @Override
                    public void run() {
                        delegate.doReplay(result);
                    }
                });
            }
        }, "ReqTask").start();
    }
}
