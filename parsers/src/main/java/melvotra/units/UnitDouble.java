package melvotra.units;

import javax.measure.unit.Unit;

/** A value and its unit */
public class UnitDouble {

	private final double d_value;
	private final Unit<?> d_unit;

	public UnitDouble(double value, Unit<?> unit) {
		d_value = value;
		d_unit = unit;
	}

	/** The value in the given unit */
	public double getValue(Unit<?> unit) {
		// A converter is built on every call, and the two units must be compatible.
		return d_unit.getConverterTo(unit).convert(d_value);
	}

	/** The value in the given unit */
	public double get(Unit<?> unit) {
		// This is the same as getValue.
		return getValue(unit);
	}
}
