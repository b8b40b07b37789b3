/* Stand-in for Realm (io.realm; its natives are Android-only): only the members this SDK calls. */
package io.realm;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Predicate;
import java.util.function.UnaryOperator;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

/**
 * Conditions on the rows of one class, all of which must hold. A field name may be a dotted path
 * through links, lists and backlinks ("products.filters.key"); a condition on a path holds when
 * any value reached along it matches, each condition on its own, so two conditions on one list
 * may be met by different elements. Groups only bracket conditions: with AND the only joiner,
 * they leave the meaning as it is. distinct and sort apply to the matches in the order called.
 */
public class RealmQuery<E extends RealmObject> {
    private final ObjectStore store;
    private final Class<E> clazz;
    private final List<Predicate<Object>> conditions = new ArrayList<>();
    private final List<UnaryOperator<List<E>>> orderings = new ArrayList<>();

    RealmQuery(ObjectStore store, Class<E> clazz) {
        this.store = store;
        this.clazz = clazz;
    }

    private RealmQuery<E> any(String fieldName, Predicate<Object> test) {
        final String[] path = fieldName.split("\\.");
        // Realm checks the field path when the condition is added. Here a bad name throws only
        // when a row is tested, so an empty table never reports it.
        conditions.add(row -> ObjectStore.values(row, path).stream().anyMatch(test));
        return this;
    }

    public RealmQuery<E> equalTo(String fieldName, String value) {
        return any(fieldName, v -> ObjectStore.compare(v, value) == 0);
    }

    public RealmQuery<E> equalTo(String fieldName, Boolean value) {
        return any(fieldName, v -> ObjectStore.compare(v, value) == 0);
    }

    public RealmQuery<E> equalTo(String fieldName, Integer value) {
        return any(fieldName, v -> ObjectStore.compare(v, value) == 0);
    }

    public RealmQuery<E> notEqualTo(String fieldName, String value) {
        return any(fieldName, v -> ObjectStore.compare(v, value) != 0);
    }

    /** Holds when the field equals one of the values; an empty array matches nothing. */
    public RealmQuery<E> in(String fieldName, String[] values) {
        return any(fieldName, v -> Arrays.stream(values).anyMatch(value -> ObjectStore.compare(v, value) == 0));
    }

    /** The whole string must match, ignoring case; '*' stands for any run of characters and '?' for one. */
    public RealmQuery<E> like(String fieldName, String value, Case casing) {
        final StringBuilder regex = new StringBuilder();
        for (char c : value.toCharArray()) {
            regex.append(c == '*' ? ".*" : c == '?' ? "." : Pattern.quote(String.valueOf(c)));
        }
        // The casing argument is ignored and matching is always case-insensitive, whereas Realm
        // matches case-sensitively for Case.SENSITIVE.
        final Pattern pattern = Pattern.compile(regex.toString(), Pattern.DOTALL | Pattern.CASE_INSENSITIVE | Pattern.UNICODE_CASE);
        return any(fieldName, v -> v instanceof String && pattern.matcher((String) v).matches());
    }

    /** Both ends included. */
    public RealmQuery<E> between(String fieldName, float from, float to) {
        return any(fieldName, v -> v instanceof Number
                && ((Number) v).doubleValue() >= from && ((Number) v).doubleValue() <= to);
    }

    public RealmQuery<E> beginGroup() {
        return this;
    }

    public RealmQuery<E> endGroup() {
        return this;
    }

    public RealmQuery<E> and() {
        return this;
    }

    /** Keeps the first row of each combination of the fields' values. */
    public RealmQuery<E> distinct(String firstFieldName, String... remainingFieldNames) {
        final List<String[]> paths = new ArrayList<>();
        paths.add(firstFieldName.split("\\."));
        for (String name : remainingFieldNames) {
            paths.add(name.split("\\."));
        }
        orderings.add(rows -> {
            final Map<List<List<Object>>, E> firsts = new LinkedHashMap<>();
            for (E row : rows) {
                firsts.putIfAbsent(paths.stream().map(p -> ObjectStore.values(row, p)).collect(Collectors.toList()), row);
            }
            return new ArrayList<>(firsts.values());
        });
        return this;
    }

    /** By the first field, ties by the next; null comes first ascending. The sort is stable. */
    public RealmQuery<E> sort(String[] fieldNames, Sort[] sortOrders) {
        Comparator<E> order = (a, b) -> 0;
        for (int i = 0; i < fieldNames.length; i++) {
            final String[] path = fieldNames[i].split("\\.");
            final Comparator<E> byField = (a, b) -> ObjectStore.compare(first(a, path), first(b, path));
            order = order.thenComparing(sortOrders[i] == Sort.DESCENDING ? byField.reversed() : byField);
        }
        final Comparator<E> finalOrder = order;
        orderings.add(rows -> {
            final List<E> sorted = new ArrayList<>(rows);
            sorted.sort(finalOrder);
            return sorted;
        });
        return this;
    }

    private static Object first(Object row, String[] path) {
        final List<Object> values = ObjectStore.values(row, path);
        return values.isEmpty() ? null : values.get(0);
    }

    public RealmResults<E> findAll() {
        List<E> rows;
        synchronized (store) {
            rows = store.rows(clazz).stream()
                    .filter(row -> conditions.stream().allMatch(c -> c.test(row)))
                    .map(clazz::cast)
                    .collect(Collectors.toList());
        }
        for (UnaryOperator<List<E>> ordering : orderings) {
            rows = ordering.apply(rows);
        }
        return new RealmResults<>(rows);
    }

    /** The first match, or null. */
    public E findFirst() {
        final RealmResults<E> results = findAll();
        return results.isEmpty() ? null : results.get(0);
    }
}
