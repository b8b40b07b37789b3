/* Stand-in for Realm (io.realm; its natives are Android-only): only the members this SDK calls. */
package io.realm;

import java.util.ArrayList;
import java.util.Arrays;

/** A list field of a model: values, or links to rows of the element class. */
public class RealmList<E> extends ArrayList<E> {
    /**
     * Realm's extends AbstractList instead.
     */
    public RealmList() {
    }

    @SafeVarargs
    public RealmList(E... objects) {
        super(Arrays.asList(objects));
    }
}
