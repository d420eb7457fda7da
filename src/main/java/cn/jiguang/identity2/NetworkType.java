/*
 * Names the two groups a network connection is sorted into, MOBILE first in declaration order.
 */
package cn.jiguang.identity2;

/** The kinds of network a connectivity type maps to. */
public enum NetworkType {
    MOBILE,
    WIFI
}
