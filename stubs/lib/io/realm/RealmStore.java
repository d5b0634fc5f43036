// Realm stand-in (stubs/): the objects of the default Realm, kept by class and @PrimaryKey in memory and
// written to the app's files folder after each change, so that they outlive a restart.
package io.realm;

import io.realm.annotations.PrimaryKey;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;

final class RealmStore {

    private final File file;
    private HashMap<String, ArrayList<Object>> tables = new HashMap<>();

    @SuppressWarnings("unchecked")
    RealmStore(File file) {
        this.file = file;
        if (file != null && file.exists()) {
            try (ObjectInputStream in = new ObjectInputStream(new FileInputStream(file))) {
                tables = (HashMap<String, ArrayList<Object>>) in.readObject();
            } catch (Exception e) {
                // a file written by other model classes: start empty, as deleteRealmIfMigrationNeeded does
                tables = new HashMap<>();
            }
        }
    }

    synchronized List<Object> objects(Class<?> clazz) {
        return new ArrayList<>(table(clazz));
    }

    private ArrayList<Object> table(Class<?> clazz) {
        return tables.computeIfAbsent(clazz.getName(), k -> new ArrayList<>());
    }

    /** Stores the object and the objects it links to; one with the primary key of a stored one updates it. */
    synchronized Object manage(Object object) {
        return manage(object, new IdentityHashMap<>());
    }

    @SuppressWarnings("unchecked")
    private Object manage(Object object, Map<Object, Object> done) {
        if (!(object instanceof RealmObject)) return object;
        if (done.containsKey(object)) return done.get(object);
        done.put(object, object);
        for (Field field : fields(object.getClass())) {
            Object value = get(field, object);
            if (value instanceof RealmObject) {
                set(field, object, manage(value, done));
            } else if (value instanceof RealmList) {
                RealmList<Object> list = (RealmList<Object>) value;
                for (int i = 0; i < list.size(); i++) list.set(i, manage(list.get(i), done));
            }
        }
        ArrayList<Object> table = table(object.getClass());
        for (Object stored : table) {
            if (stored == object) return object;
        }
        Field key = primaryKey(object.getClass());
        if (key != null) {
            Object id = get(key, object);
            for (Object stored : table) {
                if (Objects.equals(get(key, stored), id)) {
                    for (Field field : fields(object.getClass())) set(field, stored, get(field, object));
                    done.put(object, stored);
                    return stored;
                }
            }
        }
        table.add(object);
        return object;
    }

    /** Stores the objects that a transaction linked to stored ones, as Realm does at commit. */
    synchronized void adoptLinks() {
        Map<Object, Object> done = new IdentityHashMap<>();
        for (ArrayList<Object> table : new ArrayList<>(tables.values())) {
            for (Object stored : new ArrayList<>(table)) manage(stored, done);
        }
    }

    synchronized void delete(Object object) {
        if (object == null) return;
        // Stored objects that link to this one keep their reference; Realm clears such links and
        // drops the object from lists.
        table(object.getClass()).removeIf(stored -> stored == object);
        if (object instanceof RealmObject) ((RealmObject) object).deleted = true;
    }

    synchronized void save() {
        if (file == null) return;
        try (ObjectOutputStream out = new ObjectOutputStream(new FileOutputStream(file))) {
            out.writeObject(tables);
        } catch (Exception e) {
            throw new IllegalStateException("Realm stand-in could not write " + file, e);
        }
    }

    /** A deep copy, detached from the store. */
    @SuppressWarnings("unchecked")
    static <E> E copy(E object) {
        // Any serializable object is copied, deleted or not; Realm's copyFromRealm takes only
        // valid managed objects and throws otherwise.
        try {
            java.io.ByteArrayOutputStream bytes = new java.io.ByteArrayOutputStream();
            try (ObjectOutputStream out = new ObjectOutputStream(bytes)) {
                out.writeObject(object);
            }
            try (ObjectInputStream in = new ObjectInputStream(new java.io.ByteArrayInputStream(bytes.toByteArray()))) {
                return (E) in.readObject();
            }
        } catch (Exception e) {
            throw new IllegalArgumentException("not a storable object: " + object, e);
        }
    }

    static Object fieldValue(Object object, String name) {
        for (Field field : fields(object.getClass())) {
            if (field.getName().equals(name)) return get(field, object);
        }
        throw new IllegalArgumentException("no field " + name + " in " + object.getClass().getName());
    }

    private static Field primaryKey(Class<?> clazz) {
        for (Field field : fields(clazz)) {
            if (field.isAnnotationPresent(PrimaryKey.class)) return field;
        }
        return null;
    }

    private static List<Field> fields(Class<?> clazz) {
        List<Field> fields = new ArrayList<>();
        for (Class<?> c = clazz; c != null && c != RealmObject.class && c != Object.class; c = c.getSuperclass()) {
            for (Field field : c.getDeclaredFields()) {
                int m = field.getModifiers();
                if (Modifier.isStatic(m) || Modifier.isTransient(m)) continue;
                field.setAccessible(true);
                fields.add(field);
            }
        }
        return fields;
    }

    private static Object get(Field field, Object object) {
        try {
            return field.get(object);
        } catch (IllegalAccessException e) {
            throw new IllegalStateException(e);
        }
    }

    private static void set(Field field, Object object, Object value) {
        try {
            field.set(object, value);
        } catch (IllegalAccessException e) {
            throw new IllegalStateException(e);
        }
    }
}
