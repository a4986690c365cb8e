package com.example.blesdk.utils;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Helpers of the reply parsers.
 */
public final class ParserUtils {

    private ParserUtils() {
    }

    /**
     * Groups the beans by the value of their field fieldName (for example "date"), in the order the
     * values first appear; a null value is a key of its own.
     */
    public static <T> Map<String, List<T>> groupByMode(String fieldName, List<T> list) {
        Map<String, List<T>> groups = new LinkedHashMap<>();
        try {
            for (T item : list) {
                Object value = field(item.getClass(), fieldName).get(item);
                String key = value == null ? null : String.valueOf(value);
                List<T> group = groups.get(key);
                if (group == null) {
                    group = new ArrayList<>();
                    groups.put(key, group);
                }
                group.add(item);
            }
        } catch (ReflectiveOperationException e) {
            throw new IllegalArgumentException(fieldName, e);
        }
        return groups;
    }

    private static Field field(Class<?> type, String name) throws NoSuchFieldException {
        for (Class<?> c = type; c != null; c = c.getSuperclass()) {
            try {
                Field field = c.getDeclaredField(name);
                field.setAccessible(true);
                return field;
            } catch (NoSuchFieldException ignored) {
                // look in the superclass
            }
        }
        throw new NoSuchFieldException(name);
    }

    public static boolean isEmpty(String value) {
        return value == null || value.isEmpty();
    }
}
