// Stand-in for Minecraft's MultiBufferSource: only passed through to block entity renderers here.
package net.minecraft.client.renderer;

public interface MultiBufferSource {
}
