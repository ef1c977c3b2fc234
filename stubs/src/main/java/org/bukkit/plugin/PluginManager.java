// Stand-in for the server API.
package org.bukkit.plugin;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;
import java.util.function.Consumer;

import org.bukkit.event.Cancellable;
import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;

public final class PluginManager {

    private final List<Consumer<Object>> handlers = new ArrayList<>();

    public void registerEvents(Listener listener, Plugin plugin) {
        for (Method method : listener.getClass().getMethods()) {
            EventHandler handler = method.getAnnotation(EventHandler.class);
            if (handler != null) handlers.add(event -> {
                if (!method.getParameterTypes()[0].isInstance(event)
                        || handler.ignoreCancelled() && event instanceof Cancellable c && c.isCancelled()) return;
                try {
                    method.invoke(listener, event);
                } catch (ReflectiveOperationException e) {
                    throw new IllegalStateException(e);
                }
            });
        }
    }

    /**
     * Runs handlers in registration order, ignoring priority, and a throwing handler stops the
     * rest, where Bukkit logs it and continues.
     */
    public void callEvent(Object event) {
        handlers.forEach(handler -> handler.accept(event));
    }
}
