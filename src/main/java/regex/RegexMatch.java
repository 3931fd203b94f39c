package regex;

/**
 * One match of a regular expression: where it starts and ends in the text, and what it matched.
 */
public class RegexMatch {

	private final int start;
	private final int end;
	private final String text;

	public RegexMatch(int start, int end, String text) {
		this.start = start;
		this.end = end;
		this.text = text;
	}

	public int getStart() {
		return start;
	}

	public int getEnd() {
		return end;
	}

	public String getText() {
		return text;
	}
}
