/*
 * Holds values received for a request, in one of two modes fixed at construction. Accumulating
 * lists keep data as comma-joined serialized text and re-parse all of it into values after each
 * append, so last follows the newest element. Non-accumulating lists only hold last and ignore
 * appends.
 */
package pex.protocol;

import java.util.ArrayList;

import pex.core.Encoder;

public class ValueList {
	public ValueList(Object obj) {
		this(obj, false);
	}

	/**
	 * When flag is false only last is kept, while data and values stay null.
	 */
	public ValueList(Object obj, boolean flag) {
		accumulating = flag;
		if (flag) {
			data = Encoder.serialize(obj);
			values = obj;
		}
		last = obj;
	}

	public ValueList(String s, boolean flag) {
		accumulating = flag;
		if (flag) {
			if (s.length() > 0)
			{
				// One trailing comma is dropped, so "1,2," becomes "1,2" and is parsed as "[1,2]".
				// An empty string returns early and leaves last, data and values null.
				if (s.endsWith(","))
					s = s.substring(0, s.length() - 1);
				data = s;
				values = Encoder.parse("[" + data + "]");
			} else {
				return;
			}
		}
		// In non-accumulating mode the raw string becomes last, trailing comma and all, even when
		// it is empty.
		last = s;
	}

	public void append(Object obj) {
		if (accumulating) {
			if (obj == null) {
				return;
			} else {
				// Each append re-parses the whole text, so the cost grows with the list's length.
				data = (new StringBuilder()).append(data).append(",")
						.append(Encoder.serialize(obj)).toString();
				values = Encoder.parse("[" + data + "]");
				last = obj;
				return;
			}
		}
		else return;
	}

	public void appendString(String s) {
		if (accumulating) {
			// An empty string is ignored, and last keeps its earlier value.
			if (s.length() > 0)
			{
				if (s.endsWith(","))
					s = s.substring(0, s.length() - 1);
				data = (new StringBuilder()).append(data).append(",")
						.append(s).toString();
				values = Encoder.parse("[" + data + "]");
				// last is the final element, as s may hold several.
				ArrayList all = (ArrayList) values;
				last = all.get(all.size() - 1);
			} else {
				return;
			}
		}
		else return;
	}

	public Object getLast() {
		return last;
	}

	public boolean isAccumulating() {
		return accumulating;
	}

	public String toString() {
		return (new StringBuilder()).append("Now:").append(last)
				.append(", All:").append(values).toString();
	}

	private boolean accumulating;
	private Object last;
	private String data;
	private Object values;
}
