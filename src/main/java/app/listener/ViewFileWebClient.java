/*
 * WebView client for MainActivity that, for any URL ending in AndroidViewFile, also launches an
 * ACTION_VIEW intent on that URL.
 */
package app.listener;

import android.content.Intent;
import android.net.Uri;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.example.jy_ewm.MainActivity;

public class ViewFileWebClient extends WebViewClient {
    public final MainActivity activity;

    public ViewFileWebClient(MainActivity activity) {
        this.activity = activity;
    }

    @Override
    public boolean shouldOverrideUrlLoading(WebView view, String url) {
        if (url.endsWith("AndroidViewFile")) {
            Uri uri = Uri.parse(url);
            Intent intent = new Intent(Intent.ACTION_VIEW, uri);
            activity.startActivity(intent);
        }
        // Every URL, matched or not, then gets the default result, so the WebView still handles
        // loading it.
        return super.shouldOverrideUrlLoading(view, url);
    }
}
