/* Stand-in for Realm (io.realm; its natives are Android-only): only the members this SDK calls. */
package io.realm;

import java.util.AbstractList;
import java.util.List;

/** The rows a query or a backlink answers with, as a read-only snapshot. */
public class RealmResults<E> extends AbstractList<E> {
    private final List<E> rows;

    RealmResults(List<E> rows) {
        this.rows = rows;
    }

    @Override
    public E get(int index) {
        return rows.get(index);
    }

    @Override
    public int size() {
        return rows.size();
    }

    public E first() {
        if (rows.isEmpty()) {
            throw new IndexOutOfBoundsException("No results were found.");
        }
        return rows.get(0);
    }

    /** A snapshot already, so it is frozen as it stands and can be read from any thread. */
    public RealmResults<E> freeze() {
        // Returns itself; Realm returns a new frozen copy.
        return this;
    }
}
