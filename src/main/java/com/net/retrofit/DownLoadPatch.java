/*
 * Downloads a file over Retrofit into a directory and reports progress through a DownloadListener.
 * The constructor builds the Retrofit instance on the shared OkHttpClient and creates the
 * PatchInterface service. downloadFileT checks the target, queues the request, and hands a
 * non-null body to a new thread that streams it into a ".tmp" file via writeFileToDisk. Listener
 * callbacks therefore come from the Retrofit callback thread or from that worker thread, never
 * from the caller's thread.
 */
package com.net.retrofit;

import com.sdk.agent.FileUtils;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.concurrent.TimeUnit;

import okhttp3.OkHttpClient;
import okhttp3.ResponseBody;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;
import retrofit2.Retrofit;

/**
 * description:利用retrofit下载文件
 */

public class DownLoadPatch {


    /**
     * Replaced on every buildRetrofit call; createService always uses the latest instance.
     */
    private  Retrofit mRetrofit;
    /**
     * Holds only the most recent download call; each downloadFileT call overwrites it.
     */
    private Call<ResponseBody> mCall;

    private PatchInterface patchApi;

    //初始化OkHttpClient
    private OkHttpClient mHttpClient = new OkHttpClient.Builder()
            .connectTimeout(ConnectTimeout, TimeUnit.SECONDS)
            .readTimeout(ReadTimeout, TimeUnit.SECONDS)
            .writeTimeout(WriteTimeout, TimeUnit.SECONDS)
            .build();
    /*超时时间*/
    public static final int ConnectTimeout = 30;
    /**
     * All three timeouts are in seconds, because the client builder passes TimeUnit.SECONDS.
     */
    public static final int ReadTimeout = 30;
    public static final int WriteTimeout = 30;
    private static final String TAG="SdkInvoker";

    public  DownLoadPatch( String BASE_URL) {
        // buildRetrofit must run first, since createService reads mRetrofit, which is null until
        // then.
        buildRetrofit(BASE_URL);
        patchApi =  createService(PatchInterface.class);
    }

    // 设置baseUrl
    public Retrofit buildRetrofit(String BASE_URL){
        //配置 retrofit
        mRetrofit = new Retrofit.Builder()
                .baseUrl(BASE_URL)
                .client(mHttpClient)
                .build();
        return mRetrofit;
    }

    /**
     * Returns a Retrofit proxy for the interface, bound to whatever base URL mRetrofit was last
     * built with.
     */
    public <T> T createService(final Class<T> cls){
        return  mRetrofit.create(cls);
    }



    /**
     * 普通的下载
     *
     * @param url 为网络请求的Url
     * @param diskPath 为文件路径
     */
    public void downloadFileT(String url, final String diskPath, final DownloadListener downloadListener) {
        /*判断文件夹是否存在,不存在则创建*/
        if (!FileUtils.createOrExistsDir(diskPath)) {
            downloadListener.onFailure();
            return;
        }

        String fileName = "";
        int start = url.lastIndexOf("/");

        if (start != -1) {
            fileName = url.substring(start);
        } else {
            fileName = url;
        }

        String filePath = diskPath + File.separator + fileName;
        final File file = new File(filePath);
        // An existing final file ends the call with fileExit, and no request is made.
        if (file.exists()) {
            downloadListener.fileExit();
            return;
        }
        String filePathTmp = diskPath + File.separator + fileName + ".tmp";
        final File mFile = new File(filePathTmp);
        // A .tmp file left behind is an interrupted download: it is dropped and fetched again.
        if (mFile.exists()) {
            mFile.delete();
        }

        // The service is recreated from the current mRetrofit, so a base URL rebuilt after
        // construction is used here.
        patchApi = createService(PatchInterface.class);
        mCall = patchApi.downloadFile(url);
        final String finalFilePath = filePathTmp;
        // enqueue is asynchronous, so this method returns before any listener callback fires.
        mCall.enqueue(new retrofit2.Callback<ResponseBody>() {
            @Override
            public void onResponse(Call<ResponseBody> call, final Response<ResponseBody> response) {
                // Retrofit leaves body() null for unsuccessful responses, so those count as
                // failure, and any partial temp file is removed.
                if (response.body() == null) {
                    FileUtils.deleteSingleFile(finalFilePath);
                    downloadListener.onFailure();
                    return;
                }
                // Writing runs on its own thread so that disk I/O does not block the callback
                // thread.
                new Thread(new Runnable() {
                    @Override
                    public void run() {
                        writeFileToDisk(response, mFile, downloadListener);
                    }
                }).start();
            }

            @Override
            public void onFailure(Call<ResponseBody> call, Throwable t) {
                // Network errors and cancelled calls end here, with the same cleanup as a null
                // body.
                FileUtils.deleteSingleFile(finalFilePath);
                downloadListener.onFailure();
            }
        });
    }





    /**
     * Streams the body in 4096-byte chunks into mFile and reports the running byte count after
     * each chunk. onStart fires first, and onFinish receives the absolute path after the last
     * read. On an I/O error the partial file is deleted and onFailure fires, but only after both
     * streams are closed.
     */
    private void writeFileToDisk(final Response<ResponseBody> response, File mFile, final DownloadListener downloadListener) {
        downloadListener.onStart();

        InputStream is = null;
        byte[] buf = new byte[4096];
        int len = 0;
        long total =0;
        // OkHttp reports -1 when the length is unknown, so onProgress can receive a total of -1.
        long contentLength = response.body().contentLength();
        FileOutputStream fos = null;
        boolean failed = false;
        try {
            is = response.body().byteStream();
            fos = new FileOutputStream(mFile);
            // read returns -1 at end of stream. For example, a 10000-byte body arrives as 4096,
            // 4096 and 1808 bytes, and onProgress sees 4096, 8192 and 10000.
            while ((len = is.read(buf)) != -1) {
                fos.write(buf, 0, len);
                total += len;
                downloadListener.onProgress(total,contentLength);
            }
            downloadListener.onFinish( mFile.getAbsolutePath() );
        } catch (FileNotFoundException e) {
            e.printStackTrace();
            failed = true;
        } catch (IOException e) {
            e.printStackTrace();
            failed = true;
        } finally {
            // Each stream is closed in its own try, so a failing close on one still lets the other
            // close.
            try {
                if (fos != null)
                    fos.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
            try {
                if (is != null)
                    is.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        // The delete comes after the finally block, so the output stream is already closed when
        // the file is removed.
        if (failed) {
            mFile.delete();
            downloadListener.onFailure();
        }
    }

}
