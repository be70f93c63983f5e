package dev.cysario.notanemptyworld.client;

import com.mojang.blaze3d.vertex.PoseStack;

import dev.cysario.notanemptyworld.uef.impl.WatcherEntity;

import net.minecraft.client.model.geom.ModelLayers;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.entity.EntityRendererProvider;
import net.minecraft.client.renderer.entity.MobRenderer;
import net.minecraft.core.BlockPos;
import net.minecraft.resources.ResourceLocation;

/**
 * Renders {@link WatcherEntity} with {@link WatcherModel}.
 *
 * <p>The model is vanilla's player model with every extra layer (hat, jacket, sleeve and pant
 * overlays) hidden. Each watcher's head roll and height scale come from its appearance.
 *
 * <p>Hallucinations get a floor on the block-light level ({@link #HALLUCINATION_MIN_BLOCK_LIGHT});
 * real watchers use the natural light.
 */
public class WatcherRenderer extends MobRenderer<WatcherEntity, WatcherModel> {

    /** Minimum block light a hallucination is rendered with. */
    public static final int HALLUCINATION_MIN_BLOCK_LIGHT = 6;

    private static final ResourceLocation TEXTURE =
            ResourceLocation.fromNamespaceAndPath("notanemptyworld", "textures/entity/watcher.png");

    public WatcherRenderer(final EntityRendererProvider.Context context) {
        // A shadow radius of 0 means no ground shadow is drawn.
        super(context, new WatcherModel(context.bakeLayer(ModelLayers.PLAYER)), 0.0f);
    }

    @Override
    public ResourceLocation getTextureLocation(final WatcherEntity entity) {
        return TEXTURE;
    }

    @Override
    protected int getBlockLightLevel(final WatcherEntity entity, final BlockPos pos) {
        final int light = super.getBlockLightLevel(entity, pos);
        // Light is only raised, never lowered. For example, level 2 becomes 6 and level 10 stays
        // 10.
        return entity.isHallucination() ? Math.max(light, HALLUCINATION_MIN_BLOCK_LIGHT) : light;
    }

    @Override
    public void render(
            final WatcherEntity entity,
            final float entityYaw,
            final float partialTicks,
            final PoseStack poseStack,
            final MultiBufferSource buffer,
            final int packedLight
    ) {
        // Only the base body is drawn; all overlay layers stay hidden.
        this.model.hat.visible = false;
        // The model is shared by all watchers, so the flags and appearance values are reset on
        // every frame.
        this.model.jacket.visible = false;
        this.model.leftSleeve.visible = false;
        this.model.rightSleeve.visible = false;
        this.model.leftPants.visible = false;
        this.model.rightPants.visible = false;

        // These must be set before super.render, which calls setupAnim where they are read.
        this.model.setHeadRoll(WatcherEntity.headRollFor(entity.getAppearance()));
        this.model.setHeightScale(WatcherEntity.heightScaleFor(entity.getAppearance()));

        super.render(entity, entityYaw, partialTicks, poseStack, buffer, packedLight);
    }
}
