/*
 * Stores a user account as a Realm object that Gson can also fill from JSON. It covers token,
 * email, name, time zone, notification token, account type, relation, unit, and lists of babies,
 * secondary users and pending invitations. Both constructors apply the same defaults (primary
 * account, parent relation, imperial unit, three new empty RealmLists), so a freshly built account
 * never has a null list. The realmGet$ and realmSet$ methods and the plain getters read and write
 * the public fields directly, with no checks or conversion.
 */
package com.spark.halo.sleepsure.model;

import com.google.gson.annotations.SerializedName;

import io.realm.RealmList;
import io.realm.RealmObject;
import io.realm.annotations.PrimaryKey;

import java.io.Serializable;

public class AccountBean extends RealmObject implements Serializable {

    /**
     * Values for accountType.
     */
    public static final int Primary_Account = 0;
    public static final int Secondary_Account = 1;

    /**
     * Values for unit. Imperial is 2 and Metric is 1, so an unset 0 matches neither, which is why
     * the constructors set Imperial.
     */
    public static final int Imperial = 2;
    public static final int Metric=1;

    /**
     * Not included in toString, unlike the other string fields.
     */
    @SerializedName("token")
    public String token;

    /**
     * The JSON key is account, not email.
     */
    @SerializedName("account")
    public String email;

    /**
     * Realm keeps at most one stored account per userKey.
     */
    @PrimaryKey
    public int userKey;

    @SerializedName("guide")
    public int guide;

    @SerializedName("first_name")
    public String first_name;

    @SerializedName("timeZone")
    public String timeZone;

    @SerializedName("notificationToken")
    public String notificationToken;

    /**
     * Fields without SerializedName (accountType, unit, relation, id, secondaryUserList) use their
     * own names as JSON keys.
     */
    public int accountType;

    public int unit;

    /**
     * Values for relation. SIBLING is 0, so the int default would read as sibling if the
     * constructors did not set PARENT.
     */
    public static final int GRANDPARENT=1;
    public static final int PARENT=2;
    public static final int CAREGIVER=3;
    public static final int SIBLING=0;
    public static final int OTHER=4;

    public int relation;


    public String id;

    @SerializedName("baby_list")
    public RealmList<BabyBean> babyBeanList;

    public RealmList<SecondaryUserBean> secondaryUserList;

    @SerializedName("inactiveSecondaryUser")
    public RealmList<InactiveSecondaryUserBean> inactiveSecondaryUserBeanList;


    public AccountBean() {
        accountType = Primary_Account;
        relation=PARENT;
        unit=Imperial;
        babyBeanList = new RealmList<>();
        secondaryUserList = new RealmList<>();
        inactiveSecondaryUserBeanList = new RealmList<>();
    }


    /**
     * Applies the same defaults as the no-arg constructor, then the arguments replace accountType
     * and first_name. relation and unit stay PARENT and Imperial.
     */
    public AccountBean(int accountType, String firstName) {
        this.accountType = Primary_Account;
        relation=PARENT;
        unit=Imperial;
        babyBeanList = new RealmList<>();
        secondaryUserList = new RealmList<>();
        inactiveSecondaryUserBeanList = new RealmList<>();
        this.accountType = accountType;
        this.first_name = firstName;
    }


    @Override
    public String toString() {

        // Joins each baby's toString with no separator, so two babies print as
        // BabyBean{...}BabyBean{...}. The other two lists print through their own toString.
        String  teame="";
        for(int i=0;i<babyBeanList.size();i++){
            teame=teame+ babyBeanList.get(i).toString();
        }

        return "AccountBean{" +
                "accountType=" + accountType +
                ", userKey=" + userKey +
                ", guide=" + guide +
                ", email='" + email + '\'' +
                ", first_name='" + first_name + '\'' +
                ", relation=" + relation +
                ", unit=" + unit +
                ", notificationToken=" + notificationToken +
                ", timeZone=" + timeZone +
                ", id='" + id + '\'' +
                ", babyBeanList=" + teame  +
                ", secondaryUserList=" + secondaryUserList +
                ", inactiveSecondaryUserBeanList=" + inactiveSecondaryUserBeanList +
                '}';
    }

    /**
     * Reads and writes go straight to the public fields, so a value set through realmSet$unit is
     * returned by getUnit.
     */
    public int realmGet$accountType() {
        return this.accountType;
    }

    public RealmList<BabyBean> realmGet$babyBeanList() {
        return this.babyBeanList;
    }

    public String realmGet$email() {
        return this.email;
    }

    public String realmGet$first_name() {
        return this.first_name;
    }

    public int realmGet$guide() {
        return this.guide;
    }

    public String realmGet$id() {
        return this.id;
    }

    public RealmList<InactiveSecondaryUserBean> realmGet$inactiveSecondaryUserBeanList() {
        return this.inactiveSecondaryUserBeanList;
    }

    public String realmGet$notificationToken() {
        return this.notificationToken;
    }

    public int realmGet$relation() {
        return this.relation;
    }

    public RealmList<SecondaryUserBean> realmGet$secondaryUserList() {
        return this.secondaryUserList;
    }

    public String realmGet$timeZone() {
        return this.timeZone;
    }

    public String realmGet$token() {
        return this.token;
    }

    public int realmGet$unit() {
        return this.unit;
    }

    public void realmSet$email(String value) {
        this.email = value;
    }

    public void realmSet$first_name(String value) {
        this.first_name = value;
    }

    public void realmSet$notificationToken(String value) {
        this.notificationToken = value;
    }

    public void realmSet$relation(int value) {
        this.relation = value;
    }

    public void realmSet$unit(int value) {
        this.unit = value;
    }

    public RealmList<BabyBean> getBabyBeanList() {
        return babyBeanList;
    }

    public int getUnit() {
        return unit;
    }

    public int getAccountType() {
        return accountType;
    }
}
