// Realm stand-in (stubs/): the marker of Realm's generated proxies. The stand-in makes no proxies, so no
// model object is ever one.
package io.realm.internal;

public interface RealmObjectProxy {
    void realm$injectObjectContext();
}
