// Stand-in for NeoForge's ModConfigSpec: a config layout built with Builder, loaded from a TOML file by night-config.
package net.neoforged.neoforge.common;

import com.electronwill.nightconfig.core.CommentedConfig;
import com.electronwill.nightconfig.core.io.ParsingMode;
import com.electronwill.nightconfig.core.io.WritingMode;
import com.electronwill.nightconfig.toml.TomlFormat;
import java.io.IOException;
import java.io.Reader;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Function;
import java.util.function.Predicate;
import java.util.function.Supplier;

/**
 * Not an IConfigSpec as NeoForge's class is, and here the spec itself reads and corrects its TOML
 * file in load().
 */
public class ModConfigSpec {
    private final List<ConfigValue<?>> values;
    private final Map<List<String>, String> sectionComments;
    private final Map<List<String>, String> sectionTranslations;
    /** The loaded values (null until loaded), in the spec's order. */
    private CommentedConfig config;
    private Path file;

    private ModConfigSpec(List<ConfigValue<?>> values, Map<List<String>, String> sectionComments,
            Map<List<String>, String> sectionTranslations) {
        this.values = values;
        this.sectionComments = sectionComments;
        this.sectionTranslations = sectionTranslations;
    }

    /** Every entry in the order it was defined (the config screen lists them). */
    public List<ConfigValue<?>> entries() {
        return values;
    }

    /** The translation key given to the section (a push) at this path, or null. */
    public String getLevelTranslationKey(List<String> path) {
        return sectionTranslations.get(path);
    }

    public boolean isLoaded() {
        return config != null;
    }

    public Path getFile() {
        return file;
    }

    /**
     * Reads the file (creating it when missing), puts every value through its check (wrong or out-of-range
     * values fall back to the default), and writes the file back when anything was added or corrected.
     * Called by the stand-in config loader (ConfigTracker).
     */
    public void load(Path file) {
        this.file = file;
        CommentedConfig read = null;
        if (Files.isRegularFile(file)) {
            read = TomlFormat.newConfig(LinkedHashMap::new);
            try (Reader reader = Files.newBufferedReader(file)) {
                TomlFormat.instance().createParser().parse(reader, read, ParsingMode.REPLACE);
            } catch (IOException e) {
                throw new UncheckedIOException(e);
            } catch (RuntimeException e) {
                System.err.println("Config file " + file + " is not valid TOML, rewriting it with defaults: " + e.getMessage());
                read = null;
            }
        }
        boolean changed = read == null;
        CommentedConfig out = TomlFormat.newConfig(LinkedHashMap::new);
        for (ConfigValue<?> value : values) {
            Object raw = read == null ? null : read.get(value.path);
            Object corrected = value.correct(raw);
            if (raw == null || !raw.equals(corrected)) {
                changed = true;
                if (raw != null && !value.isValid(raw)) {
                    System.err.println("Config " + file.getFileName() + ": " + String.join(".", value.path)
                            + " = " + raw + " is not valid, corrected to " + corrected);
                }
            }
            out.set(value.path, corrected);
            if (value.fileComment() != null) {
                out.setComment(value.path, value.fileComment());
            }
        }
        for (Map.Entry<List<String>, String> section : sectionComments.entrySet()) {
            if (out.get(section.getKey()) != null) {
                out.setComment(section.getKey(), section.getValue());
            }
        }
        if (read != null && !read.valueMap().keySet().equals(out.valueMap().keySet())) {
            changed = true;
        }
        this.config = out;
        if (changed) {
            save();
        }
    }

    /** Forgets the loaded values (e.g. the server config when the world closes). */
    public void unload() {
        this.config = null;
    }

    /** Writes the current values to the file. */
    public void save() {
        if (config == null || file == null) {
            return;
        }
        try {
            if (file.getParent() != null) {
                Files.createDirectories(file.getParent());
            }
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
        TomlFormat.instance().createWriter().write(config, file, WritingMode.REPLACE);
    }

    public static class Builder {
        private final List<ConfigValue<?>> values = new ArrayList<>();
        private final Map<List<String>, String> sectionComments = new LinkedHashMap<>();
        private final Map<List<String>, String> sectionTranslations = new LinkedHashMap<>();
        private final List<String> currentPath = new ArrayList<>();
        private String[] comment;
        private String translation;
        /**
         * Always false here, since this Builder has no worldRestart() or gameRestart() method as
         * NeoForge's Builder has.
         */
        boolean worldRestart;
        boolean gameRestart;

        public Builder() {
        }

        public Builder comment(String comment) {
            this.comment = new String[] {comment};
            return this;
        }

        public Builder comment(String... comment) {
            this.comment = comment;
            return this;
        }

        public Builder translation(String translationKey) {
            this.translation = translationKey;
            return this;
        }

        public Builder push(String path) {
            return push(split(path));
        }

        public Builder push(List<String> path) {
            currentPath.addAll(path);
            if (comment != null) {
                sectionComments.put(List.copyOf(currentPath), " " + String.join("\n ", comment));
            }
            if (translation != null) {
                sectionTranslations.put(List.copyOf(currentPath), translation);
            }
            clearContext();
            return this;
        }

        public Builder pop() {
            return pop(1);
        }

        public Builder pop(int count) {
            if (count > currentPath.size()) {
                throw new IllegalArgumentException("Attempted to pop " + count + " elements when we only had: " + currentPath);
            }
            for (int i = 0; i < count; i++) {
                currentPath.remove(currentPath.size() - 1);
            }
            return this;
        }

        /**
         * Only booleans, ints, doubles, enums and lists can be defined in this stub, while
         * NeoForge's Builder also defines strings, longs and more.
         */
        public BooleanValue define(String path, boolean defaultValue) {
            return add(new BooleanValue(fullPath(path), defaultValue), "");
        }

        public IntValue defineInRange(String path, int defaultValue, int min, int max) {
            return add(new IntValue(fullPath(path), defaultValue, min, max), "Range: " + min + " ~ " + max);
        }

        public DoubleValue defineInRange(String path, double defaultValue, double min, double max) {
            return add(new DoubleValue(fullPath(path), defaultValue, min, max), "Range: " + min + " ~ " + max);
        }

        public <V extends Enum<V>> EnumValue<V> defineEnum(String path, V defaultValue) {
            V[] constants = defaultValue.getDeclaringClass().getEnumConstants();
            StringBuilder allowed = new StringBuilder("Allowed Values: ");
            for (int i = 0; i < constants.length; i++) {
                allowed.append(i == 0 ? "" : ", ").append(constants[i].name());
            }
            return add(new EnumValue<>(fullPath(path), defaultValue), allowed.toString());
        }

        public <T> ConfigValue<List<? extends T>> defineListAllowEmpty(String path, List<? extends T> defaultValue,
                Predicate<Object> elementValidator) {
            return add(Builder.<T>listValue(fullPath(path), defaultValue, elementValidator, true), "");
        }

        private static <T> ConfigValue<List<? extends T>> listValue(List<String> path, List<? extends T> defaultValue,
                Predicate<Object> elementValidator, boolean allowEmpty) {
            Predicate<Object> check = raw -> {
                if (!(raw instanceof List<?> list) || (!allowEmpty && list.isEmpty())) {
                    return false;
                }
                for (Object element : list) {
                    if (!elementValidator.test(element)) {
                        return false;
                    }
                }
                return true;
            };
            Function<Object, List<? extends T>> read = raw -> {
                @SuppressWarnings("unchecked")
                List<? extends T> list = (List<? extends T>) raw;
                return List.copyOf(list);
            };
            return new ConfigValue<>(path, List.copyOf(defaultValue), check, read);
        }

        public ModConfigSpec build() {
            if (!currentPath.isEmpty()) {
                throw new IllegalArgumentException("Missing pop() in config spec, still at " + currentPath);
            }
            ModConfigSpec spec = new ModConfigSpec(List.copyOf(values), sectionComments, sectionTranslations);
            for (ConfigValue<?> value : values) {
                value.spec = spec;
            }
            return spec;
        }

        private List<String> fullPath(String path) {
            List<String> full = new ArrayList<>(currentPath);
            full.addAll(split(path));
            return List.copyOf(full);
        }

        private <V extends ConfigValue<?>> V add(V value, String extraComment) {
            value.comment = comment == null ? null : String.join("\n", comment);
            value.extraComment = extraComment.isEmpty() ? null : extraComment;
            value.translationKey = translation;
            value.worldRestart = worldRestart;
            value.gameRestart = gameRestart;
            values.add(value);
            clearContext();
            return value;
        }

        private void clearContext() {
            comment = null;
            translation = null;
            worldRestart = false;
            gameRestart = false;
        }

        private static List<String> split(String path) {
            return Arrays.asList(path.split("\\."));
        }
    }

    /** One config entry. get() returns the loaded (already corrected) value. */
    public static class ConfigValue<T> implements Supplier<T> {
        private final List<String> path;
        private final T defaultValue;
        private final Predicate<Object> validator;
        private final Function<Object, T> fromStored;
        ModConfigSpec spec;
        String comment;
        String extraComment;
        String translationKey;
        boolean worldRestart;
        boolean gameRestart;

        ConfigValue(List<String> path, T defaultValue, Predicate<Object> validator, Function<Object, T> fromStored) {
            this.path = path;
            this.defaultValue = defaultValue;
            this.validator = validator;
            this.fromStored = fromStored;
        }

        public T getDefault() {
            return defaultValue;
        }

        public List<String> getPath() {
            return path;
        }

        public String getTranslationKey() {
            return translationKey;
        }

        @Override
        public T get() {
            if (spec == null || spec.config == null) {
                throw new IllegalStateException("Cannot get config value before config is loaded.");
            }
            // Looked up in the loaded map on every call, whereas NeoForge's ConfigValue caches the
            // value until the config reloads.
            Object raw = spec.config.get(path);
            return raw == null ? defaultValue : fromStored.apply(raw);
        }

        public void set(T value) {
            if (spec == null || spec.config == null) {
                throw new IllegalStateException("Cannot set config value before config is loaded.");
            }
            spec.config.set(path, toStored(value));
        }

        /** The value as the file keeps it. */
        Object toStored(T value) {
            return value;
        }

        boolean isValid(Object raw) {
            return raw != null && validator.test(raw);
        }

        /** The stored form of raw if it is valid, else the stored default. */
        Object correct(Object raw) {
            if (raw != null && validator.test(raw)) {
                return raw;
            }
            return toStored(defaultValue);
        }

        String fileComment() {
            String text = comment;
            if (extraComment != null) {
                text = text == null ? extraComment : text + "\n" + extraComment;
            }
            return text == null ? null : " " + text.replace("\n", "\n ");
        }
    }

    public static class BooleanValue extends ConfigValue<Boolean> {
        BooleanValue(List<String> path, boolean defaultValue) {
            super(path, defaultValue, raw -> raw instanceof Boolean, raw -> (Boolean) raw);
        }
    }

    public static class IntValue extends ConfigValue<Integer> {
        IntValue(List<String> path, int defaultValue, int min, int max) {
            super(path, defaultValue,
                    raw -> raw instanceof Number n && n.doubleValue() == n.longValue()
                            && n.longValue() >= min && n.longValue() <= max,
                    raw -> ((Number) raw).intValue());
            this.min = min;
            this.max = max;
        }

        private final int min;
        private final int max;

        /** A whole number out of range is clamped to it; only another type falls back to the default. */
        @Override
        Object correct(Object raw) {
            if (raw instanceof Number n && n.doubleValue() == n.longValue()) {
                return (int) Math.max(min, Math.min(max, n.longValue()));
            }
            return ((Number) super.correct(raw)).intValue();
        }
    }

    public static class DoubleValue extends ConfigValue<Double> {
        DoubleValue(List<String> path, double defaultValue, double min, double max) {
            super(path, defaultValue,
                    raw -> raw instanceof Number n && !Double.isNaN(n.doubleValue())
                            && n.doubleValue() >= min && n.doubleValue() <= max,
                    raw -> ((Number) raw).doubleValue());
            this.min = min;
            this.max = max;
        }

        private final double min;
        private final double max;

        /** A number out of range is clamped to it; only another type falls back to the default. */
        @Override
        Object correct(Object raw) {
            if (raw instanceof Number n && !Double.isNaN(n.doubleValue())) {
                return Math.max(min, Math.min(max, n.doubleValue()));
            }
            return ((Number) super.correct(raw)).doubleValue();
        }
    }

    public static class EnumValue<T extends Enum<T>> extends ConfigValue<T> {
        EnumValue(List<String> path, T defaultValue) {
            super(path, defaultValue,
                    raw -> parse(defaultValue.getDeclaringClass(), raw) != null,
                    raw -> {
                        T parsed = parse(defaultValue.getDeclaringClass(), raw);
                        return parsed != null ? parsed : defaultValue;
                    });
        }

        private static <T extends Enum<T>> T parse(Class<T> type, Object raw) {
            if (type.isInstance(raw)) {
                return type.cast(raw);
            }
            if (raw instanceof String name) {
                for (T constant : type.getEnumConstants()) {
                    if (constant.name().equalsIgnoreCase(name)) {
                        return constant;
                    }
                }
            }
            return null;
        }

        @Override
        Object toStored(T value) {
            return value.name();
        }

        @Override
        Object correct(Object raw) {
            T parsed = parse(getDefault().getDeclaringClass(), raw);
            return parsed != null ? parsed.name() : getDefault().name();
        }
    }
}
