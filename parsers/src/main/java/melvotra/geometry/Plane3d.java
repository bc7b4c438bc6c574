package melvotra.geometry;

import javax.vecmath.Vector3d;

/** A plane, known by its unit normal */
public class Plane3d {

	private final Vector3d d_normal;

	public Plane3d(Vector3d normal) {
		// The vector is copied, so later changes to the caller's vector do not move the plane.
		d_normal = new Vector3d(normal);
	}

	/** A copy of the normal, free for the caller to change */
	public Vector3d getNormal() {
		return new Vector3d(d_normal);
	}
}
