/*
 * Base for presenters that read account data from Realm. The constructor opens the default Realm
 * and wraps it in a RealmRepository, and subclasses use the helpers to fetch the account or its
 * first baby, cancel an async task, or close the repository. closeRepo closes that Realm, so calls
 * needing the repository belong before it.
 */
package com.spark.halo.sleepsure;

import android.util.Log;

import com.spark.halo.sleepsure.listener.RealmRepository;
import com.spark.halo.sleepsure.model.AccountBean;
import com.spark.halo.sleepsure.model.BabyBean;
import com.spark.halo.sleepsure.utils.LogUploader;
import com.spark.halo.sleepsure.utils.LogUploaderFactory;

import io.reactivex.disposables.CompositeDisposable;
import io.realm.Realm;
import io.realm.RealmAsyncTask;

public abstract class BaseRealmPresenter<T> {

    private static final String TAG = "d";

    /**
     * 对象的订阅管理者
     */
    protected final CompositeDisposable disposables = new CompositeDisposable();
    /**
     * Checked by cancelTask; it is left null here.
     */
    protected RealmAsyncTask asyncTask;
    protected LogUploader api;
    /**
     * realm查询库
     */
    protected RealmRepository accountRepo;

    public BaseRealmPresenter() {
        api = LogUploaderFactory.createApi("");
        // Realm instances are confined to the thread that opened them, so this presenter's queries
        // belong on the thread that constructed it.
        accountRepo = new RealmRepository(openRealm());
    }

    public Realm openRealm() {
        return Realm.getDefaultInstance();
    }

    public AccountBean getAccountBean() {
        return accountRepo.findAccount();
    }

    public BabyBean getBabyBean() {
        AccountBean accountBean = getAccountBean();
        // Returns the first baby in the list, or null when the account or its list is null or
        // empty.
        if (accountBean != null && accountBean.getBabyBeanList() != null && accountBean.getBabyBeanList().size() > 0)
            return accountBean.getBabyBeanList().get(0);
        else return null;
    }

    public BabyBean findBabyBean(AccountBean accountBean) {
        Log.e(TAG, "accountBean:" + accountBean);
        if (accountBean != null && accountBean.getBabyBeanList() != null && accountBean.getBabyBeanList().size() > 0)
            return accountBean.getBabyBeanList().get(0);
        else return null;
    }

    /**
     * 取消异步线程操作
     */
    public void cancelTask() {
        if (asyncTask != null && !asyncTask.isCancelled()) {
            // Skips when no task was stored or the task is already cancelled.
            asyncTask.cancel();
        }
    }

    public void closeRepo() {
        if (accountRepo != null) {
            accountRepo.closeRealm();
        }
    }
}
