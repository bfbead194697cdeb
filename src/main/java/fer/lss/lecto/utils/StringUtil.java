package fer.lss.lecto.utils;

public class StringUtil {

	/**
	 * @return how many times token occurs in text, without overlaps
	 */
	public static int countOccurrences(String text, String token) {
		if (text == null || token == null || token.isEmpty())
			return 0;
		int count = 0;
		int index = text.indexOf(token);
		while (index != -1) {
			count++;
			// Resumes past the match: "aaaa" with "aa" counts 2.
			index = text.indexOf(token, index + token.length());
		}
		return count;
	}
}
