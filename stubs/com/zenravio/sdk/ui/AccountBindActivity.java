/* Stand-in for the maker's own account SDK (sign-in, billing, real-name service; its servers cannot be had): only the members this project calls. */
package com.zenravio.sdk.ui;

import android.app.Activity;
import android.os.Bundle;
import android.widget.TextView;

/** A plain screen in place of the SDK's own; it shows what it was opened with. */
public class AccountBindActivity extends Activity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        TextView text = new TextView(this);
        text.setText(getClass().getSimpleName() + " " + getIntent().getExtras());
        setContentView(text);
    }
}
