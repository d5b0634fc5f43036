// Realm stand-in (stubs/): the accessor interface Realm's annotation processor would generate for the model class.
package io.realm;

import java.util.Date;

public interface com_spark_halo_sleepsure_bean_socket_SessionDataRealmProxyInterface {
    int realmGet$activePer();
    int realmGet$calmPer();
    Date realmGet$endTime();
    int realmGet$heartAvg();
    boolean realmGet$hideDataShow();
    int realmGet$positionAvg();
    float realmGet$skinTempAvg();
    int realmGet$skinTempHighPer();
    int realmGet$skinTempLowPer();
    int realmGet$skinTempNormalPer();
    Date realmGet$startTime();
    int realmGet$stirringPer();
    void realmSet$activePer(int activePer);
    void realmSet$calmPer(int calmPer);
    void realmSet$endTime(Date endTime);
    void realmSet$heartAvg(int heartAvg);
    void realmSet$hideDataShow(boolean hideDataShow);
    void realmSet$positionAvg(int positionAvg);
    void realmSet$skinTempAvg(float skinTempAvg);
    void realmSet$skinTempHighPer(int skinTempHighPer);
    void realmSet$skinTempLowPer(int skinTempLowPer);
    void realmSet$skinTempNormalPer(int skinTempNormalPer);
    void realmSet$startTime(Date startTime);
    void realmSet$stirringPer(int stirringPer);
}
