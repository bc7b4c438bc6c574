package melvotra.geometry.objs;

import javax.vecmath.Point3d;

public final class PolyUtil {

	private PolyUtil() {
	}

	/** The polygon through the points, in their order */
	public static IPolygon newPoly(Point3d[] points) {
		// The array is copied once here and again on every call, so no array held by a caller
		// changes the polygon. The points themselves are not copied.
		Point3d[] verts = points.clone();
		return () -> verts.clone();
	}
}
