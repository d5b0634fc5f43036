// Realm stand-in (stubs/): the accessor interface Realm's annotation processor would generate for the model class.
package io.realm;

import com.spark.halo.sleepsure.model.SettingHeartRate;
import com.spark.halo.sleepsure.model.SettingLowBattery;
import com.spark.halo.sleepsure.model.SettingOutOfRange;
import com.spark.halo.sleepsure.model.SettingSkinTemperature;
import com.spark.halo.sleepsure.model.SettingSleepActivity;
import com.spark.halo.sleepsure.model.SettingSleepPosition;

public interface com_spark_halo_sleepsure_bean_account_SettingRealmProxyInterface {
    int realmGet$active();
    int realmGet$bsAlerts();
    int realmGet$id();
    int realmGet$level();
    int realmGet$onStomach();
    SettingHeartRate realmGet$settingHeartRate();
    SettingLowBattery realmGet$settingLowBattery();
    SettingOutOfRange realmGet$settingOutOfRange();
    SettingSkinTemperature realmGet$settingSkinTemperature();
    SettingSleepActivity realmGet$settingSleepActivity();
    SettingSleepPosition realmGet$settingSleepPosition();
    int realmGet$skinTem();
    void realmSet$active(int value);
    void realmSet$bsAlerts(int value);
    void realmSet$id(int value);
    void realmSet$level(int value);
    void realmSet$onStomach(int value);
    void realmSet$settingHeartRate(SettingHeartRate value);
    void realmSet$settingLowBattery(SettingLowBattery value);
    void realmSet$settingOutOfRange(SettingOutOfRange value);
    void realmSet$settingSkinTemperature(SettingSkinTemperature value);
    void realmSet$settingSleepActivity(SettingSleepActivity value);
    void realmSet$settingSleepPosition(SettingSleepPosition value);
    void realmSet$skinTem(int value);
}
