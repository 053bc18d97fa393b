/*
 * Holds one mutable status string that starts as "Unset".
 */
package com.caltelix.player.state;

final public class Defaults {
    public String status      = "Unset";
}
