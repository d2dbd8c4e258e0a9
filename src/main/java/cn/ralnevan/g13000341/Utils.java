package cn.ralnevan.g13000341;

public class Utils {

	/**
	 * Drops the last dot suffix, the rule that SACButton applies to its drawable names: "se.click.ogg"
	 * becomes "se.click", and a name such as ".png" is kept whole.
	 */
	public static String stripExtensionFromFileName(String fileName) {
		if (fileName != null) {
			// split drops trailing empty parts, so "a." gives one part and is returned whole.
			String[] parts = fileName.split("\\.");
			if (parts.length > 1) {
				int len = parts[parts.length - 1].length() + 1;
				// ".png" splits into "" and "png", so len is 4, not below 4, and the name is kept.
				if (len < fileName.length()) {
					return fileName.substring(0, fileName.length() - len);
				}
			}
		}
		return fileName;
	}
}
