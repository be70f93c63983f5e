/*
 * Calls ModNetwork's registration handler directly with a new event, then walks every entry that
 * PayloadRegistrar collected. For each entry it maps the payload id to a record class in the
 * network package and builds an instance with fixed sample values per component. It then encodes
 * the instance into a Netty buffer and decodes it back. Equality, plus an empty buffer afterwards,
 * shows that each codec writes and reads the same fields.
 */
package dev.cysario.notanemptyworld.network;

import static org.junit.jupiter.api.Assertions.assertEquals;

import io.netty.buffer.ByteBuf;
import io.netty.buffer.Unpooled;

import java.lang.reflect.RecordComponent;
import java.util.Arrays;

import net.minecraft.core.BlockPos;
import net.neoforged.neoforge.network.event.RegisterPayloadHandlersEvent;
import net.neoforged.neoforge.network.registration.PayloadRegistrar;

import org.junit.jupiter.api.Test;

/** Every payload ModNetwork registers comes back equal, and whole, through its STREAM_CODEC. */
class PayloadCodecTest {

    @Test
    @SuppressWarnings({"unchecked", "rawtypes"})
    void everyPayloadRoundTrips() throws Exception {
        ModNetwork.onRegisterPayloadHandlers(new RegisterPayloadHandlersEvent());
        // Pins the number of registered payloads, so adding or removing one means updating this
        // count.
        assertEquals(24, PayloadRegistrar.PAYLOADS.size());
        for (PayloadRegistrar.Entry entry : PayloadRegistrar.PAYLOADS.values()) {
            // The class name comes from the id's path, so foo_bar becomes FooBarPayload.
            Class<?> type = Class.forName(ModNetwork.class.getPackageName() + "."
                    + toClassName(entry.type().id().getPath()));
            RecordComponent[] parts = type.getRecordComponents();
            Object[] values = Arrays.stream(parts).map(p -> sample(p.getType())).toArray();
            // The canonical constructor is looked up by component types in declaration order, the
            // same order as the values array.
            Object payload = type.getDeclaredConstructor(Arrays.stream(parts).map(RecordComponent::getType)
                    .toArray(Class[]::new)).newInstance(values);
            ByteBuf buf = Unpooled.buffer();
            entry.codec().encode(buf, payload);
            assertEquals(payload, entry.codec().decode(buf), type.getSimpleName());
            // Leftover bytes would mean decode read less than encode wrote.
            assertEquals(0, buf.readableBytes(), type.getSimpleName() + " left bytes unread");
        }
    }

    /**
     * Splits on underscores and upper-cases each word's first character; an empty segment, from a
     * leading or doubled underscore, would throw at charAt(0).
     */
    private static String toClassName(String id) {
        StringBuilder name = new StringBuilder();
        for (String word : id.split("_")) {
            name.append(Character.toUpperCase(word.charAt(0))).append(word.substring(1));
        }
        return name.append("Payload").toString();
    }

    /**
     * Uses non-default, signed and large values (for example 0.625f, which is exact in a float) so
     * that a codec losing sign, range or precision fails. The string has a non-ASCII character to
     * exercise multi-byte text. Any other component type throws, so new field types must be added
     * here.
     */
    private static Object sample(Class<?> type) {
        if (type == int.class) return 1234567;
        if (type == long.class) return -987654321012L;
        if (type == float.class) return 0.625f;
        if (type == double.class) return -17.25;
        if (type == boolean.class) return true;
        if (type == String.class) return "line é";
        if (type == BlockPos.class) return new BlockPos(-30, -100, 4000);
        throw new IllegalArgumentException(type.getName());
    }
}
