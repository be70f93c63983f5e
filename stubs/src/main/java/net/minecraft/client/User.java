// Stand-in for Minecraft's User (the logged-in account).
package net.minecraft.client;

import java.util.UUID;

public class User {
    public final String name;
    public final UUID uuid;

    public User(String name, UUID uuid) {
        this.name = name;
        this.uuid = uuid;
    }

    public String getName() { return name; }
}
