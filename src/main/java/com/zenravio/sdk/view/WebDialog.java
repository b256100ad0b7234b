package com.zenravio.sdk.view;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.view.ViewGroup;
import android.view.Window;
import android.webkit.WebView;
import android.webkit.WebViewClient;

/**
 * A dialog showing a web page inside the game. Its size is set beforehand by setDimensions0 from
 * the script's arguments; without a size it fills the screen.
 */
public class WebDialog extends Dialog {
    static int width = 0;
    static int height = 0;
    private final String url;

    public WebDialog(Context context, String url) {
        super(context);
        this.url = url;
    }

    /**
     * args[0] is the url; the size follows as "width,height" in args[1] or as args[1] and args[2]
     * (pixels). Missing or unreadable sizes mean full screen.
     */
    public static void setDimensions0(Object[] args) {
        width = 0;
        height = 0;
        if (args == null || args.length < 2) {
            return;
        }
        try {
            String[] size = args.length == 2 ? String.valueOf(args[1]).split(",")
                    : new String[]{String.valueOf(args[1]), String.valueOf(args[2])};
            width = Integer.parseInt(size[0].trim());
            height = Integer.parseInt(size[1].trim());
        } catch (RuntimeException e) {
            width = 0;
            height = 0;
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        WebView webView = new WebView(getContext());
        webView.getSettings().setJavaScriptEnabled(true);
        webView.setWebViewClient(new WebViewClient());
        setContentView(webView);
        if (getWindow() != null) {
            getWindow().setLayout(width > 0 ? width : ViewGroup.LayoutParams.MATCH_PARENT,
                    height > 0 ? height : ViewGroup.LayoutParams.MATCH_PARENT);
        }
        if (url != null) {
            webView.loadUrl(url);
        }
    }
}
