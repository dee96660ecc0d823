/*
 * Exposes a map from string keys to integer positions, as ContactListAdapter provides.
 */
package com.lanbemex.cloudsim;

import java.util.HashMap;

public interface IndexMapProvider {
    public HashMap<String, Integer> getIndexMap();
}
