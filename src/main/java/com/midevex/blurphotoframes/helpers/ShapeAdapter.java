/*
 * Feeds a RecyclerView one bare ImageView per drawable resource id, with position i showing
 * icons[i] and the item count equal to the array length. Views are built in code with the stored
 * context, so no layout is inflated, and the holder adds nothing to RecyclerView.ViewHolder.
 */
package com.midevex.blurphotoframes.helpers;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.ViewGroup;
import android.widget.ImageView;

public class ShapeAdapter extends RecyclerView.Adapter<ShapeAdapter.IconHolder> {

    private final Context context;
    /**
     * Kept by reference, so later changes to the array show on the next bind.
     */
    private final int[] icons;

    public ShapeAdapter(Context context, int[] icons) {
        this.context = context;
        this.icons = icons;
    }

    @Override
    public IconHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return new IconHolder(new ImageView(context));
    }

    @Override
    public void onBindViewHolder(IconHolder holder, int position) {
        ((ImageView) holder.itemView).setImageResource(icons[position]);
    }

    @Override
    public int getItemCount() {
        return icons.length;
    }

    static class IconHolder extends RecyclerView.ViewHolder {
        IconHolder(ImageView icon) {
            super(icon);
        }
    }
}
