package melvotra.geometry.objs.elem;

/** The elements a geometry node shows */
public enum Elements {
	/**
	 * This is the only value.
	 */
	NONE
}
