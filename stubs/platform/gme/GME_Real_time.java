/*
 * Stand-in for the real-time voice room side of Tencent's GME voice chat SDK (wrapped as
 * platform.gme.GME_Real_time), which is not available from the package registries. It carries no sound: it
 * keeps the room, microphone, speaker and voice type the game sets and answers with them.
 */
package platform.gme;

import android.app.Activity;

import com.zenravio.sdk.caui.Callback;

public class GME_Real_time {
    private static GME_Real_time instance;
    private String userid, roomID;
    private boolean mic, speaker;
    private int voiceType;

    public static synchronized GME_Real_time getInstance() {
        if (instance == null) {
            instance = new GME_Real_time();
        }
        return instance;
    }

    public void enterRoom(Activity activity, String userid, String maxMix, String speakerType, String roomID,
            String serverTime, Callback callback) {
        if (roomID == null || roomID.length() == 0) {
            callback.operate("1", new Object[] { "no room" });
            return;
        }
        this.userid = userid;
        this.roomID = roomID;
        callback.operate("0", new Object[] { roomID });
    }

    public void exitRoom(Callback callback) {
        if (roomID == null) {
            callback.operate("1", new Object[] { "not in a room" });
            return;
        }
        roomID = null;
        mic = speaker = false;
        callback.operate("0", new Object[0]);
    }

    public void setMicState(boolean on) {
        mic = on && roomID != null;
    }

    public void setSpeakerState(boolean on) {
        speaker = on && roomID != null;
    }

    public void getMicState(Callback callback) {
        callback.operate("0", new Object[] { mic ? "1" : "0" });
    }

    public void getSpeakerState(Callback callback) {
        callback.operate("0", new Object[] { speaker ? "1" : "0" });
    }

    public void setVoiceType(int type) {
        voiceType = type;
    }

    /** [userid, roomID, mic, speaker, voiceType], "" for what is not set. */
    public Object[] getUserInfo() {
        return new Object[] { userid == null ? "" : userid, roomID == null ? "" : roomID, mic ? "1" : "0",
                speaker ? "1" : "0", "" + voiceType };
    }
}
