// Stand-in for Minecraft's CommandBuildContext (argument types here need no registry lookups: it carries nothing).
package net.minecraft.commands;

public class CommandBuildContext {
    public CommandBuildContext() {
    }
}
