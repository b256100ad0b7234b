/*
 * Pools sound players in a memory buffer looked up by numeric id, with one current music track and
 * any number of effect players. acquire finds or builds a player. When resourceIsExist reports the
 * resource, the player decodes the sample data into an AdaEAL player; otherwise it is
 * outline-only, reads just the header, asks Toolkit to load the resource, and only tracks playing
 * state. enqueue adds built players under the queue lock, and updateQueue swaps them into the
 * buffer, resuming playback when the replaced player was playing. Volumes, the mute flag and the
 * current track are static state that every method reads.
 */
package engine;

import adapter.AdaEAL;
import adapter.AdaIO;

import common.MemoryBuffer;
import common.MemoryC;
import common.Toolkit;

import core.NumObj;
import core.ObjQueue;

import java.io.DataInputStream;

/**
 * 音乐，音效播放器
 *
 */
public final class MusicPlayer implements MemoryC {
    /** 最多播放个数 */
    static final int MAX_PLAYING = 16;

    /** 音乐 */
    public static final int CHANNEL_MUSIC = 1;

    /** 音效 */
    public static final int CHANNEL_EFFECT = 2;

    /** key对象 */
    public static NumObj keyHolder = new NumObj(0);
    /** 音乐记忆体 */
    public static MemoryBuffer musicBuffer;
    /** 待加入队列 */
    public static ObjQueue queue = new ObjQueue();

    /** 当前音乐 */
    public static MusicPlayer current;

    /** 最近正在正在播放音效id集合 */
    public static int playingIds[] = new int[MAX_PLAYING];
    /**
     * playingCount is the number of valid ids at the front of playingIds. Once 16 are recorded,
     * further ids still play but are not recorded.
     */
    public static int playingCount;
    /** 底层播放器 */
    public AdaEAL player;

    /** 上次用时 */
    public int lastUsedFrame;

    /** 是否在播放 */
    public boolean playing;

    /** 停止 */
    public boolean pendingStop;

    /** 编号 */
    public int id;
    /** 通道 */
    public int channel;

    /** 使用内存 */
    public int memorySize;

    /** 音乐音量 */
    public static int musicVolume = 100;
    /** 音效音量 */
    public static int effectVolume = 100;
    /** 静音标志 */
    public static boolean muted = false;

    /** 仅轮廓标志 */
    public boolean outlineOnly;

    /**
     * 初始化
     */
    public static void initBuffer() {
        // MusicMemory is scaled by 1024, with 0 meaning 2048, so the default passes 1048576 and
        // 2097152 to the buffer.
        int limit = ScriptVars.getScriptNum("MusicMemory");
        if (limit == 0) {
            limit = 2048;
        }
        limit *= 1024;
        musicBuffer = new MemoryBuffer("music", limit / 2, limit);
        GsMMC.appendBuffer(musicBuffer);
    }

    /**
     * 设定音乐音量
     *
     * @param volume
     *            音量(0-100)
     */
    public static void setMusicVolume(int volume) {
        // The stored value keeps the chosen volume while muted; only the value pushed to players
        // becomes 0.
        musicVolume = volume;
        if (MusicPlayer.muted) {
            volume = 0;
        }
        // Only pooled players on the music channel are updated, so effects keep their own volume.
        ObjQueue queue = musicBuffer.getElements();
        for (int i = 0; i < queue.size(); i++) {
            MusicPlayer player = (MusicPlayer) queue.get(i);
            if (player.channel == CHANNEL_MUSIC) {
                player.setVolume(volume);
            }
        }
    }

    /**
     * 设定音效音量
     *
     * @param volume
     *            音量(0-100)
     */
    public static void setEffectVolume(int volume) {
        effectVolume = volume;
        if (MusicPlayer.muted) {
            volume = 0;
        }
        // Only pooled players on the effect channel are updated.
        ObjQueue queue = musicBuffer.getElements();
        for (int i = 0; i < queue.size(); i++) {
            MusicPlayer player = (MusicPlayer) queue.get(i);
            if (player.channel == CHANNEL_EFFECT) {
                player.setVolume(volume);
            }
        }
    }

    /**
     * 停止音乐
     */
    public static void stopMusic() {
        // The player is stopped but stays pooled; only the current reference is cleared.
        if (current != null) {
            current.stop();
            current = null;
        }
    }

    /**
     * 停止音效
     */
    public static void stopEffects() {
        ObjQueue queue = musicBuffer.getElements();
        for (int i = 0; i < queue.size(); i++) {
            MusicPlayer player = (MusicPlayer) queue.get(i);
            if (player.channel == CHANNEL_EFFECT) {
                player.stop();
            }
        }
    }

    /**
     * 停止音乐和音效
     */
    public static void stopAll() {
        // Empties the whole pool, so current is cleared as well. Players waiting in the queue are
        // dropped while holding the queue's monitor.
        musicBuffer.freeAll();
        current = null;
        // 清除播放队列
        synchronized (queue) {
            queue.clear();
        }
    }

    /**
     * 销毁指定音乐
     *
     * @param id
     */
    public static void remove(int id) {
        // keyHolder is a shared NumObj reused as the lookup key; equals accepts it, so deleting by
        // id finds the pooled player.
        musicBuffer.del(keyHolder.setValue(id));
        // The disposed player is no longer the current music.
        if (current != null && current.id == id) {
            current = null;
        }
    }

    /**
     * 播放音效
     *
     * @param id
     */
    public static void playOnce(int id) {
        // A linear scan of the recorded ids; an id already listed returns without acquiring or
        // restarting anything.
        for (int i = 0; i < playingCount; i++) {
            if (playingIds[i] == id) {
                return;
            }
        }

        MusicPlayer player = acquire(id, CHANNEL_EFFECT);

        // A null player means loading failed, and acquire has already printed the message.
        if (player == null) {
            return;
        }

        // When the list is full, the effect still plays but is not recorded, so it can repeat.
        if (playingCount < MAX_PLAYING) {
            playingIds[playingCount++] = id;
        }

        player.setVolume(muted ? 0 : effectVolume);
        player.start();
    }

    /**
     * Plays a voice clip on the effect channel at its own volume (0-100, scaled by the effect
     * volume). Unlike playOnce it is not de-duplicated within the frame.
     *
     * @param id
     * @param volume
     */
    public static void playVoice(int id, int volume) {
        MusicPlayer player = acquire(id, CHANNEL_EFFECT);

        if (player == null) {
            return;
        }

        // The volume is computed in float, so volume 50 with effect volume 80 gives 40.0.
        player.setVolume(muted ? 0 : volume * effectVolume / 100f);
        player.start();
    }

    /**
     * 播放音乐
     *
     * @param id
     */
    public static void play(int id) {
        MusicPlayer player = acquire(id, CHANNEL_MUSIC);

        if (player == null) {
            return;
        }

        // The volume is refreshed on every call, even for the track already playing.
        player.setVolume(muted ? 0 : musicVolume);

        // 播放
        if (player != current) {
            // A different track stops the previous one before starting. Playing the current id
            // again only refreshes the volume and does not restart it.
            if (current != null) {
                current.stop();
            }

            current = player;
            current.start();
        }
    }

    /**
     * 获取当前播放音乐Id
     *
     * @return 音乐Id
     */
    public static int getCurrentId() {
        // 0 is returned when no music is current.
        return current != null ? current.id : 0;
    }

    /**
     * 更新队列
     */
    public static void updateQueue() {
        // For each queued player, this finds the pooled player with the same id, puts the new one
        // in its place and charges its memory. It then resumes playback if the old player was
        // marked playing and the new one was enqueued fewer than 15 generations ago.
        synchronized (queue) {
            while (queue.size() > 0) {
                MusicPlayer player = (MusicPlayer) queue.removeFirst();
                MusicPlayer buffered = (MusicPlayer) musicBuffer.get(keyHolder.setValue(player.id));
                // The old entry is deleted before the put, so the buffer holds one player per id.
                musicBuffer.del(keyHolder.setValue(player.id));
                musicBuffer.put(player);
                GsMMC.applyMemory(player.memorySize);

                // 假如玩家还在使用声音，这个帧就播放
                int now = GsManager.generation;
                // For example, a player enqueued at generation 100 and processed at 110 resumes,
                // while one processed at 115 or later stays silent.
                if (buffered != null && buffered.playing
                        && now - player.lastUsedFrame < 15) {
                    player.setVolume(MusicPlayer.muted ? 0 : player.channel == CHANNEL_MUSIC
                            ? musicVolume : effectVolume);
                    player.start();
                }
                // 更新帧
                player.lastUsedFrame = now;
                // 替换游标
                if (current == buffered && buffered != null) {
                    // When the replaced player was the current track, current moves to the new
                    // player, so stopMusic and isDiscardable refer to it.
                    current = player;
                }
            }
        }
    }

    /**
     * 设定音量
     *
     * @param volume
     *            音量(0-100)
     */
    public void setVolume(float volume) {
        // Outline-only players have no AdaEAL player, so volume changes are ignored.
        if (!outlineOnly) {
            player.setVolume(volume);
        }
    }

    /**
     * 开始播放
     */
    public void start() {
        // Outline-only players only record state; full players hand the call to AdaEAL and leave
        // playing unchanged.
        if (outlineOnly) {
            playing = true;
            pendingStop = false;
        } else {
            player.play();
        }
    }

    /**
     * 停止播放
     */
    public void stop() {
        if (outlineOnly) {
            playing = false;
            pendingStop = false;
        } else {
            player.stop();
        }
    }

    /**
     * 获取资源
     *
     * @param id
     *            资源Id
     * @param channel
     *            频道
     * @return 声音资源
     */
    public static MusicPlayer acquire(int id, int channel) {
        // On a miss, this builds a full player if resourceIsExist reports the .we file and an
        // outline-only one otherwise. Any Exception while loading is printed and returns null
        // instead of propagating.
        MusicPlayer player = (MusicPlayer) musicBuffer.get(keyHolder.setValue(id));

        if (player == null) {
            try {
                String resourceName = Toolkit.transName(id, ".we");
                boolean isExist = AdaIO.resourceIsExist(resourceName, false);
                if (isExist) {
                    player = new MusicPlayer(id, channel);
                } else {
                    player = new MusicPlayer(id, channel, true);
                }
                // The new player is pooled and its memorySize charged to GsMMC; the generation
                // stamp below then keeps it for this generation.
                musicBuffer.put(player);
                GsMMC.applyMemory(player.memorySize);
            } catch (Exception e) {
                System.out.println(e.getMessage());
                return null;
            }
        }

        // 更新帧
        player.lastUsedFrame = GsManager.generation;

        return player;
    }

    /**
     * 加入播放列表
     *
     * @param id
     *            编号
     * @param channel
     *            通道
     */
    public static void enqueue(String id, String channel) {
        // The first four characters of id are parsed as the numeric id, so "0042" gives 42. This
        // builds a full player whatever the resource state.
        MusicPlayer player =
                new MusicPlayer(Integer.parseInt(id.substring(0, 4)),
                        Integer.parseInt(channel));
        player.lastUsedFrame = GsManager.generation;
        synchronized (queue) {
            queue.appendLast(player);
        }
    }

    /**
     * 构造
     *
     * @param id
     * @param channel
     */
    public MusicPlayer(int id, int channel) {
        // A .we resource is an int sample rate, an int byte length, and then that many sample
        // bytes. These go to AdaEAL with a flag set when the channel is music.
        DataInputStream dis = null;
        try {
            String resourceName = Toolkit.transName(id, ".we");
            dis = new DataInputStream(AdaIO.getResourceContent(resourceName));

            Toolkit.logResource(resourceName);

            // memorySize is the stream's available() before any read, an estimate of the whole
            // resource size.
            memorySize = dis.available();

            // 读取采样率
            int rate = dis.readInt();

            // 读取采样数据 (the data length follows the rate, as in the outline)
            byte sample[] = new byte[dis.readInt()];
            // readFully fails if the stream ends early, and the catch turns that into an
            // EngineException.
            dis.readFully(sample);

            // 关闭资源
            dis.close();

            // 创建播放器
            player = AdaEAL.createPlayer(rate, sample, channel == CHANNEL_MUSIC);

            // 创建标志
            this.id = id;
            this.channel = channel;
        } catch (Exception e) {
            // Any Exception, including a missing resource, becomes an EngineException, which
            // acquire turns into null.
            throw new EngineException("Don't load music " + id);
        } finally {
            // The finally block closes again in case the failure came before the explicit close;
            // an error from that close is ignored.
            if (dis != null) {
                try {
                    dis.close();
                } catch (Exception e) {
                }
            }
        }
    }

    /**
     * 构造
     *
     * @param id
     * @param channel
     */
    public MusicPlayer(int id, int channel, boolean outlineOnly) {
        // Reads only the header: the rate must be 44100 or 22050, and the length field becomes
        // memorySize without reading any sample bytes.
        DataInputStream dis = null;
        try {
            String resourceName = Toolkit.transName(id, ".we");
            dis = new DataInputStream(AdaIO.getResourceContent(resourceName));

            // 读取采样率
            int rate = dis.readInt();

            if (rate != 44100 && rate != 22050) {
                // Error is not an Exception, so this passes both this catch and acquire's catch
                // and reaches the caller.
                throw new Error("Don't support rate" + id);
            }

            // 数据长度
            memorySize = dis.readInt();

            // 轮廓处理
            this.outlineOnly = true;

            // 关闭资源
            dis.close();

            // 加载资源
            Toolkit.loadResource(resourceName, String.valueOf(channel));

            // 创建标志
            this.id = id;
            this.channel = channel;
        } catch (Exception e) {
            throw new EngineException("Don't load music outline " + id);
        } finally {
            if (dis != null) {
                try {
                    dis.close();
                } catch (Exception e) {
                }
            }
        }
    }

    /**
     * 检查是否应该回收
     */
    @Override
    public boolean isDiscardable() {
        // The current music track is never discarded. Other players become discardable once a
        // generation passes without acquire or updateQueue stamping them.
        return current != this
                && lastUsedFrame < GsManager.generation;
    }

    /**
     * 销毁
     */
    @Override
    public void dispose() {
        // Outline-only players have no AdaEAL player to remove; both kinds return memorySize to
        // GsMMC.
        if (player != null) {
            AdaEAL.removePlayer(player);
            player = null;
        }
        GsMMC.freeMemory(memorySize);
        memorySize = 0;
    }

    /**
     * 比较
     */
    @Override
    public boolean equals(Object obj) {
        // Compares the id with another player's id or with a NumObj key's value, which is how
        // keyHolder finds pooled players. Any other type throws ClassCastException.
        return id == (obj instanceof MusicPlayer ? ((MusicPlayer) obj).id
                : ((NumObj) obj).value);
    }

    /**
     * Hash
     */
    @Override
    public int hashCode() {
        // The id is its own hash, matching the id comparison in equals.
        return id;
    }

    /**
     * 使用内存
     */
    @Override
    public int getMemory() {
        return memorySize;
    }
}
