// Realm stand-in (stubs/): base class of the stored model classes. Serializable, so that the stand-in's
// store can write them to the app's files folder.
package io.realm;

import java.io.Serializable;

public abstract class RealmObject implements Serializable {

    /** An object is valid until it is deleted from the store. */
    transient boolean deleted;

    public boolean isValid() {
        return !deleted;
    }

    public static boolean isValid(RealmObject object) {
        return object != null && object.isValid();
    }
}
