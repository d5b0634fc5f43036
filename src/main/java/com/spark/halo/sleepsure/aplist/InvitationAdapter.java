/*
 * Shows pending invitations as RecyclerView rows, each with the invited email and a delete button.
 * A tap on the delete button goes through onDeleteClicked to the OnDeleteListener, if one is set,
 * with the row's position. The listener decides what removal means; the adapter itself never
 * changes the list.
 */
package com.spark.halo.sleepsure.aplist;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.halosleep.sleepsurealt.R;
import com.spark.halo.sleepsure.model.InactiveSecondaryUserBean;

import java.util.ArrayList;

public class InvitationAdapter extends RecyclerView.Adapter {
    Context context;
    ArrayList<InactiveSecondaryUserBean> invitations;
    private OnDeleteListener listener;

    public InvitationAdapter(Context context, ArrayList<InactiveSecondaryUserBean> invitations) {
        this.context = context;
        this.invitations = invitations;
    }

    @NonNull
    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(context).inflate(R.layout.item_invitations, null);
        InvitationViewHolder invitationViewHolder = new InvitationViewHolder(view);
        return invitationViewHolder;
    }

    @Override
    public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, final int position) {
        InvitationViewHolder invitationViewHolder = (InvitationViewHolder) holder;
        // The email comes from the invitation bean at this position in the caller's list.
        invitationViewHolder.emailTv.setText(invitations.get(position).realmGet$invitationEmail());
        // The lambda captures the position given to this bind, and that index is what a delete tap
        // reports.
        invitationViewHolder.deleteBt.setOnClickListener(view -> {
            onDeleteClicked(position, view);
        });
    }

    private void onDeleteClicked(int position, View view) {
        // If no listener has been set, a tap on delete does nothing.
        if(listener != null){
            listener.onDelete(position);
        }
    }

    public void setListener(OnDeleteListener listener) {
        this.listener = listener;
    }

    @Override
    public int getItemCount() {
        return invitations.size();
    }

    /**
     * Receives the adapter position of the row whose delete button was tapped, as an index into
     * the list passed to the constructor.
     */
    public interface OnDeleteListener{
        void onDelete(int position);
    }


    class InvitationViewHolder extends RecyclerView.ViewHolder{
        TextView emailTv;
        ImageButton deleteBt;
        private InvitationViewHolder(@NonNull View itemView) {
            super(itemView);
            emailTv = itemView.findViewById(R.id.email_tv);
            deleteBt = itemView.findViewById(R.id.delete_invitation_bt);
        }
    }
}
