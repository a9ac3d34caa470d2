// Stand-in for Minecraft's ParticleRenderType (stubs/): the particle sheets and their begin/end of a batch.
package net.minecraft.client.particle;

import com.mojang.blaze3d.systems.RenderSystem;
import com.mojang.blaze3d.vertex.BufferBuilder;
import com.mojang.blaze3d.vertex.DefaultVertexFormat;
import com.mojang.blaze3d.vertex.Tesselator;
import com.mojang.blaze3d.vertex.VertexFormat;

import net.minecraft.client.renderer.texture.TextureManager;

public interface ParticleRenderType {
    /** TERRAIN_SHEET */
    ParticleRenderType f_107429_ = new Sheet("TERRAIN_SHEET", false);
    /** PARTICLE_SHEET_OPAQUE */
    ParticleRenderType f_107430_ = new Sheet("PARTICLE_SHEET_OPAQUE", false);
    /** PARTICLE_SHEET_TRANSLUCENT */
    ParticleRenderType f_107431_ = new Sheet("PARTICLE_SHEET_TRANSLUCENT", true);
    /** PARTICLE_SHEET_LIT */
    ParticleRenderType f_107432_ = new Sheet("PARTICLE_SHEET_LIT", false);
    /** CUSTOM: the particle draws itself */
    ParticleRenderType f_107433_ = new ParticleRenderType() {
        @Override
        public void m_6505_(BufferBuilder builder, TextureManager textures) {
        }

        @Override
        public void m_6294_(Tesselator tesselator) {
        }

        @Override
        public String toString() {
            return "CUSTOM";
        }
    };

    /** begin */
    void m_6505_(BufferBuilder builder, TextureManager textures);

    /** end */
    void m_6294_(Tesselator tesselator);

    final class Sheet implements ParticleRenderType {
        private final String name;
        private final boolean translucent;

        Sheet(String name, boolean translucent) {
            this.name = name;
            this.translucent = translucent;
        }

        /**
         * Binds no particle or block atlas and sets no shader, unlike Minecraft's sheets, which
         * also begin the batch in the particle vertex format.
         */
        @Override
        public void m_6505_(BufferBuilder builder, TextureManager textures) {
            RenderSystem.depthMask(true);
            if (translucent) {
                RenderSystem.enableBlend();
                RenderSystem.defaultBlendFunc();
            } else {
                RenderSystem.disableBlend();
            }
            builder.m_166779_(VertexFormat.Mode.QUADS, DefaultVertexFormat.f_85815_);
        }

        @Override
        public void m_6294_(Tesselator tesselator) {
            tesselator.m_85914_();
        }

        @Override
        public String toString() {
            return name;
        }
    }
}
