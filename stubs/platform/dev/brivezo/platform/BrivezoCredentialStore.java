/*
 * Stand-in for the Brivezo plugin API (dev.brivezo.platform), which is not published anywhere.
 * Written from the calls that Brivezo Commander makes; compiled into the program so that
 * plugins loaded at run time link against it.
 */
package dev.brivezo.platform;

import java.util.Optional;

/**
 * A plugin's secrets, kept in the operating system's keyring.
 */
public interface BrivezoCredentialStore {

    Optional<String> get(String key) throws BrivezoCredentialException;

    void set(String key, String secret) throws BrivezoCredentialException;

    void delete(String key) throws BrivezoCredentialException;
}
