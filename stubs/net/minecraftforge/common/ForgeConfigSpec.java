// Stand-in for Forge's ForgeConfigSpec (stubs/): a config spec whose values live in a night-config TOML file.
package net.minecraftforge.common;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.Predicate;
import java.util.stream.Collectors;

import com.electronwill.nightconfig.core.CommentedConfig;
import com.electronwill.nightconfig.core.Config;
import com.electronwill.nightconfig.core.file.CommentedFileConfig;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ForgeConfigSpec {

    private static final Logger LOGGER = LoggerFactory.getLogger("ForgeConfigSpec");

    private final List<ConfigValue<?>> values;
    private final Map<List<String>, String> sectionComments;
    private CommentedFileConfig config;

    private ForgeConfigSpec(List<ConfigValue<?>> values, Map<List<String>, String> sectionComments) {
        this.values = values;
        this.sectionComments = sectionComments;
    }

    public boolean isLoaded() {
        return config != null;
    }

    public List<ConfigValue<?>> getValues() {
        return Collections.unmodifiableList(values);
    }

    /** Takes the loaded file: missing, mistyped or out-of-range values are reset to their defaults, unknown keys removed, then saved. */
    public void setConfig(CommentedFileConfig config) {
        this.config = config;
        int fixed = correct(config);
        if (fixed > 0) {
            LOGGER.warn("Config {}: {} value(s) missing or invalid, corrected to defaults", config.getNioPath(), fixed);
        }
        values.forEach(ConfigValue::clearCache);
        // This stub saves the file on every setConfig call, even when nothing needed correcting.
        // Forge's ForgeConfigSpec saves during setConfig only after it has corrected an invalid
        // file.
        save();
    }

    public void save() {
        if (config != null) {
            config.save();
        }
    }

    private int correct(CommentedConfig cfg) {
        int fixed = 0;
        Set<List<String>> valuePaths = new HashSet<>();
        Set<List<String>> sections = new HashSet<>();
        for (ConfigValue<?> v : values) {
            valuePaths.add(v.path);
            for (int i = 1; i < v.path.size(); i++) {
                sections.add(v.path.subList(0, i));
            }
            Object raw = cfg.get(v.path);
            if (raw == null || !v.validator.test(raw)) {
                cfg.set(v.path, v.storedDefault());
                fixed++;
            }
            cfg.setComment(v.path, v.comment);
        }
        for (Map.Entry<List<String>, String> e : sectionComments.entrySet()) {
            if (cfg.get(e.getKey()) instanceof Config) {
                cfg.setComment(e.getKey(), e.getValue());
            }
        }
        removeUnknown(cfg, new ArrayList<>(), valuePaths, sections);
        return fixed;
    }

    private static void removeUnknown(Config cfg, List<String> prefix, Set<List<String>> valuePaths, Set<List<String>> sections) {
        for (String key : new ArrayList<>(cfg.valueMap().keySet())) {
            List<String> path = new ArrayList<>(prefix);
            path.add(key);
            Object value = cfg.valueMap().get(key);
            if (valuePaths.contains(path)) {
                continue;
            }
            if (sections.contains(path) && value instanceof Config sub) {
                removeUnknown(sub, path, valuePaths, sections);
                continue;
            }
            LOGGER.warn("Config: removing unknown entry {}", String.join(".", path));
            cfg.remove(Collections.singletonList(key));
        }
    }

    public static class Builder {

        private final List<String> currentPath = new ArrayList<>();
        private final List<ConfigValue<?>> values = new ArrayList<>();
        private final Map<List<String>, String> sectionComments = new HashMap<>();
        private String[] comment;
        private String translation;

        public Builder comment(String... lines) {
            this.comment = lines;
            return this;
        }

        public Builder translation(String key) {
            this.translation = key;
            return this;
        }

        public Builder push(String path) {
            return push(split(path));
        }

        public Builder push(List<String> path) {
            currentPath.addAll(path);
            if (comment != null) {
                sectionComments.put(List.copyOf(currentPath), String.join("\n", comment));
                comment = null;
            }
            translation = null;
            return this;
        }

        public Builder pop() {
            return pop(1);
        }

        public Builder pop(int count) {
            if (count > currentPath.size()) {
                throw new IllegalArgumentException("Attempted to pop " + count + " elements when only " + currentPath.size() + " exist");
            }
            for (int i = 0; i < count; i++) {
                currentPath.remove(currentPath.size() - 1);
            }
            return this;
        }

        private List<String> fullPath(String name) {
            List<String> p = new ArrayList<>(currentPath);
            p.addAll(split(name));
            return List.copyOf(p);
        }

        private <T, V extends ConfigValue<T>> V add(V value, String extraComment) {
            String text = comment == null ? "" : String.join("\n", comment);
            if (extraComment != null) {
                text = text.isEmpty() ? extraComment : text + "\n" + extraComment;
            }
            value.comment = text.isEmpty() ? null : text;
            value.translation = translation;
            for (ConfigValue<?> other : values) {
                if (other.path.equals(value.path)) {
                    throw new IllegalArgumentException("Config value " + value.path + " is defined twice");
                }
            }
            values.add(value);
            comment = null;
            translation = null;
            return value;
        }

        public <T> ConfigValue<T> define(String path, T defaultValue) {
            Class<?> cls = defaultValue.getClass();
            return add(new ConfigValue<>(fullPath(path), defaultValue, cls::isInstance), null);
        }

        public <T> ConfigValue<T> define(String path, T defaultValue, Predicate<Object> validator) {
            return add(new ConfigValue<>(fullPath(path), defaultValue, validator), null);
        }

        public BooleanValue define(String path, boolean defaultValue) {
            return add(new BooleanValue(fullPath(path), defaultValue), null);
        }

        public IntValue defineInRange(String path, int defaultValue, int min, int max) {
            return add(new IntValue(fullPath(path), defaultValue, min, max), "Range: " + min + " ~ " + max);
        }

        public LongValue defineInRange(String path, long defaultValue, long min, long max) {
            return add(new LongValue(fullPath(path), defaultValue, min, max), "Range: " + min + " ~ " + max);
        }

        public DoubleValue defineInRange(String path, double defaultValue, double min, double max) {
            return add(new DoubleValue(fullPath(path), defaultValue, min, max), "Range: " + min + " ~ " + max);
        }

        public <V extends Enum<V>> EnumValue<V> defineEnum(String path, V defaultValue) {
            String allowed = Arrays.stream(defaultValue.getDeclaringClass().getEnumConstants())
                    .map(Enum::name).collect(Collectors.joining(", "));
            return add(new EnumValue<>(fullPath(path), defaultValue), "Allowed Values: " + allowed);
        }

        public <T> ConfigValue<List<? extends T>> defineList(String path, List<? extends T> defaultValue, Predicate<Object> elementValidator) {
            Predicate<Object> validator = raw -> raw instanceof List<?> list && list.stream().allMatch(elementValidator);
            return add(new ConfigValue<List<? extends T>>(fullPath(path), defaultValue, validator), null);
        }

        public ForgeConfigSpec build() {
            if (!currentPath.isEmpty()) {
                throw new IllegalStateException("Config spec built with unpopped path " + currentPath);
            }
            ForgeConfigSpec spec = new ForgeConfigSpec(List.copyOf(values), sectionComments);
            values.forEach(v -> v.spec = spec);
            return spec;
        }

        private static List<String> split(String path) {
            return Arrays.asList(path.split("\\."));
        }
    }

    public static class ConfigValue<T> {

        final List<String> path;
        final T defaultValue;
        final Predicate<Object> validator;
        String comment;
        String translation;
        ForgeConfigSpec spec;
        private T cached;

        ConfigValue(List<String> path, T defaultValue, Predicate<Object> validator) {
            this.path = path;
            this.defaultValue = defaultValue;
            this.validator = validator;
        }

        public List<String> getPath() {
            return path;
        }

        public T getDefault() {
            return defaultValue;
        }

        public String getTranslationKey() {
            return translation;
        }

        public T get() {
            if (spec == null || !spec.isLoaded()) {
                throw new IllegalStateException("Cannot get config value before config is loaded: " + String.join(".", path));
            }
            if (cached == null) {
                Object raw = spec.config.get(path);
                cached = raw != null && validator.test(raw) ? fromStored(raw) : defaultValue;
            }
            return cached;
        }

        /** Sets the value and writes the file, as Forge's auto-saving config file does. */
        public void set(T value) {
            if (spec == null || !spec.isLoaded()) {
                throw new IllegalStateException("Cannot set config value before config is loaded: " + String.join(".", path));
            }
            spec.config.set(path, toStored(value));
            cached = value;
            spec.save();
        }

        public void save() {
            spec.save();
        }

        public void clearCache() {
            cached = null;
        }

        @SuppressWarnings("unchecked")
        T fromStored(Object raw) {
            return (T) raw;
        }

        Object toStored(T value) {
            return value;
        }

        Object storedDefault() {
            return toStored(defaultValue);
        }
    }

    public static class BooleanValue extends ConfigValue<Boolean> {
        BooleanValue(List<String> path, boolean defaultValue) {
            super(path, defaultValue, raw -> raw instanceof Boolean);
        }
    }

    private static boolean isIntegral(Object raw) {
        return raw instanceof Integer || raw instanceof Long || raw instanceof Short || raw instanceof Byte;
    }

    public static class IntValue extends ConfigValue<Integer> {
        IntValue(List<String> path, int defaultValue, int min, int max) {
            super(path, defaultValue, raw -> isIntegral(raw)
                    && ((Number) raw).longValue() >= min && ((Number) raw).longValue() <= max);
        }

        @Override
        Integer fromStored(Object raw) {
            return ((Number) raw).intValue();
        }
    }

    public static class LongValue extends ConfigValue<Long> {
        LongValue(List<String> path, long defaultValue, long min, long max) {
            super(path, defaultValue, raw -> isIntegral(raw)
                    && ((Number) raw).longValue() >= min && ((Number) raw).longValue() <= max);
        }

        @Override
        Long fromStored(Object raw) {
            return ((Number) raw).longValue();
        }
    }

    public static class DoubleValue extends ConfigValue<Double> {
        DoubleValue(List<String> path, double defaultValue, double min, double max) {
            super(path, defaultValue, raw -> raw instanceof Number n
                    && n.doubleValue() >= min && n.doubleValue() <= max);
        }

        @Override
        Double fromStored(Object raw) {
            return ((Number) raw).doubleValue();
        }
    }

    public static class EnumValue<V extends Enum<V>> extends ConfigValue<V> {
        private final Class<V> enumClass;

        EnumValue(List<String> path, V defaultValue) {
            super(path, defaultValue, raw -> parse(defaultValue.getDeclaringClass(), raw) != null);
            this.enumClass = defaultValue.getDeclaringClass();
        }

        private static <V extends Enum<V>> V parse(Class<V> cls, Object raw) {
            if (cls.isInstance(raw)) {
                return cls.cast(raw);
            }
            if (raw instanceof String s) {
                for (V v : cls.getEnumConstants()) {
                    if (v.name().equalsIgnoreCase(s)) {
                        return v;
                    }
                }
            }
            return null;
        }

        @Override
        V fromStored(Object raw) {
            return parse(enumClass, raw);
        }

        @Override
        Object toStored(V value) {
            return value.name();
        }
    }
}
