// Stand-in for the track mod's SableTrackPart: the wheel a track block carries, its size and travel.
package dev.qwxon.tracks.content.blocks.sable_track;

public record SableTrackPart(String name, SableTrackRole role, double radius, double suspensionTravel,
        float visualScale, int contactSamples) {
    public static final SableTrackPart DRIVE = new SableTrackPart("drive", SableTrackRole.DRIVE, 0.5, 0.5, 1.0F, 3);
    public static final SableTrackPart WHEEL = new SableTrackPart("wheel", SableTrackRole.SUSPENSION, 0.5, 0.5, 1.0F, 1);
    public static final SableTrackPart MOUNT = new SableTrackPart("mount", SableTrackRole.MOUNT, 0.5, 0.0, 1.0F, 0);

    public boolean appliesPhysics() {
        return role.appliesPhysics();
    }
}
