/*
 * Runs HTTP GET or POST requests and delivers the response body through HttpCallback
 * notifications. Each request is a Downloader task handed to AdaTask.appendTask. Downloader builds
 * the URL, opens the connection (through a system proxy if one is found), sends any body, then
 * streams the response while reporting progress, and finally reports success or failure. An
 * AdaHTTP instance acts as its own callback and records state, byte counts and content in volatile
 * fields that other threads can poll. The static helpers instead report to a caller-supplied
 * callback, or to a callback that ignores every notification.
 */
package adapter;

import core.HttpCallback;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.Proxy;
import java.net.ProxySelector;
import java.net.SocketAddress;
import java.net.URI;
import java.net.URL;
import java.util.List;

public final class AdaHTTP implements HttpCallback
{
    /**
     * Values returned by getState. Failure and success are terminal for a request, and progress is
     * reported repeatedly while bytes arrive.
     */
    public static final int State_Prepare = -3;
    public static final int State_Progress = -2;
    public static final int State_Fail = -1;
    public static final int State_Success = 0;

    /**
     * Performs one request per run. The request fields must be set by setRequest before the task
     * is queued.
     */
    private static class Downloader implements Runnable
    {
        private String httpURL;
        private String args;
        private boolean post;
        private byte[] data;
        private HttpCallback cb;
        private Proxy proxy;
        private HttpURLConnection connection;
        private InputStream is;

        public Downloader(String httpURL, HttpCallback cb)
        {
            this.httpURL = httpURL;
            this.cb = cb;
            // The proxy is chosen once per Downloader, from the URL given here, not at request
            // time.
            this.proxy = AdaHTTP.detectProxy(httpURL);
        }

        public void setRequest(String args, boolean post)
        {
            this.args = args;
            this.data = null;
            this.post = post;
        }

        /**
         * A byte body always makes the request a POST. Args then travel in the query string, not
         * in the body.
         */
        public void setRequest(String args, byte[] data)
        {
            this.args = args;
            this.data = data;
            this.post = true;
        }

        @Override
        public void run()
        {
            String url = httpURL;
            if (!post || this.data != null)
            {
                if (args != null)
                {
                    if (url.lastIndexOf("?") == -1)
                        url += ("?" + args);
                    else
                        url += ("&" + args);
                }
            }

            System.out.println(url);

            try
            {
                if (this.proxy != null)
                {
                    connection = (HttpURLConnection)new URL(url).openConnection(this.proxy);
                }
                else
                {
                    connection = (HttpURLConnection)new URL(url).openConnection();
                }

                connection.setRequestProperty("Content-Type", "multipart/form-data");
                connection.setRequestProperty("Accept-Encoding", "identity");
                connection.setConnectTimeout(10 * 1000);
                connection.setReadTimeout(10 * 1000);
                connection.setUseCaches(false);
                connection.setDoInput(true);

                // A POST with neither args nor data falls through to a plain GET.
                if (post && (args != null || data != null))
                {
                    // Without raw data, the args string itself becomes the UTF-8 request body.
                    if (data == null)
                        data = args.getBytes("utf-8");

                    connection.setRequestMethod("POST");
                    connection.setDoOutput(true);
                    connection.setRequestProperty("Content-Length", String.valueOf(data.length));
                    connection.connect();

                    OutputStream os = connection.getOutputStream();
                    os.write(data);
                    os.close();
                }
                else
                {
                    connection.setRequestMethod("GET");
                    connection.connect();
                }

                // Any status other than 200 is thrown, so the catch below turns it into onFail.
                if (connection.getResponseCode() != 200)
                    throw new RuntimeException();

                // getContentLength gives -1 when the server sends no length. The loop below then
                // reads until end of stream.
                int dInbuff = 0,dTotal = connection.getContentLength();

                cb.onProgress(0, dTotal);

                is = connection.getInputStream();

                ByteArrayOutputStream received = new ByteArrayOutputStream();
                byte[] chunk = new byte[8192];
                while (dTotal == -1 || dInbuff < dTotal)
                {
                    // With a known length, each read is capped at the bytes still missing. For
                    // example, a 10000-byte body reads up to 8192 bytes, then up to 1808.
                    int nReaded = is.read(chunk, 0, dTotal == -1 ? chunk.length : Math.min(chunk.length, dTotal - dInbuff));
                    if (nReaded >= 0)
                    {
                        received.write(chunk, 0, nReaded);
                        dInbuff += nReaded;
                        cb.onProgress(dInbuff, dTotal);
                    }
                    else if (dTotal == -1)
                    {
                        break;
                    }
                    else
                    {
                        // stream ended before the announced content length
                        throw new RuntimeException();
                    }
                }
                // onSuccess is reached only after the whole body is buffered. Every failure path
                // instead ends in onFail, so exactly one of the two is called per run.
                cb.onSuccess(received.toByteArray());
            }
            catch (Exception e)
            {
                cb.onFail();
            }
            finally
            {
                // Runs on both success and failure, so the connection and stream are released
                // before the next request reuses this Downloader.
                close();
            }
        }

        /**
         * Fields are nulled after closing, so repeated calls do nothing further.
         */
        public void close ()
        {
            if (connection != null)
            {
                connection.disconnect();
                connection = null;
            }
            if (is != null)
            {
                try
                {
                    is.close();
                }
                catch (Exception e) {}
                is = null;
            }
        }
    }

    /**
     * Callback that discards every notification. httpNotify uses it when the response is not
     * needed.
     */
    private static class EmptyCallback implements HttpCallback
    {
        @Override
        public void onFail()
        {
        }

        @Override
        public void onProgress(int dNow, int dMax)
        {
        }

        @Override
        public void onSuccess(byte[] data)
        {
        }
    }

    private Downloader downloader;
    /**
     * Stays at State_Prepare until the first callback from a queued request arrives.
     */
    private volatile int state = State_Prepare;
    private volatile int rSize, cSize;
    private volatile byte[] content;

    /**
     * Creating the object sends nothing. A request starts only when one of the setRequest methods
     * queues the Downloader.
     */
    public AdaHTTP(String httpURL)
    {
        System.out.println("Create connect httpURL=" + httpURL);

        downloader = new Downloader(httpURL, this);
    }

    public static void httpDownload(String httpURL, HttpCallback cb)
    {
        Downloader task = new Downloader(httpURL, cb);
        AdaTask.appendTask(task);
    }

    public static void httpNotify(String httpURL)
    {
        HttpCallback cb = new EmptyCallback();
        Downloader task = new Downloader(httpURL, cb);
        AdaTask.appendTask(task);
    }

    /**
     * Asks the default ProxySelector which proxies to use for this URL. It returns the first entry
     * that has a socket address. A DIRECT entry has no address, so a direct-only answer, or any
     * exception such as a malformed URI, yields null.
     */
    public static Proxy detectProxy(String httpUrl)
    {
	    try {  
            // The property is set before the selector is consulted, so the platform proxy settings
            // are used.
            System.setProperty("java.net.useSystemProxies", "true");  
            List<Proxy> li = ProxySelector.getDefault().select(new URI(httpUrl));  
            
            for (int n = 0; n < li.size(); n++) {  
                Proxy proxy = li.get(n);  
                SocketAddress addr = proxy.address();
                if (addr != null) {   
                    return proxy;  
                }  
            }  
        } catch (Exception e) {  
        }  
	    	
		return null;
	}

    /**
     * Each call reconfigures the same Downloader and queues it again. The callback fields are
     * therefore overwritten by whichever request reports last.
     */
    public void setRequest(String args, boolean post)
    {
        System.out.println("args="+args+" post="+post);

        downloader.setRequest(args, post);
        AdaTask.appendTask(downloader);
    }

    public void setRequest(String args, byte[] data)
    {
        downloader.setRequest(args, data);
        AdaTask.appendTask(downloader);
    }

    public void close()
    {
        downloader.close();
    }

    @Override
    public void onProgress(int dNow, int dMax)
    {
    	// rSize is bytes received so far and cSize is the announced total, which is -1 when
    	// unknown.
    	this.state = State_Progress;
        this.rSize = dNow;
        this.cSize = dMax;
    }

    @Override
    public void onFail()
    {
        this.state = State_Fail;
    }

    @Override
    public void onSuccess(byte[] content)
    {
        // Content is written before the volatile state. A poller that sees State_Success therefore
        // also sees the body.
        this.content = content;
    	this.state = State_Success;
    }

    public int getCSize()
    {
        return cSize;
    }

    public int getRSize()
    {
        return rSize;
    }

    public byte[] getContent()
    {
        return content;
    }

    public int getState()
    {
        return state;
    }
}
