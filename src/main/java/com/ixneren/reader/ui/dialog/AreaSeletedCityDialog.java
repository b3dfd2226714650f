/*
 * Dialog listing the cities of one province; tapping a city sends the province and city text to
 * the given handler, calls the callback and dismisses. The province, handler and callback are
 * plain fields set by newInstance, and the last two are dropped in onDestroy. Rows come from
 * CityAdapter, which fills each row with a city name.
 */
package com.ixneren.reader.ui.dialog;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;

import com.ixneren.reader.ui.adapter.BaseListAdapter;
import com.ixneren.reader.ui.view.BaseDialog;
import com.ixneren.readerapi.entity.LocationBean;
import com.ixneren.readerapi.utils.DeviceUtils;
import com.mianfeia.book.R;

/**
 * 城市选择：列出一个省的城市，选中后向 handler 发 1286，obj 为 "省·市"
 */
public class AreaSeletedCityDialog extends BaseDialog {
    private LocationBean province;
    private Handler handler;
    private CityCallback callback;

    public interface CityCallback {
        void onSelected();
    }

    public static AreaSeletedCityDialog newInstance(LocationBean province, Handler handler, CityCallback callback) {
        AreaSeletedCityDialog dialog = new AreaSeletedCityDialog();
        dialog.province = province;
        dialog.handler = handler;
        dialog.callback = callback;
        return dialog;
    }

    /**
     * Height is 65% of the second value from getScreenSize, truncated; e.g. 1920 gives 1248.
     */
    public AreaSeletedCityDialog() {
        // 与省份对话框同高
        setHeight((int) (DeviceUtils.getScreenSize().second * 0.65));
    }

    @Override
    protected void initContent(Bundle args) {
        // Without a province the content is left unfilled and no list is set up.
        if (province == null) {
            return;
        }
        ((TextView) findViewInContent(R.id.city_province_name)).setText(province.getProvince());
        ListView listView = (ListView) findViewInContent(R.id.city_list);
        // Final so the click listener can read the clicked city back from it.
        final CityAdapter adapter = new CityAdapter(getActivity());
        adapter.setList(province.getCities());
        listView.setAdapter(adapter);
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // The message goes out only when there is a handler, but the callback and dismiss
                // run either way.
                if (handler != null) {
                    Message msg = new Message();
                    msg.what = 1286;
                    // e.g. province A and city B give the text "A·B".
                    msg.obj = province.getProvince() + "·" + adapter.getItem(position).getName();
                    handler.sendMessage(msg);
                }
                if (callback != null) {
                    callback.onSelected();
                }
                dismiss();
            }
        });
    }

    @Override
    protected int getLayoutRes() {
        return R.layout.selete_city_dialog_layout;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        handler = null;
        callback = null;
    }

    class CityAdapter extends BaseListAdapter<LocationBean.CityBean> {

        CityAdapter(Context context) {
            super(context);
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            if (convertView == null) {
                // Inflated once per recycled row and reused afterwards; with a null parent the row
                // root's layout params are not applied.
                convertView = inflater.inflate(R.layout.local_area_dialog_list_view, null);
            }
            ((TextView) convertView.findViewById(R.id.location_name)).setText(getItem(position).getName());
            return convertView;
        }
    }
}
