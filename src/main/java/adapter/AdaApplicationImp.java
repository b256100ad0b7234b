/*
 * Runs a game engine inside an Android Activity. onCreate builds a full-screen FrameLayout holding
 * the engine's drawing context and a hidden text-input panel, then starts an update thread and a
 * paint thread that loop over adaContext. onStop sets `paused`, which parks both threads in a long
 * sleep, and onStart wakes them through resetUpdateAndPaint. The game opens overlays (text input,
 * web page, video) through show methods that post work to the UI handler, and reads each overlay's
 * result from viewData through getViewData, gated by viewState. focusedView sends key events to
 * the overlay that is showing; with no overlay, Back goes to the game or to an exit dialog.
 */
package adapter;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.hardware.SensorManager;
import android.media.MediaPlayer;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.text.InputFilter;
import android.text.InputType;
import android.text.Spanned;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.OrientationEventListener;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.VideoView;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.net.URLDecoder;

abstract public class AdaApplicationImp extends Activity implements AdaApplication
{
    /**
     * Used by the input panel to convert between "\n" in game text and the platform line separator
     * in the edit field.
     */
    static public final String lineSeparator = System.getProperty("line.separator");
    
    public FrameLayout rootLayout;
    public AdaContextImp adaContext;
    public UpdateThread updateThread;
    public PaintThread paintThread;
    public GameInputView inputView;
    public GameWebView webView;
    public GameVideoView videoView;
    /**
     * Created while the activity is constructed, so posted runnables run on that thread's looper;
     * the game threads use it to make every view change on the UI thread.
     */
    public Handler handler = new Handler();
    /**
     * 0 from the moment a show method is called until its posted runnable has shown the overlay,
     * then 1; while 0, getViewData returns null, so a result left over from an earlier overlay is
     * never returned for a new one.
     */
    public int viewState = 0;
    /**
     * Result of the current overlay: typed text, the original text, a decoded callback URL, or ""
     * when a video or web page is dismissed; getViewData consumes it.
     */
    public String viewData;
    /**
     * Text the input panel opened with, newlines converted to lineSeparator; returned when input
     * is cancelled.
     */
    public String originalText;
    /**
     * Overlay that receives key events; null means keys go to the game. The input panel also uses
     * it to ignore show and hide calls that don't match its state.
     */
    public View focusedView;
    public long orientationChangeTime;
    /**
     * Requested orientation at startup; the orientation listener only acts when this is landscape.
     */
    public int originalOrientation;
    public int currentOrientation;
    /**
     * Orientation waiting to be applied, or -1 when none is pending; orientationChangeTime holds
     * when it first appeared.
     */
    public int pendingOrientation;
    /**
     * Set only by onStop and cleared only by resetUpdateAndPaint; both worker threads read it at
     * the top of each loop pass.
     */
    public boolean paused;
    
    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        System.out.println("Engine:0.0.3");
        
        // Without mounted external storage only the dialog is shown. adaContext, the threads and
        // the views all stay null, which the null checks in onPause, onResume and onDestroy rely
        // on. resetUpdateAndPaint in onStart checks updateThread, so it does not touch the missing
        // threads.
        if (!Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED))
        {
            cardNotify();
            return;
        }
        
        
        // Views are created only after the storage check, so this path always has mounted storage.
        rootLayout = new FrameLayout(this);
        ScreenUtil.setFullScreenWindow(this);
        hideNavigationBar();
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        
        
        // The listener flips orientation only when this starting value is landscape.
        originalOrientation = getRequestedOrientation();
        currentOrientation = originalOrientation;
        pendingOrientation = -1;
        // Flips between landscape and reverse landscape once the new angle has held for 500 ms
        OrientationEventListener orientationListener = new OrientationEventListener(this, SensorManager.SENSOR_DELAY_NORMAL)
        {
            @Override
            public void onOrientationChanged(int values)
            {
                // Portrait or sensor-driven start modes are left to the system.
                if (originalOrientation != ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE)
                {
                    return;
                }
                
                // Starting from the current value keeps it for dead-zone angles and for unknown
                // readings. Example: 90 selects reverse landscape, 270 selects landscape, 0 or 180
                // keep the current orientation.
                int orientation = currentOrientation;
                
                if ((values > 45) && (values <= 135))
                {
                    orientation = ActivityInfo.SCREEN_ORIENTATION_REVERSE_LANDSCAPE;
                }
                else if ((values > 225) && (values <= 315))
                {
                    orientation = ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE;
                }
                
                if (orientation != currentOrientation)
                {
                    // A new target restarts the timer, and repeated readings of the same target
                    // keep the first timestamp, so the 500 ms counts from the first reading.
                    if (pendingOrientation != orientation)
                    {
                        pendingOrientation = orientation;
                        orientationChangeTime = System.currentTimeMillis();
                    }
                    
                    long currentTime = System.currentTimeMillis();
                    
                    // Checked only when a sensor event arrives. Example: pending set at t=0, a
                    // reading at t=300 does nothing, a reading at t=600 applies it.
                    if (currentTime-orientationChangeTime>500)
                    {
                        setRequestedOrientation(pendingOrientation);
                        currentOrientation = pendingOrientation;
                    }
                }
                else
                {
                    // Returning to the current angle cancels the pending change, so a short tilt
                    // never adds up across separate tilts.
                    pendingOrientation = -1;
                }
            }
        };
        orientationListener.enable();
        
        
        // Storage and the task runner are started before the subclass module setup and before
        // AdaContextImp is constructed.
        AdaIO.initialize(this);
        AdaTask.start();
        
        initMoudle();
        
        adaContext = new AdaContextImp(this);
        
        // Added before the input panel, so in the FrameLayout the game context is drawn underneath
        // it.
        rootLayout.addView(adaContext);
        
        // paused is still false here, so both threads start calling updateFrame and paintFrame at
        // once.
        updateThread = new UpdateThread();
        updateThread.setPriority(Thread.MAX_PRIORITY);
        updateThread.start();
        
        paintThread = new PaintThread();
        paintThread.setPriority(Thread.MAX_PRIORITY);
        paintThread.start();
        
        // The panel's constructor hides it, so it stays invisible until showInputView.
        inputView = new GameInputView(this);
        rootLayout.addView(inputView);
        
        setContentView(rootLayout);
    }
    
    /**
     * Non-cancelable dialog whose only button finishes the activity. Its only caller is onCreate,
     * before adaContext exists, so the onPause call below only logs and calls the superclass.
     */
    public void cardNotify()
    {
        DialogInterface.OnClickListener yesListener = new DialogInterface.OnClickListener()
        {
            public void onClick(DialogInterface dialog,int which)
            {
                finish();
            }
        };
        
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        
        builder.setCancelable(false);
        builder.setTitle(getString("app_info_card","string"));
        builder.setPositiveButton(getString("app_info_y","string"), yesListener);
        
        onPause();
        
        AlertDialog card = builder.create();
        
        card.show();
    }
    
    /**
     * Asks before closing. onPause and onResume are called directly to hide and show the context's
     * notification; neither sets `paused`, so the update and paint threads keep running while the
     * dialog is up.
     */
    public void exitConfirm()
    {
        DialogInterface.OnClickListener yesListener = new DialogInterface.OnClickListener()
        {
            public void onClick(DialogInterface dialog,int which)
            {
                finish();
            }
        };
        DialogInterface.OnClickListener noListener = new DialogInterface.OnClickListener()
        {
            public void onClick(DialogInterface dialog,int which)
            {
                onResume();
            }
        };
        
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        
        builder.setCancelable(false);
        builder.setTitle(getString("app_info_exit","string"));
        builder.setPositiveButton(getString("app_info_y","string"), yesListener);
        builder.setNegativeButton(getString("app_info_n","string"), noListener);
        
        onPause();
        
        AlertDialog confirm = builder.create();
        
        confirm.show();
    }
    
    abstract public Manager initManager(AdaContext context);
    
    abstract public void initMoudle();
    
    /**
     * Runs on the update thread just before each updateFrame while not paused.
     */
    public void beforeUpdateFrame()
    {
    }
    
    public boolean isPaused()
    {
        return paused;
    }
    
    /**
     * false makes Back open the exit dialog; a subclass returning true has Back down and up sent
     * to adaContext.onKeyEvent instead.
     */
    public boolean needKeyEvent()
    {
        return false;
    }
    
    /**
     * Looks the resource up by name and type in this package; getIdentifier gives 0 for an unknown
     * name, and getString(0) throws Resources.NotFoundException.
     */
    public String getString(String name, String type)
    {
        return getString(getResources().getIdentifier(name, type, getPackageName()));
    }
    
    @Override
    public void onConfigurationChanged(Configuration newConfig)
    {
        super.onConfigurationChanged(newConfig);
    }
    
    @Override
    public void onPause()
    {
        System.out.println("onPause:"+paused);
        if (adaContext!=null)
        {
            adaContext.hideNotify();
        }
        super.onPause();
    }
    
    @Override
    public void onResume()
    {
        System.out.println("onResume:"+paused);
        hideNavigationBar();
        if (adaContext!=null)
        {
            adaContext.showNotify();
        }
        super.onResume();
    }
    
    @Override
    public void onStart()
    {
        System.out.println("onStart:"+paused);
        super.onStart();
        // Runs after super.onStart. On the first start paused is false and nothing happens; after
        // onStop it wakes both threads.
        resetUpdateAndPaint();
    }
    
    @Override
    public void onStop()
    {
        System.out.println("onStop:"+paused);
        super.onStop();
        // Each thread finishes its current frame, then sees paused at its next loop check and
        // sleeps.
        paused = true;
    }
    
    @Override
    public void onDestroy()
    {
        // Both threads are stopped and joined before the context is destroyed, so no frame can run
        // on a destroyed context. paintThread is not null-checked because both threads are created
        // together.
        super.onDestroy();
        if (updateThread!=null)
        {
            updateThread.exitAndWait();
            paintThread.exitAndWait();
        }
        AdaEAL.destroy();
        if (adaContext!=null)
        {
            adaContext.destroy();
        }
        AdaTask.stop();
        // Ends the process, not just the activity.
        System.exit(0);
    }
    
    /**
     * Returns the result once the overlay is ready and clears it, so each result is delivered
     * once. Example: after OK in the input panel the first call returns the text and the next
     * returns null. "" is not null, so a dismissal is also delivered once.
     */
    @Override
    public String getViewData()
    {
        String returnData = null;
        
        if (viewState>0)
        {
            returnData = viewData;
        }
        
        if (returnData!=null)
        {
            viewData = null;
        }
        
        return returnData;
    }
    
    /**
     * Each posted hide does nothing when its overlay isn't showing: the input panel checks
     * focusedView, the others check for null.
     */
    @Override
    public void hideView()
    {
        hideInputView();
        hideWebView();
        hideVideoView();
    }
    
    public void hideInputView()
    {
        // State 2 closes the panel without writing viewData.
        handler.post(new Runnable()
        {
            @Override
            public void run()
            {
                inputView.hide(2);
            }
        });
    }
    
    public void showInputView(String value, String hint, int type, int len)
    {
        // Reset on the calling thread so getViewData returns null from this point until the panel
        // is actually shown.
        viewState = 0;
        
        final String text = value;
        final String emptyText = hint;
        final int maxLength = len;
        final int inputType = type;
        
        handler.post(new Runnable()
        {
            @Override
            public void run()
            {
                // Old data is cleared before viewState becomes 1, so the game cannot read it as
                // this overlay's result.
                viewData = null;
                
                inputView.show(text, emptyText, inputType, maxLength);
                
                viewState = 1;
            }
        });
    }
    
    @Override
    public void showVideoView(String url, boolean allowDismiss)
    {
        viewState = 0;
        
        final String fileName = url;
        final boolean dismiss = allowDismiss;
        
        handler.post(new Runnable()
        {
            @Override
            public void run()
            {
                // hide removes the old view from rootLayout and makes the game context visible
                // again.
                if (videoView!=null)
                {
                    videoView.hide();
                }
                
                // A new view is built for every request, carrying whether a key or touch may
                // dismiss it.
                videoView = new GameVideoView(AdaApplicationImp.this, dismiss);
                
                videoView.setLayoutParams(new FrameLayout.LayoutParams(ViewGroup.LayoutParams.FILL_PARENT, ViewGroup.LayoutParams.FILL_PARENT, Gravity.CENTER_HORIZONTAL|Gravity.CENTER_VERTICAL));
                
                rootLayout.addView(videoView);
                
                viewData = null;
                
                // show returns early when the file can be found neither in storage nor in
                // resources; viewState still becomes 1 and viewData stays null.
                videoView.show(fileName);
                
                viewState = 1;
            }
        });
    }
    
    public void hideVideoView()
    {
        handler.post(new Runnable()
        {
            @Override
            public void run()
            {
                // Clearing the reference makes the next showVideoView build a new view; the
                // immersive flags are then applied again.
                if (videoView!=null)
                {
                    videoView.hide();
                    videoView = null;
                    hideNavigationBar();
                }
            }
        });
    }
    
    /**
     * size is a "width,height" string in pixels parsed by GameWebView, for example "640,480"; a
     * value without a comma or with non-numbers throws in the posted runnable.
     */
    public void showWebView(String url, String size)
    {
        viewState = 0;
        
        final String pageUrl = url;
        final String pageSize = size;
        
        handler.post(new Runnable()
        {
            @Override
            public void run()
            {
                if (webView!=null)
                {
                    webView.hide();
                }
                
                webView = new GameWebView(AdaApplicationImp.this, pageUrl, pageSize);
                
                rootLayout.addView(webView);
                
                viewData = null;
                
                webView.show();
                
                viewState = 1;
            }
        });
    }
    
    public void hideWebView()
    {
        handler.post(new Runnable()
        {
            @Override
            public void run()
            {
                if (webView!=null)
                {
                    webView.hide();
                    webView = null;
                    hideNavigationBar();
                }
            }
        });
    }
    public void hideNavigationBar()
    {
        
        // These immersive flags exist from API 19 on; the sticky flag lets the bars reappear
        // briefly on a swipe and hide again.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT)
        {
            getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION|View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN|View.SYSTEM_UI_FLAG_HIDE_NAVIGATION|View.SYSTEM_UI_FLAG_FULLSCREEN|View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY);
        }
    }
    
    
    /**
     * data is row-major with 4 bytes per pixel; bytes 0, 1 and 2 of each pixel become red, green
     * and blue. Runs on the calling thread and writes the PNG through AdaIO.
     */
    public void saveScreenshot(String name, int width, int height, byte[] data)
    {
        final int w = width;
        final int h = height;
        final String fileName = name;
        final byte[] imgData = data;
        
        Bitmap bitmap = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
        
        int[] imgLine = new int[w];
        int index = 0;
        for (int y=0; y < h; ++y)
        {
            // Row start in bytes. Example: w=2 puts row 1 at index 8, its second pixel at 12.
            index = y * w * 4;
            
            // Source pixels are 4 bytes each; the fourth byte is ignored and alpha forced opaque
            for (int x=0; x < w; ++x)
            {
                imgLine[x] = Color.argb(255, 
                                        imgData[index] & 0xff, 
                                        imgData[index+1] & 0xff, 
                                        imgData[index+2] & 0xff);
                index += 4;
            }
            
            bitmap.setPixels(imgLine, 0, w, 0, y, w, 1);
        }

        // w*h*4 is only the initial capacity; the PNG is usually smaller. PNG is lossless, so the
        // quality 100 has no effect.
        ByteArrayOutputStream bos = new ByteArrayOutputStream(w*h*4);
        bitmap.compress(Bitmap.CompressFormat.PNG, 100, bos);
        bitmap.recycle();
        AdaIO.setFileContent(fileName, bos.toByteArray());
    }
    
    /**
     * Calls paintFrame in a tight loop while running and not paused; while paused it sleeps until
     * interrupted by resetUpdateAndPaint or exitAndWait.
     */
    public class PaintThread extends Thread
    {
        public boolean running;
        
        public PaintThread()
        {
            setName("PaintThread");
            
            running = true;
        }
        
        public void exitAndWait()
        {
            try
            {
                // Cleared before the interrupt, so when the sleep is broken the loop test fails
                // and run returns; join then waits for that. Any exception, including an
                // interrupted join, is ignored.
                running = false;
                
                interrupt();
                
                join();
            }
            catch (Exception e)
            {
            }
        }
        
        @Override
        public void run()
        {
            while (running)
            {
                if (!paused)
                {
                    adaContext.paintFrame();
                }
                else
                {
                    try
                    {
                        // About 2.8 hours, so in practice the thread sleeps until interrupted; if
                        // it does time out the loop checks paused again and sleeps again.
                        Thread.sleep(9999999);
                    }
                    catch (Exception e)
                    {
                    }
                }
            }
        }
    }
    
    /**
     * Same loop and wake-up scheme as PaintThread, running beforeUpdateFrame and then updateFrame
     * for each frame.
     */
    public class UpdateThread extends Thread
    {
        public boolean running;
        
        public UpdateThread()
        {
            setName("UpdateThread");
            
            running = true;
        }
        
        public void exitAndWait()
        {
            try
            {
                running = false;
                
                interrupt();
                
                join();
            }
            catch (Exception e)
            {
            }
        }
        
        @Override
        public void run()
        {
            while (running)
            {
                if (!paused)
                {
                    beforeUpdateFrame();
                    adaContext.updateFrame();
                }
                else
                {
                    try
                    {
                        // Interrupted by resetUpdateAndPaint to resume, or by exitAndWait to stop.
                        Thread.sleep(9999999);
                    }
                    catch (Exception e)
                    {
                    }
                }
            }
        }
    }
    
    /**
     * Full-width panel at the top: an edit field beside a column holding OK and exit buttons. OK
     * and the IME Done action accept the text, and the exit button and Back restore the original
     * text.
     */
    public class GameInputView extends LinearLayout implements TextView.OnEditorActionListener
    {
        public EditText editText;
        public Button okButton;
        public Button exitButton;
        public int maxLength;
        public InputMethodManager inputMethodManager;
        
        
        public GameInputView(Context context)
        {
            super(context);
            
            inputMethodManager = (InputMethodManager)context.getSystemService(Context.INPUT_METHOD_SERVICE);
            
            LinearLayout.LayoutParams rootLayoutParams;
            
            // Set before hide(2) so that call passes the focusedView check and really hides the
            // panel, closes the keyboard and clears focusedView.
            focusedView = this;
            setFocusableInTouchMode(true);
            setFocusable(true);
            setBackgroundColor(0xFFFFFFFF);
            rootLayoutParams = new LinearLayout.LayoutParams(FrameLayout.LayoutParams.FILL_PARENT, FrameLayout.LayoutParams.WRAP_CONTENT);
            rootLayoutParams.leftMargin = 0;
            rootLayoutParams.topMargin = 0;
            setLayoutParams(rootLayoutParams);
            setOrientation(LinearLayout.VERTICAL);
            
            // Must stay a state that does not read editText, which is created further down.
            hide(2);
            
            LinearLayout.LayoutParams layoutParams;
            
            LinearLayout buttonLeftLayout = new LinearLayout(AdaApplicationImp.this);
            layoutParams = new LinearLayout.LayoutParams(FrameLayout.LayoutParams.FILL_PARENT, FrameLayout.LayoutParams.WRAP_CONTENT);
            layoutParams.leftMargin = 10;
            layoutParams.topMargin = 10;
            buttonLeftLayout.setLayoutParams(layoutParams);
            buttonLeftLayout.setOrientation(LinearLayout.HORIZONTAL);
            addView(buttonLeftLayout);
            
            LinearLayout textViewLayout = new LinearLayout(AdaApplicationImp.this);
            layoutParams = new LinearLayout.LayoutParams(FrameLayout.LayoutParams.FILL_PARENT, FrameLayout.LayoutParams.FILL_PARENT);
            // Both children are FILL_PARENT wide, so LinearLayout shares the negative leftover
            // space by weight: with row width W the text area gets W − W·2/10 = 0.8W and the
            // buttons 0.2W.
            layoutParams.weight = 2.0f;
            textViewLayout.setLayoutParams(layoutParams);
            buttonLeftLayout.addView(textViewLayout);
            
            LinearLayout buttonRightLayout = new LinearLayout(AdaApplicationImp.this);
            layoutParams = new LinearLayout.LayoutParams(FrameLayout.LayoutParams.FILL_PARENT, FrameLayout.LayoutParams.FILL_PARENT);
            layoutParams.weight = 8.0f;
            buttonRightLayout.setLayoutParams(layoutParams);
            buttonRightLayout.setOrientation(LinearLayout.VERTICAL);
            buttonLeftLayout.addView(buttonRightLayout);
            
            editText = new EditText(AdaApplicationImp.this);
            layoutParams = new LinearLayout.LayoutParams(FrameLayout.LayoutParams.FILL_PARENT, FrameLayout.LayoutParams.FILL_PARENT);
            editText.setLayoutParams(layoutParams);
            textViewLayout.addView(editText);
            editText.setOnEditorActionListener(this);
            
            okButton = new Button(AdaApplicationImp.this);
            layoutParams = new LinearLayout.LayoutParams(FrameLayout.LayoutParams.FILL_PARENT, FrameLayout.LayoutParams.WRAP_CONTENT);
            okButton.setLayoutParams(layoutParams);
            okButton.setText(getString("app_info_y","string"));
            buttonRightLayout.addView(okButton);
            
            exitButton = new Button(AdaApplicationImp.this);
            layoutParams = new LinearLayout.LayoutParams(FrameLayout.LayoutParams.FILL_PARENT, FrameLayout.LayoutParams.WRAP_CONTENT);
            exitButton.setLayoutParams(layoutParams);
            exitButton.setText(getString("app_info_e","string"));
            buttonRightLayout.addView(exitButton);
            
            // Limits input length, counting characters above 0xFF as two units
            InputFilter inputFilter = new InputFilter()
            {
                @Override
                public CharSequence filter(CharSequence src, int start, int end, Spanned dst, int dstart, int dend)
                {
                    // The inserted text and the current text are counted, excluding any span
                    // being replaced. An edit that would exceed the limit is rejected
                    // entirely, not trimmed. Example: maxLength 4 with "ab" present accepts one
                    // character above 0xFF (2+2=4), then rejects a further "c" (5).
                    int curLen = countUnits(src.subSequence(start, end)) + countUnits(dst) - countUnits(dst.subSequence(dstart, dend));
                    
                    if(curLen > maxLength)
                    {
                        return "";
                    }
                    return src;
                }
                
                // Counts each char on its own, so a surrogate pair counts as 4 units.
                private int countUnits(CharSequence seq)
                {
                    int units = 0;
                    
                    for(int i = 0; i < seq.length(); i++)
                    {
                        char c = seq.charAt(i);
                        
                        if(c > 255)
                        {
                            units += 2;
                        }
                        else
                        {
                            units++;
                        }
                    }
                    return units;
                }
            };
            
            // setText also passes through this filter, so a starting value over the limit leaves
            // the field empty.
            editText.setFilters(new InputFilter[]{inputFilter});
            
            okButton.setOnClickListener(new View.OnClickListener()
                                        {
                
                public void onClick(View v)
                {
                    hide(0);
                }
            });
            
            exitButton.setOnClickListener(new View.OnClickListener()
                                          {
                
                public void onClick(View v)
                {
                    hide(1);
                }
            });
        }
        
        public void show(String value, String hint, int type, int len)
        {
            // A show while the panel is already open is ignored, keeping the first text and limit.
            if (focusedView==this)
            {
                return;
            }
            
            focusedView = this;
            setVisibility(VISIBLE);
            
            final String text = value;
            final String emptyText = hint;
            // A length below 1 means no limit.
            final int inputMaxLength = len<1?Integer.MAX_VALUE:len;
            final int inputType = type;
            
            originalText = text.replaceAll("\n", lineSeparator);
            // Set before setText so the initial text is measured against the new limit, not the
            // previous one.
            maxLength = inputMaxLength;
            
            editText.setText(text);
            editText.setHint(emptyText);
            // Any type other than 0, 1 or 2 keeps the previous input type and line mode.
            switch (inputType)
            {
                case 0:
                    editText.setInputType(InputType.TYPE_CLASS_TEXT);
                    editText.setSingleLine(true);
                    break;
                    
                case 1:
                    editText.setInputType(InputType.TYPE_CLASS_TEXT|InputType.TYPE_TEXT_FLAG_MULTI_LINE);
                    editText.setSingleLine(false);
                    break;
                    
                case 2:
                    editText.setInputType(InputType.TYPE_CLASS_TEXT|InputType.TYPE_TEXT_VARIATION_PASSWORD);
                    editText.setSingleLine(true);
                    break;
            }
            
            editText.requestFocus();
            // Done makes the IME return IME_ACTION_DONE to onEditorAction; the flag keeps the
            // keyboard from taking over the screen in landscape.
            editText.setImeOptions(EditorInfo.IME_FLAG_NO_EXTRACT_UI|EditorInfo.IME_ACTION_DONE);
            
            inputMethodManager.showSoftInput(editText, InputMethodManager.SHOW_FORCED);
        }
        
        // state 0: accept the text, 1: restore the original text, 2: close without result
        public void hide(int state)
        {
            // Runs even when the panel isn't showing.
            hideNavigationBar();
            
            // Hides that don't match an open panel return here, so they never overwrite viewData.
            if (focusedView!=this)
            {
                return;
            }
            
            switch (state)
            {
                case 0:
                    String inputText = editText.getText().toString();
                    
                    // Platform separators are converted back to "\n" for the game.
                    viewData = inputText==null?originalText:inputText.replaceAll(lineSeparator, "\n");
                    break;
                case 1:
                    viewData = originalText;
                    break;
                case 2:
                    break;
            }
            
            focusedView = null;
            
            // The keyboard is closed before the panel is set to GONE.
            inputMethodManager.hideSoftInputFromWindow(getWindowToken(), 0);
            setVisibility(GONE);
        }
        
        public boolean onEditorAction(TextView v, int actionId, KeyEvent event)
        {
            if (actionId==EditorInfo.IME_ACTION_DONE)
            {
                hide(0);
            }
            // Every editor action is reported handled, not only Done.
            return true;
        }
        
        /**
         * Back is caught before the IME sees it, so one press cancels input instead of only
         * closing the keyboard. Down and up both call hide(1); the second does nothing because
         * focusedView is already null.
         */
        @Override
        public boolean dispatchKeyEventPreIme(KeyEvent event)
        {
            if (event.getKeyCode()==KeyEvent.KEYCODE_BACK)
            {
                hide(1);
                return true;
            }
            else
            {
                return super.dispatchKeyEventPreIme(event);
            }
        }
    }
    
    /**
     * Full-screen video overlay drawn above the window. It plays a file from storage, copying it
     * from resources first if needed, and closes on completion or, when dismissable, on Back or
     * any touch down.
     */
    public class GameVideoView extends VideoView implements MediaPlayer.OnCompletionListener
    {
        public boolean hidden;
        public int lastPosition;
        public boolean dismissable;
        
        public GameVideoView(Context context, boolean allowDismiss)
        {
            super(context);
            
            dismissable = allowDismiss;
            setZOrderOnTop(true);
            setBackgroundColor(0xFF000000);
            setFocusableInTouchMode(true);
            setFocusable(true);
            setVisibility(GONE);
            // Completion closes the overlay the same way a dismissal does, leaving "" as the
            // result.
            setOnCompletionListener(this);
        }
        
        public void onCompletion(MediaPlayer mp)
        {
            hide();
        }
        
        public void show(String fileName)
        {
            final VideoView videoView = this;
            
            final String videoName = fileName;
            
            // Files not yet in storage are copied there from resources, so playback always uses a
            // path under AdaIO.getBaseDirectory().
            if (!AdaIO.fileIsExist(videoName))
            {
                try
                {
                    DataInputStream is = new DataInputStream(AdaIO.getResourceContent(videoName));
                    byte[] value = new byte[is.available()];
                    is.readFully(value);
                    is.close();
                    AdaIO.setFileContent(videoName, value);
                }
                catch (Exception e)
                {
                    System.err.println("Don't find video "+videoName);
                    // On failure the view stays added but GONE, focusedView is unchanged and the
                    // game context stays visible.
                    return;
                }
            }
            
            // The game surface is hidden during playback; hide makes it visible again.
            adaContext.setVisibility(GONE);
            
            focusedView = videoView;
            setVisibility(VISIBLE);
            setVideoPath(AdaIO.getBaseDirectory()+videoName);
            start();
            
            setOnPreparedListener(new MediaPlayer.OnPreparedListener()
            {
                @Override
                public void onPrepared(MediaPlayer p1)
                {
                    // Playback restarts once a seek finishes, which is how the watchdog's seekTo
                    // resumes the video.
                    p1.setOnSeekCompleteListener(new MediaPlayer.OnSeekCompleteListener()
                                                 {
                        
                        @Override
                        public void onSeekComplete(MediaPlayer mp)
                        {
                            videoView.start();
                        }
                    });
                }
            });
            
            // Watchdog: resumes playback from the furthest position if it stopped while not paused
            handler.postDelayed(new Runnable()
            {
                @Override
                public void run()
                {
                    if (!hidden)
                    {
                        // Keeps the furthest position seen. Example: readings of 5000 then 0 leave
                        // 5000, so a stalled player is sent back to 5000.
                        lastPosition = Math.max(videoView.getCurrentPosition(), lastPosition);
                        
                        // A stall is retried every second; otherwise the check runs every 200 ms.
                        // The chain ends once hidden is set.
                        if (!paused&&!videoView.isPlaying())
                        {
                            videoView.seekTo(lastPosition);
                            handler.postDelayed(this, 1000);
                        }
                        else
                        {
                            handler.postDelayed(this, 200);
                        }
                    }
                }
            }, 200);
        }
        
        /**
         * Sets hidden to stop the watchdog and removes the view from the layout. The activity's
         * videoView field is cleared only by hideVideoView.
         */
        public void hide()
        {
            adaContext.setVisibility(VISIBLE);
            viewData = "";
            
            focusedView = null;
            hidden = true;
            rootLayout.removeView(this);
        }
        
        @Override
        public boolean onKeyDown(int keyCode, KeyEvent event)
        {
            if ((keyCode == KeyEvent.KEYCODE_BACK)&&dismissable)
            {
                hide();
                
                return true;
            }
            else
            {
                return super.onKeyDown(keyCode, event);
            }
        }

        @Override
        public boolean onTouchEvent(MotionEvent event)
        {
            // Any touch down closes a dismissable video; other touches go to VideoView.
            if ((event.getAction() == MotionEvent.ACTION_DOWN)&&dismissable)
            {
                hide();
                
                return true;
            }
            else
            {
                return super.onTouchEvent(event);
            }
        }
    }
    
    /**
     * Fixed-size, centered overlay that shows a page in a scrolling WebView with JavaScript on.
     * Links starting with "gscallback:" are turned into view data instead of being loaded.
     */
    public class GameWebView extends LinearLayout
    {
        public String url;
        public ScrollView scrollView;
        public WebView webView;
        
        public GameWebView(Context context, String pageUrl, String pageSize)
        {
            super(context);
            
            FrameLayout.LayoutParams rootLayoutParams;
            LinearLayout.LayoutParams layoutParams;
            
            setFocusableInTouchMode(true);
            setFocusable(true);
            setBackgroundColor(0xFF000000);
            
            this.url = pageUrl;
            
            String[] sizes = pageSize.split(",");
            rootLayoutParams = new FrameLayout.LayoutParams(Integer.parseInt(sizes[0]), Integer.parseInt(sizes[1]), Gravity.CENTER_HORIZONTAL|Gravity.CENTER_VERTICAL);
            setLayoutParams(rootLayoutParams);
            setOrientation(LinearLayout.VERTICAL);
            
            // This local rootLayout hides the activity's field only inside the constructor; hide()
            // removes the view from the activity's rootLayout.
            LinearLayout rootLayout = new LinearLayout(AdaApplicationImp.this);
            rootLayout.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT));
            rootLayout.setOrientation(LinearLayout.VERTICAL);
            
            scrollView = new ScrollView(AdaApplicationImp.this);
            layoutParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT);
            scrollView.setLayoutParams(layoutParams);
            scrollView.addView(rootLayout);
            
            addView(scrollView);
            
            webView = new WebView(AdaApplicationImp.this);
            webView.getSettings().setJavaScriptEnabled(true);
            rootLayout.addView(webView);
            webView.setWebViewClient(new WebViewClient()
                                     {
                @Override
                public void onPageStarted(WebView v, String url, Bitmap favicon)
                {
                    // Each new page starts scrolled to the top.
                    scrollView.scrollTo(0, 0);
                }
                
                // "gscallback:" links hand their decoded URL back to the game as view data
                public boolean shouldOverrideUrlLoading(WebView v, String url)
                {
                    if (url.startsWith("gscallback:"))
                    {
                        try
                        {
                            // The whole URL, prefix included, is decoded. Example:
                            // "gscallback:a%20b" becomes "gscallback:a b". If decoding fails
                            // viewData is unchanged, but the link is still not loaded.
                            viewData = URLDecoder.decode(url, "UTF-8");
                        }
                        catch (Exception e)
                        {
                        }

                        return true;
                    }

                    // Other URLs load inside the WebView.
                    return false;
                }
            });
        }
        
        public void show()
        {
            focusedView = this;
            webView.loadUrl(url);
        }
        
        public void hide()
        {
            // "" tells the game the page was closed.
            viewData = "";
            rootLayout.removeView(this);
            focusedView = null;
            webView.destroy();
        }
        
        @Override
        public boolean onKeyDown(int keyCode, KeyEvent event)
        {
            if (keyCode==KeyEvent.KEYCODE_BACK)
            {
                hide();
                
                // The page is closed, yet the key is reported unhandled, and the activity's
                // onKeyDown returns that false.
                return false;
            }
            else
            {
                return super.onKeyDown(keyCode, event);
            }
        }
    }
    
    @Override
    public boolean onKeyUp(int keyCode, KeyEvent event)
    {
        // With an overlay showing, key up goes to it and never to the game.
        if (focusedView!=null)
        {
            return focusedView.onKeyUp(keyCode, event);
        }
        else
        {
            if (keyCode == KeyEvent.KEYCODE_BACK)
            {
                if (needKeyEvent())
                {
                    adaContext.onKeyEvent(keyCode, false);
                }
                
                // Back up is consumed and reaches the game only when needKeyEvent is true.
                return true;
            }
            else
            {
                return super.onKeyUp(keyCode, event);
            }
        }
    }
    
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event)
    {
        if (focusedView!=null)
        {                        
            // The overlay's answer becomes the activity's, so its false leaves the key unhandled.
            return focusedView.onKeyDown(keyCode, event);
        }
        else
        {
            if (keyCode == KeyEvent.KEYCODE_BACK)
            {
                if (needKeyEvent())
                {
                    adaContext.onKeyEvent(keyCode, true);
                }
                else
                {
                    // Without engine key handling, Back asks whether to exit.
                    exitConfirm();
                }
                
                return true;
            }
            else
            {
                return super.onKeyDown(keyCode, event);
            }
        }
    }
    
    /**
     * The base version handles no name and always returns false.
     */
    public boolean invokeFunction(String name, Object argv0, Object argv1)
    {
        return false;
    }

    public void resetUpdateAndPaint()
    {
        if (paused && updateThread!=null)
        {
            // Cleared before the interrupts, so each woken thread sees paused as false at its loop
            // check; in the other order a thread could check, still see true, and sleep again.
            paused = false;
            updateThread.interrupt();
            paintThread.interrupt();
        }
    }
}
