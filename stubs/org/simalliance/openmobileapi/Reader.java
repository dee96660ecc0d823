/*
 * Stand-in for the SIM Alliance Open Mobile API's Reader: a secure element slot of the device.
 * SEService offers none here, so no instance is ever made by the stand-in itself.
 */
package org.simalliance.openmobileapi;

import java.io.IOException;

public abstract class Reader {

	public abstract String getName();

	public abstract Session openSession() throws IOException;

	public abstract void closeSessions();
}
