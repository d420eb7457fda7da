/*
 * Stand-in for the analytics library's A/B test center. No experiments run here, so no
 * component is in a bucket.
 */
package com.taobao.analysis.abtest;

public class ABTestCenter {
    public static String getUTABTestBucketId(String component) {
        return null;
    }
}
