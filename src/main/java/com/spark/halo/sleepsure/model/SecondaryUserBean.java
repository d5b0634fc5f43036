/*
 * Stores one secondary user linked to an account as a Realm object with public fields for user
 * key, account type, first name and user id. The realmGet$ and realmSet$ methods read and write
 * these fields directly. Unlike AccountBean, no field here is a primary key, so Realm does not
 * block repeated userKey values.
 */
package com.spark.halo.sleepsure.model;

import io.realm.RealmObject;

import java.io.Serializable;


public class SecondaryUserBean extends RealmObject implements Serializable {



    public int userKey;


    public int accountType;


    public String firstName;


    public String userID;



    public SecondaryUserBean() {

    }

    @Override
    public String toString() {
        return "SecondaryUserBean{" +
                "userKey=" + userKey +
                ", accountType=" + accountType +
                "', firstName='" + firstName +
                '\'' +
                ", userID='" + userID + '\'' +
                '}';
    }

    public String realmGet$firstName() {
        return this.firstName;
    }

    public String realmGet$userID() {
        return this.userID;
    }

    public void realmSet$accountType(int value) {
        this.accountType = value;
    }

    public void realmSet$firstName(String value) {
        this.firstName = value;
    }

    public void realmSet$userID(String value) {
        this.userID = value;
    }

    /**
     * userKey has a setter here but no getter; read it through the public field.
     */
    public void realmSet$userKey(int value) {
        this.userKey = value;
    }
}
