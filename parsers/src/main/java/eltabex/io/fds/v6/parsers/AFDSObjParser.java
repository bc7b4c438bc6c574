package eltabex.io.fds.v6.parsers;

import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.Predicate;

import javax.vecmath.Point3d;
import javax.vecmath.Vector3d;

import org.jscience.physics.units.SI;

import eltabex.Intl;
import eltabex.domain.boundcond.surf.Surface;
import eltabex.domain.geom.Obstruction;
import eltabex.io.fds.FDSParseRecord;
import eltabex.io.fds.FDSParseWarning;
import eltabex.io.fds.FDSRecordFormatException;

import melvotra.geometry.objs.EmptyGeom;
import melvotra.geometry.objs.ExtrudedPoly;
import melvotra.geometry.objs.IGeom;
import melvotra.geometry.objs.PolyUtil;
import melvotra.units.UnitPoint3D;

/** Base of the parsers that turn records of some types into the objects of an import */
public abstract class AFDSObjParser {

	/**
	 * Shared with the other parsers of an import: it collects objects, warnings and surfaces.
	 */
	private final FDS6ParsingInfo d_parsingInfo;

	protected AFDSObjParser(FDS6ParsingInfo parsingInfo) {
		d_parsingInfo = parsingInfo;
	}

	public FDS6ParsingInfo getParsingInfo() {
		return d_parsingInfo;
	}

	/** Adds the record types that this parser handles */
	public abstract void getRecordTypes(Set<String> types);

	/** Adds the fields of the record type that this parser does not support, with the reason */
	public abstract void getUnsupportedFields(String type, Map<String, String> unsupportedFields);

	/** Imports one record of the types this parser handles */
	protected abstract boolean process(FDSParseRecord rec) throws FDSRecordFormatException;

	protected void addObject(Obstruction obj) {
		// Objects are kept in the order the records are processed.
		d_parsingInfo.getObjects().add(obj);
	}

	protected void addWarning(FDSParseWarning warning) {
		d_parsingInfo.getWarnings().add(warning);
	}

	protected void addWarning(FDSParseRecord rec, String problem, String action) {
		addWarning(new FDSParseWarning(rec, problem, action));
	}

	/** The values of a field that must hold n numbers; null when it is missing and not required */
	private static List<Double> getNumbers(FDSParseRecord rec, String type, String field, int n, boolean required) throws FDSRecordFormatException {
		// Reading marks the field read, so it never reaches the object's custom props.
		List<Double> values = rec.getList(field, required);
		// A wrong count throws: an XB with five values fails here.
		if (values != null && values.size() != n) {
			throw new FDSRecordFormatException(rec, String.format(Intl.intl("%s of a %s record needs %d values."), field, type, n));
		}
		return values;
	}

	/** The two corners of an XB box, x1,x2,y1,y2,z1,z2 */
	protected UnitPoint3D[] parseXB(FDSParseRecord rec, String type, String field, boolean required) throws FDSRecordFormatException {
		List<Double> xb = getNumbers(rec, type, field, 6, required);
		if (xb == null) {
			return null;
		}
		// XB is x1,x2,y1,y2,z1,z2, so the even indices form the first corner: XB=0,2,0,3,0,1 gives
		// (0,0,0) and (2,3,1).
		return new UnitPoint3D[]{
			new UnitPoint3D(xb.get(0), xb.get(2), xb.get(4), SI.METER),
			new UnitPoint3D(xb.get(1), xb.get(3), xb.get(5), SI.METER)
		};
	}

	/** A point, x,y,z */
	protected UnitPoint3D parseLoc(FDSParseRecord rec, String type, String field, boolean required) throws FDSRecordFormatException {
		List<Double> loc = getNumbers(rec, type, field, 3, required);
		return loc == null ? null : new UnitPoint3D(loc.get(0), loc.get(1), loc.get(2), SI.METER);
	}

	/** The XB box: its bottom face extruded to its top */
	protected IGeom parseXBGeom(FDSParseRecord rec, String type, String field, boolean required) throws FDSRecordFormatException {
		UnitPoint3D[] xb = parseXB(rec, type, field, required);
		if (xb == null) {
			// A missing optional XB gives EmptyGeom rather than null.
			return EmptyGeom.INSTANCE;
		}
		Point3d p1 = xb[0].getValue(SI.METER);
		Point3d p2 = xb[1].getValue(SI.METER);
		// The rectangle at height z1, corners taken in turn around it.
		Point3d[] bottom = {
			new Point3d(p1.x, p1.y, p1.z),
			new Point3d(p2.x, p1.y, p1.z),
			new Point3d(p2.x, p2.y, p1.z),
			new Point3d(p1.x, p2.y, p1.z)
		};
		// Extruded by z2 - z1: 1 for XB=0,2,0,3,0,1.
		return new ExtrudedPoly(PolyUtil.newPoly(bottom), new Vector3d(0, 0, p2.z - p1.z));
	}

	/** The surface with that ID, or the default after a warning when there is none or the filter refuses it */
	protected Surface getSurfaceSafe(FDSParseRecord rec, String id, Predicate<Surface> filter) {
		// Both failures fall back to the default surface and add a warning; the import goes on.
		Surface surf = d_parsingInfo.getSurface(id);
		if (surf == null) {
			addWarning(rec, String.format(Intl.intl("The SURF, %s, does not exist."), id), Intl.intl("Using the default surface."));
			return getDefaultMat();
		}
		// An obstruction given the OPEN surface gets the default when the filter is
		// Obstruction.getSurfaceFilter().
		if (!filter.test(surf)) {
			addWarning(rec, String.format(Intl.intl("The SURF, %s, is not allowed here."), id), Intl.intl("Using the default surface."));
			return getDefaultMat();
		}
		return surf;
	}

	protected Surface getDefaultMat() {
		// The INERT surface the parsing info holds.
		return d_parsingInfo.getSurface(FDS6ParsingInfo.INERT);
	}

	/** Hands the object the record's fields that the parser did not read */
	protected void parseCustomFDSProps(Obstruction obj, FDSParseRecord rec) {
		// Call after every read of the record: only fields read so far are left out.
		obj.getCustomFDSProps().putAll(rec.getUnreadFields());
	}
}
