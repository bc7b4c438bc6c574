package melvotra.geometry;

import static java.lang.Math.abs;

import java.util.Arrays;
import java.util.List;

import javax.vecmath.Point3d;
import javax.vecmath.Vector3d;

public final class Util3D {

	private Util3D() {
	}

	/** The vector from a to b */
	public static Vector3d vector(Point3d a, Point3d b) {
		Vector3d v = new Vector3d();
		v.sub(b, a);
		return v;
	}

	/** Whether all points, taken as a polygon in their order, lie within tol of one plane */
	public static boolean areCoplanar(double tol, Point3d... points) {
		List<Point3d> ring = Arrays.asList(points);
		Plane3d plane = simplePolygonPlane(ring, false, tol);
		if (plane == null) {
			return true; // on one line, so on any plane through it
		}
		Vector3d normal = plane.getNormal();
		// For coplanar points the vertex centroid lies on the plane, so each point's offset along
		// the unit normal is its distance from the plane.
		Point3d centroid = centroid(ring);
		for (Point3d p : points) {
			if (abs(normal.dot(vector(centroid, p))) > tol) {
				return false;
			}
		}
		return true;
	}

	/**
	 * The plane of a simple polygon, its normal by the right-hand rule of the point order.
	 * @param closed whether the last point repeats the first
	 * @return null when the polygon is degenerate (its area under tol squared)
	 */
	public static Plane3d simplePolygonPlane(List<Point3d> points, boolean closed, double tol) {
		// The repeated last point is dropped. An empty list with closed set fails here, since the
		// sublist would end at -1.
		List<Point3d> ring = closed ? points.subList(0, points.size() - 1) : points;
		Vector3d normal = newellNormal(ring);
		// The length is twice the area, so with tol 0.1 any polygon of area 0.005 or less counts
		// as degenerate.
		if (normal.length() <= tol * tol) {
			return null;
		}
		normal.normalize();
		return new Plane3d(normal);
	}

	/** Newell's normal of a polygon: twice its area long */
	private static Vector3d newellNormal(List<Point3d> ring) {
		Vector3d n = new Vector3d();
		// The modulo joins the last point back to the first. A counterclockwise unit square in z=0
		// gives (0,0,2).
		for (int i = 0; i < ring.size(); i++) {
			Point3d a = ring.get(i);
			Point3d b = ring.get((i + 1) % ring.size());
			n.x += (a.y - b.y) * (a.z + b.z);
			n.y += (a.z - b.z) * (a.x + b.x);
			n.z += (a.x - b.x) * (a.y + b.y);
		}
		return n;
	}

	private static Point3d centroid(List<Point3d> points) {
		Point3d c = new Point3d();
		for (Point3d p : points) {
			c.add(p);
		}
		// An empty list gives NaN coordinates.
		c.scale(1.0 / points.size());
		return c;
	}
}
