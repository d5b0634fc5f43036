// Realm stand-in (stubs/): the accessor interface Realm's annotation processor would generate for the model class.
package io.realm;

public interface com_spark_halo_sleepsure_bean_socket_HistoryHourDataRealmProxyInterface {
    int realmGet$activePer();
    int realmGet$calmPer();
    int realmGet$heartAvg();
    int realmGet$hourTime();
    int realmGet$positionAvg();
    float realmGet$skinTempAvg();
    float realmGet$skinTempHighPer();
    float realmGet$skinTempLowPer();
    float realmGet$skinTempNormalPer();
    int realmGet$stirringPer();
    void realmSet$activePer(int activePer);
    void realmSet$calmPer(int calmPer);
    void realmSet$heartAvg(int heartAvg);
    void realmSet$hourTime(int hourTime);
    void realmSet$positionAvg(int positionAvg);
    void realmSet$skinTempAvg(float skinTempAvg);
    void realmSet$skinTempHighPer(float skinTempHighPer);
    void realmSet$skinTempLowPer(float skinTempLowPer);
    void realmSet$skinTempNormalPer(float skinTempNormalPer);
    void realmSet$stirringPer(int stirringPer);
}
