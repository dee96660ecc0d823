/*
 * Plain holder for an in-use flag and the IMSI and MSISDN strings, which toString prints one per
 * line.
 */
package com.lanbemex.duosim2;

public class KingInfo {
    private boolean inUsed;
    private String IMSI;
    private String MSISDN;

    /**
     * Starts unused with both strings null, which toString prints as the text null.
     */
    public KingInfo() {
        setInUsed(false);
        setIMSI(null);
        setMSISDN(null);
    }

    public String toString() {
        return "InUsed: " + inUsed + "\n" +
                    "IMSI: " + IMSI + "\n" +
                    "MSISDN: " + MSISDN;
    }

    public boolean isInUsed() {
        return inUsed;
    }

    public void setInUsed(boolean inUsed) {
        this.inUsed = inUsed;
    }

    public String getIMSI() {
        return IMSI;
    }

    public void setIMSI(String IMSI) {
        this.IMSI = IMSI;
    }

    public String getMSISDN() {
        return MSISDN;
    }

    public void setMSISDN(String MSISDN) {
        this.MSISDN = MSISDN;
    }
}
