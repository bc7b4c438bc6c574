/*
 * Builds, for each MOVE record, a point transform stored under its ID, which getTransform hands to
 * the GEOM parser that FDS6Parser builds with this instance. A later MOVE with the same ID
 * replaces the earlier one.
 */
package eltabex.io.fds.v6.parsers;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.vecmath.AxisAngle4d;
import javax.vecmath.Matrix3d;
import javax.vecmath.Point3d;
import javax.vecmath.Vector3d;

import eltabex.io.fds.FDSParseRecord;
import eltabex.io.fds.FDSRecordFormatException;

import melvotra.geometry.objs.transform.ITransform;

/** Reads the &MOVE records: a rotation about an axis through X0,Y0,Z0, then a translation */
public class MoveParser extends AFDSObjParser {

	private final Map<String, ITransform> d_transforms = new HashMap<>();

	public MoveParser(FDS6ParsingInfo parsingInfo) {
		super(parsingInfo);
	}

	@Override
	public void getRecordTypes(Set<String> types) {
		types.add("MOVE");
	}

	@Override
	public void getUnsupportedFields(String type, Map<String, String> unsupportedFields) {
	}

	@Override
	protected boolean process(FDSParseRecord rec) throws FDSRecordFormatException {
		// ID is required: without it getList throws, and FDS6Parser skips the record with a
		// warning.
		String id = rec.<String>getList("ID", true).get(0);
		List<Double> axis = rec.getList("AXIS", false);
		if (axis == null) {
			// With no AXIS the rotation is about the z axis.
			axis = List.of(0.0, 0.0, 1.0);
		}
		Matrix3d rotation = new Matrix3d();
		// FDS gives the angle in degrees; AxisAngle4d wants radians.
		rotation.set(new AxisAngle4d(axis.get(0), axis.get(1), axis.get(2), Math.toRadians(getDouble(rec, "ROTATION_ANGLE"))));
		Point3d center = new Point3d(getDouble(rec, "X0"), getDouble(rec, "Y0"), getDouble(rec, "Z0"));
		Vector3d translation = new Vector3d(getDouble(rec, "DX"), getDouble(rec, "DY"), getDouble(rec, "DZ"));

		// Example: X0=1, 90 degrees about z, DX=2 moves (2,0,0) to (1,0,0) from the centre,
		// (0,1,0) rotated, (1,1,0) back, (3,1,0) shifted; the copy leaves the caller's point
		// unchanged.
		d_transforms.put(id, p -> {
			Point3d q = new Point3d(p);
			q.sub(center);
			rotation.transform(q);
			q.add(center);
			q.add(translation);
			return q;
		});
		return true;
	}

	/** The field's value, 0 when it is missing */
	private static double getDouble(FDSParseRecord rec, String field) throws FDSRecordFormatException {
		List<Double> values = rec.getList(field, false);
		// Only the first value counts.
		return values == null ? 0.0 : values.get(0);
	}

	/** The transform of the MOVE with that ID, null when there is none */
	public ITransform getTransform(String id) {
		return d_transforms.get(id);
	}
}
