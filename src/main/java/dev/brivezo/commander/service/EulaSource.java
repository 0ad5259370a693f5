package dev.brivezo.commander.service;

import com.google.inject.Inject;

import dev.brivezo.platform.BrivezoSettings;

import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.Objects;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import lombok.extern.slf4j.Slf4j;

/**
 * Reads the license agreement shipped as {@value #RESOURCE} and keeps which version of it the
 * user accepted, in setting {@code eula.acceptedVersion} (so {@code --clean} forgets it).
 * The text states its version on a {@code Version: ...} line near the top.
 */
@Slf4j
public class EulaSource {

    private static final String RESOURCE = "/dev/brivezo/commander/eula.txt";
    /**
     * Multiline and case-insensitive, and the line must hold only the keyword and one token; e.g.
     * "  version: 2.1 " gives "2.1".
     */
    private static final Pattern VERSION_LINE = Pattern.compile("(?im)^\\s*Version:\\s*(\\S+)\\s*$");

    @Inject
    private BrivezoSettings settings;

    /** The shipped agreement, or null when it cannot be read. */
    public Eula currentEula() {
        try (InputStream in = EulaSource.class.getResourceAsStream(RESOURCE)) {
            if (in == null) {
                log.error("The license agreement is missing: {}", RESOURCE);
                return null;
            }
            String text = new String(in.readAllBytes(), StandardCharsets.UTF_8);
            Matcher version = VERSION_LINE.matcher(text);
            // find() takes the first such line, so a later Version line in the body is ignored.
            return new Eula(version.find() ? version.group(1) : null, text);
        } catch (IOException e) {
            log.error("Could not read the license agreement: {}", e.getMessage());
            return null;
        }
    }

    /** Whether this agreement still has to be accepted: true unless exactly its version was (always when it is missing). */
    public boolean requiresAcceptance(Eula eula) {
        // Compared as strings, with a null version read as "", so a versionless agreement counts
        // as accepted once any versionless one was.
        return eula == null || !Objects.equals(settings.get("eula", "acceptedVersion"), versionOf(eula));
    }

    public void recordAcceptance(Eula eula) {
        // The agreement must not be null, since versionOf reads it. A versionless one stores "",
        // which still ends the first run.
        settings.set("eula", "acceptedVersion", versionOf(eula));
        log.info("License agreement {} accepted", versionOf(eula));
    }

    /** True until an agreement has ever been accepted in this home directory. */
    public boolean isFirstRun() {
        return settings.get("eula", "acceptedVersion") == null;
    }

    private static String versionOf(Eula eula) {
        return eula.getVersion() == null ? "" : eula.getVersion();
    }
}
