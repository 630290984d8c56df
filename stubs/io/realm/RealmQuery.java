/* Stand-in for io.realm.RealmQuery of Realm Java 0.8x-1.x (not served by the registry here):
 * equality conditions on model fields (read by reflection, inherited fields included), over a
 * class's stored objects or over an earlier RealmResults, with sorting by a field. */
package io.realm;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.List;

public class RealmQuery<E extends RealmObject> {

    private final Realm realm;
    private final Class<E> clazz;
    private final RealmResults<E> parent;
    private final List<Field> fields = new ArrayList<Field>();
    private final List<Object> values = new ArrayList<Object>();
    private Field sortField;
    private Sort sortOrder = Sort.ASCENDING;

    RealmQuery(Realm realm, Class<E> clazz, RealmResults<E> parent) {
        this.realm = realm;
        this.clazz = clazz;
        this.parent = parent;
    }

    public RealmQuery<E> equalTo(String fieldName, String value) {
        return condition(fieldName, value);
    }

    public RealmQuery<E> equalTo(String fieldName, Boolean value) {
        return condition(fieldName, value);
    }

    public RealmQuery<E> equalTo(String fieldName, Integer value) {
        return condition(fieldName, value);
    }

    public RealmQuery<E> equalTo(String fieldName, Long value) {
        return condition(fieldName, value);
    }

    public RealmQuery<E> equalTo(String fieldName, Date value) {
        return condition(fieldName, value);
    }

    private RealmQuery<E> condition(String fieldName, Object value) {
        fields.add(RealmStore.field(clazz, fieldName));
        values.add(value);
        return this;
    }

    public RealmResults<E> findAll() {
        return new RealmResults<E>(realm, clazz, copy(null, Sort.ASCENDING));
    }

    public RealmResults<E> findAllSorted(String fieldName, Sort sortOrder) {
        return new RealmResults<E>(realm, clazz, copy(RealmStore.field(clazz, fieldName), sortOrder));
    }

    /** The first match, or null when nothing matches. */
    public E findFirst() {
        List<E> rows = run();
        return rows.isEmpty() ? null : rows.get(0);
    }

    public long count() {
        return run().size();
    }

    /** A copy of this query as it is now, for results that re-run it later. */
    private RealmQuery<E> copy(Field sortField, Sort sortOrder) {
        RealmQuery<E> q = new RealmQuery<E>(realm, clazz, parent);
        q.fields.addAll(fields);
        q.values.addAll(values);
        q.sortField = sortField;
        q.sortOrder = sortOrder == null ? Sort.ASCENDING : sortOrder;
        return q;
    }

    /** Evaluates the query against the current data. */
    List<E> run() {
        List<E> source = parent != null ? new ArrayList<E>(parent) : realm.store.snapshot(clazz);
        List<E> rows = new ArrayList<E>();
        for (E row : source) {
            boolean match = true;
            for (int i = 0; i < fields.size() && match; i++) {
                match = same(RealmStore.read(fields.get(i), row), values.get(i));
            }
            if (match) rows.add(row);
        }
        if (sortField != null) {
            final Field f = sortField;
            final int sign = sortOrder == Sort.DESCENDING ? -1 : 1;
            Collections.sort(rows, new Comparator<E>() {
                @Override
                @SuppressWarnings({"unchecked", "rawtypes"})
                public int compare(E a, E b) {
                    Object x = RealmStore.read(f, a);
                    Object y = RealmStore.read(f, b);
                    int c;
                    if (x == null || y == null) {
                        c = x == null ? (y == null ? 0 : -1) : 1;
                    } else if (x instanceof Comparable) {
                        c = ((Comparable) x).compareTo(y);
                    } else {
                        throw new IllegalArgumentException("Field '" + f.getName() + "' cannot be sorted");
                    }
                    return sign * c;
                }
            });
        }
        return rows;
    }

    private static boolean same(Object actual, Object expected) {
        if (actual == null || expected == null) return actual == expected;
        if (actual instanceof Number && expected instanceof Number) {
            if (actual instanceof Double || actual instanceof Float || expected instanceof Double || expected instanceof Float) {
                return ((Number) actual).doubleValue() == ((Number) expected).doubleValue();
            }
            return ((Number) actual).longValue() == ((Number) expected).longValue();
        }
        return actual.equals(expected);
    }
}
