package com.ixneren.reader.ui.config;

import java.util.HashMap;
import java.util.Map;

/**
 * One shared instance per class, made with its no-argument constructor on first use.
 */
public class ServiceLocator {
    private static final Map<Class<?>, Object> services = new HashMap<>();

    @SuppressWarnings("unchecked")
    public static synchronized <T> T get(Class<T> clazz) {
        Object service = services.get(clazz);
        if (service == null) {
            try {
                service = clazz.newInstance();
            } catch (Exception e) {
                throw new IllegalStateException(e);
            }
            services.put(clazz, service);
        }
        return (T) service;
    }
}
