package anet.channel.util;

import java.lang.reflect.Method;

public class Utils {
    /** Factor applied to the default network timeouts. */
    public static float getNetworkTimeFactor() {
        // Fixed at 1.0, so scaled timeouts equal their defaults.
        return 1.0f;
    }

    public static Object invokeStaticMethodThrowException(String className, String methodName, Class<?>[] types, Object... args) throws Exception {
        Method m = Class.forName(className).getDeclaredMethod(methodName, types);
        // Lets non-public methods be called; any failure, including the target's own exception
        // wrapped in InvocationTargetException, reaches the caller.
        m.setAccessible(true);
        return m.invoke(null, args);
    }
}
