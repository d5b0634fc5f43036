// Realm stand-in (stubs/): a list field of a stored model class.
package io.realm;

import java.util.ArrayList;
import java.util.Collection;

public class RealmList<E> extends ArrayList<E> {

    public RealmList() {
    }

    @SafeVarargs
    public RealmList(E... items) {
        for (E item : items) {
            add(item);
        }
    }

    public RealmList(Collection<? extends E> items) {
        super(items);
    }

    public E first() {
        return isEmpty() ? null : get(0);
    }

    public E last() {
        return isEmpty() ? null : get(size() - 1);
    }

    public boolean isValid() {
        return true;
    }

    /** Deletes the object at location from the store and from the list. */
    public void deleteFromRealm(int location) {
        Realm.store().delete(remove(location));
        Realm.store().save();
    }

    /** Deletes every object of the list from the store, then empties the list. */
    public boolean deleteAllFromRealm() {
        for (E item : this) {
            Realm.store().delete(item);
        }
        boolean had = !isEmpty();
        clear();
        Realm.store().save();
        return had;
    }
}
