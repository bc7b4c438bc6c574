package eltabex.io.fds;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.jscience.physics.units.SI;

import eltabex.Intl;

import melvotra.units.UnitDouble;

/** One namelist record of an FDS input file, &TYPE NAME=value, ... / */
public class FDSParseRecord {

	/** The fields that FDS defines INTEGER; other numbers are Doubles */
	private static final Set<String> INTEGER_FIELDS = Set.of("FACES", "POLY", "N_LEVELS", "N_LAT", "N_LONG",
		"CYLINDER_NSEG_THETA", "CYLINDER_NSEG_AXIS", "IJK");

	/** A quoted string, or a word and the '=' that makes it a field name */
	private static final Pattern TOKEN = Pattern.compile("'([^']*)'|\"([^\"]*)\"|([^\\s,='\"]+)(\\s*=)?");

	private final String d_text;
	private final String d_type;
	private final Map<String, List<Object>> d_fields = new LinkedHashMap<>();
	private final Set<String> d_read = new HashSet<>();

	/** @param text the record between its '&' and its '/' */
	public FDSParseRecord(String text) throws FDSRecordFormatException {
		d_text = text;
		// Splits at the first whitespace: "OBST ID='A'" gives "OBST" and "ID='A'"; a record with
		// no fields is matched against an empty string.
		String[] typeAndFields = text.trim().split("\\s+", 2);
		// Upper-cased, so "obst" and "OBST" are one type.
		d_type = typeAndFields[0].toUpperCase();
		List<Object> values = null;
		String field = null;
		Matcher m = TOKEN.matcher(typeAndFields.length > 1 ? typeAndFields[1] : "");
		while (m.find()) {
			if (m.group(4) != null) {
				// Names are upper-cased; a field written twice keeps only its later values.
				field = m.group(3).toUpperCase();
				values = new ArrayList<>();
				d_fields.put(field, values);
			} else if (values == null) {
				throw new FDSRecordFormatException(String.format(Intl.intl("A value, %s, comes before any field name in &%s/."), m.group(), text));
			} else if (m.group(3) == null) {
				// Quoted text stays a String without its quotes, even when it looks like a number.
				values.add(m.group(1) != null ? m.group(1) : m.group(2));
			} else {
				// Bare words are parsed by the field they follow.
				values.add(parseNumber(field, m.group(3)));
			}
		}
	}

	private static Object parseNumber(String field, String word) {
		try {
			if (INTEGER_FIELDS.contains(field)) {
				// IJK=10 gives Integer 10, while another field's 10 gives Double 10.0; a word that
				// does not parse as the field's type stays a String.
				return Integer.valueOf(word);
			}
			return Double.valueOf(word);
		} catch (NumberFormatException e) {
			return word; // a logical such as .TRUE., kept as written
		}
	}

	public String getType() {
		return d_type;
	}

	public boolean contains(String name) {
		return d_fields.containsKey(name);
	}

	/** The values of the field, which counts as read from now on; null when it is missing */
	private List<Object> read(String name) {
		// Marked read even when missing, so it never appears in getUnreadFields.
		d_read.add(name);
		return d_fields.get(name);
	}

	public String getString(String name) {
		List<Object> values = read(name);
		// First value only; a field written with no value has an empty list and get(0) throws.
		return values == null ? null : values.get(0).toString();
	}

	public Integer getInteger(String name) {
		List<Object> values = read(name);
		// A field outside INTEGER_FIELDS holds Doubles, and the cast throws ClassCastException.
		return values == null ? null : (Integer) values.get(0);
	}

	/** A length, which FDS gives in metres */
	public UnitDouble getUnitDouble(String name) {
		List<Object> values = read(name);
		// Taken as metres whatever the number's type.
		return values == null ? null : new UnitDouble(((Number) values.get(0)).doubleValue(), SI.METER);
	}

	@SuppressWarnings("unchecked")
	public <T> List<T> getList(String name, boolean required) throws FDSRecordFormatException {
		List<Object> values = read(name);
		if (values == null && required) {
			// Missing and required throws; missing and optional returns null.
			throw new FDSRecordFormatException(this, String.format(Intl.intl("%s is missing in a %s record."), name, d_type));
		}
		// Unchecked: the elements stay whatever was parsed, String, Integer or Double, whatever T
		// is.
		return (List<T>) values;
	}

	public <T> FDSArray<T> getArray(String name, boolean required) throws FDSRecordFormatException {
		List<T> values = getList(name, required);
		return values == null ? null : new FDSArray<>(values);
	}

	/** The fields that no one has read, with their values */
	public Map<String, List<Object>> getUnreadFields() {
		// A copy in written order, so removing the read names leaves the record's fields
		// untouched.
		Map<String, List<Object>> unread = new LinkedHashMap<>(d_fields);
		unread.keySet().removeAll(d_read);
		return unread;
	}

	@Override
	public String toString() {
		return "&" + d_text.trim() + " /";
	}
}
