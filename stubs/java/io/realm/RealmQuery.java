// Stand-in for Realm Java's RealmQuery: the conditions the app uses, evaluated over the stored objects.
// AND binds tighter than or(); not() negates the next condition or group; a dotted path walks links
// and lists (a list matches when any element does); a null link fails the condition.
package io.realm;

import java.lang.reflect.Field;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Deque;
import java.util.List;
import java.util.Locale;
import java.util.Objects;
import java.util.function.Predicate;

public class RealmQuery<E> {
    private final Realm.Store store;
    private final Class<E> clazz;
    private final Deque<Group> groups = new ArrayDeque<>();
    private boolean negateNext;

    RealmQuery(Realm.Store store, Class<E> clazz) {
        this.store = store;
        this.clazz = clazz;
        groups.push(new Group(false));
    }

    private static class Group {
        final boolean negated;
        final List<List<Predicate<Object>>> branches = new ArrayList<>();

        Group(boolean negated) {
            this.negated = negated;
            branches.add(new ArrayList<>());
        }

        boolean test(Object o) {
            for (List<Predicate<Object>> branch : branches) {
                boolean all = true;
                for (Predicate<Object> p : branch) {
                    if (!p.test(o)) {
                        all = false;
                        break;
                    }
                }
                if (all) {
                    return true;
                }
            }
            return false;
        }
    }

    private RealmQuery<E> add(Predicate<Object> p) {
        if (negateNext) {
            p = p.negate();
            negateNext = false;
        }
        List<List<Predicate<Object>>> branches = groups.peek().branches;
        branches.get(branches.size() - 1).add(p);
        return this;
    }

    /** Values at the end of the path; lists on the way are walked element by element. */
    static List<Object> values(Object o, String path) {
        List<Object> current = new ArrayList<>();
        current.add(o);
        for (String name : path.split("\\.")) {
            List<Object> next = new ArrayList<>();
            for (Object c : current) {
                if (c instanceof Collection) {
                    for (Object e : (Collection<?>) c) {
                        if (e != null) {
                            next.add(read(e, name));
                        }
                    }
                } else if (c != null) {
                    next.add(read(c, name));
                }
            }
            current = next;
        }
        return current;
    }

    private static Object read(Object o, String name) {
        for (Class<?> c = o.getClass(); c != null; c = c.getSuperclass()) {
            try {
                Field f = c.getDeclaredField(name);
                f.setAccessible(true);
                return f.get(o);
            } catch (NoSuchFieldException e) {
                // look in the superclass
            } catch (IllegalAccessException e) {
                throw new IllegalStateException(e);
            }
        }
        throw new IllegalArgumentException("Field '" + name + "' does not exist in " + o.getClass().getSimpleName());
    }

    private static boolean any(Object o, String path, Predicate<Object> test) {
        for (Object v : values(o, path)) {
            if (v != null && !(v instanceof Collection) && test.test(v)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Field names and types are checked only when findAll reads an object, so a wrong name passes
     * on an empty table. Realm Java rejects it when the condition is added.
     */
    public RealmQuery<E> equalTo(String field, String value) {
        return add(o -> any(o, field, v -> Objects.equals(v, value)));
    }

    public RealmQuery<E> greaterThanOrEqualTo(String field, double value) {
        return add(o -> any(o, field, v -> ((Number) v).doubleValue() >= value));
    }

    public RealmQuery<E> lessThanOrEqualTo(String field, double value) {
        return add(o -> any(o, field, v -> ((Number) v).doubleValue() <= value));
    }

    /**
     * Lowercases any letter in the root locale, where Realm Java's insensitive match covers only
     * Latin-1.
     */
    public RealmQuery<E> contains(String field, String value, Case casing) {
        return add(o -> any(o, field, v -> casing == Case.INSENSITIVE
                ? v.toString().toLowerCase(Locale.ROOT).contains(value.toLowerCase(Locale.ROOT))
                : v.toString().contains(value)));
    }

    public RealmQuery<E> isNotNull(String field) {
        return add(o -> {
            for (Object v : values(o, field)) {
                if (v != null) {
                    return true;
                }
            }
            return false;
        });
    }

    public RealmQuery<E> isEmpty(String field) {
        return add(o -> {
            for (Object v : values(o, field)) {
                if (v != null && !((Collection<?>) v).isEmpty()) {
                    return false;
                }
            }
            return true;
        });
    }

    public RealmQuery<E> beginGroup() {
        groups.push(new Group(negateNext));
        negateNext = false;
        return this;
    }

    public RealmQuery<E> endGroup() {
        Group g = groups.pop();
        Predicate<Object> p = g::test;
        return add(g.negated ? p.negate() : p);
    }

    public RealmQuery<E> or() {
        groups.peek().branches.add(new ArrayList<>());
        return this;
    }

    public RealmQuery<E> not() {
        negateNext = true;
        return this;
    }

    public RealmResults<E> findAll() {
        Group root = groups.peekLast();
        List<E> out = new ArrayList<>();
        for (E e : store.all(clazz)) {
            if (root.test(e)) {
                out.add(e);
            }
        }
        return new RealmResults<>(out);
    }

    public E findFirst() {
        RealmResults<E> all = findAll();
        return all.isEmpty() ? null : all.get(0);
    }
}
