/*
 * Callbacks for a tap or long press on a RecyclerView item, given its view and adapter position.
 */
package com.midevex.blurphotoframes.listeners;

import android.view.View;

public interface RecyclerClickListener {

    void onClick(View view, int position);

    void onLongClick(View view, int position);
}
