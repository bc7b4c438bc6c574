package melvotra.geometry.objs.transform;

import javax.vecmath.Point3d;

/** Maps a point to a new point */
public interface ITransform {

	/**
	 * The implementations shown return a new point and leave p as it was.
	 */
	Point3d transform(Point3d p);
}
