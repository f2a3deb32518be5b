/*
 * Binds Server entries into RecyclerView rows and reports taps to one listener. onBindViewHolder
 * lays out a row in one of two ways: while allSelected is set, position 0 shows the optimal-server
 * label and cloud icon instead of its stored server; every other row shows the server's flag,
 * country name and city. A check mark appears on the row matching currentServer, matched by the
 * optimal flag for row 0 and by IP elsewhere. setAllSelected only changes which layout later binds
 * use; it does not refresh rows already shown.
 */
package com.normetor.cloudserver.adapter;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.normetor.cloudserver.R;
import com.normetor.cloudserver.model.Server;

import java.util.List;
import java.util.Locale;

/**
 * Rows of the caller's own server list. While all countries are shown, the row at 0 is the
 * optimal entry, which may be null when no server is stored.
 */
public class ServerAdapter extends RecyclerView.Adapter<ServerAdapter.ViewHolder> {

    private Context context;
    private List<Server> serverList;
    private Server currentServer;
    /**
     * Starts true, so position 0 is the optimal row until setAllSelected(false) is called.
     */
    private boolean allSelected = true;
    private OnItemClickListener onItemClickListener;

    public interface OnItemClickListener {
        void onItemClick(View itemView, int position);
    }

    public ServerAdapter(Context context, List<Server> serverList, Server currentServer) {
        this.context = context;
        this.serverList = serverList;
        this.currentServer = currentServer;
    }

    public void SetOnItemClickListener(OnItemClickListener onItemClickListener) {
        this.onItemClickListener = onItemClickListener;
    }

    public void setAllSelected(boolean allSelected) {
        this.allSelected = allSelected;
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return new ViewHolder(LayoutInflater.from(context).inflate(R.layout.item_server, parent, false));
    }

    @Override
    public void onBindViewHolder(final ViewHolder holder, int position) {
        Server server = serverList.get(position);
        boolean selected;
        // The server read above is not used on this branch, so the list may hold null at position
        // 0.
        if (allSelected && position == 0) {
            holder.flagImageView.setImageResource(R.drawable.ic_cloud_white);
            holder.countryTextView.setText(context.getString(R.string.optimal_server));
            holder.cityTextView.setText("");
            selected = currentServer != null && currentServer.isOptimalServer();
        } else {
            // Flag drawables are named by the lower-case country code, e.g. JP gives jp. Code DO
            // is looked up as dom because do is a Java keyword and cannot be a resource name.
            String nameFlag = server.getCountryShort().toLowerCase(Locale.ENGLISH);
            if (nameFlag.equals("do")) nameFlag = "dom";
            // getIdentifier returns 0 when no drawable has that name.
            holder.flagImageView.setImageResource(context.getResources().getIdentifier(nameFlag, "drawable", context.getPackageName()));
            holder.countryTextView.setText(server.getCountryLong());
            holder.cityTextView.setText(server.getCity());
            // A current server that is not the optimal one marks every row with its IP.
            selected = currentServer != null && !currentServer.isOptimalServer() && currentServer.getIp().equals(server.getIp());
        }
        holder.selectedImageView.setVisibility(selected ? View.VISIBLE : View.GONE);
        holder.itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The position is read at tap time, not captured at bind time, so a row that has
                // moved since binding reports where it is now; it is NO_POSITION (-1) while the
                // row is being removed.
                if (onItemClickListener != null) onItemClickListener.onItemClick(view, holder.getAdapterPosition());
            }
        });
    }

    @Override
    public int getItemCount() {
        return serverList.size();
    }

    static class ViewHolder extends RecyclerView.ViewHolder {
        ImageView flagImageView;
        TextView countryTextView;
        TextView cityTextView;
        ImageView selectedImageView;

        ViewHolder(View itemView) {
            super(itemView);
            flagImageView = itemView.findViewById(R.id.img_flag);
            countryTextView = itemView.findViewById(R.id.textview_country);
            cityTextView = itemView.findViewById(R.id.textview_city);
            selectedImageView = itemView.findViewById(R.id.img_checked);
        }
    }
}
