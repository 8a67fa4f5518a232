// Stand-in for the track mod's TrackRenderTuning: where each track model sits in its block, by part.
package dev.qwxon.tracks.client;

import dev.qwxon.tracks.content.blocks.sable_track.SableTrackPart;

public final class TrackRenderTuning {
    public static final float BASE_SLOPE_DEGREES = 0.0F;

    private static final Profile PROFILE = new Profile(
            new Element(0.0F, 0.0F, 0.0F, 0.0F),
            new Element(0.0F, 0.5F, 0.0F, 0.0F),
            new Element(0.0F, -0.5F, 0.0F, 0.0F),
            new Element(0.5F, 0.0F, 0.0F, 90.0F),
            new Element(0.0F, 0.25F, 0.0F, 0.0F));

    private TrackRenderTuning() {
    }

    public static Profile profileFor(SableTrackPart part) {
        return PROFILE;
    }

    public static final class Profile {
        public final Element wheel;
        public final Element topBelt;
        public final Element bottomBelt;
        public final Element wrapBelt;
        public final Element suspensionMount;

        Profile(Element wheel, Element topBelt, Element bottomBelt, Element wrapBelt, Element suspensionMount) {
            this.wheel = wheel;
            this.topBelt = topBelt;
            this.bottomBelt = bottomBelt;
            this.wrapBelt = wrapBelt;
            this.suspensionMount = suspensionMount;
        }
    }

    public static final class Element {
        public float x;
        public float y;
        public float z;
        public float scaleX = 1.0F;
        public float scaleY = 1.0F;
        public float scaleZ = 1.0F;
        public float slopeDegrees;

        Element(float x, float y, float z, float slopeDegrees) {
            this.x = x;
            this.y = y;
            this.z = z;
            this.slopeDegrees = slopeDegrees;
        }
    }
}
