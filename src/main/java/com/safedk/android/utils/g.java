package com.safedk.android.utils;

import java.lang.reflect.Field;

public class g {

    /**
     * Reads a field of the object by name, declared in its class or any superclass.
     */
    public static Object a(Object object, String fieldName) {
        // Starts at the object's own class, so a field that shadows one of a superclass wins.
        for (Class<?> cls = object.getClass(); cls != null; cls = cls.getSuperclass()) {
            try {
                Field field = cls.getDeclaredField(fieldName);
                // Needed to read private fields.
                field.setAccessible(true);
                return field.get(object);
            } catch (NoSuchFieldException e) {
                // look in the superclass
            } catch (IllegalAccessException e) {
                throw new IllegalStateException(e);
            }
        }
        throw new IllegalArgumentException("No field " + fieldName + " in " + object.getClass());
    }
}
