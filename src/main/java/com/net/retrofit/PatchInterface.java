package com.net.retrofit;

import okhttp3.ResponseBody;

import retrofit2.Call;
import retrofit2.http.GET;
import retrofit2.http.Streaming;
import retrofit2.http.Url;

/**
 * Patch file download: url is taken relative to the base URL DownLoadPatch was built with.
 */
public interface PatchInterface {
    @Streaming
    @GET
    Call<ResponseBody> downloadFile(@Url String url);
}
