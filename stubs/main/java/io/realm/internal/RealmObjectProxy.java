/* Stand-in for Realm (io.realm; its natives are Android-only): only the members this SDK calls. */
package io.realm.internal;

/** Implemented by generated proxies in Realm; no class here implements it, so callers' checks for it answer false. */
public interface RealmObjectProxy {
    void realm$injectObjectContext();
}
