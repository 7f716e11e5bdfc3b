// Stand-in for Realm Java (0.90.x API): an object store, one per file path, shared by every handle
// and thread. Writes apply at once; commitTransaction saves a JSON snapshot of the store to the file
// at the configuration's path, and the first getInstance of a later run reads it back.
package io.realm;

import io.realm.annotations.PrimaryKey;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.Closeable;
import java.io.File;
import java.io.IOException;
import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.lang.reflect.ParameterizedType;
import java.lang.reflect.Type;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;

public class Realm implements Closeable {
    private static final Map<String, Store> STORES = new HashMap<>();

    private final Store store;
    private final RealmConfiguration configuration;
    private boolean inTransaction;

    private Realm(Store store, RealmConfiguration configuration) {
        this.store = store;
        this.configuration = configuration;
    }

    /**
     * Writes show at once on every thread's handle. Realm Java gives each thread its own instance,
     * which sees other threads' writes only after they commit.
     */
    public static Realm getInstance(RealmConfiguration configuration) {
        synchronized (STORES) {
            Store store = STORES.get(configuration.getPath());
            if (store == null) {
                store = new Store(configuration.getPath());
                store.load(configuration);
                STORES.put(configuration.getPath(), store);
            }
            return new Realm(store, configuration);
        }
    }

    /**
     * Drops the store even while handles are open, where Realm Java throws IllegalStateException
     * for a Realm that is still open.
     */
    public static boolean deleteRealm(RealmConfiguration configuration) {
        synchronized (STORES) {
            STORES.remove(configuration.getPath());
            File file = new File(configuration.getPath());
            return !file.exists() || file.delete();
        }
    }

    /**
     * Only sets a flag: there is no write lock and no check for a nested transaction, and writes
     * are allowed outside one. Realm Java throws IllegalStateException in those cases.
     */
    public void beginTransaction() {
        inTransaction = true;
    }

    /**
     * Saves even with no open transaction, where Realm Java throws.
     */
    public void commitTransaction() {
        inTransaction = false;
        store.save();
    }

    public boolean isInTransaction() {
        return inTransaction;
    }

    /** Drops the changes made since the last commit by reading the file again. */
    public void cancelTransaction() {
        inTransaction = false;
        store.reload(configuration);
    }

    @Override
    public void close() {
    }

    public <E extends RealmModel> RealmQuery<E> where(Class<E> clazz) {
        return new RealmQuery<>(store, clazz);
    }

    /**
     * The list is filled now and misses later writes, unlike Realm's auto-updating results.
     */
    public <E extends RealmModel> RealmResults<E> allObjects(Class<E> clazz) {
        return new RealmResults<>(store.all(clazz));
    }

    /**
     * Returns the object passed in and stores it as it is, where Realm Java returns a managed copy
     * and copies linked objects into their own tables. A class with no primary key is appended
     * here but rejected by Realm Java.
     */
    public <E extends RealmModel> E copyToRealmOrUpdate(E object) {
        store.upsert(object);
        return object;
    }

    public void delete(Class<? extends RealmModel> clazz) {
        store.clear(clazz);
    }

    /** The tables of one file. */
    static final class Store {
        private final String path;
        private final Map<Class<?>, List<Object>> tables = new LinkedHashMap<>();
        private long version;

        Store(String path) {
            this.path = path;
        }

        synchronized <E> List<E> all(Class<E> clazz) {
            List<E> out = new ArrayList<>();
            for (Object o : tables.getOrDefault(clazz, new ArrayList<>())) {
                out.add(clazz.cast(o));
            }
            return out;
        }

        synchronized void upsert(Object object) {
            List<Object> table = tables.computeIfAbsent(object.getClass(), c -> new ArrayList<>());
            Field key = primaryKey(object.getClass());
            if (key != null) {
                Object value = get(key, object);
                for (int i = 0; i < table.size(); i++) {
                    if (Objects.equals(get(key, table.get(i)), value)) {
                        detach(table.set(i, object));
                        attach(object);
                        return;
                    }
                }
            }
            table.add(object);
            attach(object);
        }

        synchronized void remove(Object object) {
            List<Object> table = tables.get(object.getClass());
            if (table != null) {
                for (int i = 0; i < table.size(); i++) {
                    if (table.get(i) == object) {
                        detach(table.remove(i));
                        return;
                    }
                }
            }
        }

        synchronized void clear(Class<?> clazz) {
            List<Object> table = tables.remove(clazz);
            if (table != null) {
                table.forEach(this::detach);
            }
        }

        private void attach(Object o) {
            if (o instanceof RealmObject) {
                ((RealmObject) o).store = this;
            }
        }

        private void detach(Object o) {
            if (o instanceof RealmObject) {
                ((RealmObject) o).store = null;
            }
        }

        synchronized void save() {
            try {
                JSONObject root = new JSONObject();
                root.put("version", version);
                JSONObject data = new JSONObject();
                for (Map.Entry<Class<?>, List<Object>> table : tables.entrySet()) {
                    JSONArray rows = new JSONArray();
                    for (Object o : table.getValue()) {
                        rows.put(toJson(o));
                    }
                    data.put(table.getKey().getName(), rows);
                }
                root.put("tables", data);
                File file = new File(path);
                file.getParentFile().mkdirs();
                Files.write(file.toPath(), root.toString().getBytes(StandardCharsets.UTF_8));
            } catch (JSONException | IOException e) {
                throw new IllegalStateException("Cannot save " + path, e);
            }
        }

        synchronized void reload(RealmConfiguration configuration) {
            tables.values().forEach(t -> t.forEach(this::detach));
            tables.clear();
            load(configuration);
        }

        /** Reads the file if there is one; a file that is not this store's format cannot be opened. */
        void load(RealmConfiguration configuration) {
            File file = new File(path);
            version = configuration.getSchemaVersion();
            if (!file.exists()) {
                return;
            }
            try {
                JSONObject root = new JSONObject(new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8));
                long fileVersion = root.getLong("version");
                // A newer file, or an older one with no migration, is read without complaint,
                // where Realm Java throws.
                if (fileVersion < version && configuration.getMigration() != null) {
                    configuration.getMigration().migrate(new DynamicRealm(path), fileVersion, version);
                }
                JSONObject data = root.getJSONObject("tables");
                for (java.util.Iterator<String> it = data.keys(); it.hasNext(); ) {
                    String name = it.next();
                    Class<?> clazz = Class.forName(name);
                    JSONArray rows = data.getJSONArray(name);
                    for (int i = 0; i < rows.length(); i++) {
                        upsert(fromJson(clazz, rows.getJSONObject(i)));
                    }
                }
            } catch (Exception e) {
                throw new IllegalStateException("Cannot open " + path, e);
            }
        }

        private static Field primaryKey(Class<?> clazz) {
            for (Field f : fields(clazz)) {
                if (f.isAnnotationPresent(PrimaryKey.class)) {
                    return f;
                }
            }
            return null;
        }

        private static List<Field> fields(Class<?> clazz) {
            List<Field> out = new ArrayList<>();
            for (Class<?> c = clazz; c != null && c != RealmObject.class && c != Object.class; c = c.getSuperclass()) {
                for (Field f : c.getDeclaredFields()) {
                    int m = f.getModifiers();
                    if (!Modifier.isStatic(m) && !Modifier.isTransient(m) && storable(f.getType())) {
                        f.setAccessible(true);
                        out.add(f);
                    }
                }
            }
            return out;
        }

        private static boolean storable(Class<?> t) {
            return t.isPrimitive() || t == String.class || Number.class.isAssignableFrom(t) || t == Boolean.class
                    || t == Date.class || RealmModel.class.isAssignableFrom(t) || t == RealmList.class;
        }

        private static Object get(Field f, Object o) {
            try {
                return f.get(o);
            } catch (IllegalAccessException e) {
                throw new IllegalStateException(e);
            }
        }

        private static JSONObject toJson(Object o) throws JSONException {
            JSONObject json = new JSONObject();
            for (Field f : fields(o.getClass())) {
                Object v = get(f, o);
                if (v != null) {
                    json.put(f.getName(), toJsonValue(v));
                }
            }
            return json;
        }

        private static Object toJsonValue(Object v) throws JSONException {
            if (v instanceof RealmModel) {
                return toJson(v);
            }
            if (v instanceof Collection) {
                JSONArray arr = new JSONArray();
                for (Object e : (Collection<?>) v) {
                    arr.put(e == null ? JSONObject.NULL : toJsonValue(e));
                }
                return arr;
            }
            if (v instanceof Date) {
                return ((Date) v).getTime();
            }
            return v;
        }

        private static Object fromJson(Class<?> clazz, JSONObject json) throws Exception {
            java.lang.reflect.Constructor<?> ctor = clazz.getDeclaredConstructor();
            ctor.setAccessible(true);
            Object o = ctor.newInstance();
            for (Field f : fields(clazz)) {
                if (json.has(f.getName()) && !json.isNull(f.getName())) {
                    f.set(o, fromJsonValue(f.getType(), f.getGenericType(), json.get(f.getName())));
                }
            }
            return o;
        }

        private static Object fromJsonValue(Class<?> t, Type generic, Object v) throws Exception {
            if (v == JSONObject.NULL) {
                return null;
            }
            if (t == RealmList.class) {
                Class<?> element = (Class<?>) ((ParameterizedType) generic).getActualTypeArguments()[0];
                RealmList<Object> list = new RealmList<>();
                JSONArray arr = (JSONArray) v;
                for (int i = 0; i < arr.length(); i++) {
                    list.add(fromJsonValue(element, element, arr.get(i)));
                }
                return list;
            }
            if (RealmModel.class.isAssignableFrom(t)) {
                return fromJson(t, (JSONObject) v);
            }
            if (t == Date.class) {
                return new Date(((Number) v).longValue());
            }
            if (t == String.class) {
                return v.toString();
            }
            Number n = (Number) (v instanceof Boolean ? null : v);
            if (t == int.class || t == Integer.class) return n.intValue();
            if (t == long.class || t == Long.class) return n.longValue();
            if (t == double.class || t == Double.class) return n.doubleValue();
            if (t == float.class || t == Float.class) return n.floatValue();
            if (t == short.class || t == Short.class) return n.shortValue();
            if (t == boolean.class || t == Boolean.class) return v;
            return v;
        }
    }
}
