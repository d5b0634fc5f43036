// Realm stand-in (stubs/): the accessor interface Realm's annotation processor would generate for the model class.
package io.realm;

public interface com_spark_halo_sleepsure_bean_account_SettingLowBatteryRealmProxyInterface {
    boolean realmGet$bell();
    boolean realmGet$push();
    boolean realmGet$shock();
    boolean realmGet$status();
    void realmSet$bell(boolean value);
    void realmSet$push(boolean value);
    void realmSet$shock(boolean value);
    void realmSet$status(boolean value);
}
