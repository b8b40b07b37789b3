/* Stand-in for Realm (io.realm; its natives are Android-only): the object store behind a configuration's file. */
package io.realm;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonNull;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.gson.JsonPrimitive;
import com.google.gson.TypeAdapter;
import com.google.gson.stream.JsonReader;
import com.google.gson.stream.JsonWriter;

import io.realm.annotations.Ignore;
import io.realm.annotations.LinkingObjects;
import io.realm.annotations.PrimaryKey;
import io.realm.annotations.RealmField;

import java.io.File;
import java.io.IOException;
import java.io.Reader;
import java.io.Writer;
import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.lang.reflect.ParameterizedType;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Collections;
import java.util.HashMap;
import java.util.IdentityHashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * The rows of one file, by model class, held in memory and written back after each transaction.
 * The file is JSON: {"<class name>": [{"<column>": value, ...}, ...], ...}, where a link holds the
 * linked row's index in its class's array and a list of links an array of indexes. A file that
 * changes on disk (a download put a new one in place) is read again when next opened.
 */
final class ObjectStore {
    private static final Map<String, ObjectStore> STORES = new HashMap<>();
    private static final Map<Class<?>, List<Field>> FIELDS = new ConcurrentHashMap<>();
    private static final Gson GSON = new GsonBuilder()
            .serializeNulls()
            .disableHtmlEscaping()
            .serializeSpecialFloatingPointValues()
            .registerTypeAdapter(byte[].class, new TypeAdapter<byte[]>() {
                @Override
                public void write(JsonWriter out, byte[] value) throws IOException {
                    out.value(Base64.getEncoder().encodeToString(value));
                }

                @Override
                public byte[] read(JsonReader in) throws IOException {
                    return Base64.getDecoder().decode(in.nextString());
                }
            })
            .create();

    private final File file;
    private final Map<Class<?>, Table> tables = new LinkedHashMap<>();
    private long loadedModified = -1;
    private long loadedLength = -1;

    private ObjectStore(File file) {
        this.file = file;
    }

    static ObjectStore open(File file) {
        final ObjectStore store;
        synchronized (STORES) {
            store = STORES.computeIfAbsent(file.getAbsolutePath(), path -> new ObjectStore(file));
        }
        synchronized (store) {
            if (file.lastModified() != store.loadedModified || file.length() != store.loadedLength) {
                store.load();
            }
        }
        return store;
    }

    /** The rows of one model class, kept in insertion order, with an index on the primary key. */
    private static final class Table {
        final List<Object> rows = new ArrayList<>();
        final Set<Object> managed = Collections.newSetFromMap(new IdentityHashMap<>());
        /**
         * Keys enter this index only when add runs, so a primary key later changed on a stored row
         * leaves that row filed under its old key. Realm itself throws when a managed object's
         * primary key is changed, and this stub has no such check.
         */
        final Map<Object, Object> byKey = new HashMap<>();
        final Field primaryKey;

        Table(Class<?> clazz) {
            primaryKey = fields(clazz).stream().filter(f -> f.isAnnotationPresent(PrimaryKey.class)).findFirst().orElse(null);
        }

        void add(Object row) {
            rows.add(row);
            managed.add(row);
            if (primaryKey != null) {
                byKey.put(get(primaryKey, row), row);
            }
        }
    }

    private Table table(Class<?> clazz) {
        return tables.computeIfAbsent(clazz, Table::new);
    }

    List<Object> rows(Class<?> clazz) {
        final Table table = tables.get(clazz);
        return table == null ? Collections.emptyList() : table.rows;
    }

    /**
     * Realm cancels only the failed transaction. Here a throw reloads the whole file, which also
     * drops rows put outside any transaction since the last save.
     */
    synchronized void transact(Runnable body) {
        try {
            body.run();
        } catch (RuntimeException | Error e) {
            load();
            throw e;
        }
        link();
        save();
    }

    /** Stores obj (see Realm.insertOrUpdate) and answers with its stored row. */
    Object put(Object obj, Map<Object, Object> done) {
        // No open transaction is required here, unlike Realm, which throws IllegalStateException
        // for insertOrUpdate outside a write transaction. Rows put this way reach the file only
        // when a later transact saves.
        if (obj == null) {
            return null;
        }
        Object row = done.get(obj);
        if (row != null) {
            return row;
        }
        final Table table = table(obj.getClass());
        if (table.managed.contains(obj)) {
            row = obj;
        } else if (table.primaryKey != null) {
            row = table.byKey.get(get(table.primaryKey, obj));
        }
        final boolean isNew = row == null;
        if (isNew) {
            row = newInstance(obj.getClass());
        }
        done.put(obj, row);
        for (Field f : fields(obj.getClass())) {
            if (isPersisted(f)) {
                set(f, row, convert(get(f, obj), link -> put(link, done)));
            }
        }
        if (isNew) {
            table.add(row);
        }
        return row;
    }

    /** A detached copy of obj and of the objects its links and lists hold; backlinks stay unset. */
    @SuppressWarnings("unchecked")
    static <E> E copy(E obj, Map<Object, Object> done) {
        if (obj == null) {
            return null;
        }
        Object copy = done.get(obj);
        if (copy == null) {
            copy = newInstance(obj.getClass());
            done.put(obj, copy);
            for (Field f : fields(obj.getClass())) {
                if (isPersisted(f)) {
                    set(f, copy, convert(get(f, obj), link -> copy(link, done)));
                }
            }
        }
        return (E) copy;
    }

    private interface Linker {
        Object apply(Object link);
    }

    private static Object convert(Object value, Linker linker) {
        if (value instanceof RealmObject) {
            return linker.apply(value);
        }
        if (value instanceof RealmList) {
            final RealmList<Object> list = new RealmList<>();
            for (Object element : (List<?>) value) {
                list.add(element instanceof RealmObject ? linker.apply(element) : element);
            }
            return list;
        }
        return value instanceof byte[] ? ((byte[]) value).clone() : value;
    }

    /** The values reached from row along the field path, through links, lists and backlinks. */
    static List<Object> values(Object row, String[] path) {
        final List<Object> out = new ArrayList<>();
        collect(row, path, 0, out);
        return out;
    }

    private static void collect(Object value, String[] path, int depth, List<Object> out) {
        if (value instanceof List) {
            for (Object element : (List<?>) value) {
                collect(element, path, depth, out);
            }
        } else if (depth == path.length) {
            out.add(value);
        } else if (value != null) {
            collect(get(field(value.getClass(), path[depth]), value), path, depth + 1, out);
        }
    }

    /** Numbers by value, other values of one class by their own order; null first. */
    @SuppressWarnings({"unchecked", "rawtypes"})
    static int compare(Object a, Object b) {
        if (a == null || b == null) {
            return a == b ? 0 : a == null ? -1 : 1;
        }
        if (a instanceof Number && b instanceof Number) {
            final boolean integral = !(a instanceof Float || a instanceof Double || b instanceof Float || b instanceof Double);
            return integral ? Long.compare(((Number) a).longValue(), ((Number) b).longValue())
                    : Double.compare(((Number) a).doubleValue(), ((Number) b).doubleValue());
        }
        if (a.getClass() != b.getClass()) {
            return a.getClass().getName().compareTo(b.getClass().getName());
        }
        return ((Comparable) a).compareTo(b);
    }

    /** Sets each @LinkingObjects field to the rows whose named field links to the object. */
    private void link() {
        // Backlinks are plain RealmResults rebuilt only here, after each transaction and each
        // load, unlike Realm's linking objects, which update live. A row put outside a transaction
        // has none until the next transaction ends.
        for (Class<?> clazz : new ArrayList<>(tables.keySet())) {
            for (Field f : fields(clazz)) {
                final LinkingObjects backlink = f.getAnnotation(LinkingObjects.class);
                if (backlink == null) {
                    continue;
                }
                final Class<?> source = elementType(f);
                final Field linkField = field(source, backlink.value());
                final Map<Object, List<Object>> linkers = new IdentityHashMap<>();
                for (Object row : rows(source)) {
                    for (Object target : values(row, new String[]{linkField.getName()})) {
                        linkers.computeIfAbsent(target, t -> new ArrayList<>()).add(row);
                    }
                }
                for (Object row : rows(clazz)) {
                    set(f, row, new RealmResults<>(linkers.getOrDefault(row, Collections.emptyList())));
                }
            }
        }
    }

    private void load() {
        tables.clear();
        loadedModified = file.lastModified();
        loadedLength = file.length();
        if (!file.exists()) {
            return;
        }
        final JsonObject root;
        try (Reader reader = Files.newBufferedReader(file.toPath(), StandardCharsets.UTF_8)) {
            root = JsonParser.parseReader(reader).getAsJsonObject();
        } catch (IOException | RuntimeException e) {
            throw new IllegalStateException("Cannot read the store " + file, e);
        }
        // every row is created first, so links can point to rows of any class
        final Map<Class<?>, List<Object>> rows = new LinkedHashMap<>();
        for (Map.Entry<String, JsonElement> table : root.entrySet()) {
            final Class<?> clazz;
            try {
                clazz = Class.forName(table.getKey(), true, ObjectStore.class.getClassLoader());
            } catch (ClassNotFoundException e) {
                throw new IllegalStateException("Unknown model class in " + file, e);
            }
            final List<Object> instances = new ArrayList<>();
            for (int i = 0; i < table.getValue().getAsJsonArray().size(); i++) {
                instances.add(newInstance(clazz));
            }
            rows.put(clazz, instances);
        }
        for (Map.Entry<Class<?>, List<Object>> table : rows.entrySet()) {
            final JsonArray stored = root.getAsJsonArray(table.getKey().getName());
            for (int i = 0; i < stored.size(); i++) {
                final JsonObject columns = stored.get(i).getAsJsonObject();
                for (Field f : fields(table.getKey())) {
                    if (isPersisted(f) && columns.has(column(f))) {
                        set(f, table.getValue().get(i), fromJson(f, columns.get(column(f)), rows));
                    }
                }
            }
            final Table t = table(table.getKey());
            table.getValue().forEach(t::add);
        }
        link();
    }

    private static Object fromJson(Field f, JsonElement value, Map<Class<?>, List<Object>> rows) {
        if (value.isJsonNull()) {
            return null;
        }
        if (RealmObject.class.isAssignableFrom(f.getType())) {
            return rows.get(f.getType()).get(value.getAsInt());
        }
        if (RealmList.class.isAssignableFrom(f.getType()) && RealmObject.class.isAssignableFrom(elementType(f))) {
            final List<Object> targets = rows.get(elementType(f));
            final RealmList<Object> list = new RealmList<>();
            value.getAsJsonArray().forEach(index -> list.add(targets.get(index.getAsInt())));
            return list;
        }
        return GSON.fromJson(value, f.getGenericType());
    }

    /**
     * Each transaction rewrites every table in full. Link indexes are positions in the class
     * arrays, recomputed at each save. Realm instead writes to its own binary file format.
     */
    private void save() {
        final Map<Object, Integer> indexes = new IdentityHashMap<>();
        tables.values().forEach(t -> {
            for (int i = 0; i < t.rows.size(); i++) {
                indexes.put(t.rows.get(i), i);
            }
        });
        final JsonObject root = new JsonObject();
        for (Map.Entry<Class<?>, Table> table : tables.entrySet()) {
            final JsonArray stored = new JsonArray();
            for (Object row : table.getValue().rows) {
                final JsonObject columns = new JsonObject();
                for (Field f : fields(table.getKey())) {
                    if (isPersisted(f)) {
                        columns.add(column(f), toJson(get(f, row), indexes));
                    }
                }
                stored.add(columns);
            }
            root.add(table.getKey().getName(), stored);
        }
        try {
            final File parent = file.getAbsoluteFile().getParentFile();
            parent.mkdirs();
            final File temp = File.createTempFile(file.getName(), ".tmp", parent);
            try (Writer writer = Files.newBufferedWriter(temp.toPath(), StandardCharsets.UTF_8)) {
                GSON.toJson(root, writer);
            }
            Files.move(temp.toPath(), file.toPath(), StandardCopyOption.REPLACE_EXISTING, StandardCopyOption.ATOMIC_MOVE);
        } catch (IOException e) {
            throw new IllegalStateException("Cannot write the store " + file, e);
        }
        loadedModified = file.lastModified();
        loadedLength = file.length();
    }

    private static JsonElement toJson(Object value, Map<Object, Integer> indexes) {
        if (value instanceof RealmObject) {
            final Integer index = indexes.get(value);
            return index == null ? JsonNull.INSTANCE : new JsonPrimitive(index);
        }
        if (value instanceof RealmList) {
            final JsonArray array = new JsonArray();
            for (Object element : (List<?>) value) {
                array.add(toJson(element, indexes));
            }
            return array;
        }
        return GSON.toJsonTree(value);
    }

    private static String column(Field f) {
        final RealmField name = f.getAnnotation(RealmField.class);
        return name != null ? name.name() : f.getName();
    }

    private static boolean isPersisted(Field f) {
        return !f.isAnnotationPresent(Ignore.class) && !f.isAnnotationPresent(LinkingObjects.class);
    }

    /** The instance fields of a model class and its superclasses below RealmObject. */
    private static List<Field> fields(Class<?> clazz) {
        return FIELDS.computeIfAbsent(clazz, c -> {
            final List<Field> fields = new ArrayList<>();
            for (Class<?> k = c; k != null && k != RealmObject.class && k != Object.class; k = k.getSuperclass()) {
                for (Field f : k.getDeclaredFields()) {
                    if (!Modifier.isStatic(f.getModifiers()) && !Modifier.isTransient(f.getModifiers()) && !f.isSynthetic()) {
                        f.setAccessible(true);
                        fields.add(f);
                    }
                }
            }
            return fields;
        });
    }

    private static Field field(Class<?> clazz, String name) {
        for (Field f : fields(clazz)) {
            if (f.getName().equals(name)) {
                return f;
            }
        }
        throw new IllegalArgumentException("Invalid field name: '" + name + "' is not a field of " + clazz.getSimpleName());
    }

    private static Class<?> elementType(Field f) {
        return (Class<?>) ((ParameterizedType) f.getGenericType()).getActualTypeArguments()[0];
    }

    private static Object newInstance(Class<?> clazz) {
        try {
            final Constructor<?> constructor = clazz.getDeclaredConstructor();
            constructor.setAccessible(true);
            return constructor.newInstance();
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(clazz.getName() + " needs a constructor without arguments", e);
        }
    }

    private static Object get(Field f, Object target) {
        try {
            return f.get(target);
        } catch (IllegalAccessException e) {
            throw new IllegalStateException(e);
        }
    }

    private static void set(Field f, Object target, Object value) {
        try {
            f.set(target, value);
        } catch (IllegalAccessException e) {
            throw new IllegalStateException(e);
        }
    }
}
