// Stand-in for Sable's handle on a sub-level's rigid body. The body rests on the ground: it takes the impulses its
// blocks hand it in a step, then moves and turns in the horizontal plane only.
package dev.ryanhcode.sable.api.physics.handle;

import dev.ryanhcode.sable.api.physics.force.ForceTotal;
import dev.ryanhcode.sable.api.physics.mass.MassData;
import dev.ryanhcode.sable.companion.math.Pose3d;
import dev.ryanhcode.sable.sublevel.ServerSubLevel;

import org.joml.Quaterniond;
import org.joml.Vector3d;
import org.joml.Vector3dc;

public class RigidBodyHandle {
    private final ServerSubLevel body;
    private final Vector3d linear = new Vector3d();
    private final Vector3d angular = new Vector3d();
    private final Vector3d impulse = new Vector3d();
    private final Vector3d angularImpulse = new Vector3d();

    public RigidBodyHandle(ServerSubLevel body) {
        this.body = body;
    }

    public static RigidBodyHandle of(ServerSubLevel subLevel) {
        return subLevel.handle();
    }

    public Vector3d getLinearVelocity(Vector3d dest) {
        return dest.set(linear);
    }

    public Vector3d getAngularVelocity(Vector3d dest) {
        return dest.set(angular);
    }

    public void setLinearVelocity(Vector3dc velocity) {
        linear.set(velocity);
    }

    public void applyForceTotal(ForceTotal total) {
        impulse.add(total.getLocalForce());
        angularImpulse.add(total.getLocalTorque());
    }

    /** Applies the step's impulses to the velocities, then moves the pose by them over {@code timeStep}. */
    public void step(double timeStep) {
        Pose3d pose = body.pose();
        MassData mass = body.getMassTracker();
        linear.add(pose.orientation.transform(impulse.mul(mass.getInverseMass())));
        angular.add(pose.orientation.transform(mass.getInverseInertiaTensor().transform(angularImpulse)));
        // The ground carries the weight and keeps the body level.
        linear.y = 0.0;
        angular.x = 0.0;
        angular.z = 0.0;
        pose.position.fma(timeStep, linear);
        new Quaterniond().rotateY(angular.y * timeStep).mul(pose.orientation, pose.orientation).normalize();
        impulse.zero();
        angularImpulse.zero();
    }
}
