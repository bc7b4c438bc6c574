/*
 * Stand-in for JScience 2's org.jscience.physics.units.SI, which no registry serves.
 * It holds only what this project calls, METER, and hands on to JScience 4's javax.measure.unit.SI.
 */
package org.jscience.physics.units;

import javax.measure.quantity.Length;
import javax.measure.unit.Unit;

public final class SI {

	/** The metre, JScience 4's own unit */
	public static final Unit<Length> METER = javax.measure.unit.SI.METER;

	private SI() {
	}
}
