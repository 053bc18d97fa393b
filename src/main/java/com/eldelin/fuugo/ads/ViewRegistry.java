package com.eldelin.fuugo.ads;

import android.view.View;

import java.util.HashMap;

/**
 * Class to hold view factories around the app.
 */
public final class ViewRegistry {
  
  //The view factories around the app
  private static HashMap<String, ViewFactory> views = new HashMap<String, ViewFactory>();
  
  /**
   * Retrieves a view factory, lookup by key.
   * 
   * @param key the key associated with the factory
   * @return the view factory, or null if not found
   */
  public static ViewFactory getView(String key) {
    // Returns null for an unknown key; the map is static, so every caller in the process shares
    // the same factories.
    return views.get(key);
  }
  
  /**
   * An interface that represents a view factory.
   */
  public static interface ViewFactory {
    
    /**
     * Creates a view.
     */
    public View createView();
  }
}
