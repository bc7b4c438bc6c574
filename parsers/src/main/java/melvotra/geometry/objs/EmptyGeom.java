package melvotra.geometry.objs;

import javax.vecmath.Point3d;

/** A geometry with nothing in it */
public enum EmptyGeom implements IGeom {
	INSTANCE;

	@Override
	public Point3d[] getVertices() {
		// A new empty array is made on each call.
		return new Point3d[0];
	}
}
