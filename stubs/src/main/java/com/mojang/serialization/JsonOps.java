// Stand-in for DataFixerUpper's JsonOps over Gson elements.
package com.mojang.serialization;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonPrimitive;

/**
 * Only the uncompressed instance exists here; DataFixerUpper's JsonOps also offers a COMPRESSED
 * instance with its own rules for reading strings and numbers.
 */
public class JsonOps implements DynamicOps<JsonElement> {
    public static final JsonOps INSTANCE = new JsonOps();

    protected JsonOps() {
    }

    @Override
    public JsonElement emptyMap() {
        return new JsonObject();
    }

    @Override
    public JsonElement createNumeric(Number value) {
        return new JsonPrimitive(value);
    }

    @Override
    public JsonElement createString(String value) {
        return new JsonPrimitive(value);
    }

    @Override
    public DataResult<Number> getNumberValue(JsonElement input) {
        if (input != null && input.isJsonPrimitive()) {
            JsonPrimitive p = input.getAsJsonPrimitive();
            if (p.isNumber()) {
                return DataResult.success(p.getAsNumber());
            }
            if (p.isBoolean()) {
                return DataResult.success(p.getAsBoolean() ? 1 : 0);
            }
        }
        return DataResult.error(() -> "Not a number: " + input);
    }

    @Override
    public DataResult<String> getStringValue(JsonElement input) {
        if (input != null && input.isJsonPrimitive() && input.getAsJsonPrimitive().isString()) {
            return DataResult.success(input.getAsString());
        }
        return DataResult.error(() -> "Not a string: " + input);
    }

    @Override
    public DataResult<JsonElement> get(JsonElement input, String key) {
        if (input == null || !input.isJsonObject()) {
            return DataResult.error(() -> "Not a json object: " + input);
        }
        JsonElement v = input.getAsJsonObject().get(key);
        return v == null ? DataResult.error(() -> "No key " + key + " in " + input) : DataResult.success(v);
    }

    @Override
    public JsonElement set(JsonElement map, String key, JsonElement value) {
        JsonObject out = new JsonObject();
        if (map != null && map.isJsonObject()) {
            map.getAsJsonObject().entrySet().forEach(e -> out.add(e.getKey(), e.getValue()));
        }
        out.add(key, value);
        return out;
    }

    @Override
    public String toString() {
        return "JSON";
    }
}
