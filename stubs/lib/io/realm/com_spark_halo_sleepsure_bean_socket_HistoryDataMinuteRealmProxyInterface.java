// Realm stand-in (stubs/): the accessor interface Realm's annotation processor would generate for the model class.
package io.realm;

import java.util.Date;

public interface com_spark_halo_sleepsure_bean_socket_HistoryDataMinuteRealmProxyInterface {
    int realmGet$activityLevel();
    int realmGet$babyKey();
    int realmGet$batteryPercent();
    Date realmGet$createdTime();
    int realmGet$dataKey();
    Date realmGet$endTime();
    int realmGet$heartAvg();
    Date realmGet$lastDataTime();
    int realmGet$sessionId();
    float realmGet$skinTemperature();
    int realmGet$sleepPos();
    Date realmGet$startTime();
    int realmGet$userKey();
    int realmGet$wearStatus();
    void realmSet$activityLevel(int activityLevel);
    void realmSet$babyKey(int babyKey);
    void realmSet$batteryPercent(int batteryPercent);
    void realmSet$createdTime(Date createdTime);
    void realmSet$dataKey(int dataKey);
    void realmSet$endTime(Date endTime);
    void realmSet$heartAvg(int heartAvg);
    void realmSet$lastDataTime(Date lastDataTime);
    void realmSet$sessionId(int sessionId);
    void realmSet$skinTemperature(float skinTemperature);
    void realmSet$sleepPos(int sleepPos);
    void realmSet$startTime(Date startTime);
    void realmSet$userKey(int userKey);
    void realmSet$wearStatus(int wearStatus);
}
