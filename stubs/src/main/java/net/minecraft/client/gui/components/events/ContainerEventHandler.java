// Stand-in for Minecraft's ContainerEventHandler.
package net.minecraft.client.gui.components.events;

import java.util.List;

public interface ContainerEventHandler extends GuiEventListener {
    /**
     * Only children() is declared; Minecraft's interface also routes mouse and key events to the
     * children.
     */
    List<? extends GuiEventListener> children();
}
