package eltabex.io.fds.v6.parsers;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import eltabex.domain.boundcond.surf.Surface;
import eltabex.domain.geom.Obstruction;
import eltabex.io.fds.FDSParseWarning;

/** The state of one import: its file, the surfaces by ID, and the objects and warnings collected */
public class FDS6ParsingInfo {

	/** The default surface */
	public static final String INERT = "INERT";

	private final String d_parsingFile;
	/**
	 * Insertion-ordered. Adding a surface whose ID is already present replaces the earlier one.
	 */
	private final Map<String, Surface> d_surfaces = new LinkedHashMap<>();
	private final List<Obstruction> d_objects = new ArrayList<>();
	private final List<FDSParseWarning> d_warnings = new ArrayList<>();

	public FDS6ParsingInfo(String parsingFile) {
		d_parsingFile = parsingFile;
		// predefined by FDS
		for (String id : new String[]{INERT, "OPEN", "MIRROR", "PERIODIC"}) {
			// These are added before any SURF record is parsed, so a SURF with one of these IDs
			// replaces the predefined entry.
			addSurface(new Surface(id));
		}
	}

	/** The path of the .fds file being imported */
	public String getParsingFile() {
		return d_parsingFile;
	}

	public void addSurface(Surface surf) {
		d_surfaces.put(surf.getID(), surf);
	}

	/** The surface with that ID, null when there is none */
	public Surface getSurface(String id) {
		return d_surfaces.get(id);
	}

	/**
	 * The live lists are returned, and parsers add to them directly.
	 */
	public List<Obstruction> getObjects() {
		return d_objects;
	}

	public List<FDSParseWarning> getWarnings() {
		return d_warnings;
	}
}
