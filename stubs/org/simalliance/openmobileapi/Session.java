/*
 * Stand-in for the SIM Alliance Open Mobile API's Session: a connection to one secure element.
 */
package org.simalliance.openmobileapi;

import java.io.IOException;

public abstract class Session {

	public abstract byte[] getATR();

	public abstract Channel openLogicalChannel(byte[] aid) throws IOException;
}
