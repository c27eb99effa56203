/*
 * Keeps the client's shared objects in a map by name; registering a name again replaces its
 * object, and an unknown name yields null.
 */
package com.cyvevex.orchestration.client.obfuscated;

import java.util.HashMap;
import java.util.Map;

/**
 * The client's services, by name.
 */
public class ServiceLocator {

    private final Map<String, Object> services = new HashMap<>();

    public void register(String name, Object service) {
        services.put(name, service);
    }

    public Object get(String name) {
        return services.get(name);
    }
}
