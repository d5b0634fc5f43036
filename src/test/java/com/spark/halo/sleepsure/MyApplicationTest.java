/*
 * Checks under Robolectric that the application in use is MyApplication and that its default Realm
 * opens; the test then closes that Realm.
 */
package com.spark.halo.sleepsure;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.robolectric.RuntimeEnvironment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import io.realm.Realm;

@RunWith(RobolectricTestRunner.class)
public class MyApplicationTest {

    @Test
    public void applicationStartsAndOpensTheDefaultRealm() {
        assertTrue(RuntimeEnvironment.getApplication() instanceof MyApplication);
        Realm realm = Realm.getDefaultInstance();
        assertFalse(realm.isClosed());
        realm.close();
    }
}
