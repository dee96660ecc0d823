/*
 * Declares an empty interface that adds no methods to its implementers.
 */
package com.lanbemex.cloudsim;

public interface Marker {

}
