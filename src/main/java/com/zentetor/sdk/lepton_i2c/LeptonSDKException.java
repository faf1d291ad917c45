/*
 * Carries a LeptonResult for a failed SDK command and can be built from a raw int code.
 */
package com.zentetor.sdk.lepton_i2c;

@SuppressWarnings("unused")
public class LeptonSDKException extends Exception {
    public final LeptonResult result;

    public LeptonSDKException(LeptonResult result) {
        super("Error running SDK command: "+result);
        this.result = result;
    }

    /**
     * An unknown code makes fromCode throw IllegalArgumentException, so no LeptonSDKException is
     * created.
     */
    public LeptonSDKException(int code) {
        this(LeptonResult.fromCode(code));
    }

    @Override
    public String toString() {
        return "LeptonSDKException("+result+")";
    }
}
