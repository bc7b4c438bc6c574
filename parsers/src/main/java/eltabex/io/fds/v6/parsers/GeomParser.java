package eltabex.io.fds.v6.parsers;

import static java.lang.Math.PI;
import static java.lang.Math.abs;
import static java.lang.Math.cos;
import static java.lang.Math.max;
import static java.lang.Math.min;
import static java.lang.Math.sin;
import static java.lang.Math.sqrt;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.Predicate;

import javax.vecmath.Point3d;
import javax.vecmath.Vector3d;

import org.jscience.physics.units.SI;

import eltabex.Intl;
import eltabex.domain.GeomUtil;
import eltabex.domain.boundcond.surf.Surface;
import eltabex.domain.geom.Obstruction;
import eltabex.io.fds.FDSArray;
import eltabex.io.fds.FDSParseRecord;
import eltabex.io.fds.FDSParseWarning;
import eltabex.io.fds.FDSRecordFormatException;

import melvotra.geometry.Plane3d;
import melvotra.geometry.Util3D;
import melvotra.geometry.objs.EmptyGeom;
import melvotra.geometry.objs.ExtrudedPoly;
import melvotra.geometry.objs.IGeom;
import melvotra.geometry.objs.IPolygon;
import melvotra.geometry.objs.Mesh;
import melvotra.geometry.objs.PolyUtil;
import melvotra.geometry.objs.SolidGeom;
import melvotra.geometry.objs.elem.Elements;
import melvotra.geometry.objs.node.GeomNodeUtil;
import melvotra.geometry.objs.node.IGeomNode;
import melvotra.geometry.objs.transform.ITransform;
import melvotra.geometry.objs.transform.TransformUtil;
import melvotra.io.LEDataInputStream;
import melvotra.units.UnitDouble;
import melvotra.units.UnitPoint3D;
import melvotra.util.Pair;

/**
 * Turns each GEOM record into an Obstruction. MESH records only set the cell size used to size
 * spheres. The shape is chosen by the first field present, in this order: BINARY_FILE, XB,
 * SPHERE_ORIGIN, CYLINDER_LENGTH, EXTRUDE, and otherwise VERTS with FACES.
 */
public class GeomParser extends AFDSObjParser {

	/**
	 * The components (their IDs, transforms, and geometry) defined in the input file.
	 */
	private final Map<String, Pair<IGeomNode, Surface[]>> d_components = new LinkedHashMap<>();

	private final MoveParser d_move;

	/** Cell size in x of the last MESH record, used to size spherical GEOMs */
	private Double d_meshDx;

	public GeomParser(FDS6ParsingInfo parsingInfo, MoveParser move) {
		super(parsingInfo);
		d_move = move;
	}

	@Override
	public void getRecordTypes(Set<String> types) {
		// MESH is listed so this parser sees those records. FDS6Parser sorts them ahead of every
		// GEOM, so the cell size is set before any sphere needs it.
		types.add("GEOM");
		types.add("MESH");
	}

	@Override
	public void getUnsupportedFields(String type, Map<String, String> unsupportedFields) {
	}

	@Override
	protected boolean process(FDSParseRecord rec) throws FDSRecordFormatException {

		if (rec.getType().equals("MESH")) {
			UnitPoint3D[] xb = parseXB(rec, "MESH", "XB", true);
			FDSArray<Integer> ijk = rec.getArray("IJK", true);

			// Only the last MESH counts. For example, XB from 0 to 2 in x with IJK starting at 40
			// gives a cell size of 0.05.
			d_meshDx = (xb[1].x() - xb[0].x()) / ijk.get(0);

			return true;
		}

		String id = rec.getString("ID");
		if (id == null) {
			// Records without an ID all share this name, and each later one replaces the earlier
			// entry in d_components.
			id = "Geom";
		}

		IGeom geom = EmptyGeom.INSTANCE;
		Surface[] surfs = new Surface[0];

		// The checks run in priority order, so BINARY_FILE wins over any other shape field in the
		// same record.
		if (rec.contains("BINARY_FILE")) {
			Pair<IGeom, Surface[]> binResult = parseBinaryFile(rec);
			geom = binResult.v1;
			surfs = binResult.v2;
		} else if (isBlock(rec)) {
			// ORIGIN Real Array(3) No [0.0,0.0,0.0] m
			// XB Real Array(6) Yes m
			// SURF_ID String|Array(2) No l
			// VERTS Real Array No m
			// FACES Integer Array No
			// BINARY_FILE String No l

			Pair<IGeom, Surface[]> blockResult = parseBlock(rec);
			geom = blockResult.v1;
			surfs = blockResult.v2;

		} else if (isSphere(rec)) {
			// SPHERE_ORIGIN Real Array(3) Yes m
			// SPHERE_RADIUS Real Yes m
			// SURF_ID String|Array(2) No l
			// N_LEVELS Integer No
			// N_LAT Integer No
			// N_LONG Integer No

			Pair<IGeom, Surface[]> sphereResult = parseSphere(rec);
			geom = sphereResult.v1;
			surfs = sphereResult.v2;

		} else if (isCylinder(rec)) {

			// CYLINDER_ORIGIN Real Array(3) Yes m
			// CYLINDER_LENGTH Real Yes m
			// CYLINDER_RADIUS Real Yes m
			// CYLINDER_AXIS Real Array(3) Yes m
			// CYLINDER_NSEG_THETA Integer No 8
			// CYLINDER_NSEG_AXIS Integer No 1

			Pair<IGeom, Surface[]> cylinderResult = parseCylinder(rec);
			geom = cylinderResult.v1;
			surfs = cylinderResult.v2;

		} else if (isExtrudedPoly(rec)) {

			// EXTRUDE Real Yes m
			// POLY Integer Array(:) Yes
			// VERTS Real Array Yes m
			// SURF_IDS String|Array(3) No l

			Pair<IGeom, Surface[]> extrudedPolyResult = parseExtrudedPolygon(rec);
			geom = extrudedPolyResult.v1;
			surfs = extrudedPolyResult.v2;

		} else {
			// VERTS Real Array Yes m
			// FACES Integer Array Yes
			// SURF_ID String Yes l
			// SURF_IDS String Yes l
			// BINARY_FILE String Yes l

			Pair<IGeom, Surface[]> unstructuredSolid = parseUnstructuredSolid(rec);
			geom = unstructuredSolid.v1;
			surfs = unstructuredSolid.v2;
		}

		ITransform xform = TransformUtil.IDENTITY;
		String idMove = rec.getString("MOVE_ID");
		if (idMove != null) {
			// An unknown MOVE_ID only draws a warning; the GEOM is still imported, untransformed.
			xform = d_move.getTransform(idMove);
			if (xform == null) {
				addWarning(new FDSParseWarning(rec, String.format(Intl.intl("The MOVE record, %s, does not exist."), idMove), String.format(Intl.intl("Ignoring unrecognized MOVE record for GEOM, %s."), id)));
				xform = TransformUtil.IDENTITY;
			}
		}

		IGeomNode geomNode = GeomNodeUtil.newNode(xform, geom, Elements.NONE);

		surfs = GeomUtil.optimize(surfs);
		// A repeated ID replaces the map entry, but every record still adds its own Obstruction.
		d_components.put(id, new Pair<>(geomNode, surfs));

		Obstruction obst = new Obstruction(id, geomNode, surfs);
		obst.setOptions(128, true);
		parseCustomFDSProps(obst, rec);
		addObject(obst);
		return true;
	}

	/**
	 * Builds a latitude/longitude unit sphere. Vertex 0 is the north pole, then come nLat-2 rings
	 * of nLong vertices each, and the south pole is last. That gives nLong*(nLat-2)+2 vertices and
	 * 2*nLong*(nLat-2) triangles. For example, nLat 3 and nLong 6 give 8 vertices and 12
	 * triangles. nLat must be at least 3.
	 */
	private static void InitSphere2(int nLat, int nLong, List<Double> sphereVert, List<Integer> sphereFaces) {

		// ** First, calculate the cross grid lines to find the appropriate vertices **

		// 1) trigonometric values of each latitude and longitude split..
		List<Double> cosLat = new ArrayList<>();
		List<Double> sinLat = new ArrayList<>();
		List<Double> cosLong = new ArrayList<>();
		List<Double> sinLong = new ArrayList<>();

		// 2) Latitudes from the north pole (PI/2) down to the south pole (-PI/2)
		for (int i = 1; i <= nLat; i++) {
			// The step is PI/(nLat-1). With nLat 3 the latitudes are PI/2, 0 and -PI/2.
			double lat = (PI / 2.0) - (i - 1) * PI / (nLat - 1);
			cosLat.add(cos(lat));
			sinLat.add(sin(lat));
		}

		// 3) Longitudes from -PI up to (but not including) +PI, so the first and the last one don't overlap

		for (int i = 1; i <= nLong; i++) {
			double longitude = -PI + (2.0 * PI) * (i - 1) / nLong;
			cosLong.add(cos(longitude));
			sinLong.add(sin(longitude));
		}

		// ** Calculate vertices on each crossing of latitude and longitude **

		// Start in the north pole, then go around the sphere for each latitude below it

		// initial NORTH POLE
		sphereVert.add(0.0); // x
		sphereVert.add(0.0); // y
		sphereVert.add(1.0); // z

		// Doing the other points..
		for (int i = 1; i < nLat - 1; i++) {
			// Only the interior latitudes, 1 to nLat-2, get rings; the first and last latitudes
			// are the poles.
			for (int j = 0; j < nLong; j++) {
				sphereVert.add(cosLong.get(j) * cosLat.get(i)); // cos(theta)*cos(p) // x val
				sphereVert.add(sinLong.get(j) * cosLat.get(i)); // sin(theta)*cos(p) // y val
				sphereVert.add(sinLat.get(i)); // sin(p) // z val
			}
		}
		// draw final south pole
		sphereVert.add(0.0); // x
		sphereVert.add(0.0); // y
		sphereVert.add(-1.0); // z

		// ** Now, the faces are built **
		// The caps at the poles are triangles descending from the pole,
		// the bands in between are quadrilaterals split into two triangles

		// 1) Top cap
		for (int iLong = 0; iLong < nLong; iLong++) {

			// The vertex at longitude j on ring r has index 1 + j + nLong*r. The top cap uses ring
			// 0, indices 1 to nLong, all joined to pole 0.
			int I11 = iLong + 1;
			int I12 = iLong + 2;
			int I22 = 0;

			sphereFaces.add(I22);
			sphereFaces.add(I11);

			// The last triangle wraps back to vertex 1 to close the ring.
			if (iLong == nLong - 1) {
				sphereFaces.add(1);
			} else {
				sphereFaces.add(I12);
			}

		}

		// 2) Bands between the caps
		for (int iLat = 1; iLat < nLat - 2; iLat++) {
			for (int iLong = 0; iLong < nLong; iLong++) { // for every revolution around the line of longitude
				// i11 and i21 lie on ring iLat, and i12 and i22 on the ring above it.
				int i11 = 1 + iLong + nLong * iLat;
				int i21 = i11 + 1;
				int i12 = 1 + iLong + nLong * (iLat - 1);
				int i22 = i12 + 1;

				// At the last longitude the "next" vertices wrap to the start of each ring.
				if (iLong == nLong - 1) {
					i21 = 1 + nLong * iLat;
					i22 = 1 + nLong * (iLat - 1);
				}

				// first triangle of the quad
				sphereFaces.add(i12);
				sphereFaces.add(i11);
				sphereFaces.add(i22);

				// second triangle of the quad
				sphereFaces.add(i22);
				sphereFaces.add(i11);
				sphereFaces.add(i21);

			}
		}

		// 3) Bottom cap
		for (int iLong = 0; iLong < nLong; iLong++) {
			// The lowest ring is nLat-3 and starts at index 1+nLong*(nLat-3). The south pole,
			// nLong*(nLat-2)+1, is the last vertex.
			int i11 = iLong + 1 + nLong * (nLat - 3);
			int i12 = iLong == nLong - 1 ? 1 + nLong * (nLat - 3) : i11 + 1;
			int i22 = nLong * (nLat - 2) + 1;

			sphereFaces.add(i11);
			sphereFaces.add(i22);
			sphereFaces.add(i12);

		}

	}

	/**
	 * These counters start at the 12 vertices and 20 faces of the base solid. One instance is
	 * shared by every refineFace call, so new vertices and faces are always numbered after the
	 * last ones added.
	 */
	private static class vertsAndFaces {
		private int nVerts = 12;
		private int nFaces = 20;

		public int getVerts() { return nVerts; }

		public int getFaces() { return nFaces; }

		public void setVerts(int v) { nVerts = v; }

		public void setFaces(int f) { nFaces = f; }
	}

	/**
	 * Builds a unit sphere from 12 base vertices (the top at 0, the upper band at 1-5, the lower
	 * band at 6-10, the bottom at 11) and 20 faces. Each base face is then refined nLevels times.
	 * Full refinement gives 20*4^n faces and 12+20*(4^n-1) vertices. For example, level 1 gives 80
	 * faces and 72 vertices.
	 */
	private static void InitSphere(int nLevels, int maxFaces, int maxVerts,
		List<Double> sphereVerts, List<Integer> sphereFaces) {

		vertsAndFaces vf = new vertsAndFaces();

		sphereVerts.add(0.0);
		sphereVerts.add(0.0);
		sphereVerts.add(1.0);

		double[] VERT = {0.0, 0.0, 0.0};
		double ARG;
		double NormVert;
		double NormVert2;

		// Table of constants for the initial icosahedron
		// FACE_LIST is a vector containing vertex indices defining the top, middle, and bottom bands
		// of the icosahedron

		int[] FACE_LIST = {0, 1, 2, 0, 2, 3, 0, 3, 4, 0, 4, 5, 0, 5, 1, 1, 6, 2, 2, 6, 7,
			2, 7, 3, 3, 7, 8, 3, 8, 4, 4, 8, 9, 4, 9, 5, 5, 9, 10, 5, 10, 1,
			1, 10, 6, 11, 7, 6, 11, 8, 7, 11, 9, 8, 11, 10, 9, 11, 6, 10};


		// Add upper band vertices 72 degrees apart

		for (int i = 2; i <= 6; i++) {
			ARG = (i - 2) * 72;
			ARG = PI * 2.0 * ARG / 360.0;
			VERT[0] = cos(ARG);
			VERT[1] = sin(ARG);
			// Dividing by the norm below pushes each band vertex onto the unit sphere.
			VERT[2] = 1 / sqrt(5.0);

			NormVert = norm2(VERT);
			sphereVerts.add(VERT[0] / NormVert);
			sphereVerts.add(VERT[1] / NormVert);
			sphereVerts.add(VERT[2] / NormVert);


		}

		// Add lower band vertices 72 degrees apart, offset by 36 degrees

		for (int i = 7; i <= 11; i++) {
			// The lower band is turned 36 degrees so its vertices sit between those of the upper
			// band.
			ARG = 36 + (i - 7) * 72.0;
			ARG = PI * 2.0 * ARG / 360.0;
			VERT[0] = cos(ARG);
			VERT[1] = sin(ARG);
			VERT[2] = -1 / sqrt(5.0);

			NormVert2 = norm2(VERT);
			sphereVerts.add(VERT[0] / NormVert2);
			sphereVerts.add(VERT[1] / NormVert2);
			sphereVerts.add(VERT[2] / NormVert2);


		}

		// Add bottom vertex
		sphereVerts.add(0.0);
		sphereVerts.add(0.0);
		sphereVerts.add(-1.0);

		// Process table

		for (int face : FACE_LIST) {
			sphereFaces.add(face);
		}

		// Only the 20 base faces are passed here; their children are refined by the recursion
		// itself.
		for (int i = 0; i < 20; i++) {
			// refine each face of the icosahedron
			refineFace(nLevels, i, maxFaces, maxVerts, vf, sphereVerts, sphereFaces);
		}

	}

	/**
	 * Splits face IFace into four using its edge midpoints, projected onto the unit sphere.
	 * Midpoints are not shared with neighbouring faces, so every split adds three vertices even on
	 * shared edges. Refinement stops at level 0 or when one more split would pass maxFaces or
	 * maxVerts.
	 */
	private static void refineFace(int nLevels, int IFace, int maxFaces, int maxVerts,
		vertsAndFaces vf, List<Double> sphereVerts, List<Integer> sphereFaces) {

		int n1;
		int n2;
		int n3;
		int n4;

		if ((nLevels == 0) || ((vf.getFaces() + 3) > maxFaces) ||
			((vf.getVerts() + 3) > maxVerts)) {
			return;
		}

		// split each face recursively into 4 child faces...
		// define face 1, connectivity (from IFACE) & XYZ (from SPHEREVERTS)

		int[] face1 = {
			sphereFaces.get(3 * IFace),
			sphereFaces.get(3 * IFace + 1),
			sphereFaces.get(3 * IFace + 2)
		};

		// corner vertices of the face
		double[] v1 = {
			sphereVerts.get(3 * face1[0]),
			sphereVerts.get(3 * face1[0] + 1),
			sphereVerts.get(3 * face1[0] + 2)
		};

		double[] v2 = {
			sphereVerts.get(3 * face1[1]),
			sphereVerts.get(3 * face1[1] + 1),
			sphereVerts.get(3 * face1[1] + 2)
		};

		double[] v3 = {
			sphereVerts.get(3 * face1[2]),
			sphereVerts.get(3 * face1[2] + 1),
			sphereVerts.get(3 * face1[2] + 2)
		};

		// Define new midpoints and project to unit sphere and save

		double[] v12 = {
			(v1[0] + v2[0]) / 2.0,
			(v1[1] + v2[1]) / 2.0,
			(v1[2] + v2[2]) / 2.0
		};

		double[] v13 = {
			(v1[0] + v3[0]) / 2.0,
			(v1[1] + v3[1]) / 2.0,
			(v1[2] + v3[2]) / 2.0
		};

		double[] v23 = {
			(v2[0] + v3[0]) / 2.0,
			(v2[1] + v3[1]) / 2.0,
			(v2[2] + v3[2]) / 2.0
		};

		double norm2V12 = norm2(v12);
		double norm2V13 = norm2(v13);
		double norm2V23 = norm2(v23);


		for (int i = 0; i < 3; i++) {
			v12[i] /= norm2V12;
			v13[i] /= norm2V13;
			v23[i] /= norm2V23;
		}

		// The new vertices get the indices vf.getVerts() (v12), +1 (v13) and +2 (v23). The
		// counters are read for these indices before they advance.
		sphereVerts.add(v12[0]);
		sphereVerts.add(v12[1]);
		sphereVerts.add(v12[2]);

		sphereVerts.add(v13[0]);
		sphereVerts.add(v13[1]);
		sphereVerts.add(v13[2]);

		sphereVerts.add(v23[0]);
		sphereVerts.add(v23[1]);
		sphereVerts.add(v23[2]);


		// set the child faces of current face

		int[] face2 = {vf.getVerts(), face1[1], vf.getVerts() + 2};
		int[] face3 = {vf.getVerts(), vf.getVerts() + 2, vf.getVerts() + 1};
		int[] face4 = {vf.getVerts() + 1, vf.getVerts() + 2, face1[2]};

		// The parent's slot is reused for its corner child (v1, v12, v13), so the face count grows
		// by exactly three.
		sphereFaces.set(3 * IFace, face1[0]);
		sphereFaces.set(3 * IFace + 1, vf.getVerts());
		sphereFaces.set(3 * IFace + 2, vf.getVerts() + 1);

		sphereFaces.add(face2[0]);
		sphereFaces.add(face2[1]);
		sphereFaces.add(face2[2]);

		sphereFaces.add(face3[0]);
		sphereFaces.add(face3[1]);
		sphereFaces.add(face3[2]);

		sphereFaces.add(face4[0]);
		sphereFaces.add(face4[1]);
		sphereFaces.add(face4[2]);

		// recursively process the children faces
		n1 = IFace;
		// The three children just appended occupy the next face slots, which must be read before
		// the counter moves.
		n2 = vf.getFaces();
		n3 = vf.getFaces() + 1;
		n4 = vf.getFaces() + 2;

		vf.setFaces(vf.getFaces() + 3);
		vf.setVerts(vf.getVerts() + 3);

		// At the last level the children are left unrefined.
		if (nLevels == 1) {
			return;
		}

		refineFace(nLevels - 1, n1, maxFaces, maxVerts, vf, sphereVerts, sphereFaces);
		refineFace(nLevels - 1, n2, maxFaces, maxVerts, vf, sphereVerts, sphereFaces);
		refineFace(nLevels - 1, n3, maxFaces, maxVerts, vf, sphereVerts, sphereFaces);
		refineFace(nLevels - 1, n4, maxFaces, maxVerts, vf, sphereVerts, sphereFaces);

	}

	/**
	 * Builds the cylinder along the local x axis, centred on 0, then rotates it into the axis
	 * frame and shifts it to the origin. Vertex 0 is the centre of the start cap, followed by npL
	 * rings of npT vertices, with the centre of the end cap last. surfaceList[0][k] and [1][k]
	 * hold the 1-based first and last face numbers of the start cap, the side and the end cap. For
	 * example, length 2 with one axis segment and 8 around gives 18 vertices and faces 1-8, 9-24
	 * and 25-32.
	 */
	private static void defineCylinder(FDSArray<Double> cylinderAxis, double cylinderLength,
			Integer cylinderNsegAxis, Integer cylinderNsegTheta, List<Double> verts, List<Integer> faces,
			int[][] surfaceList, UnitDouble cylinderRadius, UnitPoint3D cylinderOrigin) {

		// ** Calculate the local coordinate system based on the cylinder axis**

		double[] ex = {1.0, 0.0, 0.0};
		double[] e1 = new double[3];
		double[] e2 = new double[3];
		double[] e3 = new double[3];

		// This is about the smallest positive double, so only components that are zero or
		// subnormal count as zero here.
		double twoEpsilonEB = 1e-323;

		// Axis along x, which is also taken when the axis is all zeros.
		if ((abs(cylinderAxis.get(1)) < twoEpsilonEB) && (abs(cylinderAxis.get(2)) < twoEpsilonEB)) {
			e1 = ex.clone();
			e2[0] = 0.0;
			e2[1] = 1.0;
			e2[2] = 0.0;
			e3[0] = 0.0;
			e3[1] = 0.0;
			e3[2] = 1.0;
		} else if ((abs(cylinderAxis.get(2)) < twoEpsilonEB) && (abs(cylinderAxis.get(0)) < twoEpsilonEB)) {
			// Axis along y: the frame is chosen so local x still maps onto the axis.
			e3 = ex.clone();
			e1[0] = 0.0;
			e1[1] = 1.0;
			e1[2] = 0.0;
			e2[0] = 0.0;
			e2[1] = 0.0;
			e2[2] = 1.0;
		} else if ((abs(cylinderAxis.get(0)) < twoEpsilonEB) && (abs(cylinderAxis.get(1)) < twoEpsilonEB)) {
			// Axis along z.
			e2 = ex.clone();
			e3[0] = 0.0;
			e3[1] = 1.0;
			e3[2] = 0.0;
			e1[0] = 0.0;
			e1[1] = 0.0;
			e1[2] = 1.0;
		} else {
			// General axis: e1 is the unit axis, e2 is x cross e1 normalised, and e3 is e1 cross
			// e2.
			double norm = norm3(cylinderAxis);
			e1[0] = cylinderAxis.get(0) / norm;
			e1[1] = cylinderAxis.get(1) / norm;
			e1[2] = cylinderAxis.get(2) / norm;
			e2 = crossProduct(ex, e1);
			norm = norm3(e2);
			for (int i = 0; i < 3; i++) {
				e2[i] /= norm;
			}
			e3 = crossProduct(e1, e2);
		}

		// The frame vectors form the columns, so local x, the cylinder axis, maps onto e1.
		double[][] tgl = new double[3][3];
		for (int i = 0; i < 3; i++) {
			tgl[i][0] = e1[i];
			tgl[i][1] = e2[i];
			tgl[i][2] = e3[i];
		}

		// ** Create the vertices for the cylinder **

		int npL = cylinderNsegAxis + 1; // points along the axis
		int npT = cylinderNsegTheta; // points around the circumference

		double deltaL = cylinderLength / cylinderNsegAxis; // axis increments
		double deltaT = PI * 2.0 / cylinderNsegTheta; // angular increments

		double pos1 = (-cylinderLength / 2.0);
		double pos2 = 0.0;
		double pos3 = 0.0;

		verts.add(pos1);
		verts.add(pos2);
		verts.add(pos3);

		// The rings sit at -L/2 + (i-1)*L/nsegAxis. With L 2 and one segment they are at -1 and 1.
		for (int i = 1; i <= npL; i++) {
			pos1 = -cylinderLength / 2 + (i - 1) * deltaL;
			for (int j = 1; j <= npT; j++) {
				double theta = (j - 1) * deltaT;
				pos2 = cylinderRadius.getValue(SI.METER) * Math.cos(theta);
				pos3 = cylinderRadius.getValue(SI.METER) * Math.sin(theta);

				verts.add(pos1);
				verts.add(pos2);
				verts.add(pos3);

			}

		}

		pos1 = (cylinderLength / 2);
		pos2 = 0.0;
		pos3 = 0.0;

		verts.add(pos1);
		verts.add(pos2);
		verts.add(pos3);

		// ** Create the faces and record the face range of each cylinder part **

		int nVerts = verts.size();
		int iVert = 1;
		int counter = 0;
		int I1;
		int I2;
		int I3;

		// A) Right side...
		surfaceList[0][0] = counter + 1;

		for (int i = 1; i <= npT; i++) {

			// Vertices of each triangle, rotating 360 degrees
			if (i < npT) {
				// The start cap fans around vertex 0. The indices here are 1-based and shifted
				// down when added, and the last triangle wraps to the first ring vertex.
				I1 = 1 + i + 1;
				I2 = 1 + i;
				I3 = iVert;
			} else {
				I1 = iVert + 1;
				I2 = i + 1;
				I3 = iVert;
			}

			faces.add(I1 - 1);
			faces.add(I2 - 1);
			faces.add(I3 - 1);

			counter += 1;
		}

		surfaceList[1][0] = counter;

		// B) CYLINDER Circumferential area...

		int I4;

		surfaceList[0][1] = counter + 1;

		for (int i = 2; i <= npL; i++) {
			for (int j = 1; j <= npT; j++) {
				if (j < npT) {
					// Side indices are already 0-based: vertex j of ring k is k*npT + j. The last
					// j wraps to the start of both rings, and each quad becomes two triangles.
					I1 = (i - 1) * npT + 1 + j - 1;
					I2 = (i - 1) * npT + 1 + j + 1 - 1;
					I3 = (i - 2) * npT + 1 + j - 1;
					I4 = (i - 2) * npT + 1 + j + 1 - 1;
				} else {
					I1 = (i - 1) * npT + 1 + j - 1;
					I2 = (i - 1) * npT + 1 + 1 - 1;
					I3 = (i - 2) * npT + 1 + j - 1;
					I4 = (i - 2) * npT + 1 + 1 - 1;

				}

				faces.add(I1);
				faces.add(I3);
				faces.add(I2);

				faces.add(I3);
				faces.add(I4);
				faces.add(I2);

				counter += 2;
			}
		}

		surfaceList[1][1] = counter;

		// C) Left side...

		surfaceList[0][2] = counter + 1;

		// verts.size() counts coordinates, so dividing by 3 gives the vertex count, which is also
		// the 1-based index of the end cap centre (18 in the example above).
		iVert = nVerts / 3;

		for (int i = 1; i <= npT; i++) {
			if (i < npT) {
				I1 = (npL - 1) * npT + 1 + i;
				I2 = (npL - 1) * npT + 1 + i + 1;
				I3 = iVert;
			} else {
				I1 = (npL - 1) * npT + 1 + i;
				I2 = (npL - 1) * npT + 1 + 1;
				I3 = iVert;
			}

			faces.add(I1 - 1);
			faces.add(I2 - 1);
			faces.add(I3 - 1);

			counter += 1;
		}

		surfaceList[1][2] = counter;

		// ** Transform the calculated vertices to the required origin and orientation

		double[] v = new double[3];
		double[] r = new double[3];

		// The step is 3 because i walks over coordinates. Each vertex is rotated by tgl and then
		// shifted, so the middle of the cylinder lands on CYLINDER_ORIGIN.
		for (int i = 0; i < nVerts; i += 3) {
			v[0] = verts.get(i);
			v[1] = verts.get(i + 1);
			v[2] = verts.get(i + 2);

			// matrix vector transform for transforming v to r
			r = matrixVectorTransform(tgl, v);
			verts.set(i, r[0] + cylinderOrigin.x(SI.METER));
			verts.set(i + 1, r[1] + cylinderOrigin.y(SI.METER));
			verts.set(i + 2, r[2] + cylinderOrigin.z(SI.METER));
		}

	}

	private void defineExtrudedPoly(List<Integer> poly, List<Double> verts, UnitDouble extrude) throws FDSRecordFormatException {

		List<Double> xyzCgen = new ArrayList<>();

		double geomeps = 1e-12;

		double[][] minMaxPos = new double[2][3];

		List<Double> pVerts = new ArrayList<>();

		double twoEpsilonEB = 1e-323;

		// 1) Get the extents of the X,Y & Z values of the extruded polygon

		for (int i = 0; i < 3; i++) {
			minMaxPos[0][i] = 1.0 / geomeps;
			minMaxPos[1][i] = -1.0 / geomeps;
		}

		for (int i = 0; i < poly.size(); i++) {
			// convert from the relative vertices (POLY) to the actual vertices (VERTS)
			pVerts.add(verts.get(poly.get(3 * i)));
			pVerts.add(verts.get(poly.get(3 * i + 1)));
			pVerts.add(verts.get(poly.get(3 * i + 2)));
			minMaxPos[0][0] = min(minMaxPos[0][0], pVerts.get(3 * i));
			minMaxPos[0][0] = min(minMaxPos[0][1], pVerts.get(3 * i + 1));
			minMaxPos[0][0] = min(minMaxPos[0][2], pVerts.get(3 * i + 2));

			minMaxPos[0][0] = max(minMaxPos[1][0], pVerts.get(3 * i));
			minMaxPos[0][0] = max(minMaxPos[1][1], pVerts.get(3 * i + 1));
			minMaxPos[0][0] = max(minMaxPos[1][2], pVerts.get(3 * i + 2));
		}
		// 2) Calculate the centroid of the polygon

		for (int i = 0; i < 3; i++) {
			pVerts.add(pVerts.get(i));
			xyzCgen.add(0.0);
		}

		for (int i = 0; i < poly.size(); i++) {
			xyzCgen.set(0, xyzCgen.get(0) + pVerts.get(3 * i));
			xyzCgen.set(1, xyzCgen.get(1) + pVerts.get(3 * i + 1));
			xyzCgen.set(2, xyzCgen.get(2) + pVerts.get(3 * i + 2));
		}

		for (int i = 0; i < xyzCgen.size(); i++) {
			xyzCgen.set(i, xyzCgen.get(i) / poly.size());
		}


		// 3) Calculate the normal vector NVEC
		// It sums the cross-products of the vertex positions relative to the centroid

		double[] nVec = {0.0, 0.0, 0.0};

		for (int i = 0; i < poly.size(); i++) {
		}

		double[] dv1 = new double[3];
		double[] dv2 = new double[3];

		for (int i = 0; i < poly.size(); i++) {

			for (int j = 0; j < 3; j++) {
				dv1[j] = pVerts.get(3 * i + j) - xyzCgen.get(j);
			}

			for (int j = 0; j < 3; j++) {
				dv2[j] = dv1[i] - dotProduct(dv1, nVec);
			}

			double[] n = crossProduct(dv1, dv2);
			for (int j = 0; j < 3; j++) {
				nVec[j] += n[j];
			}

		}

		// Normalize NVEC, ignores if the entire area is 0 (degenerate)

		double nVecNorm = norm3(nVec);
		if (nVecNorm > twoEpsilonEB) {
			for (int i = 0; i < 3; i++) {
				nVec[i] /= nVecNorm;
			}
		}

		// 4) Scan POLY vertices and check if they're coplanar..

		// Bounding box length
		double bbLen = sqrt(minMaxPos[1][0] - minMaxPos[0][0] * minMaxPos[0][0] +
			minMaxPos[1][1] - minMaxPos[0][1] * minMaxPos[0][1] +
			minMaxPos[1][2] - minMaxPos[0][2] * minMaxPos[0][2]);

		// allowed distance from the plane
		double thLen = 0.05 * bbLen;

		for (int i = 0; i < poly.size(); i++) {
			for (int j = 0; j < 3; j++) {
				dv1[i] = pVerts.get(3 * i + j) - xyzCgen.get(i);
			}

			if (abs(dotProduct(dv1, nVec)) > thLen) {
				throw new FDSRecordFormatException("Extruded polygon GEOM: Node (" + poly.get(i) +
					" not in the plane of the polygon. Check VERTS");
			}
		}

		// 5) If vertices are not exactly in the plane, project them to it and use the
		// projected coordinates

		for (int i = 0; i < poly.size(); i++) {
			for (int j = 0; j < 3; j++) {
				dv1[i] = pVerts.get(3 * i + j) - xyzCgen.get(i);
			}

			double dotProduct = dotProduct(dv1, nVec);
			for (int j = 0; j < 3; j++) {
				dv2[j] = dv1[j] - dotProduct * nVec[j];
				pVerts.add(xyzCgen.get(j) + dv2[j]);
			}
		}

		// 6) Locate an in-plane axis perpendicular to the normal
		double[] pVec = new double[3];
		if (abs(nVec[0]) > twoEpsilonEB || abs(nVec[1]) > twoEpsilonEB) {
			pVec = new double[] {nVec[1], -nVec[0], 0};
		}
		if (abs(nVec[0]) < twoEpsilonEB && abs(nVec[1]) < twoEpsilonEB) {
			pVec = new double[]{nVec[2], 0, -nVec[0]};
		}

		// Normalize PVEC
		double pVecNorm = norm3(pVec);
		for (int i = 0; i < 3; i++) {
			pVec[i] /= pVecNorm;
		}

		// 7) Walk the nodes of the other polygon side

		for (int i = poly.size(); i < 2 * poly.size(); i++) {
			int ip1 = i + 1; // next node
			if (i == 2 * poly.size() - 1) { // Last node refers back to 1st node
				ip1 = poly.size();
			}

		}


	}

	private static double norm2(double[] verts) {
		// magnitude
		return sqrt(verts[0] * verts[0] + verts[1] * verts[1] + verts[2] * verts[2]);

	}

	private static double norm3(FDSArray<Double> axis) {
		// magnitude
		return sqrt(axis.get(0) * axis.get(0) + axis.get(1) * axis.get(1) + axis.get(2) * axis.get(2));
	}

	private static double norm3(double[] axis) {
		// magnitude
		return sqrt(axis[0] * axis[0] + axis[1] * axis[1] + axis[2] * axis[2]);
	}

	/**
	 * The inputs are copied into Vector3d, so v1 and v2 are left unchanged.
	 */
	private static double[] crossProduct(double[] v1, double[] v2) {
		// v1 x v2
		Vector3d t1 = new Vector3d(v1);
		Vector3d t2 = new Vector3d(v2);
		t1.cross(t1, t2);
		double[] result = {t1.x, t1.y, t1.z};
		return result;
	}

	private double dotProduct(double[] v1, double[] v2) {
		double sum = 0;
		for (int i = 0; i < 3; i++) {
			sum += v1[i] * v2[i];
		}
		return sum;
	}

	/**
	 * Returns tgl times v, each row of tgl dotted with v.
	 */
	private static double[] matrixVectorTransform(double[][] tgl, double[] v) {

		double[] result = new double[3];

		// iterating vector (3)
		for (int j = 0; j < 3; j++) {
			// iterating tgl (3 x 3)
			for (int k = 0; k < 3; k++) {
				result[j] += tgl[j][k] * v[k];
			}
		}

		return result;
	}

	// ---
	// Handling each type of GEOM in the FDS input file

	// Binary geometry file
	private Pair<IGeom, Surface[]> parseBinaryFile(FDSParseRecord rec) throws FDSRecordFormatException {

		// General Variables
		String fdsFilename = super.getParsingInfo().getParsingFile();
		// BINARY_FILE is resolved against the directory of the .fds file.
		File dirPath = new File(fdsFilename).getParentFile();
		File bingeom = new File(dirPath, rec.getString("BINARY_FILE"));

		// used for Mesh
		Point3d[] verts = null;
		int[] faceIndices = null;

		int[] surfIndices = null;

		// The reads follow a fixed layout: header fields, the vertex and face counts, the vertex
		// coordinates, three indices per face, then one surface index per face. Every skip must
		// match that layout.
		try (LEDataInputStream ds = new LEDataInputStream(new FileInputStream(bingeom))) {
			ds.skipBytes(4);
			// version
			ds.readInt();
			ds.skipBytes(8);
			int nVerts = ds.readInt();
			int nFaces = ds.readInt();
			ds.skipBytes(8);
			ds.skipBytes(8);

			verts = new Point3d[nVerts];
			for (int i = 0; i < nVerts; i++) {
				double x = ds.readDouble();
				double y = ds.readDouble();
				double z = ds.readDouble();
				verts[i] = new Point3d(x, y, z);
			}

			ds.skipBytes(8);

			faceIndices = new int[3 * nFaces];
			int faceIndiceIter = 0;
			for (int i = 0; i < nFaces; i++) {
				// Convert fortran binary indices to Java ones
				faceIndices[faceIndiceIter++] = ds.readInt() - 1;
				faceIndices[faceIndiceIter++] = ds.readInt() - 1;
				faceIndices[faceIndiceIter++] = ds.readInt() - 1;
			}
			ds.skipBytes(8);

			surfIndices = new int[nFaces];
			for (int i = 0; i < nFaces; i++) {
				// 0 means the default surface, and n means the n-th SURF_ID entry (see
				// getSurfArray).
				surfIndices[i] = ds.readInt();
			}

		} catch (IOException e) {
			// Any read failure, including a missing file or data that ends early, drops this GEOM
			// with a record error.
			e.printStackTrace();
			throw new FDSRecordFormatException(rec, String.format(Intl.intl("The %s record cannot be read."), "BINARY_FILE"));
		}


		SolidGeom geom = new SolidGeom(new Mesh(verts, faceIndices, (byte) 2));
		Surface[] surfs = getSurfArray(getUniqueSurfs(rec), surfIndices);

		return new Pair<>(geom, surfs);
	}

	/**
	 * There is one surface per SURF_ID entry, in file order with duplicates kept, so list
	 * positions match the 1-based surface indices.
	 */
	private List<Surface> getUniqueSurfs(FDSParseRecord rec) throws FDSRecordFormatException {
		List<String> names = rec.getList("SURF_ID", true);
		Predicate<Surface> filter = Obstruction.getSurfaceFilter();
		List<Surface> uniqueSurfs = new ArrayList<>(names.size());

		for (String name : names) {
			uniqueSurfs.add(getSurfaceSafe(rec, name, filter));
		}
		return uniqueSurfs;
	}

	private Surface[] getSurfArray(List<Surface> uniqueSurfs, int[] surfIxs) {
		Surface[] surfs = new Surface[surfIxs.length];
		for (int i = 0; i < surfIxs.length; i++) {
			// Index 0 maps to the default surface, and index k to entry k-1.
			surfs[i] = surfIxs[i] == 0 ? getDefaultMat() : uniqueSurfs.get(surfIxs[i] - 1);
		}
		return surfs;
	}

	private Pair<IGeom, Surface[]> parseBlock(FDSParseRecord rec) throws FDSRecordFormatException {
		IGeom geom = parseXBGeom(rec, "GEOM", "XB", true);
		Surface[] surfs = getSurfs(rec);

		return new Pair<>(geom, surfs);
	}

	/**
	 * The result always has one or six entries. SURF_ID uses only its first name. SURF_IDS fills
	 * slots 0-3 from entry 1, slot 4 from entry 2 and slot 5 from entry 0.
	 */
	private Surface[] getSurfs(FDSParseRecord rec) throws FDSRecordFormatException {
		Predicate<Surface> surfFilter = Obstruction.getSurfaceFilter();
		Surface surf;
		Surface[] surfs = null;
		if (rec.contains("SURF_ID")) { // single char string... use for all

			List<String> names = rec.getList("SURF_ID", true);
			surf = getSurfaceSafe(rec, names.get(0), surfFilter);
			surfs = new Surface[]{surf};

		} else if (rec.contains("SURF_IDS")) { // 3 string array: top, sides, bottom

			FDSArray<String> surfIDs = rec.getArray("SURF_IDS", false);
			surfs = new Surface[]{
				getSurfaceSafe(rec, surfIDs.get(1), surfFilter),
				getSurfaceSafe(rec, surfIDs.get(1), surfFilter),
				getSurfaceSafe(rec, surfIDs.get(1), surfFilter),
				getSurfaceSafe(rec, surfIDs.get(1), surfFilter),
				getSurfaceSafe(rec, surfIDs.get(2), surfFilter),
				getSurfaceSafe(rec, surfIDs.get(0), surfFilter)
			};

		} else if (rec.contains("SURF_ID6")) { // one per face of the block

			FDSArray<String> surfIDs = rec.getArray("SURF_ID6", false);
			surfs = new Surface[]{
				getSurfaceSafe(rec, surfIDs.get(0), surfFilter),
				getSurfaceSafe(rec, surfIDs.get(1), surfFilter),
				getSurfaceSafe(rec, surfIDs.get(2), surfFilter),
				getSurfaceSafe(rec, surfIDs.get(3), surfFilter),
				getSurfaceSafe(rec, surfIDs.get(4), surfFilter),
				getSurfaceSafe(rec, surfIDs.get(5), surfFilter)
			};

		} else { // Nothing present, use the default surface

			Surface defSurf = getDefaultMat();
			surfs = new Surface[]{defSurf};

		}

		// If all surfaces are the same and there are more than 1, collapse them to ONE Surface
		// Otherwise there must be 6

		if (surfs.length > 1 && GeomUtil.isUniform(surfs)) {
			// Six identical surfaces collapse to one.
			surfs = new Surface[]{surfs[0]};
		}

		if (surfs.length == 1) {
			return surfs;
		}

		Surface[] finalSurfs = new Surface[6];

		finalSurfs[0] = surfs[0];
		finalSurfs[1] = surfs[1];
		finalSurfs[2] = surfs[2];
		finalSurfs[3] = surfs[3];
		finalSurfs[4] = surfs[4];
		finalSurfs[5] = surfs[5];

		return finalSurfs;
	}

	private Pair<IGeom, Surface[]> parseSphere(FDSParseRecord rec) throws FDSRecordFormatException {

		Predicate<Surface> surfFilter;
		List<String> names;
		Surface surf;
		Surface[] surfs = new Surface[]{getDefaultMat()};
		// SURF_IDS and SURF_ID6 are dropped with a warning and the default surface is used, even
		// when SURF_ID is also given.
		if (rec.contains("SURF_IDS") || rec.contains("SURF_ID6")) {
			String errorRec = rec.contains("SURF_IDS") ? "SURF_IDS" : "SURF_ID6";
			addWarning(rec, String.format(Intl.intl("Spherical GEOM records do not support %s."), errorRec),
				   String.format(Intl.intl("%s dropped from record."), errorRec));
			surfs = new Surface[1];
			surfs[0] = getDefaultMat();
		} else if (rec.contains("SURF_ID")) {
			surfFilter = Obstruction.getSurfaceFilter();
			names = rec.getList("SURF_ID", true);
			surf = getSurfaceSafe(rec, names.get(0), surfFilter);
			surfs = new Surface[]{surf};
		}

		// center of the sphere
		UnitPoint3D sphereOrigin = parseLoc(rec, "GEOM", "SPHERE_ORIGIN", true);

		// the radius of the sphere
		UnitDouble sphereRadius = rec.getUnitDouble("SPHERE_RADIUS");
		if (sphereRadius == null) {
			throw new FDSRecordFormatException(rec, String.format(Intl.intl("%s is missing in a geom record."), "SPHERE_RADIUS"));
		}

		// sphere created if either Level number or latitude and longitude count is given
		// N_LEVELS: refinement levels of the initial icosahedron (0 to 7)

		Integer nLevels = rec.getInteger("N_LEVELS");
		Integer nLat = rec.getInteger("N_LAT");
		Integer nLong = rec.getInteger("N_LONG");

		if (nLevels == null && (nLat == null || nLong == null)) {
			throw new FDSRecordFormatException(rec, String.format(
				Intl.intl("Either a %s or a combination of %s and %s is missing in a geom record."),
				"N_LEVELS", "N_LAT", "N_LONG"));
		}

		// 1 - refined icosahedron (with #Levels)
		// 2 - latitude/longitude sphere (with #Lats/Long)

		int nFaces = 0;
		int sphereType = 1;
		// N_LEVELS wins when it is present. Without it, a non-positive N_LAT or N_LONG falls back
		// to the refined solid with a level taken from the mesh size.
		if ((nLevels == null) && (nLat > 0) && (nLong > 0)) {
			sphereType = 2;
		}

		// default
		if (sphereType == 1) {

			// -1 or a missing value means the level is derived: floor(log2(2*PI*r / (5*dx))). For
			// example, r 1 and dx 0.1 give log2(12.57) = 3.65, so level 3. This uses the cell size
			// set by a MESH record.
			if (nLevels == null || nLevels == -1) {
				// determine level number from the sphere size relative to the mesh cell size
				nLevels = (int) (Math.log((2 * Math.PI * sphereRadius.getValue(SI.METER)) / (5 * d_meshDx)) / Math.log(2));
			}

			// The level is clamped to 0-7.
			nLevels = min(7, max(0, nLevels));
			// For example, level 3 gives 1300, just above the 1280 faces full refinement makes.
			nFaces = (int) (20.0 * (Math.pow(4.0, nLevels) + 1));

		} else {

			// Counts below the minimum are derived from the circumference over the cell size, plus
			// 1. For example, r 1 and dx 0.1 give 63, never fewer than 6.
			if (nLong < 6) {
				nLong = max(6, (int) (2 * Math.PI * sphereRadius.getValue(SI.METER) / d_meshDx) + 1);
			}

			// For example, r 1 and dx 0.1 give 32, never fewer than 3.
			if (nLat < 3) {
				nLat = max(3, (int) (Math.PI * sphereRadius.getValue(SI.METER) / d_meshDx) + 1);
			}
			nFaces = 2 * nLat * nLong;
		}

		// size limits for the verts and faces..

		List<Double> sphereVerts = new ArrayList<>();
		List<Integer> sphereFaces = new ArrayList<>();

		int maxFaces = nFaces;
		// These limits are at or above the full refinement counts, so they never cut refinement
		// short.
		maxFaces = max(maxFaces, 24000);
		int maxVerts = max(24000, 3 * maxFaces);

		if (sphereType == 1) {
			InitSphere(nLevels, maxFaces, maxVerts, sphereVerts, sphereFaces);
		} else {
			InitSphere2(nLat, nLong, sphereVerts, sphereFaces);
		}


		// Scale the unit sphere and move it to its origin
		double sphere_radius = sphereRadius.getValue(SI.METER);
		Point3d origin = sphereOrigin.getValue(SI.METER);
		Point3d[] verts = new Point3d[sphereVerts.size() / 3];

		// The unit sphere is scaled by the radius and moved to SPHERE_ORIGIN.
		for (int m = 0; m < sphereVerts.size(); ) {
			int vix = m / 3;
			verts[vix] = new Point3d(
				origin.x + sphere_radius * sphereVerts.get(m++),
				origin.y + sphere_radius * sphereVerts.get(m++),
				origin.z + sphere_radius * sphereVerts.get(m++)
			);
		}

		int[] indicies = new int[sphereFaces.size()];
		for (int i = 0; i < sphereFaces.size(); i++) {
			indicies[i] = sphereFaces.get(i);
		}

		SolidGeom geom = new SolidGeom(new Mesh(verts, indicies, (byte) 2));

		return new Pair<>(geom, surfs);
	}


	private Pair<IGeom, Surface[]> parseCylinder(FDSParseRecord rec) throws FDSRecordFormatException {

		Surface[] surfs = new Surface[]{getDefaultMat()};
		Predicate<Surface> surfFilter = Obstruction.getSurfaceFilter();
		Surface surf;
		List<String> names;
		List<Surface> surfList = new ArrayList<>();

		int[][] surfaceList = new int[2][3];

		UnitDouble cylinderLength = rec.getUnitDouble("CYLINDER_LENGTH");
		UnitDouble cylinderRadius = rec.getUnitDouble("CYLINDER_RADIUS");
		UnitPoint3D cylinderOrigin = parseLoc(rec, "GEOM", "CYLINDER_ORIGIN", true);
		FDSArray<Double> cylinderAxis = rec.getArray("CYLINDER_AXIS", true);
		Integer cylinderNsegTheta = rec.getInteger("CYLINDER_NSEG_THETA");
		Integer cylinderNsegAxis = rec.getInteger("CYLINDER_NSEG_AXIS");

		// assuming default values if no input if found in parsing
		if (cylinderNsegAxis == null) {
			// Default segment counts are 1 along the axis and 8 around it.
			cylinderNsegAxis = 1;
		}

		if (cylinderNsegTheta == null) {
			cylinderNsegTheta = 8;
		}

		// vertices

		List<Double> verts = new ArrayList<>();

		// faces

		List<Integer> faces = new ArrayList<>();

		// Cylinder Definition
		defineCylinder(cylinderAxis, cylinderLength.getValue(SI.METER), cylinderNsegAxis, cylinderNsegTheta, verts, faces, surfaceList, cylinderRadius, cylinderOrigin);

		// SURF_ID6 is dropped with a warning. SURF_ID gives one surface for the whole cylinder.
		if (rec.contains("SURF_ID6")) {
			addWarning(rec, String.format(Intl.intl("Cylindrical GEOM records do not support %s."), "SURF_ID6"),
				   String.format(Intl.intl("%s dropped from record."), "SURF_ID6"));
			surfs = new Surface[1];
			surfs[0] = getDefaultMat();
		} else if (rec.contains("SURF_ID")) {
			names = rec.getList("SURF_ID", true);
			surf = getSurfaceSafe(rec, names.get(0), surfFilter);
			surfs = new Surface[]{surf};
		} else if (rec.contains("SURF_IDS")) {
			// One surface per face, in face order: the start cap takes entry 2, the side entry 1
			// and the end cap entry 0. The first loop counts from 1 because the start cap begins
			// at face 1.
			FDSArray<String> surfIDs = rec.getArray("SURF_IDS", false);

			// Right surface...

			for (int i = 1; i <= surfaceList[1][0]; i++) {
				surfList.add(getSurfaceSafe(rec, surfIDs.get(2), surfFilter));
			}

			// Cylindrical surface...

			for (int i = surfaceList[0][1]; i <= surfaceList[1][1]; i++) {
				surfList.add(getSurfaceSafe(rec, surfIDs.get(1), surfFilter));
			}

			// Left surface...

			for (int i = surfaceList[0][2]; i <= surfaceList[1][2]; i++) {
				surfList.add(getSurfaceSafe(rec, surfIDs.get(0), surfFilter));
			}

			surfs = new Surface[surfList.size()];
			for (int i = 0; i < surfList.size(); i++) {
				surfs[i] = surfList.get(i);
			}

		}


		int[] indicies = new int[faces.size()];
		for (int i = 0; i < faces.size(); i++) {
			indicies[i] = faces.get(i);
		}

		Point3d[] verts3d = new Point3d[verts.size() / 3];

		for (int m = 0; m < verts.size(); ) {
			int vix = m / 3;
			verts3d[vix] = new Point3d(
				verts.get(m++),
				verts.get(m++),
				verts.get(m++)
			);
		}

		SolidGeom geom = new SolidGeom(new Mesh(verts3d, indicies, (byte) 2));

		return new Pair<>(geom, surfs);
	}

	private Pair<IGeom, Surface[]> parseExtrudedPolygon(FDSParseRecord rec) throws FDSRecordFormatException {

		double geomEPS = 1e-12;
		Surface[] surfs;
		Surface surf;
		List<String> names;
		List<Point3d> vertPoints;

		UnitDouble extrude = rec.getUnitDouble("EXTRUDE");
		List<Integer> poly = rec.getList("POLY", true);
		List<Double> verts = rec.getList("VERTS", true);

		surfs = new Surface[]{getDefaultMat()};
		Predicate<Surface> surfFilter = Obstruction.getSurfaceFilter();

		if (rec.contains("SURF_ID6")) {
			addWarning(rec, String.format(Intl.intl("Extruded polygon GEOM records do not support %s."), "SURF_ID6"),
				   String.format(Intl.intl("%s dropped from record."), "SURF_ID6"));
			surfs = new Surface[1];
			surfs[0] = getDefaultMat();
		} else if (rec.contains("SURF_ID")) {
			names = rec.getList("SURF_ID", true);
			surf = getSurfaceSafe(rec, names.get(0), surfFilter);
			surfs = new Surface[]{surf};
		} else if (rec.contains("SURF_IDS")) {
			FDSArray<String> surfIDs = rec.getArray("SURF_IDS", false);
			if (surfIDs.getTotalLength() != 3) {
				addWarning(rec, String.format(Intl.intl("%s only supports 3 elements."), "SURF_IDS"),
					   String.format(Intl.intl("%s dropped from record."), "SURF_IDS"));
				surfs = new Surface[1];
				surfs[0] = getDefaultMat();

			} else{
				// Entries 0 and 2 take the first two slots, and entry 1 fills one slot per POLY
				// vertex.
				surfs	 = new Surface[poly.size() + 2];
				surfs[0] = getSurfaceSafe(rec, surfIDs.get(0), surfFilter);
				surfs[1] = getSurfaceSafe(rec, surfIDs.get(2), surfFilter);
				Surface rest = getSurfaceSafe(rec, surfIDs.get(1), surfFilter);
				for (int i = 2; i < surfs.length; i++) {
					surfs[i] = rest;
				}

			}

		}

		// POLY holds 1-based indices into these points.
		vertPoints = new ArrayList<Point3d>();
		for (int i = 0; i < verts.size(); i+=3) {
			vertPoints.add(new Point3d(verts.get(i), verts.get(i + 1), verts.get(i + 2)));
		}

		// Extrusion distance not defined or zero:
		if (abs(extrude.get(SI.METER)) < geomEPS) {
			throw new FDSRecordFormatException("Extruded polygon GEOM: Extrusion distance in EXTRUDE field not defined or zero. Define EXTRUDE value in &GEOM.");
		}

		// Poly indexes > than verts points
		if (poly.size() > vertPoints.size()) {
			// This compares the POLY count with the number of points, VERTS/3.
			throw new FDSRecordFormatException("Extruded polygon GEOM: Number of POLY indexes (" + poly.size() + ") is greater than the number of VERTS (" + verts.size()+").");

		}


		// Reject repeated vertices and distinct vertices at the same position
		for (int j = 0; j < poly.size(); j++) {
			// Two different indices closer than 1e-12 apart are also rejected.
			for(int i = j + 1; i < poly.size(); i++){
				if(poly.get(i).equals(poly.get(j))){
					throw new FDSRecordFormatException("Extruded polygon GEOM: Repeated vertex " + poly.get(i) + " in Polyline");
				}
				Vector3d v1 = Util3D.vector(vertPoints.get(poly.get(i) -1), vertPoints.get(poly.get(j) - 1));
				if(v1.length() < geomEPS){
					throw new FDSRecordFormatException("Extruded polygon GEOM: Vertices " + poly.get(i) + " and " + poly.get(j) + " have the same position");
				}
			}
		}

		//check that all verts are co-planar
		Point3d[] vertPointsArray = new Point3d[poly.size()];
		for(int i = 0; i < poly.size(); i++){
			vertPointsArray[i] = vertPoints.get(poly.get(i) - 1); //Fortran index
		}
		if(!Util3D.areCoplanar(0.001, vertPointsArray)){
			throw new FDSRecordFormatException("Extruded polygon GEOM: not all verticies are on the same plane");
		}
		// Plane of the polygon, its normal gives the extrusion direction
		Plane3d polyPlane = Util3D.simplePolygonPlane(Arrays.asList(vertPointsArray), false, 0.001);
		if(polyPlane == null){
			throw new FDSRecordFormatException("Extruded polygon GEOM: Issue with verts, check their definition");
		}
		IPolygon polyObj = PolyUtil.newPoly(vertPointsArray);
		// The extrusion runs along the plane normal, and a negative EXTRUDE turns it the other
		// way.
		Vector3d extrudeVec = polyPlane.getNormal();
		extrudeVec.scale(extrude.get(SI.METER));
		ExtrudedPoly extPoly = new ExtrudedPoly(polyObj, extrudeVec);
		return new Pair<IGeom, Surface[]>(extPoly, surfs);
	}

	/**
	 * &GEOM ID='UNSTRUCT', FACES=1,2,3,0, 1,2,4,0, 1,3,4,0, 2,3,4,0,
	 * VERTS=0,0,0, 1,0,0, 0.5,1,0, 0.5,0.5,1, SURF_ID='BOXES' /
	 * <p>
	 * This will create an unstructured solid from four triangles.
	 */
	private Pair<IGeom, Surface[]> parseUnstructuredSolid(FDSParseRecord rec) throws FDSRecordFormatException {
		IGeom geom;

		List<Integer> faces = rec.getList("FACES", true);
		List<Double> vertComps = rec.getList("VERTS", true);
		geom = EmptyGeom.INSTANCE;
		Surface[] surfs = new Surface[0];
		List<Surface> uniqueSurfs = new ArrayList<>();

		// Empty FACES or VERTS give an empty geometry with no surfaces and no warning.
		if (!faces.isEmpty() && !vertComps.isEmpty()) {
			// We have real data

			if (rec.contains("SURF_ID")) {
				uniqueSurfs = getUniqueSurfs(rec);
			} else if (rec.contains("SURF_IDS")) { // 3 string array

				FDSArray<String> surfIDs = rec.getArray("SURF_IDS", false);
				for (int i = 0; i < 3; i++) {
					uniqueSurfs.add(getSurfaceSafe(rec, surfIDs.get(i), Obstruction.getSurfaceFilter()));
				}

			} else if (rec.contains("SURF_ID6")) { // 6 string array

				FDSArray<String> surfIDs = rec.getArray("SURF_ID6", false);
				for (int i = 0; i < 6; i++) {
					uniqueSurfs.add(getSurfaceSafe(rec, surfIDs.get(i), Obstruction.getSurfaceFilter()));
				}

			}

			Point3d[] verts = new Point3d[vertComps.size() / 3];
			for (int m = 0; m < vertComps.size(); ) {
				int vix = m / 3;
				verts[vix] = new Point3d(vertComps.get(m++), vertComps.get(m++), vertComps.get(m++));
			}

			// each face is three 1-based vertex indices followed by a 1-based surface index (0 = default)
			int nfaces = faces.size() / 4;
			surfs = new Surface[nfaces];
			int soffset = 0;
			int[] indices = new int[nfaces * 3];
			int ioffset = 0;
			for (int m = 0; m < faces.size(); ) {
				indices[ioffset++] = faces.get(m++) - 1;
				indices[ioffset++] = faces.get(m++) - 1;
				indices[ioffset++] = faces.get(m++) - 1;
				int isurf = faces.get(m++);
				// Index 0 is the default surface, and any other value is 1-based into uniqueSurfs:
				// the SURF_ID list, 3 entries for SURF_IDS or 6 for SURF_ID6.
				surfs[soffset++] = isurf == 0 ? getDefaultMat() : uniqueSurfs.get(isurf - 1);
			}
			geom = new SolidGeom(new Mesh(verts, indices, (byte) 2));
		}
		return new Pair<>(geom, surfs);
	}


	// --- Identifiers
	private static boolean isBlock(FDSParseRecord rec) {
		return rec.contains("XB");
	}

	private static boolean isSphere(FDSParseRecord rec) {
		return rec.contains("SPHERE_ORIGIN");
	}

	private static boolean isCylinder(FDSParseRecord rec) {
		return rec.contains("CYLINDER_LENGTH");
	}

	private static boolean isExtrudedPoly(FDSParseRecord rec) {
		return rec.contains("EXTRUDE");
	}

}
