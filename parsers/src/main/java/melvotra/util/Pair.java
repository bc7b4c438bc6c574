package melvotra.util;

/** Two values kept together */
public class Pair<A, B> {

	/**
	 * The values are held as given, not copied.
	 */
	public final A v1;
	public final B v2;

	public Pair(A v1, B v2) {
		this.v1 = v1;
		this.v2 = v2;
	}
}
