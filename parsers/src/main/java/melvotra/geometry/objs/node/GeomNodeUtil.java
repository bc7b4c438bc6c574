package melvotra.geometry.objs.node;

import melvotra.geometry.objs.IGeom;
import melvotra.geometry.objs.elem.Elements;
import melvotra.geometry.objs.transform.ITransform;

public final class GeomNodeUtil {

	private GeomNodeUtil() {
	}

	/** A node that places geom by xform; no elements are kept */
	public static IGeomNode newNode(ITransform xform, IGeom geom, Elements elements) {
		// The elements argument is not kept. The node returns the same xform and geom it was
		// given.
		return new IGeomNode() {
			@Override
			public ITransform getTransform() {
				return xform;
			}

			@Override
			public IGeom getGeom() {
				return geom;
			}
		};
	}
}
