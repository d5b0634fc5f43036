/*
 * Exercises RealmRepository against the default Realm, building a new repository for every call so
 * that what is checked is the stored data, not state held in one repository object. Each Callback
 * appends "ok" or "error" to results, so the outcome and order of the saves can be compared as one
 * string after the main looper is idled.
 */
package com.spark.halo.sleepsure.listener;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.spark.halo.sleepsure.model.AccountBean;
import com.spark.halo.sleepsure.model.BabyBean;
import com.spark.halo.sleepsure.sleepdata.HistoryData;
import com.spark.halo.sleepsure.sleepdata.HistoryDataDay;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.GregorianCalendar;
import java.util.List;

import io.realm.Realm;
import io.realm.RealmList;

/**
 * The account and history store the screens share, through the Realm stand-in.
 */
@RunWith(RobolectricTestRunner.class)
public class RealmRepositoryTest {

    /**
     * Shared by every callback of a test in call order; JUnit builds a new test instance per test,
     * so it starts empty each time.
     */
    private final List<String> results = new ArrayList<>();

    private RealmRepository repo() {
        return new RealmRepository(Realm.getDefaultInstance());
    }

    private RealmRepository.Callback callback() {
        return new RealmRepository.Callback() {
            @Override public void onSuccess() {
                results.add("ok");
            }

            @Override public void onError(String message) {
                results.add("error");
            }
        };
    }

    @Test
    public void accountBabiesSavedFoundAndDeleted() {
        // With nothing saved yet, findAccount returns null rather than an empty account.
        assertNull(repo().findAccount());
        AccountBean account = new AccountBean(AccountBean.Primary_Account, "Sam");
        account.userKey = 7;
        repo().saveAccount(account, null, callback());
        BabyBean baby = new BabyBean(3, "Kit", true);
        baby.babyid = 3;
        repo().addBaby(baby, callback());
        // The callbacks are only seen once the main looper runs, so it is idled before reading
        // back or asserting on results.
        shadowOf(Looper.getMainLooper()).idle();

        AccountBean found = repo().findAccount();
        assertEquals("Sam", found.realmGet$first_name());
        assertEquals("Kit", found.getBabyBeanList().get(0).getName());

        repo().clearBabies(callback());
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(0, repo().findAccount().getBabyBeanList().size());
        // Checks that clearBabies deletes the BabyBean rows themselves, not just their links from
        // the account.
        assertEquals(0, Realm.getDefaultInstance().where(BabyBean.class).findAll().size());
        // One "ok" each from saveAccount, addBaby and clearBabies, in that order.
        assertEquals("[ok, ok, ok]", results.toString());
    }

    @Test
    public void historyDaySavedByEitherDayFormat() {
        HistoryDataDay other = new HistoryDataDay();
        other.day = "2024-3-6";
        HistoryDataDay wanted = new HistoryDataDay();
        wanted.day = "2024-3-7";
        wanted.maxHeart = 150;
        HistoryData history = new HistoryData();
        history.historyDataDayList.add(other);
        history.historyDataDayList.add(wanted);
        RealmList<HistoryData> list = new RealmList<>();
        list.add(history);

        // GregorianCalendar counts months from 0, so (2024, 2, 7) is 7 March and matches the day
        // string "2024-3-7" with no leading zeros; 8 March on the next line matches no entry.
        repo().saveHistoryForDate(list, new GregorianCalendar(2024, 2, 7).getTime(), callback());
        repo().saveHistoryForDate(list, new GregorianCalendar(2024, 2, 8).getTime(), callback());
        shadowOf(Looper.getMainLooper()).idle();

        Realm realm = Realm.getDefaultInstance();
        // Only the day matching the date is stored; the 2024-3-6 entry of the same history is left
        // out.
        assertEquals(1, realm.where(HistoryDataDay.class).findAll().size());
        assertEquals(150, realm.where(HistoryDataDay.class).equalTo("day", "2024-3-7").findFirst().maxHeart);
        // The unmatched date reports an error.
        assertTrue(results.contains("error"));
    }
}
