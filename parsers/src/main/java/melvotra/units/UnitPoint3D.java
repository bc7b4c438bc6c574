package melvotra.units;

import javax.measure.converter.UnitConverter;
import javax.measure.unit.Unit;
import javax.vecmath.Point3d;

/** A point and the unit of its coordinates */
public class UnitPoint3D {

	private final Point3d d_point;
	private final Unit<?> d_unit;

	public UnitPoint3D(double x, double y, double z, Unit<?> unit) {
		d_point = new Point3d(x, y, z);
		d_unit = unit;
	}

	/** x in the point's own unit */
	public double x() {
		// No conversion is done here.
		return d_point.x;
	}

	public double x(Unit<?> unit) {
		// Each coordinate getter converts the whole point.
		return getValue(unit).x;
	}

	public double y(Unit<?> unit) {
		return getValue(unit).y;
	}

	public double z(Unit<?> unit) {
		return getValue(unit).z;
	}

	/** The point in the given unit */
	public Point3d getValue(Unit<?> unit) {
		UnitConverter c = d_unit.getConverterTo(unit);
		// All three coordinates go through the one converter.
		return new Point3d(c.convert(d_point.x), c.convert(d_point.y), c.convert(d_point.z));
	}
}
