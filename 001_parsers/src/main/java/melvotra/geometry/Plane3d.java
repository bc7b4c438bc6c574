package melvotra.geometry;

import javax.vecmath.Point3d;
import javax.vecmath.Vector3d;

/** A plane: a point on it and its unit normal */
public class Plane3d {

	private final Point3d d_point;
	private final Vector3d d_normal;

	public Plane3d(Point3d point, Vector3d normal) {
		d_point = new Point3d(point);
		d_normal = new Vector3d(normal);
	}

	/** A copy of the normal, free for the caller to change */
	public Vector3d getNormal() {
		return new Vector3d(d_normal);
	}
}
