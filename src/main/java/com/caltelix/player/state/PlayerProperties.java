/*
 * Holds player and content metadata as a JSON object keyed by property name. The constructor fills
 * in defaults, mostly the string "Unset", with customerKey, abTestMark, live and bitRate starting
 * from other values. setProperty overwrites or adds one key at a time and returns the same object,
 * so calls can chain. A JSONException in either place is rethrown as an unchecked
 * RuntimeException.
 */
package com.caltelix.player.state;

import org.json.JSONException;
import org.json.JSONObject;

/**
 *  Player properties set up and its default invocation.
 */
final public class PlayerProperties {

    private LogTag      tag = LogTag.create("VMTX." + this.getClass().getSimpleName() + ":");

    /**
     * Public and mutable, so callers can read or change keys directly as well as through
     * setProperty.
     */
    public  JSONObject   properties;
    /**
     * Initialize properties and set default values.
     */
    public PlayerProperties() {
        super();
        properties = new JSONObject();
        // Every default is a string, including bitRate "0" and live "f". Construction either
        // yields the full set of keys or throws.
        try {
            properties.put("customerKey"        ,"Videometrix")
                      .put("userType"           ,"Unset")
                      .put("userId"             ,"Unset")
                      .put("userEmail"          ,"Unset")
                      .put("yearOfBirth"        ,"Unset")
                      .put("gender"             ,"Unset")
                      .put("serviceType"        ,"Unset")
                      .put("sessionId"          ,"Unset")
                      .put("streamingServerName","Unset")
                      .put("abTestMark"         ,"A")
                      .put("live"               ,"f")
                      .put("thumbnailImage"     ,"Unset")
                      .put("seriesId"           ,"Unset")
                      .put("seriesName"         ,"Unset")
                      .put("seasonId"           ,"Unset")
                      .put("seasonName"         ,"Unset")
                      .put("episodeId"          ,"Unset")
                      .put("episodeName"        ,"Unset")
                      .put("liveChannelID"      ,"Unset")
                      .put("liveChannelName"    ,"Unset")
                      .put("movieId"            ,"Unset")
                      .put("movieName"          ,"Unset")
                      .put("movieCategory"      ,"Unset")
                      .put("movieSubcategory"   ,"Unset")
                      .put("movieContentsProvider", "Unset")
                      .put("movieRate"          ,"Unset")
                      .put("audioLanguage"      ,"Unset")
                      .put("subtitleLanguage"   ,"Unset")
                      .put("playerPlatformVersion","Unset")
                      .put("mediaPlayerVersion" ,"Unset")
                      .put("platformName"       ,"Unset")
                      .put("applicationName"    ,"Unset")
                      .put("applicationVersion" ,"Unset")
                      .put("bitRate"            ,"0")
                      .put("resolution"         ,"Unset");
        } catch (JSONException e) {
            new StringBuilder("Property set up error : ").append(e.toString());
            throw new RuntimeException(e);
        }
    }
    
    /**
     * Set the value of a property key.
     * @return this properties object
     */
     final public PlayerProperties setProperty(String key, String value) {
         // An existing key is replaced and a new one added. In org.json, a null value removes the
         // key instead of storing it.
         try {
             properties.put(key,value);
         } catch (JSONException e) {
             new StringBuilder("Property put error : ").append(e.toString());
             throw new RuntimeException(e);
         }
         return this;
     }
}
