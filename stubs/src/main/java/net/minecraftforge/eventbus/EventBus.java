// Stand-in for Forge's EventBus: delivers each event, in registration order, to the listeners of its type.
package net.minecraftforge.eventbus;

import net.minecraftforge.eventbus.api.Event;
import net.minecraftforge.eventbus.api.IEventBus;
import net.minecraftforge.eventbus.api.SubscribeEvent;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Consumer;

public class EventBus implements IEventBus {
    /** type is null for an addListener consumer until an event shows which type its lambda takes. */
    private static final class Listener {
        final Class<?> type;
        final Consumer<Event> action;
        final boolean receiveCanceled;
        final Map<Class<?>, Boolean> takes = new HashMap<>();

        Listener(Class<?> type, Consumer<Event> action, boolean receiveCanceled) {
            this.type = type;
            this.action = action;
            this.receiveCanceled = receiveCanceled;
        }
    }

    private final List<Listener> listeners = new ArrayList<>();

    @Override
    public void register(Object target) {
        boolean statics = target instanceof Class<?>;
        Class<?> cls = statics ? (Class<?>) target : target.getClass();
        for (Method m : cls.getDeclaredMethods()) {
            SubscribeEvent sub = m.getAnnotation(SubscribeEvent.class);
            // Skips a method whose parameter count is not one, where Forge's EventBus throws an
            // IllegalArgumentException instead.
            if (sub == null || Modifier.isStatic(m.getModifiers()) != statics || m.getParameterCount() != 1) continue;
            m.setAccessible(true);
            Object receiver = statics ? null : target;
            listeners.add(new Listener(m.getParameterTypes()[0], e -> invoke(m, receiver, e), sub.receiveCanceled()));
        }
    }

    private static void invoke(Method m, Object receiver, Event e) {
        try {
            m.invoke(receiver, e);
        } catch (InvocationTargetException ex) {
            if (ex.getCause() instanceof RuntimeException r) throw r;
            throw new RuntimeException(ex.getCause());
        } catch (IllegalAccessException ex) {
            throw new IllegalStateException(ex);
        }
    }

    @Override
    @SuppressWarnings("unchecked")
    public <T extends Event> void addListener(Consumer<T> consumer) {
        listeners.add(new Listener(null, (Consumer<Event>) consumer, false));
    }

    @Override
    public boolean post(Event event) {
        // Runs listeners in plain registration order, where Forge's bus first orders them by
        // EventPriority, which this stub lacks.
        for (Listener l : List.copyOf(listeners)) {
            if (event.isCanceled() && !l.receiveCanceled) continue;
            if (l.type != null) {
                if (l.type.isInstance(event)) l.action.accept(event);
            } else if (l.takes.getOrDefault(event.getClass(), true)) {
                tryLambda(l, event);
            }
        }
        return event.isCanceled();
    }

    /**
     * Forge reads a lambda's event type from its generic signature; here the first event of each class
     * tells: the lambda's own cast fails with no frame of the mod's code under it.
     */
    private static void tryLambda(Listener l, Event event) {
        try {
            l.action.accept(event);
            l.takes.put(event.getClass(), true);
        } catch (ClassCastException ex) {
            for (StackTraceElement f : ex.getStackTrace()) {
                if (!f.getClassName().startsWith("net.minecraftforge.eventbus.") && !f.getClassName().contains("$$Lambda")
                        && !f.getClassName().startsWith("java.")) throw ex;
                if (f.getClassName().startsWith("net.minecraftforge.eventbus.")) break;
            }
            l.takes.put(event.getClass(), false);
        }
    }
}
