/*
 * Lists secondary user accounts by first name in RecyclerView rows. A tap anywhere on a row
 * reaches the OnAccountClickListener, when one is set, with the row's position. The caller then
 * looks up the account in the same list it passed in. The list is held by reference, so the
 * caller's later edits appear once the adapter is notified.
 */
package com.spark.halo.sleepsure.aplist;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.halosleep.sleepsurealt.R;
import com.spark.halo.sleepsure.model.SecondaryUserBean;

import java.util.ArrayList;

public class SecondaryAccountAdapter extends RecyclerView.Adapter {
    ArrayList<SecondaryUserBean> accounts;
    Context context;
    private OnAccountClickListener listener;

    public SecondaryAccountAdapter(Context context, ArrayList<SecondaryUserBean> accounts) {
        this.context = context;
        this.accounts = accounts;
    }

    @NonNull
    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(context).inflate(R.layout.item_secondary_account, null);
        AccountViewHolder accountViewHolder = new AccountViewHolder(view);
        return accountViewHolder;
    }

    @Override
    public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, final int position) {
        AccountViewHolder accountViewHolder = (AccountViewHolder) holder;
        // A fresh click listener is set on each bind, so the captured position matches the item
        // the row now displays.
        accountViewHolder.itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if(listener != null){
                    listener.onAccountClick(position);
                }
            }
        });
        // Only nameTv is filled. titleTv is looked up by the holder but keeps whatever the layout
        // defines.
        accountViewHolder.nameTv.setText(accounts.get(position).realmGet$firstName());
    }

    public void setListener(OnAccountClickListener listener) {
        this.listener = listener;
    }

    @Override
    public int getItemCount() {
        return accounts.size();
    }

    /**
     * Receives the index of the tapped account within the accounts list.
     */
    public interface OnAccountClickListener{
        void onAccountClick(int position);
    }

    class AccountViewHolder extends RecyclerView.ViewHolder{
        TextView titleTv;
        TextView nameTv;
        private AccountViewHolder(@NonNull View itemView) {
            super(itemView);
            titleTv = itemView.findViewById(R.id.title_tv);
            nameTv = itemView.findViewById(R.id.name_tv);
        }
    }
}
