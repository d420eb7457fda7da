/*
 * Stand-in for the vendor OAID SDK's result listener: told whether ids are supported and
 * handed the supplier of the ids (or null).
 */
package com.bun.miitmdid.core;

public interface IdListener<S> {
    void onSupport(boolean supported, S supplier);
}
