package eltabex;

/** The texts shown to the user; no translations ship, so each text is shown as written */
public final class Intl {

	private Intl() {
	}

	/**
	 * Returns the text unchanged; every shown text still passes through here.
	 */
	public static String intl(String s) {
		return s;
	}
}
