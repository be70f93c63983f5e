package dev.cysario.notanemptyworld.client;

import dev.cysario.notanemptyworld.uef.impl.WatcherEntity;

import net.minecraft.client.model.PlayerModel;
import net.minecraft.client.model.geom.ModelPart;

/**
 * {@link PlayerModel} flavoured for the watchers.
 *
 * <p>Two additions over the stock model:
 * <ul>
 *   <li>{@link #head} tilts sideways (Z rotation) by the configured head roll.</li>
 *   <li>Body, arms, legs and head are stretched vertically by {@link WatcherEntity#bodyStretchFor}
 *       of the height scale, anchored at the feet.</li>
 * </ul>
 */
public class WatcherModel extends PlayerModel<WatcherEntity> {

    private float headRoll = 0.0f;
    private float heightScale = 1.0f;

    public WatcherModel(final ModelPart root) {
        super(root, false);
    }

    public void setHeadRoll(final float headRoll) {
        this.headRoll = headRoll;
    }

    public void setHeightScale(final float heightScale) {
        this.heightScale = heightScale;
    }

    /**
     * Stretch an already-posed part vertically about the foot plane (model y = 24), so the feet stay
     * on the ground.
     */
    private static void stretchFromFeet(final ModelPart part, final float stretch) {
        // This keeps the distance from the foot plane scaled. For example, y = 0 with stretch 1.5
        // gives 24 - 24 * 1.5 = -12.
        part.y = 24.0f - (24.0f - part.y) * stretch;
        part.yScale = stretch;
    }

    @Override
    public void setupAnim(final WatcherEntity entity, final float limbSwing, final float limbSwingAmount,
                          final float ageInTicks, final float netHeadYaw, final float headPitch) {
        // Runs after the vanilla pose so the stretch applies to the animated positions.
        super.setupAnim(entity, limbSwing, limbSwingAmount, ageInTicks, netHeadYaw, headPitch);

        final float stretch = WatcherEntity.bodyStretchFor(this.heightScale);
        stretchFromFeet(this.body, stretch);
        stretchFromFeet(this.rightArm, stretch);
        stretchFromFeet(this.leftArm, stretch);
        stretchFromFeet(this.rightLeg, stretch);
        stretchFromFeet(this.leftLeg, stretch);
        stretchFromFeet(this.jacket, stretch);
        stretchFromFeet(this.rightSleeve, stretch);
        stretchFromFeet(this.leftSleeve, stretch);
        stretchFromFeet(this.rightPants, stretch);
        stretchFromFeet(this.leftPants, stretch);
        // The head's position is moved, but its yScale is left alone, so the head keeps its normal
        // size.
        this.head.y = 24.0f - (24.0f - this.head.y) * stretch;
        this.head.zRot = this.headRoll;

        // Keep the hat layer aligned with the moved and rolled head.
        this.hat.copyFrom(this.head);
    }
}
