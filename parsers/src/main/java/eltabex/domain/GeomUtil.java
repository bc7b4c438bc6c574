package eltabex.domain;

import eltabex.domain.boundcond.surf.Surface;

public final class GeomUtil {

	private GeomUtil() {
	}

	/** Whether all the surfaces are the same one */
	public static boolean isUniform(Surface[] surfs) {
		// Compares references, not IDs; an empty array counts as uniform.
		for (Surface s : surfs) {
			if (s != surfs[0]) {
				return false;
			}
		}
		return true;
	}

	/** The surfaces, collapsed to one entry when they are all the same */
	public static Surface[] optimize(Surface[] surfs) {
		// Three references to one surface become a one-element array; arrays of length 0 or 1 come
		// back as given.
		return surfs.length > 1 && isUniform(surfs) ? new Surface[]{surfs[0]} : surfs;
	}
}
