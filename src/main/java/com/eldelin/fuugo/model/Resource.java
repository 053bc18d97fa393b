package com.eldelin.fuugo.model;

/**
 * An interface for an app resource.
 */
public interface Resource {

  /**
   * Gets resource name.
   * 
   * @return the resource name
   */
  public String getName();
  
  /**
   * Gets the resource description.
   * 
   * @return the resource description
   */
  public String getDescription();
  
  /**
   * Whatever semantics for the resource count.
   * 
   * @return the resource count
   */
  public int getCount();

  /**
   * Specifies if the resource is enabled.
   * 
   * @return true if the resource is enabled, false otw
   */
  public boolean isEnabled();
}
