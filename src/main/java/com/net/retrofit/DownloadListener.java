/*
 * Callbacks for download start, progress, finish, failure, or an existing file.
 */
package com.net.retrofit;

public interface DownloadListener {

    void onStart();

    void onProgress(long progress, long total);

    void onFinish(String localPath);

    void onFailure();

    void fileExit();
}
