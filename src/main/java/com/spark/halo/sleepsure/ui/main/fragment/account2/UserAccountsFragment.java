/*
 * Account-settings screen that shows the user's email and first name plus two lists, active
 * secondary users and pending invitations, both copied from the locally stored AccountBean. On
 * each resume it draws from local data first and then asks AccountPresenter to fetch from the
 * server. When the presenter reports that the save finished, onAccountChanged rereads the local
 * copy and asks MainActivity to reload. Deleting an invitation takes three steps: onDelete opens
 * DeleteAccountDialog, onActivityResult reads its answer, and presenter.deleteUnregisteredAccount
 * performs the removal. Socket notifications about secondary users also start a fetch; that
 * listener is registered in onCreateView and cleared in onDestroyView.
 */
package com.spark.halo.sleepsure.ui.main.fragment.account2;

import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.halosleep.sleepsurealt.R;
import com.spark.halo.sleepsure.BaseFragment;
import com.spark.halo.sleepsure.aplist.InvitationAdapter;
import com.spark.halo.sleepsure.aplist.SecondaryAccountAdapter;
import com.spark.halo.sleepsure.model.AccountBean;
import com.spark.halo.sleepsure.model.InactiveSecondaryUserBean;
import com.spark.halo.sleepsure.model.SecondaryUserBean;
import com.spark.halo.sleepsure.ui.dialog.DeleteAccountDialog;
import com.spark.halo.sleepsure.ui.main.MainActivity;
import com.spark.halo.sleepsure.utils.socket.SocketManager;

import java.util.ArrayList;

/**
 * 账户设置
 */
public class UserAccountsFragment extends BaseFragment implements View.OnClickListener, CompoundButton.OnCheckedChangeListener, InvitationAdapter.OnDeleteListener, SecondaryAccountAdapter.OnAccountClickListener, AccountView, SocketManager.SecondaryUserListener {
    private static final String TAG = "c";

    /**
     * The view is inflated once and reused whenever the fragment's view is created again.
     */
    private View rootView;
    MainActivity activity;
    TextView accountIdText;
    TextView accountNameText;
    RecyclerView secondaryRecycler;
    RecyclerView invitationsRecycler;
    LinearLayout invitationsTitle;
    LinearLayout secondaryTitle;

    AccountBean user;
    int pageNumber = 1;
    /**
     * These two lists are the same objects handed to the adapters. refreshData clears and refills
     * them in place, so the adapters never need new references.
     */
    ArrayList<InactiveSecondaryUserBean> inactiveAccounts = new ArrayList<>();
    ArrayList<SecondaryUserBean> secondaryAccounts = new ArrayList<>();
    SecondaryAccountAdapter secondaryAdapter;
    InvitationAdapter invitationAdapter;

    private AccountPresenter presenter;
    /**
     * Set in onDelete and read when the dialog returns. It is not cleared after a delete.
     */
    InactiveSecondaryUserBean selectedAccount;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        activity = (MainActivity) getActivity();

        if (rootView == null) {
            rootView = inflater.inflate(R.layout.fragment_user_accounts, container, false);
        }

        // A reused rootView may still be attached to an earlier container, and a view that has a
        // parent cannot be returned to a new one, so it is detached first.
        ViewGroup parent = (ViewGroup) rootView.getParent();
        if (parent != null) {
            parent.removeView(rootView);
        }

        // A new presenter is built each time the view is created. The first user snapshot comes
        // from the presenter's local store and is used in onResume.
        presenter = new AccountPresenter(this, activity);
        user = presenter.getAccountBean();
        initViews(rootView);
        SocketManager.setSecondaryUserListener(this);
        return rootView;
    }

    protected void initViews(View rootView) {
        secondaryTitle = rootView.findViewById(R.id.secondary_account_title);
        invitationsTitle = rootView.findViewById(R.id.invitations_title);
        accountIdText = rootView.findViewById(R.id.account_id_tv);
        accountNameText = rootView.findViewById(R.id.account_name_tv);

        rootView.findViewById(R.id.account_name_ll).setOnClickListener(this);
        rootView.findViewById(R.id.add_caregiver_ll).setOnClickListener(this);

        rootView.findViewById(R.id.backt_bt).setOnClickListener(this);

        secondaryRecycler = rootView.findViewById(R.id.recyclerView);

        secondaryAdapter = new SecondaryAccountAdapter(activity, secondaryAccounts);
        LinearLayoutManager layoutManager = new LinearLayoutManager(activity);
        secondaryRecycler.setLayoutManager(layoutManager);
        secondaryRecycler.setAdapter(secondaryAdapter);
        secondaryAdapter.setListener(this);

        // The lists are usually empty when the view is first built, so the titles start hidden
        // until refreshData fills the lists.
        if (secondaryAccounts.size() > 0) {
            secondaryTitle.setVisibility(View.VISIBLE);
        } else {
            secondaryTitle.setVisibility(View.GONE);
        }

        invitationsRecycler = rootView.findViewById(R.id.invitations_recyclerView);
        invitationAdapter = new InvitationAdapter(activity, inactiveAccounts);
        LinearLayoutManager layoutManager2 = new LinearLayoutManager(activity);
        invitationsRecycler.setLayoutManager(layoutManager2);
        invitationsRecycler.setAdapter(invitationAdapter);

        if (inactiveAccounts.size() > 0) {
            invitationsTitle.setVisibility(View.VISIBLE);
        } else {
            invitationsTitle.setVisibility(View.GONE);
        }

        invitationAdapter.setListener(this);
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.add_caregiver_ll:
                activity.showSendInvitationFragment();
                break;
            case R.id.account_name_ll:
                activity.showEditUserAccountFragment();
                break;
            case R.id.backt_bt:
                activity.showAccountFragment();
                break;
        }
    }

    @Override
    public void onResume() {
        super.onResume();

        // The header shows the snapshot taken in onCreateView. refreshData then reloads the local
        // bean, and refreshAccount asks the server, so the local data appears before the network
        // answer.
        accountIdText.setText(user.realmGet$email());
        accountNameText.setText(user.realmGet$first_name());

        refreshData();

        presenter.refreshAccount();
    }

    /**
     * The user is reread on every call, so changes saved by the presenter show up here. Each title
     * is visible only when its list has at least one entry.
     */
    private void refreshData() {
        user = presenter.getAccountBean();

        secondaryAccounts.clear();
        secondaryAccounts.addAll(user.realmGet$secondaryUserList());
        secondaryAdapter.notifyDataSetChanged();

        if (secondaryAccounts.size() > 0) {
            secondaryTitle.setVisibility(View.VISIBLE);
        } else {
            secondaryTitle.setVisibility(View.GONE);
        }

        inactiveAccounts.clear();
        inactiveAccounts.addAll(user.realmGet$inactiveSecondaryUserBeanList());
        invitationAdapter.notifyDataSetChanged();

        if (inactiveAccounts.size() > 0) {
            invitationsTitle.setVisibility(View.VISIBLE);
        } else {
            invitationsTitle.setVisibility(View.GONE);
        }
    }

    @Override
    public void onDestroyView() {
        // The listener is cleared before the view goes away, so socket events no longer call
        // refreshAccount for this screen.
        SocketManager.setSecondaryUserListener(null);
        super.onDestroyView();
    }

    @Override
    public void onCheckedChanged(CompoundButton compoundButton, boolean b) {

    }

    @Override
    public void onAccountClick(int position) {
        Log.e(TAG, "list:" + secondaryAccounts.toString());

        // The position indexes secondaryAccounts, which is the same list the adapter displays.
        activity.showEditAccountsFragment(secondaryAccounts.get(position));

    }

    @Override
    public void onDelete(int position) {
        // The chosen invitation is remembered here because the deletion only happens after the
        // dialog activity returns.
        selectedAccount = inactiveAccounts.get(position);

        Intent intent = new Intent(activity, DeleteAccountDialog.class);
        intent.putExtra("DeleteAccountDialog.DELETE_TYPE_EXTRA", 4);
        // Request code 12123 is the value that onActivityResult checks for.
        startActivityForResult(intent, 12123);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, @Nullable Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Deletion needs all of these: request code 12123, result code 14379, non-null data, and
        // DELETE_STATUS_EXTRA set to true. In every other case nothing changes.
        if (requestCode == 12123 && resultCode == 14379) {
            if (data == null) {
                return;
            }
            boolean isDelete = data.getBooleanExtra("DeleteAccountDialog.DELETE_STATUS_EXTRA", false);
            if (isDelete) {
                if (selectedAccount != null) {
                    presenter.deleteUnregisteredAccount(selectedAccount);
                }
            }
        }
    }

    @Override
    public void onAccountChanged() {
        // The local lists are reloaded first. MainActivity's reloadAccount(true) is then called
        // only while the activity reference is set.
        refreshData();
        if (activity != null) {
            activity.reloadAccount(true);
        }
    }

    @Override
    public void onSecondaryUserChanged(String action, SocketManager.SecondaryUserListener.SecondaryUserAction action2) {
        presenter.refreshAccount();
    }
}
