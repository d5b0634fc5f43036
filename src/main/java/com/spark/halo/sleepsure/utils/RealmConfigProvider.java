package com.spark.halo.sleepsure.utils;

import io.realm.RealmConfiguration;

public class RealmConfigProvider {
    public static RealmConfiguration createRealmConfiguration() {
        RealmConfiguration realmConfig = new RealmConfiguration.Builder()
                .schemaVersion(1)
                .deleteRealmIfMigrationNeeded()
                .build();
        return realmConfig;
    }
}
