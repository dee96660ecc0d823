package com.lanbemex.duosim2;

/**
 * Receives the card's reply to an APDU, or null when there is none.
 */
public interface ApduResponse {
	public void apduResponse(byte[] response);
}
