package eltabex.domain.boundcond.surf;

/** A boundary condition, an FDS SURF, by its ID */
public class Surface {

	private final String d_id;

	/**
	 * No equals is defined, so surfaces compare by reference.
	 */
	public Surface(String id) {
		d_id = id;
	}

	public String getID() {
		return d_id;
	}
}
