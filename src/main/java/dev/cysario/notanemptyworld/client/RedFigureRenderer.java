package dev.cysario.notanemptyworld.client;

import com.mojang.blaze3d.vertex.PoseStack;

import dev.cysario.notanemptyworld.uef.impl.RedFigureEntity;

import net.minecraft.client.model.PlayerModel;
import net.minecraft.client.model.geom.ModelLayers;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.entity.EntityRendererProvider;
import net.minecraft.client.renderer.entity.MobRenderer;
import net.minecraft.core.BlockPos;
import net.minecraft.resources.ResourceLocation;

/**
 * Renders {@link RedFigureEntity} with vanilla's player model.
 *
 * <p>Every extra layer (hat, jacket and the sleeve/pants overlays) is hidden, and both block and sky
 * light are forced to full so the figure stays visible in the dark. The visibility flags are set on
 * each frame before rendering.
 */
public class RedFigureRenderer extends MobRenderer<RedFigureEntity, PlayerModel<RedFigureEntity>> {

    private static final ResourceLocation TEXTURE =
            ResourceLocation.fromNamespaceAndPath("notanemptyworld", "textures/entity/red_figure.png");

    /**
     * Block and sky light both run 0 to 15, so 15 is the brightest value either channel can take.
     */
    private static final int FULL_BRIGHT = 15;

    public RedFigureRenderer(final EntityRendererProvider.Context context) {
        // The false flag selects the wide-arm player model. A shadow radius of 0 means no ground
        // shadow is drawn under the figure.
        super(context, new PlayerModel<>(context.bakeLayer(ModelLayers.PLAYER), false), 0.0f);
    }

    @Override
    public ResourceLocation getTextureLocation(final RedFigureEntity entity) {
        return TEXTURE;
    }

    @Override
    protected int getBlockLightLevel(final RedFigureEntity entity, final BlockPos pos) {
        // Ignores the light at pos, so the figure is drawn fully lit even in a dark cave.
        return FULL_BRIGHT;
    }

    @Override
    protected int getSkyLightLevel(final RedFigureEntity entity, final BlockPos pos) {
        return FULL_BRIGHT;
    }

    @Override
    public void render(
            final RedFigureEntity entity,
            final float entityYaw,
            final float partialTicks,
            final PoseStack poseStack,
            final MultiBufferSource buffer,
            final int packedLight
    ) {
        // Only the base body is drawn; all overlay layers stay hidden.
        this.model.hat.visible = false;
        // The renderer shares one model instance across all figures, so the flags are set again on
        // every frame rather than once in the constructor.
        this.model.jacket.visible = false;
        this.model.leftSleeve.visible = false;
        this.model.rightSleeve.visible = false;
        this.model.leftPants.visible = false;
        this.model.rightPants.visible = false;
        // Runs last so the base render sees the hidden overlay layers.
        super.render(entity, entityYaw, partialTicks, poseStack, buffer, packedLight);
    }
}
