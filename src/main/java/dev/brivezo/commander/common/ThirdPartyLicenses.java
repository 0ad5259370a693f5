package dev.brivezo.commander.common;

import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import lombok.Value;
import lombok.extern.slf4j.Slf4j;

/**
 * Parses the bundled third-party licence list and resolves SPDX licence urls.
 *
 * <p>
 * Each licensed dependency is one line of the form {@code (LICENCES) Name
 * (group:artifact:version - Project url)}.
 *
 * <p>
 * <strong>Invariant:</strong> only static/stateless methods; no instances.
 */
@Slf4j
public final class ThirdPartyLicenses {

	/**
	 * The leading slash makes Class.getResourceAsStream resolve from the classpath root instead of
	 * from this class's package.
	 */
	private static final String RESOURCE = "/dev/brivezo/commander/third-party-licenses.txt";

	/**
	 * One licensed dependency, parsed from a single report line. All fields are
	 * trimmed; {@code projectUrl} is empty when the report line carries none.
	 */
	@Value
	public static class Entry {

		List<String> licences;
		String name;
		String coordinates;
		String projectUrl;
	}

	/**
	 * Matches one licence-list line:
	 * {@code (LICENCES) Name (group:artifact:version - Project url)}.
	 */
	private static final Pattern ENTRY_PATTERN = Pattern
			.compile("^\\s*((?:\\([^)]+\\)\\s*)+)(.*?)\\s*\\(([^:]+:[^:]+:[^\\s)]+)\\s*-\\s*([^)]*)\\)\\s*$");
	/**
	 * Pulls each parenthesised licence out of the prefix captured as group 1 of ENTRY_PATTERN. For
	 * example, "(Apache-2.0) (MIT) " gives ["Apache-2.0", "MIT"].
	 */
	private static final Pattern LICENCE_PATTERN = Pattern.compile("\\(([^)]+)\\)");

	/**
	 * SPDX licence id to a link to its full text.
	 */
	private static final Map<String, String> LICENCE_URLS = Map.ofEntries(
			Map.entry("Apache-2.0", "https://www.apache.org/licenses/LICENSE-2.0"),
			Map.entry("BSD-2-Clause", "https://opensource.org/license/bsd-2-clause"),
			Map.entry("BSD-3-Clause", "https://opensource.org/license/bsd-3-clause"),
			Map.entry("MIT", "https://opensource.org/license/mit"),
			Map.entry("Public Domain", "https://creativecommons.org/publicdomain/mark/1.0/"),
			Map.entry("EPL-1.0", "https://www.eclipse.org/legal/epl-v10.html"),
			Map.entry("EPL-2.0", "https://www.eclipse.org/legal/epl-2.0/"),
			Map.entry("GPL-2.0-with-classpath-exception", "https://www.gnu.org/software/classpath/license.html"),
			Map.entry("LGPL-2.1", "https://www.gnu.org/licenses/old-licenses/lgpl-2.1.html"),
			Map.entry("LGPL-2.1-or-later", "https://www.gnu.org/licenses/old-licenses/lgpl-2.1.html"),
			Map.entry("LGPL-3.0", "https://www.gnu.org/licenses/lgpl-3.0.html"));

	private ThirdPartyLicenses() {
	}

	/**
	 * The bundled dependency list: parsed entries in file order, or an empty list
	 * when it is missing or unreadable.
	 */
	public static List<Entry> loadLicenseEntries() {
		return parseLicenceEntries(readLicenceList());
	}

	/**
	 * Resolves a url for every licence that appears in the given entries.
	 * Unresolvable licences map to {@code null}.
	 *
	 * @return licence id to url, in encounter order
	 */
	public static Map<String, String> collectLicenceUrls(List<Entry> entries) {
		Map<String, String> result = new LinkedHashMap<>();
		for (Entry entry : entries) {
			for (String licence : entry.getLicences()) {
				// putIfAbsent keeps the first-seen order, so a licence shared by many entries
				// appears once. The url is the same on every lookup, so keeping the first one
				// loses nothing.
				result.putIfAbsent(licence, licenceUrl(licence));
			}
		}
		return result;
	}

	/** A link to the licence text, or {@code null} when none is known. */
	public static String licenceUrl(String licence) {
		// The lookup is exact and case-sensitive, so "mit" resolves to null. A null licence throws
		// NullPointerException, because Map.ofEntries maps reject null keys.
		return LICENCE_URLS.get(licence);
	}

	/**
	 * Parses the licence-list report into entries, in file order. Blank and
	 * unindented lines are skipped; lines that do not match the entry format are
	 * dropped.
	 *
	 * @param content the report text, or {@code null}
	 * @return the parsed entries, never {@code null}
	 */
	static List<Entry> parseLicenceEntries(String content) {
		List<Entry> entries = new ArrayList<>();
		if (content == null) {
			return entries;
		}
		// \R matches any line break, including CRLF, so reports with Windows line endings split
		// the same way.
		for (String line : content.split("\\R")) {
			// Only lines indented with a space count as entries. Unindented header lines and
			// tab-indented lines are skipped.
			if (line.isBlank() || !line.startsWith(" ")) {
				continue;
			}
			// matches() must cover the whole line, so trailing text after the closing parenthesis
			// rejects the entry.
			Matcher matcher = ENTRY_PATTERN.matcher(line);
			if (!matcher.matches()) {
				log.debug("Unparsed third-party line: {}", line);
				continue;
			}
			entries.add(new Entry(extractLicences(matcher.group(1)), matcher.group(2).trim(),
					matcher.group(3).trim(), matcher.group(4).trim()));
		}
		return entries;
	}

	private static List<String> extractLicences(String prefix) {
		List<String> result = new ArrayList<>();
		Matcher matcher = LICENCE_PATTERN.matcher(prefix);
		while (matcher.find()) {
			result.add(matcher.group(1).trim());
		}
		return result;
	}

	/** Reads the bundled licence list, or {@code null} when it is missing or unreadable. */
	static String readLicenceList() {
		try (InputStream in = ThirdPartyLicenses.class.getResourceAsStream(RESOURCE)) {
			if (in == null) {
				log.warn("Third-party licence list is missing: {}", RESOURCE);
				return null;
			}
			// The report is decoded as UTF-8, whatever the platform's default charset is.
			return new String(in.readAllBytes(), StandardCharsets.UTF_8);
		} catch (IOException e) {
			log.warn("Could not read the third-party licence list: {}", e.toString());
			return null;
		}
	}
}
