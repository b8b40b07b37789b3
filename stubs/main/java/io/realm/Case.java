/* Stand-in for Realm (io.realm; its natives are Android-only): only the members this SDK calls. */
package io.realm;

/**
 * Realm also defines SENSITIVE.
 */
public enum Case {
    INSENSITIVE
}
