package eltabex.domain.geom;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.Predicate;

import eltabex.domain.boundcond.surf.Surface;

import melvotra.geometry.objs.node.IGeomNode;

/** A solid object of the model, its geometry and the surfaces on it */
public class Obstruction {

	/** Surfaces that FDS only allows on vents */
	private static final Set<String> VENT_ONLY_SURFS = Set.of("OPEN", "MIRROR", "PERIODIC");

	private final String d_name;
	private final IGeomNode d_geomNode;
	private final Surface[] d_surfs;
	private int d_options;

	/** The FDS fields of its record that the import does not handle, kept as read */
	private final Map<String, List<Object>> d_customFDSProps = new LinkedHashMap<>();

	public Obstruction(String name, IGeomNode geomNode, Surface[] surfs) {
		d_name = name;
		d_geomNode = geomNode;
		// Kept as passed; getSurfaces returns this same array.
		d_surfs = surfs;
	}

	/** The surfaces an obstruction may have */
	public static Predicate<Surface> getSurfaceFilter() {
		// Passes every surface whose ID is not vent-only; getSurfaceSafe swaps a refused one for
		// the default.
		return s -> !VENT_ONLY_SURFS.contains(s.getID());
	}

	/** Turns the option flags on or off */
	public void setOptions(int flags, boolean on) {
		// With options 0b0101, setOptions(0b0100, false) leaves 0b0001.
		d_options = on ? d_options | flags : d_options & ~flags;
	}

	public String getName() {
		return d_name;
	}

	public IGeomNode getGeomNode() {
		return d_geomNode;
	}

	public Surface[] getSurfaces() {
		return d_surfs;
	}

	public Map<String, List<Object>> getCustomFDSProps() {
		// The live map; parseCustomFDSProps adds to it.
		return d_customFDSProps;
	}
}
