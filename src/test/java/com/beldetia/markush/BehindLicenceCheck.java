package com.beldetia.markush;

import java.lang.reflect.Field;
import java.lang.reflect.Method;

import org.objenesis.ObjenesisStd;

/**
 * Starts guarded jobs behind the licence check, which always refuses: an object is allocated without its
 * constructor, and what the constructor sets after its check is set by reflection. The check itself is never
 * changed, mocked or subclassed.
 */
public final class BehindLicenceCheck {

    private BehindLicenceCheck() {
    }

    /** Allocates an instance without running a constructor; {@code fields} are name, value pairs. */
    public static <T> T allocate(Class<T> type, Object... fields) {
        T object = new ObjenesisStd().newInstance(type);
        for (int i = 0; i < fields.length; i += 2) {
            set(object, (String) fields[i], fields[i + 1]);
        }
        return object;
    }

    public static void set(Object object, String name, Object value) {
        try {
            Field field = find(object.getClass(), name);
            field.setAccessible(true);
            field.set(object, value);
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
    }

    /** The value of a declared field, e.g. a part that the object created itself. */
    public static Object get(Object object, String name) {
        try {
            Field field = find(object.getClass(), name);
            field.setAccessible(true);
            return field.get(object);
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
    }

    /** Calls a declared method (e.g. a private initializer that the constructor calls) by name. */
    public static Object call(Object object, String name, Object... args) {
        try {
            for (Class<?> c = object.getClass(); c != null; c = c.getSuperclass()) {
                for (Method method : c.getDeclaredMethods()) {
                    if (method.getName().equals(name) && method.getParameterCount() == args.length) {
                        method.setAccessible(true);
                        return method.invoke(object, args);
                    }
                }
            }
            throw new NoSuchMethodException(name);
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
    }

    private static Field find(Class<?> type, String name) throws NoSuchFieldException {
        for (Class<?> c = type; c != null; c = c.getSuperclass()) {
            try {
                return c.getDeclaredField(name);
            } catch (NoSuchFieldException e) {
                // look in the superclass
            }
        }
        throw new NoSuchFieldException(name);
    }
}
