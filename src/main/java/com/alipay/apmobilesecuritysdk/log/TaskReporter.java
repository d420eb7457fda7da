/*
 * Declares an empty final class with no fields or methods.
 */
package com.alipay.apmobilesecuritysdk.log;

public final class TaskReporter {
}
