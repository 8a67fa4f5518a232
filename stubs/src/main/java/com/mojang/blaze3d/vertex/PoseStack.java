// Stand-in for Minecraft's PoseStack: only passed through to block entity renderers here.
package com.mojang.blaze3d.vertex;

public class PoseStack {
}
