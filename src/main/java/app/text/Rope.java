package app.text;

public class Rope extends Sprite {
    Vector3 tangent = new Vector3();
    public Vector3 anchor = new Vector3();
    Vector3 scratch = new Vector3();
    public Vector3 correction = new Vector3();
    Vector3 accumulator = new Vector3();
    Vector3 action = new Vector3();
    public Vector3 force = new Vector3();
    public int stretch;
    public Vector3 velocity = new Vector3();
    public boolean constrained;
    public int damping = 20480;
    Vector3 gravity = new Vector3();
    public int gravityY = -1079566;

    /**
     * Starts from plain gravity. When the rope is on the ground, it adds friction along the
     * tangent, proportional to how strongly gravity pushes into the surface.
     */
    public final void step() {
        action.set(0, gravityY, 0);
        if (constrained) {
            scratch.setFrom(action);
            scratch.negate();
            int scalar = scratch.dot(this.accumulator);
            scratch.setFrom(this.accumulator);
            scratch.scale(scalar);
            scalar = mul(8192, scratch.length());
            scratch.addScaled(this.tangent, scalar);
            action.add(scratch);
        }
        this.gravity.setFrom(action);
    }

    public final void setForce(int x, int y, int z) {
        this.force.set(x, y, z);
    }

    /**
     * Integrates in chunks of at most 512 ms so each step stays stable. For example, 1300 ms runs
     * as 512 + 512 + 276.
     */
    public final void simulate(final int stepMs) {
        int subMs = stepMs;
        int curX = this.mapX;
        int curY = this.mapY;
        int curZ = this.mapScale;
        this.velocity.set(curX, curY, curZ);
        while (subMs != 0) {
            int chunk = subMs > 512 ? 512 : subMs;
            subMs -= chunk;
            this.step();
            // Gravity is added to velocity before velocity moves the position; this order is
            // semi-implicit Euler.
            this.force.addScaled(this.gravity, chunk);
            this.velocity.addScaled(this.force, chunk);
            this.constrained = this.satisfyLength();
            if (!this.constrained) {
                continue;
            }
            // Only velocity heading into the ground (a negative dot with the normal) is reflected.
            int scalar = this.force.dot(this.accumulator);
            if (scalar >= 0) {
                continue;
            }
            // Removes the normal velocity and adds a bounce scaled by damping: 20480 out of 32768
            // gives about 0.625 restitution.
            int mass = this.mul(this.damping + 32768, scalar);
            this.scratch.setFrom(this.accumulator);
            this.scratch.scale(-mass);
            this.force.add(this.scratch);
            scalar = this.force.dot(this.tangent);
            if (scalar != 0) {
                this.correction.setFrom(this.tangent);
                mass = this.mul(8192, -scalar);
                this.correction.scale(mass);
                this.force.add(this.correction);
            }
        }
        this.setMap(this.velocity.x, this.velocity.y, this.velocity.z);
    }

    private final boolean satisfyLength() {
        int rest = this.restLength(this.velocity.x, this.velocity.z);
        // Position is above the ground, so no contact is made.
        if ((this.stretch = this.velocity.y - rest) >= 0) {
            return false;
        }
        this.stretch = 0;
        this.velocity.y = rest;
        // The contact normal is always +Y. The tangent is the part of force that lies along the
        // surface, negated and then normalised.
        this.accumulator.set(0, 32768, 0);
        this.tangent.cross(this.accumulator, this.force);
        this.tangent.cross(this.tangent, this.accumulator);
        this.tangent.negate();
        this.tangent.normalize();
        return true;
    }

    private final int restLength(int a, int b) {
        return 0;
    }
}
