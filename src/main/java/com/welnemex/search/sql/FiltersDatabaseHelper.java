package com.welnemex.search.sql;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.util.Log;

import com.welnemex.Configuration;
import com.welnemex.search.SearchFilter;

import java.io.File;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;

/**
 * Reads the filters database that comes with the product download. It holds one table, one row
 * per filter attribute of a product:
 *
 * <pre>
 * CREATE TABLE filters (product TEXT, k TEXT, v TEXT, vt TEXT, inspiration INTEGER)
 * </pre>
 *
 * product is the product's uuid, k and v the filter's key and raw value, vt the translated value
 * and inspiration 1 for the inspirations, else 0.
 */
public final class FiltersDatabaseHelper {

    private FiltersDatabaseHelper() {
    }

    /**
     * Where the download puts the filters database of the configured package.
     */
    public static File getDatabaseFile(Configuration configuration) {
        // The download must write to this same path: <packageId>_filters.db in the app's files
        // directory.
        return new File(configuration.getApplicationContext().getFilesDir(), configuration.getPackageId() + "_filters.db");
    }

    /**
     * The filter keys and translated values of the products (or inspirations) that match every
     * given filter, a product matching a filter when it has the filter's key with one of its
     * values. Empty when the database is missing or nothing matches.
     */
    public static Map<String, Collection<String>> selectFilters(Configuration configuration, boolean inspiration, Collection<SearchFilter> searchFilters) {
        final Map<String, Collection<String>> filtersMap = new HashMap<>();
        final File file = getDatabaseFile(configuration);
        if (!file.exists()) {
            return filtersMap;
        }

        final StringBuilder sql = new StringBuilder("SELECT DISTINCT k, vt FROM filters WHERE inspiration = ?");
        final List<String> args = new ArrayList<>();
        // Bound as text. Because the column is INTEGER, SQLite converts "1" and "0" to numbers
        // before comparing.
        args.add(inspiration ? "1" : "0");
        // null filters means no restriction beyond the inspiration flag.
        if (searchFilters != null) {
            for (SearchFilter filter : searchFilters) {
                final String[] values = filter.toValuesArray();
                // Each filter adds one subquery, so filters combine with AND while the values
                // within one filter combine with OR. For example, color {red, blue} and size {L}
                // keep only products that have red or blue and also L.
                sql.append(" AND product IN (SELECT product FROM filters WHERE k = ? AND v IN (");
                args.add(filter.getKey());
                // Values are bound as parameters, never spliced into the SQL. A filter with no
                // values gives "v IN ()", which SQLite accepts and which matches nothing.
                for (int i = 0; i < values.length; i++) {
                    sql.append(i == 0 ? "?" : ", ?");
                    args.add(values[i]);
                }
                sql.append("))");
            }
        }

        // Opened read-only. Both the database and the cursor are closed when the block ends.
        try (SQLiteDatabase db = SQLiteDatabase.openDatabase(file.getPath(), null, SQLiteDatabase.OPEN_READONLY);
             Cursor cursor = db.rawQuery(sql.toString(), args.toArray(new String[0]))) {
            while (cursor.moveToNext()) {
                final String key = cursor.getString(0);
                Collection<String> values = filtersMap.get(key);
                if (values == null) {
                    values = new HashSet<>();
                    filtersMap.put(key, values);
                }
                // Collects the translated vt, not the raw v that the filters match on.
                values.add(cursor.getString(1));
            }
        } catch (SQLiteException e) {
            Log.e("Variable-SDK", "select filters error", e);
            // A failed query returns an empty map rather than partial results.
            filtersMap.clear();
        }
        return filtersMap;
    }
}
