package melvotra.geometry.objs;

import javax.vecmath.Point3d;

/** A geometry, in its own coordinates */
public interface IGeom {

	/**
	 * The coordinates are the geometry's own; a node's transform places them.
	 */
	Point3d[] getVertices();
}
