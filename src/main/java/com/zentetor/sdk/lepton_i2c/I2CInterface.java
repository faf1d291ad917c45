/*
 * Transport callbacks for raw I2C writes to an address and word-count reads from it.
 */
package com.zentetor.sdk.lepton_i2c;

public interface I2CInterface {
    int i2cWrite(short address, byte[] data);
    byte[] i2cRead(short address, short wordsToRead);
}
