// Stand-in for Minecraft's ChannelAccess: the set of live channels; calls run on the caller's thread.
package net.minecraft.client.sounds;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Consumer;
import java.util.stream.Stream;

import com.mojang.blaze3d.audio.Channel;

public class ChannelAccess {
    public final List<ChannelHandle> channels = new ArrayList<>();

    /**
     * Takes a ready channel and returns the handle at once; Minecraft creates the channel itself
     * and returns a future.
     */
    public ChannelHandle createHandle(Channel channel) {
        ChannelHandle handle = new ChannelHandle(channel);
        channels.add(handle);
        return handle;
    }

    public void executeOnChannels(Consumer<Stream<Channel>> action) {
        List<Channel> live = new ArrayList<>();
        for (ChannelHandle handle : channels) {
            if (handle.channel != null) {
                live.add(handle.channel);
            }
        }
        action.accept(live.stream());
    }

    /** Drops released handles and destroys channels whose source has finished. */
    public void scheduleTick() {
        // No streams are refilled here, unlike Minecraft's tick.
        channels.removeIf(handle -> {
            if (handle.channel != null && handle.channel.stopped()) {
                handle.release();
            }
            return handle.isStopped();
        });
    }

    public static class ChannelHandle {
        public Channel channel;
        public boolean stopped;

        public ChannelHandle(Channel channel) {
            this.channel = channel;
        }

        public boolean isStopped() {
            return stopped;
        }

        public void release() {
            stopped = true;
            if (channel != null) {
                channel.destroy();
                channel = null;
            }
        }
    }
}
