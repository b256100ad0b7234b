/*
 * Plays 4-bit IMA ADPCM clips at 22050 or 44100 Hz through a fixed pool of eight daemon threads,
 * each streaming one clip at a time into an AudioTrack. An AdaEAL instance holds a clip's data,
 * rate, loop flag and volume. createPlayer registers it by a serial id, and play hands it to the
 * first free PlayThread or resumes the slots it held while paused. Each PlayThread's run loop
 * decodes into a PCM buffer with its own WavDecode and writes it to a track for the clip's rate.
 * stopMusic and the end of data free the slot, and activeCount counts how many slots are playing a
 * given instance.
 */
package adapter;

import android.media.AudioFormat;
import android.media.AudioManager;
import android.media.AudioTrack;

import java.util.HashMap;

public final class AdaEAL
{
    public static final int Rate44100 = 44100;
    public static final int Rate22050 = 22050;

    /**
     * Last id handed out; createPlayer pre-increments it, so ids start at 1.
     */
    public static int serial = 0;
    /**
     * Every player made by createPlayer, keyed by id, until removePlayer drops it.
     */
    public static HashMap<Integer, AdaEAL> playerMap = new HashMap<Integer, AdaEAL>();

    /**
     * Decodes 4-bit IMA ADPCM data into 16-bit PCM, two samples per input byte.
     */
    public static class WavDecode
    {
        public boolean loop;
        public byte[] data;
        /**
         * Current 16-bit sample estimate, clamped to -32768..32767.
         */
        public int predictor;
        public int step;
        /**
         * Index into stepTable, kept within 0..88 (0x58 is the table's last index).
         */
        public int stepIndex;
        /**
         * Next byte of data to decode; bytes 0 and 1 hold the initial predictor, so decoding
         * starts at 2.
         */
        public int readPos;

        public WavDecode(byte[] data, boolean loop)
        {
            this.data = data;
            this.loop = loop;
            reset();
        }

        /**
         * Adds step/8 plus step/2, step/4 and step for bits 1, 0 and 2 of the nibble, subtracting
         * instead when bit 3 is set. Example from reset: step 7 and nibble 5 add 0 + 1 + 7 = 8 to
         * predictor, then stepIndex rises by indexTable[5] = 4 and step becomes stepTable[4] = 11.
         */
        public final int decodeNibble(int nibble)
        {
            int diff = 0;
            diff = step >> 3;

            if ((nibble & 2) > 0)
                diff += step >> 1;
            if ((nibble & 1) > 0)
                diff += step >> 2;
            if ((nibble & 4) > 0)
                diff += step;

            if ((nibble & 8) > 0)
                predictor -= diff;
            else
                predictor += diff;

            if (predictor < -0x8000)
                predictor = -0x8000;
            if (predictor > 0x7fff)
                predictor = 0x7fff;

            stepIndex += indexTable[nibble];
            if (stepIndex > 0x58)
                stepIndex = 0x58;
            if (stepIndex < 0)
                stepIndex = 0;

            step = stepTable[stepIndex];
            return predictor;
        }

        /**
         * Stores the low 16 bits little-endian; masking before the shift keeps the bytes of
         * negative samples correct.
         */
        public final void writeSample(byte[] buf, int pos, int sample)
        {
            buf[pos + 0] = (byte)((sample & 0x00ff) >> 0);
            buf[pos + 1] = (byte)((sample & 0xff00) >> 8);
        }

        /**
         * Fills buf four bytes at a time from one input byte, first the high nibble's sample, then
         * the low nibble's, so a 4096-byte buffer uses 1024 input bytes; once data runs out each
         * remaining slot gets two zero samples, a looping decoder also resets so the next slot
         * restarts the clip, and buf's length must be a multiple of 4.
         */
        public void decodeData(byte[] buf)
        {
            for (int i = 0, size = buf.length; i < size; i += 4)
            {
                int add = 0;
                int sub = 0;
                if (hasData())
                {
                    byte src = data[readPos++];
                    add = decodeNibble((src & 240) >> 4);
                    sub = decodeNibble(src & 15);
                }
                else if (loop)
                {
                    reset();
                }
                writeSample(buf, i + 0, add);
                writeSample(buf, i + 2, sub);
            }
        }

        public boolean hasData()
        {
            return readPos < data.length;
        }

        public void reset()
        {
            readPos = 2;
            // The first two bytes are the starting predictor, read little-endian and sign-extended
            // through the short cast.
            predictor = (short)(((data[1] & 255) << 8) | ((data[0] & 255) << 0));
            stepIndex = 0;
            step = 7;
        }

        /**
         * Step sizes indexed by stepIndex; 89 entries.
         */
        public static int[] stepTable =
            { 7, 8, 9, 10, 11, 12, 13, 14, 16, 17, 19, 21, 23, 25, 28, 31, 34, 37, 41, 45, 50, 55, 60, 66, 73, 80, 88, 97, 107,
                118, 130, 143, 157, 173, 190, 209, 230, 253, 279, 307, 337, 371, 408, 449, 494, 544, 598, 658, 724, 796, 876, 963, 1060,
                1166, 1282, 1411, 1552, 1707, 1878, 2066, 2272, 2499, 2749, 3024, 3327, 3660, 4026, 4428, 4871, 5358, 5894, 6484, 7132,
                7845, 8630, 9493, 10442, 11487, 12635, 13899, 15289, 16818, 18500, 20350, 22385, 24623, 27086, 29794, 32767 };

        /**
         * Change to stepIndex for each nibble; the sign bit is ignored, so both halves match.
         */
        public static int[] indexTable = {
            -1, -1, -1, -1, 2, 4, 6, 8,
            -1, -1, -1, -1, 2, 4, 6, 8 };
    }

    public static class PlayThread implements Runnable
    {
        /**
         * Minimum stream buffer sizes in bytes for each rate, fixed when the class loads.
         */
        public static final int minBufferSize22050 = AudioTrack.getMinBufferSize(Rate22050, 4, AudioFormat.ENCODING_PCM_16BIT);
        public static final int minBufferSize44100 = AudioTrack.getMinBufferSize(Rate44100, 4, AudioFormat.ENCODING_PCM_16BIT);

        /**
         * Minimum buffer size times 1000 over the rate; run sleeps this long after a non-looping
         * clip's last write before ending it.
         */
        public static final int time22050 = minBufferSize22050 * 1000 / Rate22050;
        public static final int time44100 = minBufferSize44100 * 1000 / Rate44100;

        public byte[] buffer;
        public boolean running = true;

        /**
         * Rounded down to a multiple of 4 because decodeData writes four bytes per step.
         */
        public final byte[] pcmBuffer22050 = new byte[minBufferSize22050 / 4 * 4];
        public final byte[] pcmBuffer44100 = new byte[minBufferSize44100 / 4 * 4];
        public AdaEAL player;
        public WavDecode decoder;
        public AudioTrack track22050;
        public AudioTrack track44100;
        public AudioTrack currentTrack;

        /**
         * volume is what the track currently has; targetVolume is the requested value, applied by
         * run before its next write.
         */
        public float volume;
        public float targetVolume;

        /**
         * endOfData asks run to end the current clip; stopping marks a pause, during which run
         * waits while endOfData is false and keeps decoder and player after the clip ends.
         */
        public boolean endOfData;
        public boolean stopping;
        public Thread thread;

        public AdaEAL withPlayer()
        {
            return player;
        }

        /**
         * Keeps an existing decoder, so a paused clip resumes where it stopped, and otherwise
         * starts a new decoder at the clip's beginning; then counts the slot in the player's
         * activeCount and wakes run if it is waiting.
         */
        public void playMusic(AdaEAL p)
        {
            // The thread starts from the player's own volume, so its first buffer has it.
            targetVolume = p.volume;
            player = p;
            if (decoder == null)
                decoder = new WavDecode(player.data, player.loop);
            player.activeCount += 1;
            stopping = false;
            synchronized (this)
            {
                notify();
            }
        }

        /**
         * With pause true the thread keeps its player and decoder and waits. Otherwise the slot is
         * freed, at once if the thread is already paused, else once the run loop sees the end. If
         * no decoder is set, nothing happens.
         */
        public void stopMusic(boolean pause)
        {
            synchronized (this)
            {
                // A paused thread has already ended its clip, so it is freed here or left as it is.
                boolean idle = stopping && !endOfData;
                stopping = pause;
                // With a decoder set and the thread not idle, endOfData makes run finish the clip
                // on its next pass, and the stopping value just set decides whether the slot is
                // then freed.
                if (idle && !pause)
                {
                    decoder = null;
                    player = null;
                }
                else if (null != decoder && !idle)
                    endOfData = true;
            }
        }

        public void setVolume(float v)
        {
            targetVolume = v;
        }

        /**
         * Runs as a daemon thread with a 16384-byte stack request, so it does not keep the process
         * alive.
         */
        public void start()
        {
            thread = new Thread(null, this, "PlayThread", 16384);
            thread.setDaemon(true);
            thread.start();
        }

        /**
         * Clears running, wakes run if it is waiting and joins it; run then releases its tracks.
         */
        public void stop()
        {
            running = false;
            try
            {
                synchronized (this)
                {
                    notify();
                }
                thread.join();
            }
            catch (Exception e)
            {
            }
        }

        public void run()
        {
            while (running)
            {
                if (decoder == null || (stopping && !endOfData))
                {
                    try
                    {
                        synchronized (this)
                        {
                            // checked again under the lock, so a play() that came in meanwhile is not missed
                            if (decoder == null || (stopping && !endOfData))
                                wait();
                        }
                    }
                    catch (Exception e)
                    {
                    }
                    continue;
                }

                // A track for each rate is created the first time it is needed and reused by later
                // clips; currentTrack is null at the start of each clip.
                if (currentTrack == null)
                {
                    if (player.rate == Rate22050)
                    {
                        if (track22050 == null)
                            track22050 = new AudioTrack(AudioManager.STREAM_MUSIC, Rate22050, 4, AudioFormat.ENCODING_PCM_16BIT,
                                minBufferSize22050, AudioTrack.MODE_STREAM);
                        currentTrack = track22050;
                        buffer = pcmBuffer22050;
                    }
                    else
                    {
                        if (track44100 == null)
                            track44100 = new AudioTrack(AudioManager.STREAM_MUSIC, Rate44100, 4, AudioFormat.ENCODING_PCM_16BIT,
                                minBufferSize44100, AudioTrack.MODE_STREAM);
                        currentTrack = track44100;
                        buffer = pcmBuffer44100;
                    }
                    // An uninitialized track ends the clip at once without writing.
                    if (currentTrack.getState() != AudioTrack.STATE_UNINITIALIZED)
                    {
                        currentTrack.play();
                        currentTrack.setStereoVolume(volume, volume);
                    }
                    else
                    {
                        endOfData = true;
                    }
                }
                // A non-looping clip whose data is used up waits one buffer period before ending.
                if (!decoder.loop && !decoder.hasData())
                {
                    try
                    {
                        Thread.sleep(player.rate == Rate22050 ? time22050 : time44100);
                    }
                    catch (Exception e)
                    {
                    }
                    endOfData = true;
                }
                if (!endOfData)
                {
                    // apply a pending volume change (before the write, so a clip's first buffer has its own volume)
                    if (volume != targetVolume)
                    {
                        currentTrack.setStereoVolume(targetVolume, targetVolume);
                        volume = targetVolume;
                    }

                    decoder.decodeData(buffer);
                    currentTrack.write(buffer, 0, buffer.length);
                }
                // Ends the clip under the lock shared with stopMusic: the player's activeCount
                // drops by one, and unless a pause is in effect the slot is freed for play to
                // reuse.
                if (endOfData)
                {
                    synchronized (this)
                    {
                        endOfData = false;
                        currentTrack = null;
                        player.activeCount -= 1;
                        if (!stopping)
                        {
                            decoder = null;
                            player = null;
                        }
                    }
                }
            }
            // Tracks are released only after stop() ends the loop.
            if (track22050 != null)
                track22050.release();
            if (track44100 != null)
                track44100.release();
        }
    }

    public static PlayThread[] threadPool;
    public static final int MaxChannel = 8;

    /**
     * All eight threads start when the class loads and wait until given a clip.
     */
    static
    {
        threadPool = new PlayThread[MaxChannel];
        for (int i = 0; i < threadPool.length; ++i)
        {
            threadPool[i] = new PlayThread();
            threadPool[i].start();
        }
    }

    public int id;
    public byte[] data;
    public int rate;
    public boolean loop;
    public float volume;
    public boolean paused;
    /**
     * Number of pool slots currently playing this player; playMusic adds one and the end of each
     * clip in run subtracts one.
     */
    public int activeCount;

    /**
     * Only the two supported rates are accepted; any other rate throws.
     */
    public static AdaEAL createPlayer(int rate, byte[] data, boolean loop)
    {
        if (rate != Rate44100 && rate != Rate22050)
            throw new RuntimeException("Don't support rate " + rate);
        AdaEAL player = new AdaEAL(++serial, rate, data, loop);
        playerMap.put(player.getID(), player);
        return player;
    }

    public boolean isPaused()
    {
        return paused;
    }

    public boolean isPlaying()
    {
        return activeCount > 0;
    }

    /**
     * Only slots currently holding this player are affected; a slot whose clip already ended and
     * was freed stays free.
     */
    public void pause()
    {
        // Marks the player paused; stopMusic(true) keeps this player's slot.
        paused = true;
        for (int i = 0; i < threadPool.length; i++)
        {
            if (threadPool[i].withPlayer() == this)
                threadPool[i].stopMusic(true);
        }
    }

    /**
     * On resume, every slot still holding this player is restarted and no new slot is taken.
     * Otherwise the first free slot gets the clip, so repeated plays can run it on several slots
     * at once, and if all eight are busy nothing plays.
     */
    public void play()
    {
        boolean resume = paused;
        paused = false;
        for (int i = 0; i < threadPool.length; i++)
        {
            AdaEAL player = threadPool[i].withPlayer();

            if (resume)
            {
                if (player == this)
                    threadPool[i].playMusic(this);
                continue;
            }

            if (player == null)
            {
                threadPool[i].playMusic(this);
                break;
            }
        }
    }

    /**
     * Scales the caller's value by 0.010001, so 100 becomes 1.0001 and 50 becomes 0.50005; slots
     * already playing this player apply it before their next write.
     */
    public void setVolume(float volume)
    {
        this.volume = volume * 0.010001f;
        for (int i = 0; i < threadPool.length; i++)
        {
            if (threadPool[i].withPlayer() == this)
                threadPool[i].setVolume(this.volume);
        }
    }

    /**
     * Clears paused so a later play takes a fresh slot instead of resuming.
     */
    public void stop()
    {
        paused = false;
        for (int i = 0; i < threadPool.length; i++)
        {
            if (threadPool[i].withPlayer() == this)
                threadPool[i].stopMusic(false);
        }
    }

    /**
     * Stops and joins every pool thread in turn.
     */
    public static void destroy()
    {
        for (int i = 0; i < threadPool.length; i++)
            threadPool[i].stop();
    }

    /**
     * Stops its playback, then drops it from playerMap.
     */
    public static void removePlayer(AdaEAL player)
    {
        player.stop();
        playerMap.remove(player.getID());
    }

    public int getID()
    {
        return id;
    }

    public AdaEAL(int id, int rate, byte[] data, boolean loop)
    {
        this.id = id;
        this.rate = rate;
        this.data = data;
        this.loop = loop;
    }

}
