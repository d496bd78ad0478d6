package com.zaltaria.tiksync;

import com.zaltaria.util.StreamTable;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.Reader;
import java.io.StringWriter;
import java.io.Writer;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * SyncRecord - a labelled map of string keys to values that are strings or lists of SyncRecords.
 *
 * The text form of a record is one line: the quoted label, then the entries in braces, e.g.
 * <code>"mod.acct"{"id"="1234";"subs"=[""{"a"="b";}];}</code> followed by a newline. Strings are
 * quoted with backslash escapes, so any string round-trips and a record never spans lines.
 * Records are simply concatenated in a file; blank lines between them are skipped.
 */
public class SyncRecord {
	private String label = "";
	private final Map<String, Object> values = new LinkedHashMap<String, Object>();

	public SyncRecord() {
	}

	/** A record holding the string values of the given table. */
	public static SyncRecord createFrom(StreamTable table) {
		SyncRecord rec = new SyncRecord();
		for (String key : table.getKeyArray()) {
			String value = table.getStr(key, null);
			if (value != null)
				rec.put(key, value);
		}
		return rec;
	}

	public void setLabel(String label) { this.label = label == null ? "" : label; }
	public String getLabel() { return label; }

	public void clear() { values.clear(); }
	public int size() { return values.size(); }
	public Set<String> keySet() { return values.keySet(); }
	public boolean containsKey(String key) { return values.containsKey(key); }
	public void remove(String key) { values.remove(key); }

	/** The string value of the key, or null where there is none. */
	public String get(String key) {
		Object value = values.get(key);
		return value instanceof String ? (String)value : null;
	}

	public String getString(String key, String defaultValue) {
		String value = get(key);
		return value == null ? defaultValue : value;
	}

	public String getStr(String key, String defaultValue) {
		return getString(key, defaultValue);
	}

	public long getLong(String key, long defaultValue) {
		String value = get(key);
		if (value == null)
			return defaultValue;
		try {
			return Long.parseLong(value.trim());
		} catch (NumberFormatException e) {
			return defaultValue;
		}
	}

	public boolean getBoolean(String key, boolean defaultValue) {
		String value = get(key);
		if (value == null)
			return defaultValue;
		value = value.trim().toLowerCase();
		if (value.equals("y") || value.equals("true") || value.equals("1"))
			return true;
		if (value.equals("n") || value.equals("false") || value.equals("0"))
			return false;
		return defaultValue;
	}

	/** The list stored under the key; an empty list where there is none. */
	@SuppressWarnings("unchecked")
	public List<SyncRecord> getSublist(String key) {
		Object value = values.get(key);
		return value instanceof List ? (List<SyncRecord>)value : new ArrayList<SyncRecord>();
	}

	/** A null value removes the key. */
	public void put(String key, String value) {
		if (value == null)
			values.remove(key);
		else
			values.put(key, value);
	}

	public void put(String key, long value) {
		values.put(key, String.valueOf(value));
	}

	public void put(String key, List<SyncRecord> sublist) {
		if (sublist == null)
			values.remove(key);
		else
			values.put(key, sublist);
	}

	public void writeSet(Writer out) throws IOException {
		StringBuilder sb = new StringBuilder();
		appendTo(sb);
		sb.append('\n');
		out.write(sb.toString());
	}

	public String writeToString() {
		StringWriter out = new StringWriter();
		try {
			writeSet(out);
		} catch (IOException e) {
			// a StringWriter doesn't throw
		}
		return out.toString();
	}

	public byte[] writeToBytes() throws Exception {
		return writeToString().getBytes(StandardCharsets.UTF_8);
	}

	@Override
	public String toString() {
		StringBuilder sb = new StringBuilder();
		appendTo(sb);
		return sb.toString();
	}

	/** One "key = value" line an entry, sublists indented below their key. */
	public String toMultilineHumanReadableString() {
		StringBuilder sb = new StringBuilder();
		appendReadable(sb, "");
		return sb.toString();
	}

	private void appendReadable(StringBuilder sb, String indent) {
		sb.append(indent).append(label).append(":\n");
		for (Map.Entry<String, Object> entry : values.entrySet()) {
			if (entry.getValue() instanceof String) {
				sb.append(indent).append("  ").append(entry.getKey()).append(" = ").append(entry.getValue()).append('\n');
			} else {
				sb.append(indent).append("  ").append(entry.getKey()).append(" =\n");
				for (SyncRecord sub : getSublist(entry.getKey()))
					sub.appendReadable(sb, indent + "    ");
			}
		}
	}

	private void appendTo(StringBuilder sb) {
		appendQuoted(sb, label);
		sb.append('{');
		for (Map.Entry<String, Object> entry : values.entrySet()) {
			appendQuoted(sb, entry.getKey());
			sb.append('=');
			if (entry.getValue() instanceof String) {
				appendQuoted(sb, (String)entry.getValue());
			} else {
				sb.append('[');
				boolean first = true;
				for (SyncRecord sub : getSublist(entry.getKey())) {
					if (!first)
						sb.append(',');
					first = false;
					sub.appendTo(sb);
				}
				sb.append(']');
			}
			sb.append(';');
		}
		sb.append('}');
	}

	private static void appendQuoted(StringBuilder sb, String str) {
		sb.append('"');
		for (int i = 0; i < str.length(); i++) {
			char c = str.charAt(i);
			switch (c) {
			case '"': sb.append("\\\""); break;
			case '\\': sb.append("\\\\"); break;
			case '\n': sb.append("\\n"); break;
			case '\r': sb.append("\\r"); break;
			case '\t': sb.append("\\t"); break;
			default:
				if (c < 0x20)
					sb.append(String.format("\\u%04x", (int)c));
				else
					sb.append(c);
			}
		}
		sb.append('"');
	}

	/**
	 * Reads the next record from the stream, replacing this record's contents. Exactly one line is
	 * read, so the next call reads the next record.
	 * @return false at the end of the stream
	 */
	public boolean readSet(InputStream in) throws Exception {
		ByteArrayOutputStream line = new ByteArrayOutputStream();
		while (true) {
			int b = in.read();
			if (b < 0 || b == '\n') {
				String text = new String(line.toByteArray(), StandardCharsets.UTF_8);
				if (!text.trim().isEmpty()) {
					parse(text);
					return true;
				}
				if (b < 0)
					return false;
				line.reset();
			} else {
				line.write(b);
			}
		}
	}

	/** Reads the next record from the reader, replacing this record's contents. */
	public boolean readSet(Reader in) throws Exception {
		StringBuilder line = new StringBuilder();
		while (true) {
			int c = in.read();
			if (c < 0 || c == '\n') {
				if (!line.toString().trim().isEmpty()) {
					parse(line.toString());
					return true;
				}
				if (c < 0)
					return false;
				line.setLength(0);
			} else {
				line.append((char)c);
			}
		}
	}

	private void parse(String text) throws IOException {
		Parser parser = new Parser(text);
		values.clear();
		parser.readRecordInto(this);
		parser.skipSpace();
		if (parser.pos < text.length())
			throw parser.error("unexpected text after record");
	}

	private static class Parser {
		final String text;
		int pos = 0;

		Parser(String text) {
			this.text = text;
		}

		IOException error(String message) {
			return new IOException("invalid record (" + message + " at " + pos + "): " + text);
		}

		void skipSpace() {
			while (pos < text.length() && Character.isWhitespace(text.charAt(pos)))
				pos++;
		}

		void expect(char c) throws IOException {
			skipSpace();
			if (pos >= text.length() || text.charAt(pos) != c)
				throw error("expected '" + c + "'");
			pos++;
		}

		boolean peek(char c) {
			skipSpace();
			return pos < text.length() && text.charAt(pos) == c;
		}

		void readRecordInto(SyncRecord rec) throws IOException {
			rec.label = readString();
			expect('{');
			while (!peek('}')) {
				String key = readString();
				expect('=');
				if (peek('[')) {
					pos++;
					List<SyncRecord> sublist = new ArrayList<SyncRecord>();
					while (!peek(']')) {
						if (!sublist.isEmpty())
							expect(',');
						SyncRecord sub = new SyncRecord();
						readRecordInto(sub);
						sublist.add(sub);
					}
					pos++;
					rec.values.put(key, sublist);
				} else {
					rec.values.put(key, readString());
				}
				expect(';');
			}
			pos++;
		}

		String readString() throws IOException {
			expect('"');
			StringBuilder sb = new StringBuilder();
			while (pos < text.length()) {
				char c = text.charAt(pos++);
				if (c == '"')
					return sb.toString();
				if (c != '\\') {
					sb.append(c);
					continue;
				}
				if (pos >= text.length())
					break;
				char e = text.charAt(pos++);
				switch (e) {
				case 'n': sb.append('\n'); break;
				case 'r': sb.append('\r'); break;
				case 't': sb.append('\t'); break;
				case 'u':
					if (pos + 4 > text.length())
						throw error("bad escape");
					sb.append((char)Integer.parseInt(text.substring(pos, pos + 4), 16));
					pos += 4;
					break;
				default: sb.append(e);
				}
			}
			throw error("unterminated string");
		}
	}
}
