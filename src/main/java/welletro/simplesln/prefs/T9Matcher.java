/*
 * Finds where a digit key sequence matches a word typed on a phone keypad, returning the index of
 * the first and last matched characters, or -1 for any that are not found.
 */
package welletro.simplesln.prefs;

import welletro.simplesln.com.welletro.AppSearchView;

public class T9Matcher {
	
	public static int[] matchPositions(String key, String predictive) {
		int[] matchedPositions = { -1, -1 };
		int keyLength = key.length();

		int i = 0;// predictive
		int j = 0;// key

		String predictiveLowerCase = predictive.toLowerCase();
		// Characters that map to no key clear the match in progress; mapped characters that don't
		// match are skipped; the loop stops once every key digit matches.
		while ((i < predictiveLowerCase.length()) && (j < keyLength)) {
			if ((AppSearchView.keypadMap.containsKey(predictiveLowerCase.charAt(i)))) {
				if (AppSearchView.keypadMap.get(predictiveLowerCase.charAt(i)) == key.charAt(j)) {
					// first keymatch
					if(j == 0)
						matchedPositions[0] = i;

					j++;
				}
			} else { // reset
				j = 0;
				matchedPositions[0] = -1;
			}

			// last keymatch
			if (j == keyLength)
				matchedPositions[1] = i;
			i++;
		}
		return matchedPositions;
	}
}
