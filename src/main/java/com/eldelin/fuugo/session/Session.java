package com.eldelin.fuugo.session;

import com.eldelin.fuugo.auth.AccountStore;

/**
 * An interface for app sessions.
 */
public interface Session {

  /**
   * Checks whether the user is logged in.
   * 
   * @return true if user is logged in, false otw
   */
  public boolean isLoggedIn();
  
  /**
   * Returns the current user id.
   * 
   * @return the current user id
   */
  public String getUserId();

  /**
   * Returns the current user name.
   * 
   * @return the current user name
   */
  public String getUserName();
  
  /**
   * Returns the current user credentials.
   * 
   * @return an account store
   */
  public AccountStore getCredentials();
}
