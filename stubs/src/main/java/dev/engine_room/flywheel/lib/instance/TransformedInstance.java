// Stand-in for Flywheel's TransformedInstance: an instance placed by a pose matrix.
package dev.engine_room.flywheel.lib.instance;

import org.joml.Matrix4f;

public class TransformedInstance extends AbstractInstance {
    public final Matrix4f pose = new Matrix4f();
}
