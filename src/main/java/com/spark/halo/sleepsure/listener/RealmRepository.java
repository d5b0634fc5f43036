/*
 * Holds one Realm instance and reads or writes the account, baby, setting, history and alert
 * objects stored in it. Every write goes through executeTransactionAsync, so its body runs on a
 * Realm background thread with that thread's own Realm, and the OnSuccess or OnError handler then
 * runs on the calling thread, which needs a Looper. Each handler calls the Callback first and then
 * closes the held instance, and findAccount closes it too; getRealm reopens the default instance
 * whenever it finds it closed, so the other methods reach the instance through getRealm. Any
 * exception thrown inside a transaction, including a NullPointerException when findFirst finds no
 * row, cancels the write and reaches Callback.onError as its message.
 */
package com.spark.halo.sleepsure.listener;

import android.content.Context;

import com.spark.halo.sleepsure.sleepdata.AlertData;
import com.spark.halo.sleepsure.sleepdata.HistoryChangeEvent;
import com.spark.halo.sleepsure.sleepdata.HistoryData;
import com.spark.halo.sleepsure.sleepdata.HistoryDataDay;
import com.spark.halo.sleepsure.sleepdata.HistoryDataInfo;
import com.spark.halo.sleepsure.log.Logger;
import com.spark.halo.sleepsure.model.AccountBean;
import com.spark.halo.sleepsure.model.BabyBean;
import com.spark.halo.sleepsure.model.Setting;

import io.realm.Realm;
import io.realm.RealmAsyncTask;
import io.realm.RealmList;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

public class RealmRepository {

    private static final String TAG = "a";

    /**
     * Used for queries and for starting async writes; once closed it is replaced by the default
     * instance, so it is not always the Realm passed to the constructor.
     */
    private Realm realm;

    public RealmRepository(Realm realm) {
        this.realm = realm;
    }

    /**
     * Returns the held instance, first reopening the default instance if a write callback or
     * findAccount closed it; a returned reference can be closed by the next finished write, so
     * fetch it again rather than keeping it.
     */
    public Realm getRealm() {
        if (realm.isClosed()) {
            realm = Realm.getDefaultInstance();
        }
        return realm;
    }

    /**
     * Called from every write handler after the Callback has run; the next getRealm call opens a
     * fresh default instance.
     */
    public void closeRealm() {
        realm.close();
    }

    /**
     * Returns a detached copy of the first stored AccountBean, or null when none is stored; the
     * null path returns without closing the instance.
     */
    public AccountBean findAccount() {
        AccountBean accountBean = getRealm().where(AccountBean.class).findFirst();
        if(accountBean==null){
            return null;
        }
        Logger.error(TAG, "accountBean:" + accountBean);

            // copyFromRealm makes an unmanaged copy whose fields stay readable after closeRealm on
            // the next line, which a managed object would not.
            AccountBean accountBean1 = getRealm().copyFromRealm(accountBean);
            closeRealm();
            return accountBean1;
    }
    /**
     * Inserts the account, or replaces the stored account with the same primary key.
     */
    public RealmAsyncTask saveAccount(final AccountBean accountBean, Context context, final Callback callback) {
        return getRealm().executeTransactionAsync(new Realm.Transaction() {
            @Override
            public void execute(Realm realm) {
                realm.copyToRealmOrUpdate(accountBean);
            }
        }, new Realm.Transaction.OnSuccess() {
            @Override
            public void onSuccess() {
                // The callback may be null; the instance is closed either way, and the same order
                // holds in every write method below.
                if (callback != null) {
                    callback.onSuccess();
                }
                closeRealm();
            }
        }, new Realm.Transaction.OnError() {
            @Override
            public void onError(Throwable error) {
                if (callback != null) {
                    callback.onError(error.getMessage());
                }
                closeRealm();
            }
        });
    }

    /**
     * Inserts the baby at index 0 of the first account's list, in place of any entry with its id.
     * An account must already exist; otherwise execute throws and onError receives the message.
     */
    public RealmAsyncTask addBaby(final BabyBean babyBean, final Callback callback) {
        return getRealm().executeTransactionAsync(new Realm.Transaction() {
            @Override
            public void execute(Realm realm) {
                AccountBean accountBean = realm.where(AccountBean.class).findFirst();
                // An edited baby replaces its old link rather than standing in the list twice.
                for (int i = accountBean.realmGet$babyBeanList().size() - 1; i >= 0; i--) {
                    if (accountBean.realmGet$babyBeanList().get(i).realmGet$babyid() == babyBean.realmGet$babyid()) {
                        // Walking from the end means removing index i never shifts an entry still
                        // to be checked; remove only unlinks the old object, it stays stored in
                        // Realm.
                        accountBean.realmGet$babyBeanList().remove(i);
                    }
                }
                // Adding the unmanaged babyBean to a managed list copies it into Realm, and index
                // 0 puts it first: a list with ids [3, 5] given id 5 becomes [3], then [5, 3].
                accountBean.realmGet$babyBeanList().add(0,babyBean);
            }
        }, new Realm.Transaction.OnSuccess() {
            @Override
            public void onSuccess() {
                if (callback != null) {
                    callback.onSuccess();
                }
                closeRealm();
            }
        }, new Realm.Transaction.OnError() {
            @Override
            public void onError(Throwable error) {
                if (callback != null) {
                    callback.onError(error.getMessage());
                }
                closeRealm();
            }
        });
    }

    /**
     * Deletes the one baby with this id from the first account's list and from Realm.
     */
    public RealmAsyncTask deleteBaby(final int babyId, final Callback callback) {
        return getRealm().executeTransactionAsync(new Realm.Transaction() {
            @Override
            public void execute(Realm realm) {
                // With no account stored, findFirst returns null and this line throws, so the
                // delete reaches onError.
                RealmList<BabyBean> babies = realm.where(AccountBean.class).findFirst().realmGet$babyBeanList();
                for (int i = babies.size() - 1; i >= 0; i--) {
                    if (babies.get(i).realmGet$babyid() == babyId) {
                        // deleteFromRealm removes the object from the list and from Realm;
                        // iterating backward keeps the indexes still to be visited valid, and each
                        // entry with a matching id is deleted.
                        babies.deleteFromRealm(i);
                    }
                }
            }
        }, new Realm.Transaction.OnSuccess() {
            @Override
            public void onSuccess() {
                if (callback != null) {
                    callback.onSuccess();
                }
                closeRealm();
            }
        }, new Realm.Transaction.OnError() {
            @Override
            public void onError(Throwable error) {
                if (callback != null) {
                    callback.onError(error.getMessage());
                }
                closeRealm();
            }
        });
    }

    public RealmAsyncTask clearBabies(final Callback callback) {
        return getRealm().executeTransactionAsync(new Realm.Transaction() {
            @Override
            public void execute(Realm realm) {
                AccountBean accountBean = realm.where(AccountBean.class).findFirst();
                // Deletes every linked BabyBean object from Realm, not only the links; the account
                // is kept with an empty list, and with no account this line throws.
                accountBean.realmGet$babyBeanList().deleteAllFromRealm();

            }
        }, new Realm.Transaction.OnSuccess() {
            @Override
            public void onSuccess() {
                if (callback != null) {
                    callback.onSuccess();
                }
                closeRealm();
            }
        }, new Realm.Transaction.OnError() {
            @Override
            public void onError(Throwable error) {
                if (callback != null) {
                    callback.onError(error.getMessage());
                }
                closeRealm();
            }
        });
    }

    public RealmAsyncTask saveConfig(final Setting setting, final Callback callback) {
        return getRealm().executeTransactionAsync(new Realm.Transaction() {
            @Override
            public void execute(Realm realm) {
                // Inserts the setting, or replaces the stored one with the same primary key.
                realm.copyToRealmOrUpdate(setting);
            }
        }, new Realm.Transaction.OnSuccess() {
            @Override
            public void onSuccess() {
                if (callback != null) {
                    callback.onSuccess();
                }
                closeRealm();
            }
        }, new Realm.Transaction.OnError() {
            @Override
            public void onError(Throwable error) {
                if (callback != null) {
                    callback.onError(error.getMessage());
                }
                closeRealm();
            }
        });
    }

    public RealmAsyncTask saveHistoryChangeEvent(final HistoryChangeEvent historyChangeEvent, final Callback callback) {
        return getRealm().executeTransactionAsync(new Realm.Transaction() {
            @Override
            public void execute(Realm realm) {
                // Inserts the event, or replaces the stored one with the same primary key.
                realm.copyToRealmOrUpdate(historyChangeEvent);
            }
        }, new Realm.Transaction.OnSuccess() {
            @Override
            public void onSuccess() {
                if (callback != null) {
                    callback.onSuccess();
                }
                closeRealm();
            }
        }, new Realm.Transaction.OnError() {
            @Override
            public void onError(Throwable error) {
                if (callback != null) {
                    callback.onError(error.getMessage());
                }
                closeRealm();
            }
        });
    }

    public RealmAsyncTask saveHistoryDataInfo(final HistoryDataInfo historyDataInfo, final Callback callback) {
        return getRealm().executeTransactionAsync(new Realm.Transaction() {
            @Override
            public void execute(Realm realm) {
                // The day key is lastDataTime formatted as zero-padded year-month-day in the
                // device's default time zone; a null time makes format throw.
                Date date = historyDataInfo.realmGet$lastDataTime();
                String format = new SimpleDateFormat("yyyy-MM-dd", Locale.ENGLISH).format(date);
                // With no HistoryDataDay for that key, findFirst returns null and the add below
                // throws, so the day must already be stored.
                HistoryDataDay historyDataDay = realm.where(HistoryDataDay.class).equalTo("day", format).findFirst();
                // Adding to a managed list also stores the unmanaged historyDataInfo in Realm.
                historyDataDay.realmGet$historyDataInfoList().add(historyDataInfo);
            }
        }, new Realm.Transaction.OnSuccess() {
            @Override
            public void onSuccess() {
                if (callback != null) {
                    callback.onSuccess();
                }
                closeRealm();
            }
        }, new Realm.Transaction.OnError() {
            @Override
            public void onError(Throwable error) {
                if (callback != null) {
                    callback.onError(error.getMessage());
                }
                closeRealm();
            }
        });
    }

    public RealmAsyncTask saveAlertData(final RealmList<AlertData> alertDataList, final Callback callback) {
        return getRealm().executeTransactionAsync(new Realm.Transaction() {
            @Override
            public void execute(Realm realm) {
                // Only the first stored HistoryChangeEvent is updated; with none stored the next
                // line throws.
                HistoryChangeEvent historyChangeEvent = realm.where(HistoryChangeEvent.class).findFirst();
                    // clear removes only the links, so earlier AlertData objects stay in Realm;
                    // afterwards the list holds exactly the given alerts in their given order.
                    historyChangeEvent.realmGet$alertDataList().clear();
                    historyChangeEvent.realmGet$alertDataList().addAll(alertDataList);
            }
        }, new Realm.Transaction.OnSuccess() {
            @Override
            public void onSuccess() {
                if (callback != null) {
                    callback.onSuccess();
                }
                closeRealm();
            }
        }, new Realm.Transaction.OnError() {
            @Override
            public void onError(Throwable error) {
                if (callback != null) {
                    callback.onError(error.getMessage());
                }
                closeRealm();
            }
        });
    }

    public RealmAsyncTask saveHistoryData(final RealmList<HistoryData> historyDatas, final Callback callback) {
        return getRealm().executeTransactionAsync(new Realm.Transaction() {
            @Override
            public void execute(Realm realm) {
                // first() throws on an empty RealmList, so empty input also fails and reaches
                // onError, just as a null list does.
                if(historyDatas==null||historyDatas.first()==null){
                    Logger.error(TAG,"historyDatas==null || historyDatas.first()==null");
                    throw new IllegalStateException("database erro!");
            }else {
                    HistoryChangeEvent historyData = realm.where(HistoryChangeEvent.class).findFirst();
                    if (historyData == null || historyData.realmGet$historyDataList() == null) {
                        Logger.error(TAG,"historyData==null!!!");
                        throw new IllegalStateException("database erro!");
                    } else {
                        // An empty stored list takes all incoming HistoryData; otherwise only the
                        // first incoming entry's days are appended to the first stored entry.
                        // Example: stored [A], incoming [B, C] where B has days d1 and d2, so A's
                        // day list gains d1 and d2 and C is not saved.
                        if (historyData.realmGet$historyDataList().size() == 0) {
                            historyData.realmGet$historyDataList().addAll(historyDatas);
                        } else {
                            historyData.realmGet$historyDataList().first().realmGet$historyDataDayList()
                                    .addAll(historyDatas.first().realmGet$historyDataDayList());
                        }
                    }
            }
            }
        }, new Realm.Transaction.OnSuccess() {
            @Override
            public void onSuccess() {
                if (callback != null) {
                    callback.onSuccess();
                }
                closeRealm();
            }
        }, new Realm.Transaction.OnError() {
            @Override
            public void onError(Throwable error) {
                if (callback != null) {
                    callback.onError(error.getMessage());
                }
                closeRealm();
            }
        });
    }

    public RealmAsyncTask saveHistoryForDate(final RealmList<HistoryData> historyDatas, final Date date, final Callback callback) {
        // Two patterns let a stored day key match with or without zero padding: for the same year,
        // month 3 day 5 gives both -03-05 and -3-5; both formatters are used only by this call's
        // transaction.
        final SimpleDateFormat format1 = new SimpleDateFormat("yyyy-MM-dd", Locale.ENGLISH);
        final SimpleDateFormat format2 = new SimpleDateFormat("yyyy-M-d", Locale.ENGLISH);
        return getRealm().executeTransactionAsync(new Realm.Transaction() {
            @Override
            public void execute(Realm realm) {
                if(historyDatas==null||historyDatas.first()==null){
                    Logger.error(TAG,"historyDatas==null || historyDatas.first()==null");
                    throw new IllegalStateException("database erro!");
                }else {
                    boolean isSaved = false;
                    for (HistoryData historyData : historyDatas) {
                        RealmList<HistoryDataDay> historyDataDayList = historyData.realmGet$historyDataDayList();
                        if (historyDataDayList != null) {
                            for (HistoryDataDay historyDataDay : historyDataDayList) {
                                // With no date, the last day of the first non-empty day list is
                                // saved; an empty list skips this loop body and the search moves
                                // to the next HistoryData.
                                if (date == null) {
                                    realm.copyToRealmOrUpdate(historyDataDayList.last());
                                    isSaved = true;
                                    break;
                                }
                                String str1 = format1.format(date);
                                String str2 = format2.format(date);
                                // A day whose key is null makes equals throw here, which fails the
                                // write.
                                if (historyDataDay.realmGet$day().equals(str1) || historyDataDay.realmGet$day().equals(str2)) {
                                    // Only the first matching day is saved, inserted or replacing
                                    // the stored day with the same primary key.
                                    realm.copyToRealmOrUpdate(historyDataDay);
                                    isSaved = true;
                                    break;
                                }
                            }
                            // Leaves the outer loop as well, so later HistoryData are not searched
                            // once a day is saved.
                            if (isSaved) {
                                break;
                            }
                        } else {
                            // A null day list fails the whole write, even if a later HistoryData
                            // would have matched.
                            Logger.error(TAG,"historyData==null!!!");
                            throw new IllegalStateException("database erro!");
                        }
                    }
                    // no matching day was found in any of the lists
                    if (!isSaved) {
                        Logger.error(TAG,"historyDatas==null || historyDatas.first()==null");
                        throw new IllegalStateException("database erro!");
                    }
                }
            }
        }, new Realm.Transaction.OnSuccess() {
            @Override
            public void onSuccess() {
                if (callback != null) {
                    callback.onSuccess();
                }
                closeRealm();
            }
        }, new Realm.Transaction.OnError() {
            @Override
            public void onError(Throwable error) {
                if (callback != null) {
                    callback.onError(error.getMessage());
                }
                closeRealm();
            }
        });
    }

    /**
     * Result callback for the async writes. onError receives the exception's message, which can
     * be null.
     */
    public interface Callback {
        void onSuccess();

        void onError(String message);
    }

}
