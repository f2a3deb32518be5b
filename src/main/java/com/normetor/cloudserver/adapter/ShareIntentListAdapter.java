/*
 * Shows each ResolveInfo from the caller's array as one row with the app's icon and label, both
 * loaded through the PackageManager. A recycled row is reused, so every call sets the icon and the
 * label again.
 */
package com.normetor.cloudserver.adapter;

import android.content.Context;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.normetor.cloudserver.R;

/**
 * Rows of the apps that can take a send intent: icon and label.
 */
public class ShareIntentListAdapter extends ArrayAdapter<ResolveInfo> {

    public ShareIntentListAdapter(Context context, ResolveInfo[] items) {
        super(context, R.layout.item_share_intent, items);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View view = convertView != null ? convertView
                : LayoutInflater.from(getContext()).inflate(R.layout.item_share_intent, parent, false);
        PackageManager packageManager = getContext().getPackageManager();
        // The icon and label are loaded again on every bind, on the calling thread.
        ResolveInfo info = getItem(position);
        ((ImageView) view.findViewById(R.id.img_share_intent)).setImageDrawable(info.loadIcon(packageManager));
        ((TextView) view.findViewById(R.id.txt_share_intent)).setText(info.loadLabel(packageManager));
        return view;
    }
}
