/*
 * Maintains one framed TCP connection on a background thread started by the constructor. Callers
 * enqueue outgoing byte arrays and poll for incoming packets through two locked queues. The thread
 * drains the send queue, reads whatever input is available without blocking, and adds heartbeats.
 * The volatile timestamps lastActivity and lastHeartbeat are shared by both sides: they mark the
 * link as dead after a receive timeout and hold back heartbeats while other traffic is being sent.
 */
package adapter;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.net.InetAddress;
import java.net.Socket;
import java.util.Deque;
import java.util.LinkedList;

public final class AdaTCP implements Runnable
{
    /**
     * Eight zero bytes, which the peer reads as a frame header with type 0 and length 0.
     */
    public static final byte[] Heart = new byte[8];
    public static final byte[] Empty = new byte[0];

    public String host;
    public int port;

    public volatile boolean running = true;
    public Thread thread;
    public Socket socket;

    public Deque<byte[]> sendQueue = new LinkedList<>();
    public Deque<byte[]> receiveQueue = new LinkedList<>();

    public long heartbeatInterval;
    public long receiveTimeout;
    public volatile long lastActivity;
    public volatile long lastHeartbeat;
    public DataOutputStream output;
    public DataInputStream input;
    public boolean awaitingBody;
    public int messageType;
    public int bodyLength;
    private byte[] bodyPacket;
    /**
     * Partial-frame state that lets a body arrive across several receiveFrames calls.
     */
    private int bodyRead;
    
    public static boolean slowMode;

    public AdaTCP(String host, int port, int receiveTimeout, int heartbeatInterval)
    {
        this.host = host;
        this.port = port;
        this.receiveTimeout = receiveTimeout;
        this.heartbeatInterval = heartbeatInterval;

        lastHeartbeat = lastActivity = System.currentTimeMillis();

        // The thread gets a 256 KiB stack request, and the connection is opened on it rather than
        // on the caller's thread.
        thread = new Thread(null, this, "AdaTCP", 256 * 1024);
        thread.start();
    }

    public boolean sendMessage(byte[] msg)
    {
        // Once nothing has been received for longer than receiveTimeout milliseconds, including
        // after the thread zeroes lastActivity on an error, messages are refused.
        if (System.currentTimeMillis() - lastActivity > receiveTimeout)
        {
            return false;
        }

        // Sending counts as a heartbeat, so the loop adds its own only after heartbeatInterval has
        // passed without any send.
        lastHeartbeat = System.currentTimeMillis();

        synchronized (sendQueue)
        {
            sendQueue.addLast(msg);
            return true;
        }
    }

    public byte[] receMessage()
    {
        if (System.currentTimeMillis() - lastActivity > receiveTimeout)
            return null;

        byte[] packet = null;
        synchronized (receiveQueue)
        {
            if (receiveQueue.size() > 0)
                packet = receiveQueue.removeFirst();
        }

        // Null means the link timed out, and Empty means it is alive but nothing is queued.
        return (packet == null) ? Empty : packet;
    }

    public static void setSlowMode(boolean slow)
    {
        slowMode = slow;
    }
    
    public void close()
    {
        running = false;
        // The interrupt cuts short the sleep in run, so join returns without waiting out a
        // slow-mode pause.
        thread.interrupt();

        try
        {
            thread.join();
        }
        catch (Exception e)
        {

        }
    }

    public final void sendFrames() throws IOException
    {
        byte[] packet = null;
        while (true)
        {
            // Only the removal is locked, so callers can keep enqueueing while a packet is written
            // to the socket.
            synchronized (sendQueue)
            {
                if (sendQueue.size() <= 0)
                    break;

                packet = sendQueue.removeFirst();
            }

            output.write(packet);
            output.flush();
        }
    }

    public final void receiveFrames() throws IOException
    {
        while (input.available() > 0)
        {
            lastActivity = System.currentTimeMillis();

            // A header is read only when all 8 bytes are present, so the loop never blocks on a
            // partial header.
            if (!awaitingBody && input.available() >= 8)
            {
                messageType = input.readInt();
                bodyLength  = input.readInt();

                // Type 0 headers, such as heartbeats, are dropped without reading a body.
                if (messageType == 0)
                    continue;

                awaitingBody = true;
                // Four extra leading bytes are reserved for the type, which is written in below.
                bodyPacket = new byte[bodyLength + 4];
                bodyRead = 0;
            }

            if (!awaitingBody)
                break;

            int n = Math.min(input.available(), bodyLength - bodyRead);
            if (n > 0)
                bodyRead += input.read(bodyPacket, 4 + bodyRead, n);

            if (bodyRead >= bodyLength)
            {
                byte[] packet = bodyPacket;
                bodyPacket = null;

                // Stored packets begin with the type in big-endian order. For example, type 0x0102
                // with body b0 b1 becomes 00 00 01 02 b0 b1.
                packet[0] = (byte)((messageType >>> 24) & 0xFF);
                packet[1] = (byte)((messageType >>> 16) & 0xFF);
                packet[2] = (byte)((messageType >>>  8) & 0xFF);
                packet[3] = (byte)((messageType >>>  0) & 0xFF);

                synchronized (receiveQueue)
                {
                    receiveQueue.addLast(packet);
                }

                awaitingBody = false;
            }
            else
            {
                break;
            }
        }
    }

    @Override
    public void run()
    {
        try
        {
            socket = new Socket(InetAddress.getByName(host), port);
            socket.setSendBufferSize (64 * 1024);
            socket.setReceiveBufferSize (128 * 1024);
            socket.setTcpNoDelay(true);

            output = new DataOutputStream(socket.getOutputStream());
            input  = new DataInputStream(socket.getInputStream());

            while (running)
            {
                long current = System.currentTimeMillis();

                // Adds a heartbeat once more than heartbeatInterval milliseconds have passed since
                // the last send or heartbeat.
                if (current - heartbeatInterval > lastHeartbeat)
                {
                    lastHeartbeat = current;
                    synchronized (sendQueue)
                    {
                        sendQueue.addLast(Heart);
                    }
                }

                sendFrames();
                receiveFrames();

                if (AdaTCP.slowMode)
                    Thread.sleep(5000);
                else
                    Thread.sleep(10);
            }
        }
        catch (InterruptedException                 e1)
        {

        }
        catch (Exception                  e2)
        {
            e2.printStackTrace(System.out);

            // Zeroed timestamps make sendMessage and receMessage report a dead link from now on.
            lastHeartbeat = 0;
            lastActivity = 0;
        }
        finally
        {
            try
            {
                if (socket != null)
                    socket.close();
            }
            catch (Exception e3) {}

            socket = null;
            output = null;
            input = null;
        }
    }
}
