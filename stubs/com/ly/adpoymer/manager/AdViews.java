// Stand-in for the LY (Falcon) ad SDK: the plain ad view its managers show (a text with the slot id).
package com.ly.adpoymer.manager;

import android.content.Context;
import android.view.View;
import android.widget.TextView;

final class AdViews {

    static TextView create(Context context, String title, View.OnClickListener onClick) {
        TextView view = new TextView(context);
        view.setText(title);
        view.setOnClickListener(onClick);
        return view;
    }
}
