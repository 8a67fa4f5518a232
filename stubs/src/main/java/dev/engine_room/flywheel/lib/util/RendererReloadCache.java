// Stand-in for Flywheel's RendererReloadCache: values made once per key until the renderer reloads.
package dev.engine_room.flywheel.lib.util;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.Function;

public final class RendererReloadCache<K, V> {
    private final Function<K, V> factory;
    private final Map<K, V> values = new ConcurrentHashMap<>();

    public RendererReloadCache(Function<K, V> factory) {
        this.factory = factory;
    }

    public V get(K key) {
        return values.computeIfAbsent(key, factory);
    }
}
