/*
 * Registers one Surface per SURF record under its first ID value, before any GEOM record that
 * names it is parsed. A repeated ID replaces the earlier surface, a predefined one such as INERT
 * included.
 */
package eltabex.io.fds.v6.parsers;

import java.util.Map;
import java.util.Set;

import eltabex.domain.boundcond.surf.Surface;
import eltabex.io.fds.FDSParseRecord;
import eltabex.io.fds.FDSRecordFormatException;

/** Reads the &SURF records, so that the objects can name their surfaces by ID */
public class SurfParser extends AFDSObjParser {

	public SurfParser(FDS6ParsingInfo parsingInfo) {
		super(parsingInfo);
	}

	@Override
	public void getRecordTypes(Set<String> types) {
		types.add("SURF");
	}

	@Override
	public void getUnsupportedFields(String type, Map<String, String> unsupportedFields) {
	}

	@Override
	protected boolean process(FDSParseRecord rec) throws FDSRecordFormatException {
		getParsingInfo().addSurface(new Surface(rec.<String>getList("ID", true).get(0)));
		return true;
	}
}
