package dev.brivezo.commander.common;

import java.util.Optional;

import lombok.Value;

/**
 * Immutable semantic version, ordered by SemVer precedence.
 */
@Value
public class Version implements Comparable<Version> {

	int major;
	int minor;
	int patch;
	String preRelease;

	/**
	 * @param preRelease SemVer pre-release identifiers, empty when the version is a
	 *                   final release
	 */
	public Version(int major, int minor, int patch, String preRelease) {
		this.major = major;
		this.minor = minor;
		this.patch = patch;
		// Null becomes "", so toString and comparePreRelease never see null.
		this.preRelease = preRelease == null ? "" : preRelease.trim();
	}

	/**
	 * Parses a version string such as {@code 1.2.3}, {@code v1.2.3} or
	 * {@code 1.2.3-rc.1}: one to three numeric parts (missing ones are 0) with an
	 * optional SemVer pre-release suffix. A leading {@code v}/{@code V} and any
	 * build metadata are ignored. Returns empty for anything that does not parse.
	 */
	public static Optional<Version> parse(String value) {
		if (value == null) {
			return Optional.empty();
		}
		String text = value.trim();
		if (text.isEmpty()) {
			return Optional.empty();
		}

		// Only one leading v is stripped, so "vv1.0" fails to parse.
		if (text.charAt(0) == 'v' || text.charAt(0) == 'V') {
			text = text.substring(1);
		}
		// Ignore build metadata: 1.2.3+sha -> 1.2.3
		int plusIdx = text.indexOf('+');
		if (plusIdx >= 0) {
			text = text.substring(0, plusIdx);
		}
		String preRelease = "";
		// Only the first dash splits, so later dashes stay in the pre-release. For example,
		// "1.2.3-rc-1" gives preRelease "rc-1".
		int dashIdx = text.indexOf('-');
		if (dashIdx >= 0) {
			preRelease = text.substring(dashIdx + 1);
			text = text.substring(0, dashIdx);
		}
		// A limit of -1 keeps trailing empty strings, so "1.2." yields an empty part and is
		// rejected.
		String[] parts = text.split("\\.", -1);
		if (parts.length == 0 || parts.length > 3) {
			return Optional.empty();
		}
		int[] numbers = new int[3];
		for (int i = 0; i < parts.length; i++) {
			if (parts[i].isEmpty()) {
				return Optional.empty();
			}
			try {
				// A part above Integer.MAX_VALUE throws NumberFormatException, so the parse
				// returns empty.
				numbers[i] = Integer.parseInt(parts[i]);
			} catch (NumberFormatException e) {
				return Optional.empty();
			}
			if (numbers[i] < 0) {
				return Optional.empty();
			}
		}
		// Parts not given stay 0, so "1.2" becomes 1.2.0.
		return Optional.of(new Version(numbers[0], numbers[1], numbers[2], preRelease));
	}

	/**
	 * @return {@code true} if this release is strictly newer than {@code other}
	 */
	public boolean isNewerThan(Version other) {
		// A null other gives false.
		return other != null && compareVersions(other) > 0;
	}

	/**
	 * Renders the version with a leading {@code v}, for example {@code v1.2.3}.
	 */
	public String toTag() {
		return "v" + this;
	}

	/**
	 * v must not be null. A null v throws NullPointerException.
	 */
	public int compareVersions(Version v) {
		int cmp = Integer.compare(major, v.major);
		if (cmp != 0) {
			return cmp;
		}
		cmp = Integer.compare(minor, v.minor);
		if (cmp != 0) {
			return cmp;
		}
		cmp = Integer.compare(patch, v.patch);
		if (cmp != 0) {
			return cmp;
		}
		return comparePreRelease(preRelease, v.preRelease);
	}

	@Override
	public String toString() {
		String s = major + "." + minor + "." + patch;
		return preRelease.isEmpty() ? s : s + "-" + preRelease;
	}

	private static int comparePreRelease(String a, String b) {
		// A release with no pre-release outranks any pre-release of the same core.
		if (a.isEmpty() && b.isEmpty()) {
			return 0;
		}
		if (a.isEmpty()) {
			return 1;
		}
		if (b.isEmpty()) {
			return -1;
		}

		String[] aParts = a.split("\\.", -1);
		String[] bParts = b.split("\\.", -1);
		int min = Math.min(aParts.length, bParts.length);
		for (int i = 0; i < min; i++) {
			int cmp = compareIdentifiers(aParts[i], bParts[i]);
			if (cmp != 0) {
				return cmp;
			}
		}
		// More identifiers wins when all shared ones are equal.
		return Integer.compare(aParts.length, bParts.length);
	}

	private static int compareIdentifiers(String a, String b) {
		boolean aNum = isNumericIdentifier(a);
		boolean bNum = isNumericIdentifier(b);
		if (aNum && bNum) {
			// isNumericIdentifier rules out leading zeros, so a longer digit string is always
			// larger. This lets "10" > "9" hold without parsing, even beyond long range.
			if (a.length() != b.length()) {
				return Integer.compare(a.length(), b.length());
			}
			return a.compareTo(b);
		}
		// Numeric identifiers have lower precedence than alphanumeric ones.
		if (aNum != bNum) {
			return aNum ? -1 : 1;
		}
		// Alphanumeric identifiers compare by char code, so "RC" < "beta".
		return a.compareTo(b);
	}

	private static boolean isNumericIdentifier(String value) {
		// A digit string with a leading zero, such as "01", is not numeric. It compares as text.
		if (value.isEmpty() || (value.length() > 1 && value.charAt(0) == '0')) {
			return false;
		}
		for (int i = 0; i < value.length(); i++) {
			if (value.charAt(i) < '0' || value.charAt(i) > '9') {
				return false;
			}
		}
		return true;
	}

	@Override
	public int compareTo(Version o) {
		return compareVersions(o);
	}
}
