package eltabex.io.fds;

/** A record that cannot be imported as written */
public class FDSRecordFormatException extends Exception {

	private static final long serialVersionUID = 1L;

	/** @param rec the record at fault; the import reports it beside the message */
	public FDSRecordFormatException(FDSParseRecord rec, String message) {
		this(message);
	}

	/**
	 * Used for text that fails before a record can be built.
	 */
	public FDSRecordFormatException(String message) {
		super(message);
	}
}
