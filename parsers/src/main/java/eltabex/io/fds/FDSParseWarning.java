package eltabex.io.fds;

/** A problem found in a record, and what the import did about it */
public class FDSParseWarning {

	private final FDSParseRecord d_rec;
	private final String d_problem;
	private final String d_action;

	/** @param rec the record, null for one that could not be read */
	public FDSParseWarning(FDSParseRecord rec, String problem, String action) {
		d_rec = rec;
		d_problem = problem;
		d_action = action;
	}

	@Override
	public String toString() {
		// A null record gives only the problem and the action.
		return (d_rec == null ? "" : d_rec + ": ") + d_problem + " " + d_action;
	}
}
