package eltabex.io.fds.v6.parsers;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import eltabex.Intl;
import eltabex.io.fds.FDSParseRecord;
import eltabex.io.fds.FDSParseWarning;
import eltabex.io.fds.FDSRecordFormatException;

/** Imports an FDS 6 input file */
public final class FDS6Parser {

	/** A record, from its '&' to the first '/' outside quotes */
	private static final Pattern RECORD = Pattern.compile("&((?:'[^']*'|\"[^\"]*\"|[^'\"/])*)/");

	private FDS6Parser() {
	}

	/** The objects and warnings of the file's records */
	public static FDS6ParsingInfo parse(File fdsFile) throws IOException {
		FDS6ParsingInfo info = new FDS6ParsingInfo(fdsFile.getPath());
		String ignored = Intl.intl("Record ignored.");

		List<FDSParseRecord> records = new ArrayList<>();
		// The whole file is read at once. Text between records is never matched, so anything
		// outside an '&' ... '/' record is ignored.
		Matcher m = RECORD.matcher(Files.readString(fdsFile.toPath()));
		while (m.find()) {
			try {
				records.add(new FDSParseRecord(m.group(1)));
			} catch (FDSRecordFormatException e) {
				// A malformed record becomes a warning with no record attached, and matching goes
				// on with the next record.
				info.getWarnings().add(new FDSParseWarning(null, e.getMessage(), ignored));
			}
		}

		// FDS input is order-free: every SURF and MOVE is known before a GEOM names it,
		// and every MESH before a GEOM that takes its cell size
		records.sort(Comparator.comparing(rec -> !rec.getType().equals("MESH")));
		// The sort above is stable and false orders before true, so MESH records lead and every
		// other record keeps its file order. The parsers run in turn over all records: SURF, then
		// MOVE, then GEOM. The MoveParser instance is shared so GeomParser can look up the
		// transforms MOVE records defined.
		MoveParser move = new MoveParser(info);
		for (AFDSObjParser parser : new AFDSObjParser[]{new SurfParser(info), move, new GeomParser(info, move)}) {
			Set<String> types = new HashSet<>();
			parser.getRecordTypes(types);
			for (FDSParseRecord rec : records) {
				if (!types.contains(rec.getType())) {
					continue;
				}
				try {
					parser.process(rec);
				} catch (FDSRecordFormatException e) {
					// A record the parser rejects is skipped with this warning, and the remaining
					// records still go through.
					info.getWarnings().add(new FDSParseWarning(rec, e.getMessage(), ignored));
				}
			}
		}
		return info;
	}
}
