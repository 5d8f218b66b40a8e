/*
 * Projects child sprites onto the screen from a camera with a 17.15 position, one rotation angle
 * and a focal length. updateTransform compares summed state stamps: a change to the camera
 * reprojects every child, otherwise only children whose own stamp changed are reprojected.
 * projectNode rotates each child's offset from the camera, then either empties its clip rectangle
 * or passes screen position and scale to applyTransform.
 */
package app.text;

public class Camera extends Sprite {
    long focalLength;
    int angleCos;
    int angleSin;
    Vector3 scratch = new Vector3();

    public int centerX;
    public int centerY;

    public Camera() {
        this.focalLength = 512;
        this.angleCos = unit;
    }

    public final void setFocal(final int numerator, int denominator) {
        // focalLength becomes denominator * 2^45 / (2 * numerator), so numerator 1 and denominator
        // 1 give 2^44. The first shift is done in int arithmetic, so denominator << 15 must fit in
        // an int.
        this.focalLength = denominator << 15;
        this.focalLength <<= 30;
        this.focalLength /= (long) (numerator << 1);
    }

    public final void setCenter(final int x, final int y) {
        this.centerX = x << 15;
        this.centerY = y << 15;
    }

    public final void projectNode(final Sprite node) {
        Vector3 rel = scratch;
        rel.set(node.mapX - this.mapX, node.mapY - this.mapY, node.mapZ - this.mapZ);

        // Rotation about the X axis, by the angle set by setAngle.
        int t = rel.z;
        int u = rel.y;
        int s = angleSin;
        int c = angleCos;
        rel.z = mul(t, c) + mul(u, s);
        rel.y = mul(-t, s) + mul(u, c);

        final int distance = rel.z;
        // Nodes at or behind the camera, or at least 134217728 ahead, get an all-zero clip
        // rectangle instead of a projection.
        if (distance <= 0 || distance >= 134217728) {
            node.clipLeft = 0;
            node.clipRight = 0;
            node.clipTop = 0;
            node.clipBottom = 0;
        } else {
            final int px = rel.x;
            final int py = rel.y;
            final long perspective = this.focalLength / distance;
            final int screenX = this.centerX + (int) (perspective * px >> 15);
            // Screen y grows downward, so a larger rotated y gives a smaller screenY.
            final int screenY = this.centerY - (int) (perspective * py >> 15);
            int nodeScale = (int) (perspective * node.scale >> 15);
            // Snap scales close to 1.0 to exactly 1.0
            if (nodeScale > 31130 && nodeScale < 34406) {
                nodeScale = unit;
            }
            node.applyTransform(screenX, screenY, nodeScale);
        }
    }

    final void updateTransform(int fixedX, int fixedY, int factor) {
        int cacheStamp = this.mapX + this.mapY + this.mapZ + this.centerX + this.centerY + this.width + this.height + this.angleSin + this.angleCos;
        if (cacheStamp != this.cacheStamp) {
            this.cacheStamp = cacheStamp;
            this.applyClip();
            this.applyTransform(fixedX, fixedY, factor);
            this.applyClip();

            for (Sprite node = this.firstChild; node != null; node = node.nextSibling) {
                // Storing each child's stamp here keeps the next call from reprojecting it when
                // only the camera moved.
                node.cacheStamp = (node.mapX << 1) + (node.mapY >> 4) + node.mapZ + (node.frame << 8);
                this.projectNode(node);
            }
        } else {
            for (Sprite node = this.firstChild; node != null; node = node.nextSibling) {
                cacheStamp = (node.mapX << 1) + (node.mapY >> 4) + node.mapZ + (node.frame << 8);
                if (cacheStamp != node.cacheStamp) {
                    node.cacheStamp = cacheStamp;
                    node.applyClip();
                    this.projectNode(node);
                    node.applyClip();
                }
            }
        }
    }

    public final void setAngle(final int angleY) {
        final int negatedAngle = -angleY;
        // The sine and cosine are stored for the negated angle, because turning the camera one way
        // turns the scene the other way relative to it.
        this.angleSin = sin(negatedAngle);
        this.angleCos = cos(negatedAngle);
    }
}
