/*
 * Stand-in for the vendor OAID SDK's id supplier (not served by any registry): the ids a
 * supported device hands out. The stand-in SDK never creates one.
 */
package com.bun.supplier;

public interface IdSupplier {
    String getOAID();

    String getVAID();

    String getAAID();
}
