/*
 * Records a pending invitation to a secondary user as a Realm object: invitation key, email,
 * account type and relation. All are public fields, and the few realmGet$ and realmSet$ accessors
 * read or write them directly. No field is a primary key, so Realm does not prevent two entries
 * with the same invitationKey.
 */
package com.spark.halo.sleepsure.model;

import io.realm.RealmObject;

import java.io.Serializable;


public class InactiveSecondaryUserBean extends RealmObject implements Serializable {



    public int invitationKey;

    public String invitationEmail;


    public int accountType;

    public int relation;



    public InactiveSecondaryUserBean() {

    }


    @Override
    public String toString() {
        // relation is printed inside quotes although it is an int, so a value of 2 prints as
        // relation='2'.
        return "inactiveSecondaryUserBeanList{" +
                "invitationKey=" + invitationKey +
                ", accountType=" + accountType +
                ", invitationEmail='" + invitationEmail + '\'' +
                ", relation='" + relation + '\'' +
                '}';
    }

    public String realmGet$invitationEmail() {
        return this.invitationEmail;
    }

    public void realmSet$accountType(int value) {
        this.accountType = value;
    }

    public void realmSet$invitationEmail(String value) {
        this.invitationEmail = value;
    }

    public void realmSet$relation(int value) {
        this.relation = value;
    }
}
