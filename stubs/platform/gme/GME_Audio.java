/*
 * Stand-in for the voice-message side of Tencent's GME voice chat SDK (wrapped as platform.gme.GME_Audio),
 * which is not available from the package registries. It records and sends nothing: a "recording" is an empty
 * local file, upload and download map that file to an id and back, play ends at once; speech to text is not
 * offered (code "1").
 */
package platform.gme;

import android.app.Activity;

import com.zenravio.sdk.caui.Callback;

import java.io.File;
import java.io.IOException;

public class GME_Audio {
    private static GME_Audio instance;
    private Activity activity;
    private String openid;
    private boolean recording;
    private int count;

    public static synchronized GME_Audio getInstance() {
        if (instance == null) {
            instance = new GME_Audio();
        }
        return instance;
    }

    public void init(Activity activity, String openid) {
        this.activity = activity;
        this.openid = openid;
    }

    public void audio_start() {
        recording = activity != null;
    }

    public void audio_cancel() {
        recording = false;
    }

    /** "0" with the recording's path, "1" when nothing was being recorded. */
    public void audio_stop(Callback callback) {
        if (!recording) {
            callback.operate("1", new Object[] { "not recording" });
            return;
        }
        recording = false;
        File f = new File(activity.getCacheDir(), "gme_" + openid + "_" + (++count) + ".rec");
        try {
            f.createNewFile();
        } catch (IOException e) {
            callback.operate("1", new Object[] { e.toString() });
            return;
        }
        callback.operate("0", new Object[] { f.getPath() });
    }

    public void audio_upload(String path, Callback callback) {
        if (path == null || !new File(path).isFile()) {
            callback.operate("1", new Object[] { "no file" });
            return;
        }
        callback.operate("0", new Object[] { "local:" + path });
    }

    public void audio_downlaod(String fileId, Callback callback) {
        if (fileId == null || !fileId.startsWith("local:")) {
            callback.operate("1", new Object[] { "unknown file id" });
            return;
        }
        callback.operate("0", new Object[] { fileId.substring("local:".length()) });
    }

    public void audio_play(String path, Callback callback) {
        callback.operate(path != null && new File(path).isFile() ? "0" : "1", new Object[] { path });
    }

    public void audio_stopPlay() {
    }

    public int getSpeakLevel() {
        return 0;
    }

    public void audio_text(String fileId, Callback callback) {
        callback.operate("1", new Object[] { "speech to text not available" });
    }

    public void audio_length(String fileId, Callback callback) {
        callback.operate("0", new Object[] { "0" });
    }
}
