package eltabex.io.fds;

import java.util.List;

/** The values of an array field */
public class FDSArray<T> {

	private final List<T> d_values;

	public FDSArray(List<T> values) {
		d_values = values;
	}

	/**
	 * Index 0 is the first value; out of range throws as List.get does.
	 */
	public T get(int i) {
		return d_values.get(i);
	}

	public int getTotalLength() {
		return d_values.size();
	}
}
