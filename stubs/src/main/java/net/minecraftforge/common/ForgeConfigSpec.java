// Stand-in for Forge's ForgeConfigSpec: typed values at dotted paths, read from the loaded toml, else their defaults.
package net.minecraftforge.common;

import com.electronwill.nightconfig.core.Config;
import net.minecraftforge.fml.config.IConfigSpec;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Predicate;

public class ForgeConfigSpec implements IConfigSpec<ForgeConfigSpec> {
    private Config data;

    @Override
    public void acceptConfig(Config data) { this.data = data; }

    public static class Builder {
        private final List<ConfigValue<?>> values = new ArrayList<>();

        /** The comments are written into the file by Forge; none is written here. */
        public Builder comment(String... comment) { return this; }

        public IntValue defineInRange(String path, int defaultValue, int min, int max) {
            return add(new IntValue(path, defaultValue, min, max));
        }

        public BooleanValue define(String path, boolean defaultValue) {
            return add(new BooleanValue(path, defaultValue));
        }

        public <T> ConfigValue<List<? extends T>> defineList(String path, List<? extends T> defaultValue,
                                                             Predicate<Object> elementValidator) {
            return add(new ConfigValue<>(path, defaultValue) {
                @Override
                @SuppressWarnings("unchecked")
                List<? extends T> read(Object raw) {
                    if (!(raw instanceof List<?> list) || !list.stream().allMatch(elementValidator)) return null;
                    return new ArrayList<>((List<? extends T>) list);
                }
            });
        }

        private <V extends ConfigValue<?>> V add(V value) {
            values.add(value);
            return value;
        }

        public ForgeConfigSpec build() {
            ForgeConfigSpec spec = new ForgeConfigSpec();
            for (ConfigValue<?> v : values) v.spec = spec;
            return spec;
        }
    }

    public static class ConfigValue<T> {
        private final String path;
        private final T defaultValue;
        private ForgeConfigSpec spec;

        ConfigValue(String path, T defaultValue) {
            this.path = path;
            this.defaultValue = defaultValue;
        }

        /** The file's value when it is there and valid; Forge puts the default back in place of anything else. */
        public T get() {
            Object raw = spec == null || spec.data == null ? null : spec.data.get(path);
            T value = raw == null ? null : read(raw);
            return value == null ? defaultValue : value;
        }

        /** The value from the file, or null when it is not valid here. */
        @SuppressWarnings("unchecked")
        T read(Object raw) { return (T) raw; }
    }

    public static class IntValue extends ConfigValue<Integer> {
        private final int min, max;

        IntValue(String path, int defaultValue, int min, int max) {
            super(path, defaultValue);
            this.min = min;
            this.max = max;
        }

        @Override
        Integer read(Object raw) {
            // Any Number in range passes here: 5.5 becomes 5. Forge's range check takes only an
            // Integer and restores the default.
            if (!(raw instanceof Number n) || n.longValue() < min || n.longValue() > max) return null;
            return n.intValue();
        }
    }

    public static class BooleanValue extends ConfigValue<Boolean> {
        BooleanValue(String path, boolean defaultValue) { super(path, defaultValue); }

        @Override
        Boolean read(Object raw) { return raw instanceof Boolean b ? b : null; }
    }
}
