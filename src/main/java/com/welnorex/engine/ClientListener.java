/*
 * Callback told which key was just added to the portal's clients table.
 */
package com.welnorex.engine;

import java.util.Hashtable;

public interface ClientListener {
    void onClientAdded(Hashtable<String,String> clients, String key);
}
