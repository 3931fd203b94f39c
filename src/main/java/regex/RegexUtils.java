package regex;

import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class RegexUtils {

	/**
	 * Adds every match of regex in text to results, in order.
	 * @return the number of matches
	 */
	public static int findAll(String text, String regex, List<RegexMatch> results) {
		Matcher matcher = Pattern.compile(regex).matcher(text);
		int count = 0;
		while (matcher.find()) {
			results.add(new RegexMatch(matcher.start(), matcher.end(), matcher.group()));
			count++;
		}
		return count;
	}
}
