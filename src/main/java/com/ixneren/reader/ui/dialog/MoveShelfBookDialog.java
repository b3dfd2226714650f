/*
 * Shows a list of targets for moving the books counted in ShelfBookCache and reports the chosen
 * one through a DownloadListener. initContent builds a mixed Object list: fixed String actions
 * first, then the ShelfBookGroup entries parsed from JSON that the database service returns.
 * MoveTargetAdapter renders both kinds of row. A row tap either opens AddShelfGroupDialog with the
 * same callback or calls onProgress with null or a group id, and the dialog is then dismissed. The
 * cancel button and a system cancel both call onCancel on the callback.
 */
package com.ixneren.reader.ui.dialog;

import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.os.RemoteException;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;

import com.ixneren.dbservice.aidl.ShelfBookGroup;
import com.ixneren.dbservice.common.JsonUtils;
import com.ixneren.reader.ui.adapter.BaseListAdapter;
import com.ixneren.reader.ui.util.GlobalApp;
import com.ixneren.reader.ui.util.ShelfBookCache;
import com.ixneren.reader.ui.view.BaseDialog;
import com.google.gson.reflect.TypeToken;
import com.mianfeia.book.R;

import java.util.ArrayList;
import java.util.List;

public class MoveShelfBookDialog extends BaseDialog implements View.OnClickListener {

    /**
     * Set only through newInstance and may be null, so each call made on it is null-checked first.
     */
    private DownloadListener callback;
    private ListView listView;
    private MoveTargetAdapter adapter;

    public static MoveShelfBookDialog newInstance(DownloadListener callback) {
        MoveShelfBookDialog dialog = new MoveShelfBookDialog();
        dialog.setCallback(callback);
        return dialog;
    }

    private void setCallback(DownloadListener callback) {
        this.callback = callback;
    }

    @Override
    protected void initContent(Bundle savedInstanceState) {
        findViewInContent(R.id.ygz_common_bottom_cancel).setOnClickListener(this);
        TextView title = (TextView) findViewInContent(R.id.ygz_common_move_title);
        // size() supplies the count shown in the title. With 3 books selected it reads
        // "已选择3本书移动至:".
        title.setText("已选择" + ShelfBookCache.size() + "本书移动至:");

        // Row order is "添加分类" at position 0, then "移动至书架" at 1 only when some cached book is
        // already grouped, then the groups. With grouped books and two groups there are four rows;
        // without grouped books there are three.
        List<Object> dataList = new ArrayList<Object>();
        dataList.add("添加分类");
        if (ShelfBookCache.hasGroupedBook()) {
            dataList.add("移动至书架");
        }

        // If the service throws RemoteException, or returns null, empty JSON or an empty list, the
        // dialog still opens with only the fixed String rows.
        try {
            String jsonString = GlobalApp.getDbService().getBookGroupJson();
            if (jsonString != null && !jsonString.isEmpty()) {
                List<ShelfBookGroup> groupEntityList = JsonUtils.parseObjectWithType(jsonString, new TypeToken<List<ShelfBookGroup>>() {
                }.getType());
                if (groupEntityList != null && !groupEntityList.isEmpty()) {
                    dataList.addAll(groupEntityList);
                }
            }
        } catch (RemoteException e) {
            e.printStackTrace();
        }

        listView = (ListView) findViewInContent(R.id.ygz_common_move_listview);
        adapter = new MoveTargetAdapter(getActivity());
        listView.setAdapter(adapter);
        adapter.setData(dataList);
        // Rows are told apart by type, so a String label must match the literal added above
        // exactly to do anything.
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                Object obj = parent.getItemAtPosition(position);
                if (obj instanceof String) {
                    String label = (String) obj;
                    if (label.equals("添加分类")) {
                        logEvent("2001", "1-69", "");
                        AddShelfGroupDialog.newInstance(callback).show(getActivity());
                    } else if (label.equals("移动至书架")) {
                        if (callback != null) {
                            // null stands for no target group, unlike the group id passed for a
                            // group row.
                            callback.onProgress(null);
                        }
                    }
                } else if (obj instanceof ShelfBookGroup) {
                    logEvent("2001", "1-81", "");
                    ShelfBookGroup bookGroup = (ShelfBookGroup) obj;
                    if (callback != null) {
                        callback.onProgress(bookGroup.getGroupId());
                    }
                }

                // Runs after every tap, even a String that matched nothing; dismiss() does not
                // raise onCancel, so the listener gets no onCancel after a choice.
                dismiss();
            }
        });
    }

    @Override
    protected int getLayoutRes() {
        return R.layout.ygz_shelf_move_book_dialog_layout;
    }

    @Override
    public void onClick(View v) {
        // The button calls onCancel itself because dismiss() does not trigger
        // onCancel(DialogInterface), which runs only for back-press or touch-outside cancels.
        switch (v.getId()) {
            case R.id.ygz_common_bottom_cancel:
                if (callback != null) {
                    callback.onCancel();
                }
                dismiss();
                break;
        }
    }

    @Override
    public void onCancel(DialogInterface dialog) {
        super.onCancel(dialog);
        if (callback != null) {
            callback.onCancel();
        }
    }

    @Override
    public void onDestroy() {
        // Clears the adapter's data and drops the reference once the fragment is destroyed.
        super.onDestroy();
        if (adapter != null) {
            adapter.clear();
            adapter = null;
        }
    }

    private final class MoveTargetAdapter extends BaseListAdapter<Object> {

        public MoveTargetAdapter(Context context) {
            super(context);
        }

        /**
         * Reuses convertView through its ViewHolder tag, so findViewById runs only when a row is
         * first inflated. String action rows are orange; group rows show getGroupName() in the
         * normal dialog text colour.
         */
        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            ViewHolder holder = null;
            if (convertView == null) {
                convertView = LayoutInflater.from(getActivity()).inflate(R.layout.ygz_common_bottom_move_item, null);
                holder = new ViewHolder();
                holder.label = (TextView) convertView.findViewById(R.id.bottom_move_text);
                convertView.setTag(holder);
            } else {
                holder = (ViewHolder) convertView.getTag();
            }

            Object object = getItem(position);
            if (object instanceof String) {
                String label = (String) object;
                holder.label.setText(label);
                holder.label.setTextColor(getResources().getColor(R.color.orange_font));
            } else if (object instanceof ShelfBookGroup) {
                ShelfBookGroup bookGroup = (ShelfBookGroup) object;
                holder.label.setText(bookGroup.getGroupName());
                holder.label.setTextColor(getResources().getColor(R.color.ygz_common_dialog_text_color));
            }
            return convertView;
        }

        class ViewHolder {

            public TextView label;

        }
    }
}
