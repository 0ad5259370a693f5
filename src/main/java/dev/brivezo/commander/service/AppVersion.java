package dev.brivezo.commander.service;

import com.google.inject.Inject;
import com.google.inject.name.Named;

import dev.brivezo.commander.common.Version;

import java.util.Optional;

/**
 * The running application's version, the {@code version} key of app.properties.
 */
public class AppVersion {

	@Inject
	@Named("version")
	private String version;

	/** The version text as configured, without surrounding white space. */
	public String trimmedVersion() {
		// Null becomes "", so displayVersion never returns null.
		return version == null ? "" : version.strip();
	}

	/** The parsed version; empty when the configured text is not a version. */
	public Optional<Version> parsedVersion() {
		// Parses the raw configured text, not the stripped one.
		return Version.parse(version);
	}

	/** The version for display: the parsed version, or the configured text when it does not parse. */
	public String displayVersion() {
		// Falls back to the stripped text when parsing fails.
		return parsedVersion().map(Version::toString).orElse(trimmedVersion());
	}
}
