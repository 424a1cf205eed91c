package com.mirovex;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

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
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.function.Consumer;
import java.util.regex.Pattern;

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

    /** Types the lines (and line arrays); what they printed. */
    public String run(Object... parts) {
        buffer.reset();
        try {
            for (String line : lines(parts)) handle.invoke(main, line);
        } catch (IllegalAccessException | InvocationTargetException e) {
            throw new IllegalStateException(e);
        }
        String out = buffer.toString(StandardCharsets.UTF_8);
        assertFalse(out.contains("* error:"), out);
        return out;
    }

    /** `stop`, then a new start on the same world; what the stop printed. */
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

    /** Lines and line arrays, flattened in order. */
    public static String[] lines(Object... parts) {
        List<String> out = new ArrayList<>();
        for (Object p : parts) {
            if (p instanceof String[] a) out.addAll(List.of(a));
            else out.add((String) p);
        }
        return out.toArray(new String[0]);
    }

    /** A UI action from the player's client; single quotes stand for double ones. */
    public static String ui(String player, String json) {
        return "ui " + player + " " + json.replace('\'', '"');
    }

    /** As an operator would between two runs: edit a saved JSON file. */
    public static void editJson(Path file, Consumer<JsonObject> edit) throws IOException {
        JsonObject root = JsonParser.parseString(Files.readString(file)).getAsJsonObject();
        edit.accept(root);
        Files.writeString(file, root.toString());
    }

    /** P pays and creates NAME over x..x+31, z 0..31, y 0..120 (room for a treasury). */
    public static String[] land(String p, String name, int x) {
        return new String[]{"give " + p + " minecraft:emerald 16", "as " + p + " /territory select",
                "use " + p + " " + x + " 0 0", "hit " + p + " " + (x + 31) + " 120 31", "as " + p + " /territory create " + name};
    }

    /** P joins and becomes a member of the owner's territory. */
    public static String[] member(String owner, String name, String p) {
        return new String[]{"join " + p, "as " + owner + " /territory invite " + p, "as " + p + " /territory apply " + name};
    }

    /** Selection mode on and both corners set (y 64). */
    public static String[] select(String p, int x1, int z1, int x2, int z2) {
        return new String[]{"as " + p + " /territory select", "use " + p + " " + x1 + " 64 " + z1, "hit " + p + " " + x2 + " 64 " + z2};
    }

    /** The player pays 16 emeralds and creates a territory between two corners (y 64). */
    public static String[] territory(String player, String name, int x1, int z1, int x2, int z2) {
        return lines("give " + player + " minecraft:emerald 16", select(player, x1, z1, x2, z2),
                "as " + player + " /territory create " + name);
    }

    /** How often the part stands in the output. */
    public static int count(String out, String part) {
        return out.split(Pattern.quote(part), -1).length - 1;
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
