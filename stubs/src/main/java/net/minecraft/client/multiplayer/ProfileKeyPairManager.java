// Stand-in for Minecraft's ProfileKeyPairManager: an offline profile has no chat key pair.
package net.minecraft.client.multiplayer;

import java.util.Optional;
import java.util.concurrent.CompletableFuture;

public class ProfileKeyPairManager {
    public CompletableFuture<Optional<ProfileKeyPair>> prepareKeyPair() {
        return CompletableFuture.completedFuture(Optional.empty());
    }

    /** Stand-in for the signing key pair; never created offline. */
    public static final class ProfileKeyPair {
    }
}
