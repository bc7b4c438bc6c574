package melvotra.geometry.objs;

import javax.vecmath.Point3d;

/** A solid bounded by a triangle mesh */
public class SolidGeom implements IGeom {

	private final Mesh d_mesh;

	public SolidGeom(Mesh mesh) {
		d_mesh = mesh;
	}

	public Mesh getMesh() {
		return d_mesh;
	}

	@Override
	public Point3d[] getVertices() {
		// This is the mesh's own array, not a copy.
		return d_mesh.getVertices();
	}
}
