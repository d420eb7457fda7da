package com.prinenia.hall.util;

/**
 * Listener handed to the native library (App.m0); no Java code calls it.
 */
public interface ZListener {
}
