/*
 * Looks up a Resource by the id in the launching intent. It keeps the resource as authSession only
 * when the resource is not yet enabled and its count is exactly 1; in every other case, including
 * an unknown id, the activity finishes at once. The PIN field and authorize button start disabled.
 * Back returns RESULT_CANCELED.
 */
package com.eldelin.fuugo.coremobile;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.EditText;

import com.eldelin.fuugo.model.Resource;

/**
 * Displays the login prompt view for a resource that requires authentication.
 */
public class AuthActivity extends Activity {

    private WebView webView;
    private Resource authSession;
    private Button authorizeButton;
    private EditText pinField;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        new StringBuilder("onCreate() - ").append(this);

        // load the layout
        setContentView(R.layout.activity_auth);

        webView = (WebView) findViewById(R.id.webview);
        pinField = (EditText) findViewById(R.id.pin);
        pinField.setEnabled(false);
        authorizeButton = (Button) findViewById(R.id.authorizeButton);
        authorizeButton.setEnabled(false);

        //load resource object from intent
        String resourceId = getIntent().getStringExtra("com.eldelin.fuugo.core.authactivity.some_id");
        // Resolved through MobileApplication.findPluginById; a null result leads to finish below.
        Resource r = ((MobileApplication)getApplication()).findPluginById(resourceId);
        if (r != null) {
            if (r.isEnabled()) {
                new StringBuilder("... - WARNING - already authenticated: ").append(r);
                finish();
            }
            else {
                // A count of 0, or of 2 or more, closes the activity without keeping the resource.
                switch (r.getCount()) {
                    case 1:
                        authSession = r;
                        new Object() {
                        };
                        break;
                    default:
                        finish();
                        break;
                }
            }
        }
        else {
            finish();
        }
    }

    public void onPinClick(View v) {
        String pin = pinField.getText().toString();
        new Object() {
        };
    }

    @Override
    public void onBackPressed() {
        // An empty Intent goes back with the cancel result, so the caller gets no extras.
        setResult(RESULT_CANCELED, new Intent());
        finish();
    }

}
