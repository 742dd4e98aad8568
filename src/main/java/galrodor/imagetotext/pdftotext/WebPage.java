/*
 * Shows a title and loads a page in a WebView, both read from the static ScanState fields, so
 * whoever starts this activity must set webTitle and webUrl first.
 */
package galrodor.imagetotext.pdftotext;

import android.os.Bundle;
import android.webkit.WebView;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

// Shows ScanState.webTitle and loads ScanState.webUrl
public class WebPage extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_web_page);
        ((TextView) findViewById(R.id.tvWebTitle)).setText(ScanState.webTitle);
        ((WebView) findViewById(R.id.webView)).loadUrl(ScanState.webUrl);
    }
}
