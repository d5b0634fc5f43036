/*
 * Builds the Realm configuration at schema version 1; a schema change that needs migration deletes
 * the stored database instead.
 */
package com.spark.halo.sleepsure.utils;

import io.realm.RealmConfiguration;

public class RealmConfigProvider {
    public static RealmConfiguration createRealmConfiguration() {
        return new RealmConfiguration.Builder()
                .schemaVersion(1)
                .deleteRealmIfMigrationNeeded()
                .build();
    }
}
