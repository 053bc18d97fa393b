/*
 * Runs a native username and password sign-in and reports the outcome to the calling activity
 * through its result. onCreate requires a LoginKey in the intent, builds the form with the log-in
 * button disabled, and asks CsmRequest for a session; the button is enabled only when
 * onSessionReady stores a session id. onLoginClick then posts the credentials and that session id
 * to the key's login URL. On an "ok" status it creates the account remotely through
 * CsmRequest.send before finishing with RESULT_OK. Failures either show inline text so the user
 * can try again, or finish with RESULT_CANCELED and an Error extra.
 */
package com.eldelin.fuugo.core;

import android.annotation.TargetApi;
import android.app.Activity;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.os.Parcelable;
import android.provider.Settings;
import android.support.v4.app.FragmentActivity;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.eldelin.fuugo.core.account.CsmRequest;
import com.eldelin.fuugo.core.account.LoginKey;
import com.eldelin.fuugo.core.ui.dialogs.SimpleDialog;
import com.eldelin.fuugo.utils.Error;
import com.eldelin.fuugo.utils.http.HttpRequest2;
import com.eldelin.fuugo.utils.http.HttpResponse;

import org.json.JSONException;
import org.json.JSONObject;

public class NativeLoginActivity extends FragmentActivity {
  
  private EditText usernameField;
  private EditText passwordField;
  
  /**
   * Enabled only in onSessionReady, which also stores sessionId, so this button cannot be pressed
   * before a session id exists.
   */
  Button loginButton;
  private View loadingWheel;
  private TextView errorView;
  protected LoginKey loginKey = null;
  
  /**
   * Set by onSessionReady, then sent as the session_id parameter of the login request and used to
   * build the account URL.
   */
  String sessionId;

  /**
   * Assumes there are the following defined in the layout:
   * 
   * <ul>
   * <li> native_login_loginButton - button to sign in
   * <li> native_login_username - username field
   * <li> native_login_password - password field
   * <li> loading_wheel - progress indicator
   * <li> native_login_error - error text
   * </ul>
   * @param savedInstanceState the saved instance state
   */
  @Override
  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    
    //Fail when there is no key in the intent
    final LoginKey loginKey = (LoginKey) this.getIntent().getExtras().getParcelable("com.eldelin.fuugo.core.extras.id.login.key");
    // A missing key aborts creation with an exception rather than a cancelled result. The
    // parcelable is read again below into the field that the request callbacks use.
    if (loginKey == null) {
      throw new IllegalArgumentException("Missing mandatory Intent param: com.eldelin.fuugo.core.extras.id.login.key");
    }
    
    //Initialize views
    this.setContentView(R.layout.activity_native_login);
    loginButton = (Button) findViewById(R.id.native_login_loginButton);
    loginButton.setEnabled(false);
    usernameField = (EditText) findViewById(R.id.native_login_username);
    passwordField = (EditText) findViewById(R.id.native_login_password);
    loadingWheel = this.findViewById(R.id.loading_wheel);
    errorView = (TextView) this.findViewById(R.id.native_login_error);
    
    // Moving focus onto the log-in button hides the soft keyboard.
    loginButton.setOnFocusChangeListener(new View.OnFocusChangeListener() {  
      @Override  
      public final void onFocusChange(View v, boolean hasFocus) {  
        if(hasFocus) {
          hideKeyboard();
        }
      }        
    });
    
    this.loginKey = this.getIntent().getExtras().getParcelable("com.eldelin.fuugo.core.extras.id.login.key");
    final CsmRequest csmRequest = new CsmRequest();
    csmRequest.requestLogin(this.loginKey, new CsmRequest.LoginCallback() {
      
      @Override
      public final void onSessionReady(String sessionId) {
        // Each callback first checks isActivityAlive, because the session request can complete
        // after the activity is finishing or destroyed; in that case the view updates and the
        // finishing are skipped.
        if (NativeLoginActivity.this.isActivityAlive()) {
          NativeLoginActivity.this.loginButton.setEnabled(true);
          NativeLoginActivity.this.sessionId = sessionId;
        }
      }

      @Override
      public final void onMalformedResponse() {
        if (NativeLoginActivity.this.isActivityAlive()) {
          Intent intent = new Intent();
          // A malformed response uses error code 3008, which differs from the 3009 that
          // finishWithError attaches.
          intent.putExtra("com.eldelin.fuugo.core.LoginActivity.error.login", new Error("Malformed response from the server", 3008));
          NativeLoginActivity.this.setResult(android.app.Activity.RESULT_CANCELED, intent);
          NativeLoginActivity.this.finish();
        }
      }

      @Override
      public final void onNetworkError(final Error error) {
        if (NativeLoginActivity.this.isActivityAlive()) {
          NativeLoginActivity.this.finishWithError(
              NativeLoginActivity.this.getString(R.string.network_error), 
              NativeLoginActivity.this.getString(R.string.no_internet_connection), "");
        }
      }
    });
  }
    
  /**
   * Hides the soft keyboard if a view has the focus.
   */
  private void hideKeyboard() {
    View view = this.getCurrentFocus();
    if (view != null) {
      InputMethodManager inputMethodManager =(InputMethodManager)this.getSystemService(Activity.INPUT_METHOD_SERVICE);
      inputMethodManager.hideSoftInputFromWindow(view.getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
    }
  }

  @Override
  public void onBackPressed() {
      // Back cancels with an empty intent, so unlike the failure paths this result carries no
      // error extra.
      Intent result = new Intent();
      this.setResult(RESULT_CANCELED, result);
      this.finish();
  }
  
  /**
   * Does whatever is necessary to finish the activity with an error.
   * 
   * @param title the title of the error
   * @param message the message associated to the error
   * @param details any details associated to the error
   */
  protected final void finishWithError(String title, String message, String details) {
    Intent retData = new Intent();
    // Every error reported this way carries code 3009, under the same extra key used for malformed
    // responses.
    retData.putExtra("com.eldelin.fuugo.core.LoginActivity.error.login", new Error(title, message, details, 3009));
    
    this.setResult(RESULT_CANCELED, retData);
    this.finish();
  }
  
  /**
   * Checks whether the activity is alive.
   * 
   * @return true if the activity is alive, false otw
   */
  @TargetApi(Build.VERSION_CODES.JELLY_BEAN_MR1)
  protected final boolean isActivityAlive() {
    // isDestroyed is unavailable before API 17, so older versions check only isFinishing.
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
      return !this.isFinishing() && !this.isDestroyed();
    } else {
      return !this.isFinishing();
    }
  }
  
  /**
   * Handles clicks on 'Log In' button.
   * 
   * @param view sign-in button.
   */
  public void onLoginClick(final View view) {
    this.hideKeyboard();
    // The wheel stays visible for the whole request and is hidden first thing in onFinished on
    // every outcome. Any earlier error message is cleared.
    this.loadingWheel.setVisibility(View.VISIBLE);
    this.errorView.setVisibility(View.GONE);

    HttpRequest2 req = new HttpRequest2(this.loginKey.loginUrl);
    req.addParam("username", this.usernameField.getText().toString());
    req.addParam("password", this.passwordField.getText().toString());
    req.addParam("session_id", sessionId);
    // The device id is the platform's ANDROID_ID, and the session name is the device model string.
    req.addParam("device_id", Settings.Secure.getString(NativeLoginActivity.this.getContentResolver(),
        Settings.Secure.ANDROID_ID));
    req.addParam("session_name", Build.MODEL);
    req.addParam("v", "" + CsmRequest.getApiVersion());
    req.addParam("json", "true");

    req.execute(new HttpResponse.RequestListener() {
      @Override
      public final void onFinished(final HttpResponse response, final boolean responseIsOk) {
        NativeLoginActivity.this.loadingWheel.setVisibility(View.GONE);
        // A false responseIsOk means no usable HTTP response and is shown as a connection error. A
        // body that is not JSON, or that lacks a status, is shown as a server error. In both cases
        // the activity stays open for another attempt.
        if (responseIsOk) {
          //We got an HTTP response
          try {
            JSONObject obj = new JSONObject(response.body);
            if (obj.has("status")) {
              final String status = obj.getString("status");
              // Only an exact "ok" status goes on to account creation; any other status is
              // displayed inline.
              if(status.compareTo("ok") == 0) {
                CoreApplication app = (CoreApplication) NativeLoginActivity.this.getApplication();
                // The account URL is built from the same login key and session id, plus the
                // credentials held by CoreApplication.
                final String url = CsmRequest.buildAccountUrl(NativeLoginActivity.this.loginKey, 
                    NativeLoginActivity.this.sessionId, app.getCredentials());
                
                //We create the account remotely, then finish the activity if successful
                final CsmRequest csmRequest = new CsmRequest();
                csmRequest.send(NativeLoginActivity.this, app.authConfig, url, new CsmRequest.AccountCreationCallback() { 
                  @Override
                  public final void onSuccess() {
                    Intent result = new Intent();
                    // When the caller passed a roundtrip parcelable, it is returned in the success
                    // result.
                    if (NativeLoginActivity.this.getIntent().hasExtra("com.eldelin.fuugo.core.extras.id.data.address.roundtrip")) {
                      result.putExtra("com.eldelin.fuugo.core.extras.id.data.address.roundtrip", 
                          (Parcelable) NativeLoginActivity.this.getIntent().getExtras()
                              .getParcelable("com.eldelin.fuugo.core.extras.id.data.address.roundtrip"));
                    }
                      
                    NativeLoginActivity.this.setResult(RESULT_OK, result);
                    NativeLoginActivity.this.finish();
                  }
                  
                  @Override
                  public final void onError(final Error error) {
                    // A failed account creation finishes with code 3009 and the error's message
                    // and details.
                    NativeLoginActivity.this.finishWithError("Failed to create user", error.message, error.details);
                  }
                });
              } else {
                final String description = obj.has("description")?obj.getString("description"):"";
                NativeLoginActivity.this.errorView.setVisibility(View.VISIBLE);
                // %S upper-cases each argument: status "denied" with description "bad password"
                // shows "DENIED. BAD PASSWORD", and with no description it shows "DENIED. ".
                NativeLoginActivity.this.errorView.setText(String.format("%S. %S", status, description));
              }
            } else {
              NativeLoginActivity.this.errorView.setVisibility(View.VISIBLE);
              NativeLoginActivity.this.errorView.setText(NativeLoginActivity.this.getString(R.string.server_error));
            }
          } catch (JSONException e) {
            NativeLoginActivity.this.errorView.setVisibility(View.VISIBLE);
            NativeLoginActivity.this.errorView.setText(NativeLoginActivity.this.getString(R.string.server_error));
          }
        } else {
          NativeLoginActivity.this.errorView.setVisibility(View.VISIBLE);
          NativeLoginActivity.this.errorView.setText(NativeLoginActivity.this.getString(R.string.connection_error));
        }
      }
    });
  }
  
  /**
   * Shows the support dialog.
   * 
   * @param view the clicked view
   */
  public void onHelpClick(final View view) {
    // Any open keyboard is hidden before the dialog with the support and support_body strings is
    // shown.
    this.hideKeyboard();
    SimpleDialog.SimpleOptions options = new SimpleDialog.SimpleOptions();
    options.header = this.getString(R.string.support);
    options.body = this.getString(R.string.support_body);
    options.size = 2;
    options.showIcon = false;
    
    SimpleDialog dialog = options.createDialog();
    dialog.show(this.getSupportFragmentManager(), "com.eldelin.fuugo.core.tag.simple.dialog");
  }
}
