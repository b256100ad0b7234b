package platform;

import android.content.Context;

/**
 * The in-game web page dialog of the platform layer: the account SDK's WebDialog under this package's name
 * (size set beforehand with setDimensions0).
 */
public class WebDialog extends com.zenravio.sdk.view.WebDialog {

	public WebDialog(Context context, String url) {
		super(context, url);
	}
}
