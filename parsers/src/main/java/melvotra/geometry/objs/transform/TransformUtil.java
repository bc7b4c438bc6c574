package melvotra.geometry.objs.transform;

import javax.vecmath.Point3d;

/**
 * IDENTITY returns a copy, so a caller may change the result without moving p.
 */
public final class TransformUtil {

	/** Leaves every point where it is */
	public static final ITransform IDENTITY = p -> new Point3d(p);

	private TransformUtil() {
	}
}
