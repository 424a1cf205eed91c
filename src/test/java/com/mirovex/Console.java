package com.mirovex;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.PrintStream;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLClassLoader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

/**
 * Test helper: one console session (net.minecraft.server.Main) on a world folder, in a class loader of its own, so
 * that each start begins with fresh static state as a new server process would.
 */
public final class Console implements AutoCloseable {
    private final Path world;
    private final ByteArrayOutputStream buffer = new ByteArrayOutputStream();
    private URLClassLoader loader;
    private Object main;
    private Method handle;

    public Console(Path world) {
        this.world = world;
        start();
    }

    private void start() {
        try {
            List<URL> urls = new ArrayList<>();
            for (String entry : System.getProperty("java.class.path").split(File.pathSeparator)) {
                urls.add(Path.of(entry).toUri().toURL());
            }
            loader = new URLClassLoader(urls.toArray(new URL[0]), ClassLoader.getPlatformClassLoader());
            Class<?> c = loader.loadClass("net.minecraft.server.Main");
            main = c.getConstructor(Path.class, PrintStream.class)
                    .newInstance(world, new PrintStream(buffer, true, StandardCharsets.UTF_8));
            handle = c.getMethod("handle", String.class);
        } catch (ReflectiveOperationException | MalformedURLException e) {
            throw new IllegalStateException(e);
        }
    }

    /** Types the lines and returns what they printed. */
    public String run(String... lines) {
        buffer.reset();
        try {
            for (String line : lines) handle.invoke(main, line);
        } catch (IllegalAccessException | InvocationTargetException e) {
            throw new IllegalStateException(e);
        }
        String out = buffer.toString(StandardCharsets.UTF_8);
        assertFalse(out.contains("* error:"), out);
        return out;
    }

    /** `stop`, then a new start on the same world folder; what the stop printed. */
    public String restart() {
        String out = stop();
        start();
        return out;
    }

    private String stop() {
        String out = run("stop");
        try {
            loader.close();
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
        return out;
    }

    @Override
    public void close() {
        stop();
    }

    /** The lines by which a player pays 16 emeralds and creates a territory over the area between two corners. */
    public static String[] territory(String player, String name, int x1, int z1, int x2, int z2) {
        return new String[]{"give " + player + " minecraft:emerald 16", "as " + player + " /territory select",
                "use " + player + " " + x1 + " 64 " + z1, "hit " + player + " " + x2 + " 64 " + z2,
                "as " + player + " /territory create " + name};
    }

    /** Each part must stand in the output. */
    public static void assertHas(String out, String... parts) {
        for (String part : parts) assertTrue(out.contains(part), "missing «" + part + "» in:\n" + out);
    }

    /** No part may stand in the output. */
    public static void assertLacks(String out, String... parts) {
        for (String part : parts) assertFalse(out.contains(part), "unexpected «" + part + "» in:\n" + out);
    }
}
