/*
 * Keeps one hash in a static field that setRecentTag writes from outside the plugin and the page
 * reads through the getRecentTag action; execute returns false for every other action.
 */
package com.lorsalor.piv;

import org.apache.cordova.CallbackContext;
import org.apache.cordova.CordovaPlugin;

import org.json.JSONArray;

/**
 * Hands the public key hash of the most recent link into the app to the page.
 */
public class NfcPlugin extends CordovaPlugin {

    /**
     * Null until setRecentTag first runs.
     */
    private static String recentTag;

    public static void setRecentTag(String hash) {
        recentTag = hash;
    }

    @Override
    public boolean execute(String action, JSONArray args, CallbackContext callbackContext) {
        if(!action.equals("getRecentTag")) {
            return false;
        }
        callbackContext.success(recentTag);
        return true;
    }
}
