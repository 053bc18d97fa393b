package com.eldelin.fuugo.core;

import android.annotation.TargetApi;
import android.app.Activity;
import android.content.Intent;
import android.os.Build;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.ProgressBar;

import com.eldelin.fuugo.core.account.LoginKey;
import com.eldelin.fuugo.utils.Error;

/**
 * A base class for CSM Activities.
 */
public class BaseCsmActivity extends Activity {
  public LoginKey loginKey = null;
  public boolean loaded = false;
  public WebView webView;
  public ProgressBar progressBar;

  /**
   * Throws a runtime exception if the login key is not present.
   */
  protected final void checkLoginKey() {
    // An intent with no extras at all throws a NullPointerException here before the null check is
    // reached.
    final LoginKey loginKey = (LoginKey) this.getIntent().getExtras().getParcelable("com.eldelin.fuugo.core.extras.id.login.key");
    if (loginKey == null) {
      throw new IllegalArgumentException("Missing mandatory Intent param: com.eldelin.fuugo.core.extras.id.login.key");
    }
  }

  /**
   * Does whatever is necessary to finish the activity with an error.
   * 
   * @param title the title of the error
   * @param message the message associated to the error
   * @param details any details associated to the error
   */
  public final void finishWithError(String title, String message, String details) {
    Intent retData = new Intent();
    retData.putExtra("com.eldelin.fuugo.core.LoginActivity.error.login", new Error(title, message, details, 3009));
    this.setResult(RESULT_CANCELED, retData);
    this.finish();
  }

  @Override
  public void onStop() {
    super.onStop();
    webView.stopLoading();
  } 
  
  /**
   * Checks whether the activity is alive.
   * 
   * @return true if the activity is alive, false otw
   */
  @TargetApi(Build.VERSION_CODES.JELLY_BEAN_MR1)
  public final boolean isAlive() {
    // isDestroyed exists only from API 17; older versions use a null webView as the destroyed
    // signal, since onDestroy clears it.
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
      return !this.isFinishing() && !this.isDestroyed();
    } else {
      return !this.isFinishing() && this.webView != null;
    }
  }
  
  @Override
  public void onDestroy() {
    super.onDestroy();
    // The view is detached from its parent before it is destroyed, then nulled so isAlive on older
    // APIs reports false afterwards.
    if (this.webView != null) {
      ((ViewGroup) webView.getParent()).removeAllViews();                      
      this.webView.removeAllViews();
      this.webView.clearHistory();
      this.webView.destroy();
      this.webView = null;
    }
  }
}
