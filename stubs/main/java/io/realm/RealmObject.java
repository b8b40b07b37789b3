/* Stand-in for Realm (io.realm; its natives are Android-only): only the members this SDK calls. */
package io.realm;

/** The base of the model classes; the store reads and writes their fields by reflection. */
public abstract class RealmObject {
}
