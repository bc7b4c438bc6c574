package melvotra.geometry.objs;

import javax.vecmath.Point3d;

/** Triangles over shared vertices */
public class Mesh {

	private final Point3d[] d_verts;
	private final int[] d_triangleIndices;

	/**
	 * @param triangleIndices three vertex indices a triangle
	 * @param flags the caller's mesh options; this class uses none
	 */
	public Mesh(Point3d[] verts, int[] triangleIndices, byte flags) {
		// Neither array is copied, and the getters return them as they are, so any change to them
		// shows through.
		d_verts = verts;
		d_triangleIndices = triangleIndices;
	}

	public Point3d[] getVertices() {
		return d_verts;
	}

	public int[] getTriangleIndices() {
		return d_triangleIndices;
	}
}
