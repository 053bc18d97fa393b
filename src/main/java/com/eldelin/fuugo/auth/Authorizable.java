package com.eldelin.fuugo.auth;

/**
 * Class that represents an object that can be authorized.
 */
public final class Authorizable {
  
  /**
   * The object to authorize. 
   */
  private final Object object;
  
  /**
   * The identifier of the object to authorize. 
   */
  private final String authId;
  
  /**
   * Constructs an authorizable object.
   * 
   * @param object the object to authorize
   * @param authId the identifier of the object to authorize
   */
  public Authorizable(Object object, String authId) {
    this.object = object;
    this.authId = authId;
  }

  @Override
  public final String toString() {
    // Calls toString on the wrapped object, so a null object throws a NullPointerException; a null
    // authId prints as "null".
    return "Authorizable@object=" + this.object.toString() + ", authId=" + this.authId;
  }
}
