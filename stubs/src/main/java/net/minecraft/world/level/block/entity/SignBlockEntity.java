// Stand-in for Minecraft's SignBlockEntity: front and back text, waxed flag.
package net.minecraft.world.level.block.entity;

import net.minecraft.core.BlockPos;
import net.minecraft.core.HolderLookup;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.StringTag;
import net.minecraft.nbt.Tag;
import net.minecraft.network.chat.Component;
import net.minecraft.world.level.block.Block;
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
        if (level != null) level.sendBlockUpdated(worldPosition, getBlockState(), getBlockState(), Block.UPDATE_ALL);
        return true;
    }

    /** Each side's four lines as plain strings: "front_text" and "back_text". */
    @Override
    public void saveAdditional(CompoundTag tag, HolderLookup.Provider registries) {
        // Saves only plain line text, without colour, glow or the waxed flag; the game saves each
        // side as a compound with messages, color and has_glowing_text, plus is_waxed.
        for (boolean front : new boolean[] {true, false}) {
            SignText text = front ? frontText : backText;
            ListTag lines = new ListTag();
            for (int i = 0; i < 4; i++) lines.add(StringTag.valueOf(text.getMessage(i, false).getString()));
            tag.put(front ? "front_text" : "back_text", lines);
        }
    }

    @Override
    public void loadAdditional(CompoundTag tag, HolderLookup.Provider registries) {
        for (boolean front : new boolean[] {true, false}) {
            ListTag lines = tag.getList(front ? "front_text" : "back_text", Tag.TAG_STRING);
            Component[] messages = new Component[4];
            for (int i = 0; i < 4; i++) messages[i] = Component.literal(lines.getString(i));
            if (front) frontText = new SignText(messages, false);
            else backText = new SignText(messages, false);
        }
    }

    public boolean setWaxed(boolean waxed) {
        if (this.waxed == waxed) return false;
        this.waxed = waxed;
        // Only setChanged here; the game also sends a block update to clients.
        setChanged();
        return true;
    }
}
