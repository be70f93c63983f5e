// Stand-in for Minecraft's ModelPart: a pose (offset, rotation, scale, visibility) and named children.
package net.minecraft.client.model.geom;

import java.util.HashMap;
import java.util.Map;

public class ModelPart {
    public float x;
    public float y;
    public float z;
    public float xRot;
    public float yRot;
    public float zRot;
    public float xScale = 1.0F;
    public float yScale = 1.0F;
    public float zScale = 1.0F;
    public boolean visible = true;
    private final Map<String, ModelPart> children = new HashMap<>();

    public ModelPart() {
    }

    /** The named child; a stand-in tree makes it on first use. */
    public ModelPart getChild(String name) {
        // Makes a missing child here, while Minecraft's throws for an unknown name.
        return children.computeIfAbsent(name, n -> new ModelPart());
    }

    public void copyFrom(ModelPart other) {
        this.x = other.x;
        this.y = other.y;
        this.z = other.z;
        this.xRot = other.xRot;
        this.yRot = other.yRot;
        this.zRot = other.zRot;
        this.xScale = other.xScale;
        this.yScale = other.yScale;
        this.zScale = other.zScale;
    }
}
