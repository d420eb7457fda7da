/*
 * Looks up a class and a public two-String method by decoded names, invokes it with the key and
 * default, and returns its result. Any reflection failure, including a missing class or method, is
 * logged and the default is returned.
 */
package com.umeng.ut.util2;

import com.umeng.ut.util.DebugLog;

import stringguard.runtime.decoder.StringDecoder;

import java.lang.reflect.Method;

public class ReflectGetter {

    public static String get(String key, String defaultValue){
        try {
            Class<?> targetClass = Class.forName(StringDecoder.decode(""));
            Method method = targetClass.getMethod(StringDecoder.decode(""), String.class, String.class);
            return (String) method.invoke(targetClass, key, defaultValue);
        } catch (Exception e) {
            DebugLog.logRelease("", e, new Object[0]);
        }
        return defaultValue;
    }
}
