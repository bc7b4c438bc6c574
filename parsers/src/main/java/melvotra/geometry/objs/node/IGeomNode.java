package melvotra.geometry.objs.node;

import melvotra.geometry.objs.IGeom;
import melvotra.geometry.objs.transform.ITransform;

/** A geometry placed by a transform */
public interface IGeomNode {

	/**
	 * This maps the geometry's own coordinates to placed ones, one vertex at a time.
	 */
	ITransform getTransform();

	IGeom getGeom();
}
