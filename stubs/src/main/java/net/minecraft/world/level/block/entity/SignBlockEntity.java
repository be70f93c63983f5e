// Stand-in for Minecraft's SignBlockEntity: front and back text, waxed flag.
package net.minecraft.world.level.block.entity;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.block.state.BlockState;

public class SignBlockEntity extends BlockEntity {
    private SignText frontText = new SignText();
    private SignText backText = new SignText();
    private boolean waxed;

    public SignBlockEntity(BlockPos pos, BlockState state) {
        super(pos, state);
    }

    public SignText getFrontText() { return frontText; }
    public SignText getBackText() { return backText; }

    /** Sets one side's text; a changed text is pushed to the clients (on the client: shown) through sendBlockUpdated. */
    public boolean setText(SignText text, boolean front) {
        if (text == (front ? frontText : backText)) return false;
        if (front) frontText = text;
        else backText = text;
        setChanged();
        if (level != null) level.sendBlockUpdated(worldPosition, getBlockState(), getBlockState(), 3);
        return true;
    }

    public boolean setWaxed(boolean waxed) {
        if (this.waxed == waxed) return false;
        this.waxed = waxed;
        setChanged();
        return true;
    }
}
