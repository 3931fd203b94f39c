package app.util;

import java.util.ArrayList;
import java.util.List;

/**
 * Splits text at any of the delimiter characters; empty tokens are dropped. A part between quote
 * characters keeps its delimiters, with or without the quotes themselves.
 */
public class Tokenizer {

	private List<String> tokens = new ArrayList<String>();

	public Tokenizer(String text, String delimiters) {
		this(text, delimiters, '\0', false);
	}

	public Tokenizer(String text, String delimiters, char quote, boolean keepQuotes) {
		StringBuilder current = new StringBuilder();
		boolean quoted = false;
		for (int i = 0; i < text.length(); i++) {
			char ch = text.charAt(i);
			if (quote != '\0' && ch == quote) {
				quoted = !quoted;
				if (keepQuotes)
					current.append(ch);
			} else if (!quoted && delimiters.indexOf(ch) >= 0) {
				add(current);
			} else {
				current.append(ch);
			}
		}
		add(current);
	}

	private void add(StringBuilder current) {
		if (current.length() > 0)
			tokens.add(current.toString());
		current.setLength(0);
	}

	public int countTokens() {
		return tokens.size();
	}

	/**
	 * @return the token at index, "" past the end
	 */
	public String getToken(int index) {
		return index < tokens.size() ? tokens.get(index) : "";
	}

	public String[] getTokens() {
		return tokens.toArray(new String[0]);
	}
}
