/*
 * Schedules tasks on a Bukkit scheduler that is reached only by reflection. Each public method
 * tries the run* method first. If that is missing or throws, it falls back to the matching
 * schedule* method, whose failure is wrapped in an IllegalStateException. findMethod matches
 * public methods by name, argument count and argument types.
 */
package yt.kingez341.omnipanel;

import java.lang.reflect.Method;

/**
 * Tiny compatibility layer for the Bukkit scheduler.
 * Tries the run*Task methods first and falls back to the schedule*Task variants.
 */
public final class SchedulerCompat {
    private SchedulerCompat() {}

    public static void runTaskTimer(Object scheduler, Object plugin, Runnable task, long delay, long period) {
        // tryInvoke also returns false when the call itself throws, so a failing runTaskTimer
        // still falls through to the scheduleSyncRepeatingTask attempt.
        if (tryInvoke(scheduler, "runTaskTimer", plugin, task, delay, period)) {
            return;
        }
        tryInvokeOrThrow(scheduler, "scheduleSyncRepeatingTask", plugin, task, delay, period);
    }

    public static void runTaskLater(Object scheduler, Object plugin, Runnable task, long delay) {
        if (tryInvoke(scheduler, "runTaskLater", plugin, task, delay)) {
            return;
        }
        tryInvokeOrThrow(scheduler, "scheduleSyncDelayedTask", plugin, task, delay);
    }

    public static void runTask(Object scheduler, Object plugin, Runnable task) {
        if (tryInvoke(scheduler, "runTask", plugin, task)) {
            return;
        }
        // The fallback schedules a delayed task with a delay of 0 ticks.
        tryInvokeOrThrow(scheduler, "scheduleSyncDelayedTask", plugin, task, 0L);
    }

    private static boolean tryInvoke(Object target, String methodName, Object... args) {
        try {
            Method method = findMethod(target, methodName, args);
            if (method == null) {
                return false;
            }
            method.invoke(target, args);
            return true;
        } catch (Throwable ignored) {
            return false;
        }
    }

    private static void tryInvokeOrThrow(Object target, String methodName, Object... args) {
        try {
            Method method = findMethod(target, methodName, args);
            if (method == null) {
                throw new NoSuchMethodException(methodName + " with " + args.length + " args");
            }
            method.invoke(target, args);
        } catch (Throwable failure) {
            throw new IllegalStateException("Unable to call Bukkit scheduler method: " + methodName, failure);
        }
    }

    /**
     * A null scheduler yields null, which tryInvoke turns into false and tryInvokeOrThrow into a
     * wrapped NoSuchMethodException. Otherwise the first public method whose parameters all accept
     * the arguments is returned.
     */
    private static Method findMethod(Object target, String methodName, Object[] args) {
        if (target == null) {
            return null;
        }
        for (Method method : target.getClass().getMethods()) {
            if (!method.getName().equals(methodName)) {
                continue;
            }
            Class<?>[] types = method.getParameterTypes();
            if (types.length != args.length) {
                continue;
            }
            boolean ok = true;
            for (int index = 0; index < types.length; index++) {
                if (!isAssignable(types[index], args[index])) {
                    ok = false;
                    break;
                }
            }
            if (ok) {
                // setAccessible lets a public method declared in a non-public implementation class
                // be invoked.
                method.setAccessible(true);
                return method;
            }
        }
        return null;
    }

    /**
     * Primitive parameters accept only their exact wrapper, so the autoboxed long delays match a
     * long parameter but would not match an int one. Null fits reference types only.
     */
    private static boolean isAssignable(Class<?> type, Object value) {
        if (value == null) {
            return !type.isPrimitive();
        }
        if (type.isPrimitive()) {
            if (type == boolean.class) return value instanceof Boolean;
            if (type == byte.class) return value instanceof Byte;
            if (type == short.class) return value instanceof Short;
            if (type == int.class) return value instanceof Integer;
            if (type == long.class) return value instanceof Long;
            if (type == float.class) return value instanceof Float;
            if (type == double.class) return value instanceof Double;
            if (type == char.class) return value instanceof Character;
            return false;
        }
        return type.isInstance(value);
    }
}
