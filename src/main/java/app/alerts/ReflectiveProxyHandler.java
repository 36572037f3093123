/*
 * Forwards every call made on a dynamic proxy to the held AppConfig. It looks the invoked method
 * up again by declaring-class name, method name and parameter types through the class loader that
 * loaded AppConfig, then calls it reflectively on the target. Two handlers are equal when their
 * targets are, and hashing delegates to the target.
 */
package app.alerts;

import bridge.AppConfig;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

public final class ReflectiveProxyHandler implements InvocationHandler {
    /** The object that proxied calls are forwarded to. */
    public final AppConfig target;

    public ReflectiveProxyHandler(AppConfig target) {
        this.target = target;
    }

    @Override
    public final boolean equals(Object o) {
        if (o == null) return false;

        // Another handler is unwrapped, so two handlers over equal targets compare equal and share
        // a hash code. Anything else, the bare target included, is unequal, as it never equals a handler.
        if (o instanceof ReflectiveProxyHandler) {
            return target.equals(((ReflectiveProxyHandler) o).target);
        } else {
            return false;
        }
    }

    @Override
    public final int hashCode() {
        return target.hashCode();
    }

    @Override
    public final Object invoke(Object proxy, Method method, Object[] args)
            throws Throwable {
        // The declaring class is resolved through this loader rather than the proxy's own.
        var currentLoader = AppConfig.class.getClassLoader();
        try {
            // Look the method up again through the target's class loader and call it on the
            // target instead of the proxy.
            Class<?> cls =
                    Class.forName(method.getDeclaringClass().getName(), true, currentLoader);
            // getDeclaredMethod sees only methods declared on that exact class, so an inherited
            // method fails lookup and ends in the RuntimeException below.
            var m = cls.getDeclaredMethod(method.getName(), method.getParameterTypes());
            return m.invoke(target, args);
        } catch (InvocationTargetException e) {
            // If the invoked method itself throws, peel back the layers here and rethrow original.
            throw e.getTargetException();
        } catch (ReflectiveOperationException e) {
            // Reached only for lookup or access failures, because InvocationTargetException is
            // itself a ReflectiveOperationException and is handled by the earlier clause.
            throw new RuntimeException("Reflection failed for method " + method, e);
        }
    }
}
