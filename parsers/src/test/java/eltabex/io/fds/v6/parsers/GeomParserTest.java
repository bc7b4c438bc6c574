/*
 * Checks how FDS6Parser turns GEOM records into obstructions: each test writes FDS text to a
 * temporary .fds file, parses it, looks objects up by name and inspects their vertices, triangle
 * indices, surface IDs, transforms, custom properties and warnings. The cases cover boxes,
 * spheres, cylinders, extruded polygons, explicit and binary meshes, MOVE records, surface lookups
 * and bad records skipped with a warning.
 */
package eltabex.io.fds.v6.parsers;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

import javax.vecmath.Point3d;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import eltabex.domain.geom.Obstruction;

import melvotra.geometry.objs.SolidGeom;
import melvotra.geometry.objs.node.IGeomNode;

public class GeomParserTest {

	/**
	 * JUnit gives each test a fresh folder and deletes it afterwards, so each test can create
	 * test.fds once.
	 */
	@Rule
	public TemporaryFolder d_tmp = new TemporaryFolder();

	/** Imports the text as an .fds file */
	private FDS6ParsingInfo importFDS(String fds) throws IOException {
		File file = d_tmp.newFile("test.fds");
		Files.writeString(file.toPath(), fds);
		return FDS6Parser.parse(file);
	}

	private static Obstruction get(FDS6ParsingInfo info, String name) {
		// Returns the first object with the name; orElseThrow fails the test with
		// NoSuchElementException when the parser dropped the record.
		return info.getObjects().stream().filter(o -> o.getName().equals(name)).findFirst().orElseThrow();
	}

	private static List<String> surfIDs(Obstruction obst) {
		return Arrays.stream(obst.getSurfaces()).map(s -> s.getID()).toList();
	}

	private static int[] triangles(Obstruction obst) {
		// The cast holds only for geometry built as a SolidGeom; any other IGeom would throw
		// ClassCastException here.
		return ((SolidGeom) obst.getGeomNode().getGeom()).getMesh().getTriangleIndices();
	}

	private static String warnings(FDS6ParsingInfo info) {
		return info.getWarnings().toString();
	}

	@Test
	public void blockSurfaces() throws IOException {
		FDS6ParsingInfo info = importFDS("&SURF ID='TOP' /\n&SURF ID='SIDE' /\n&SURF ID='BOTTOM' /\n"
			+ "&GEOM ID='B1', XB=0,1,0,2,0,3, SURF_IDS='TOP','SIDE','BOTTOM' /\n"
			+ "&GEOM ID='B2', XB=0,1,0,1,0,1 /\n");
		// Six faces from three IDs: the four sides share the second ID, then come the bottom
		// (third ID) and the top (first ID).
		assertEquals(List.of("SIDE", "SIDE", "SIDE", "SIDE", "BOTTOM", "TOP"), surfIDs(get(info, "B1")));
		assertEquals(8, get(info, "B1").getGeomNode().getGeom().getVertices().length);
		assertEquals(List.of("INERT"), surfIDs(get(info, "B2")));
		assertEquals("[]", warnings(info));
	}

	@Test
	public void spheres() throws IOException {
		FDS6ParsingInfo info = importFDS("&GEOM ID='ICO', SPHERE_ORIGIN=1,2,3, SPHERE_RADIUS=0.5, N_LEVELS=1 /\n"
			+ "&GEOM ID='LATLONG', SPHERE_ORIGIN=0,0,0, SPHERE_RADIUS=2, N_LAT=5, N_LONG=8 /\n");
		Obstruction ico = get(info, "ICO");
		Point3d[] verts = ico.getGeomNode().getGeom().getVertices();
		assertEquals(72, verts.length);
		assertEquals(80 * 3, triangles(ico).length);
		for (Point3d p : verts) {
			// Every vertex must lie on the sphere of radius 0.5 about SPHERE_ORIGIN (1,2,3), to
			// within 1e-9.
			assertEquals(0.5, p.distance(new Point3d(1, 2, 3)), 1e-9);
		}
		assertEquals(List.of("INERT"), surfIDs(ico));

		Obstruction latLong = get(info, "LATLONG");
		// the poles and 3 rings of 8; 8 triangles a cap and 16 a band
		assertEquals(2 + 3 * 8, latLong.getGeomNode().getGeom().getVertices().length);
		assertEquals((8 + 2 * 16 + 8) * 3, triangles(latLong).length);
		assertTrue(Arrays.stream(triangles(latLong)).allMatch(i -> i >= 0 && i < 26));
	}

	@Test
	public void sphereLevelsFromLastMesh() throws IOException {
		// 2 pi 0.5 / (5 dx) is 6.3 cells for dx = 0.1 (2 levels), 3.1 for dx = 0.2 (1 level)
		// the MESH records may follow the GEOM records
		FDS6ParsingInfo info = importFDS("&GEOM ID='S', SPHERE_ORIGIN=0,0,0, SPHERE_RADIUS=0.5, N_LEVELS=-1 /\n"
			+ "&GEOM ID='NO_LAT', SPHERE_ORIGIN=0,0,0, SPHERE_RADIUS=0.5, N_LAT=0, N_LONG=8 /\n"
			+ "&MESH XB=0,1,0,1,0,1, IJK=10,10,10 /\n"
			+ "&MESH XB=0,2,0,1,0,1, IJK=10,5,5 /\n");
		// The last MESH sets the cell size: its x width of 2 over 10 cells gives dx 0.2, so one
		// level and 80 triangles rather than the first mesh's two levels.
		assertEquals(80 * 3, triangles(get(info, "S")).length);
		// no N_LEVELS and a latitude count under 1: the icosahedron, its levels from the mesh
		assertEquals(80 * 3, triangles(get(info, "NO_LAT")).length);
	}

	@Test
	public void cylinderSurfacePerTriangle() throws IOException {
		FDS6ParsingInfo info = importFDS("&SURF ID='A' /\n&SURF ID='B' /\n&SURF ID='C' /\n"
			+ "&GEOM ID='CYL', CYLINDER_ORIGIN=0,0,0, CYLINDER_AXIS=0,0,1, CYLINDER_LENGTH=2, CYLINDER_RADIUS=0.5, SURF_IDS='A','B','C' /\n");
		Obstruction cyl = get(info, "CYL");
		// 8 triangles at each end, 16 around the side
		assertEquals(32 * 3, triangles(cyl).length);
		// At indices 0, 8 and 24 the IDs run third, second, first, with 8 triangles of the third
		// ID and 16 of the second.
		List<String> ids = surfIDs(cyl);
		assertEquals(32, ids.size());
		assertEquals(List.of("C", "B", "A"), List.of(ids.get(0), ids.get(8), ids.get(24)));
		assertEquals(8, ids.stream().filter("C"::equals).count());
		assertEquals(16, ids.stream().filter("B"::equals).count());
		// Origin 0,0,0 with length 2 along z puts the end circles at z = -1 and z = 1, so every
		// vertex must sit on one of them.
		for (Point3d p : cyl.getGeomNode().getGeom().getVertices()) {
			assertEquals(1, Math.abs(p.z), 1e-9);
		}
	}

	@Test
	public void extrudedPolygon() throws IOException {
		// POLY names 4 of the 5 VERTS; the extrusion follows the POLY points' order
		FDS6ParsingInfo info = importFDS("&GEOM ID='EP', POLY=1,2,3,4, VERTS=0,0,0, 1,0,0, 1,1,0, 0,1,0, 0.5,0.5,5, EXTRUDE=2 /\n"
			+ "&GEOM ID='DOWN', POLY=1,4,3,2, VERTS=0,0,0, 1,0,0, 1,1,0, 0,1,0, EXTRUDE=2 /\n"
			+ "&GEOM ID='ZERO', POLY=1,2,3, VERTS=0,0,0, 1,0,0, 1,1,0, EXTRUDE=0 /\n"
			+ "&GEOM ID='REPEAT', POLY=1,2,3,1, VERTS=0,0,0, 1,0,0, 1,1,0, 0,1,0, EXTRUDE=1 /\n"
			+ "&GEOM ID='BENT', POLY=1,2,3,4, VERTS=0,0,0, 1,0,0, 1,1,0, 0,1,1, EXTRUDE=1 /\n");
		Point3d[] verts = get(info, "EP").getGeomNode().getGeom().getVertices();
		// Only the four POLY points are used, each doubled by the extrusion; the fifth VERTS point
		// is left out.
		assertEquals(8, verts.length);
		// verts[6] is the third POLY point (1,1,0) moved by EXTRUDE 2 along +z, the normal of the
		// counter-clockwise order 1,2,3,4.
		assertEquals(new Point3d(1, 1, 2), verts[6]);
		// Reversing the order to 1,4,3,2 flips the normal, so the same vertex lands at z = -2.
		assertEquals(-2, get(info, "DOWN").getGeomNode().getGeom().getVertices()[6].z, 1e-9);
		// ZERO, REPEAT and BENT are dropped, leaving EP and DOWN, and each must leave its own
		// warning.
		assertEquals(2, info.getObjects().size());
		String warnings = warnings(info);
		assertTrue(warnings, warnings.contains("ID='ZERO'") && warnings.contains("EXTRUDE field not defined or zero"));
		assertTrue(warnings, warnings.contains("Repeated vertex 1"));
		assertTrue(warnings, warnings.contains("not all verticies are on the same plane"));
	}

	@Test
	public void unstructuredSolid() throws IOException {
		FDS6ParsingInfo info = importFDS("&SURF ID='A' /\n&SURF ID='B' /\n"
			+ "&GEOM ID='TET', FACES=1,2,3,0, 1,2,4,1, 1,3,4,2, 2,3,4,1,\n"
			+ "      VERTS=0,0,0, 1,0,0, 0.5,1,0, 0.5,0.5,1, SURF_ID='A','B' /\n");
		Obstruction tet = get(info, "TET");
		assertEquals(4, tet.getGeomNode().getGeom().getVertices().length);
		// FACES takes four numbers a triangle: three 1-based vertex indices, expected back
		// 0-based, then a surface index.
		assertArrayEquals(new int[]{0, 1, 2, 0, 1, 3, 0, 2, 3, 1, 2, 3}, triangles(tet));
		// A surface index of 0 gives INERT; 1 and 2 pick the first and second SURF_ID values.
		assertEquals(List.of("INERT", "A", "B", "A"), surfIDs(tet));
	}

	@Test
	public void binaryFile() throws IOException {
		int[] faces = {1, 2, 3, 1, 2, 4, 1, 3, 4, 2, 3, 4};
		int[] surfs = {1, 1, 0, 1};
		// 220 bytes: the first two records whole (12 and 24 bytes), then payloads of 96, 48 and 16
		// bytes, each with 8 framing bytes.
		ByteBuffer b = ByteBuffer.allocate(4 * 3 + 4 * 6 + 8 + 96 + 8 + 48 + 8 + 16).order(ByteOrder.LITTLE_ENDIAN);
		// Fortran unformatted records: each is framed by its length in bytes
		b.putInt(4).putInt(1).putInt(4);
		b.putInt(16).putInt(4).putInt(4).putInt(1).putInt(0).putInt(16);
		b.putInt(96);
		for (double d : new double[]{0, 0, 0, 1, 0, 0, 0, 1, 0, 0, 0, 1}) {
			b.putDouble(d);
		}
		b.putInt(96).putInt(48);
		Arrays.stream(faces).forEach(b::putInt);
		b.putInt(48).putInt(16);
		// Surface indices work as in the text form: 0 gives INERT, 1 the SURF_ID.
		Arrays.stream(surfs).forEach(b::putInt);
		b.putInt(16);
		// Written beside test.fds in the temporary root, so the relative BINARY_FILE name must
		// resolve against the .fds file's folder.
		Files.write(d_tmp.getRoot().toPath().resolve("tet.bingeom"), b.array());

		FDS6ParsingInfo info = importFDS("&SURF ID='A' /\n&GEOM ID='BIN', BINARY_FILE='tet.bingeom', SURF_ID='A' /\n");
		Obstruction bin = get(info, "BIN");
		assertEquals(new Point3d(0, 0, 1), bin.getGeomNode().getGeom().getVertices()[3]);
		assertArrayEquals(Arrays.stream(faces).map(i -> i - 1).toArray(), triangles(bin));
		assertEquals(List.of("A", "A", "INERT", "A"), surfIDs(bin));
	}

	@Test
	public void moveID() throws IOException {
		// 90 degrees about the z axis through (1,0,0), then 10 along x
		FDS6ParsingInfo info = importFDS("&GEOM ID='MOVED', XB=1,2,0,1,0,1, MOVE_ID='M' /\n"
			+ "&GEOM ID='LOST', XB=1,2,0,1,0,1, MOVE_ID='NONE' /\n"
			+ "&MOVE ID='M', ROTATION_ANGLE=90, X0=1, DX=10 /\n");
		IGeomNode moved = get(info, "MOVED").getGeomNode();
		// Vertex 2 of the box is (2,1,0), as the unmoved LOST box shows; relative to (1,0,0) it is
		// (1,1,0), turning 90 degrees gives (-1,1,0), so (0,1,0), then DX 10 gives (10,1,0).
		Point3d p = moved.getTransform().transform(moved.getGeom().getVertices()[2]);
		assertTrue(p.toString(), p.epsilonEquals(new Point3d(10, 1, 0), 1e-9));

		IGeomNode lost = get(info, "LOST").getGeomNode();
		// An unknown MOVE_ID leaves the geometry unmoved and only warns.
		assertEquals(new Point3d(2, 1, 0), lost.getTransform().transform(lost.getGeom().getVertices()[2]));
		assertTrue(warnings(info), warnings(info).contains("The MOVE record, NONE, does not exist."));
	}

	@Test
	public void surfIDs() throws IOException {
		FDS6ParsingInfo info = importFDS("&SURF ID='WALL' /\n"
			+ "&GEOM ID='DEFINED', XB=0,1,0,1,0,1, SURF_ID='WALL' /\n"
			+ "&GEOM ID='UNDEFINED', XB=0,1,0,1,0,1, SURF_ID='GLASS' /\n"
			+ "&GEOM ID='VENT_ONLY', XB=0,1,0,1,0,1, SURF_ID='OPEN' /\n");
		assertEquals(List.of("WALL"), surfIDs(get(info, "DEFINED")));
		// Both an undefined SURF and OPEN fall back to INERT, with one warning each.
		assertEquals(List.of("INERT"), surfIDs(get(info, "UNDEFINED")));
		assertEquals(List.of("INERT"), surfIDs(get(info, "VENT_ONLY")));
		assertEquals(2, info.getWarnings().size());
		assertTrue(warnings(info), warnings(info).contains("GLASS") && warnings(info).contains("OPEN"));
	}

	@Test
	public void unreadFieldsKept() throws IOException {
		// a '/' inside quotes does not end the record
		FDS6ParsingInfo info = importFDS("&GEOM ID='a/b', XB=0,1,0,1,0,1, COLOR='RED', RGB=255,0,0 /\n");
		Map<String, List<Object>> props = get(info, "a/b").getCustomFDSProps();
		// Fields the parser does not read stay as custom properties: text as String, numbers as
		// Double, so 255 becomes 255.0.
		assertEquals(Map.of("COLOR", List.of("RED"), "RGB", List.of(255.0, 0.0, 0.0)), props);
	}

	@Test
	public void badRecordsWarnAndImportGoesOn() throws IOException {
		FDS6ParsingInfo info = importFDS("&GEOM ID='S', SPHERE_ORIGIN=0,0,0, N_LEVELS=1 /\n"
			+ "&GEOM ID='SHORT', XB=0,1,0,1,0 /\n"
			+ "&GEOM 'NONAME' /\n"
			+ "&GEOM ID='AFTER', XB=0,1,0,1,0,1 /\n");
		// Only AFTER survives: the sphere without a radius, the XB with five values and the record
		// without ID= are each dropped with one warning.
		assertEquals(List.of("AFTER"), info.getObjects().stream().map(Obstruction::getName).toList());
		assertEquals(3, info.getWarnings().size());
		String warnings = warnings(info);
		assertTrue(warnings, warnings.contains("SPHERE_RADIUS is missing"));
		assertTrue(warnings, warnings.contains("XB of a GEOM record needs 6 values"));
		assertTrue(warnings, warnings.contains("NONAME"));
	}
}
