/*
 * Stand-in for the SIM Alliance Open Mobile API's Channel: a logical channel to an applet.
 */
package org.simalliance.openmobileapi;

import java.io.IOException;

public abstract class Channel {

	public abstract byte[] transmit(byte[] command) throws IOException;

	public abstract void close();

	public abstract boolean isClosed();
}
