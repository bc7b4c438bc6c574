package melvotra.geometry.objs;

import javax.vecmath.Point3d;
import javax.vecmath.Vector3d;

/** A polygon swept along a vector */
public class ExtrudedPoly implements IGeom {

	private final IPolygon d_poly;
	private final Vector3d d_extrusion;

	public ExtrudedPoly(IPolygon poly, Vector3d extrusion) {
		d_poly = poly;
		// The vector is copied, so the caller's vector can change without moving this shape.
		d_extrusion = new Vector3d(extrusion);
	}

	/** The polygon's vertices, then the same moved by the extrusion */
	@Override
	public Point3d[] getVertices() {
		Point3d[] base = d_poly.getVertices();
		Point3d[] verts = new Point3d[2 * base.length];
		for (int i = 0; i < base.length; i++) {
			// Vertex i and vertex base.length+i are the same corner at either end. For example,
			// (1,1,0) extruded by (0,0,2) becomes (1,1,2).
			verts[i] = base[i];
			verts[base.length + i] = new Point3d(base[i]);
			verts[base.length + i].add(d_extrusion);
		}
		return verts;
	}
}
