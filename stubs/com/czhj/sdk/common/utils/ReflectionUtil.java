// Stand-in for Sigmob's reflection utility (com.czhj.sdk, not served by any registry): only the
// members WebSettingsHelper calls. It finds the named method on the target and invokes it for real.
package com.czhj.sdk.common.utils;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;

public class ReflectionUtil {
    public static class MethodBuilder {
        private final Object target;
        private final String methodName;
        private final List<Class<?>> types = new ArrayList<>();
        private final List<Object> values = new ArrayList<>();

        public MethodBuilder(Object target, String methodName) {
            this.target = target;
            this.methodName = methodName;
        }

        public MethodBuilder addParam(Class<?> type, Object value) {
            types.add(type);
            values.add(value);
            return this;
        }

        // Looks the method up on the target's class and its superclasses, public or not.
        public Object execute() throws Exception {
            Class<?>[] parameterTypes = types.toArray(new Class<?>[0]);
            for (Class<?> c = target.getClass(); c != null; c = c.getSuperclass()) {
                try {
                    Method method = c.getDeclaredMethod(methodName, parameterTypes);
                    method.setAccessible(true);
                    return method.invoke(target, values.toArray());
                } catch (NoSuchMethodException ignored) {
                    // look in the superclass
                }
            }
            throw new NoSuchMethodException(target.getClass().getName() + "." + methodName);
        }
    }
}
