// Stand-in for Flywheel's AbstractInstance: light, change count and deletion of a plain instance.
package dev.engine_room.flywheel.lib.instance;

public abstract class AbstractInstance implements FlatLit {
    public int light;
    public int changes;
    public boolean deleted;

    @Override
    public FlatLit light(int packedLight) {
        light = packedLight;
        return this;
    }

    @Override
    public void setChanged() {
        changes++;
    }

    @Override
    public void delete() {
        deleted = true;
    }
}
