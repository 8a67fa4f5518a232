// Stand-in for the track mod's SableTrackRole: what a track block does in its track.
package dev.qwxon.tracks.content.blocks.sable_track;

public enum SableTrackRole {
    /** Carries the suspension of its neighbours only; touches nothing. */
    MOUNT,
    SUSPENSION,
    /** Turns the track with its kinetic speed. */
    DRIVE;

    public boolean appliesPhysics() {
        return this != MOUNT;
    }
}
