/*
 * Lists provinces read from the bundled area.json asset, and also registers a LocationListener
 * with a Baidu LocationClient. initContent fills a ProvinceAdapter and sets up the client. The
 * listener's callback stores the BDLocation in the shared location field and shows it as text.
 * Tapping a province opens AreaSeletedCityDialog with the same Handler, and that dialog's callback
 * clears location before dismissing. On dismiss, a location that is still set is turned into a
 * "·"-joined string and posted to the handler, so the located address is sent only when the user
 * closes without picking a city.
 */
package com.ixneren.reader.ui.dialog;

import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.baidu.location.BDLocation;
import com.baidu.location.LocationClient;
import com.baidu.location.LocationClientOption;
import com.baidu.location.b_2;
import com.ixneren.dbservice.common.FileUtils;
import com.ixneren.reader.ui.adapter.BaseListAdapter;
import com.ixneren.reader.ui.util.GlobalApp;
import com.ixneren.reader.ui.util.ToastUtil;
import com.ixneren.reader.ui.view.BaseDialog;
import com.ixneren.readerapi.entity.LocationBean;
import com.ixneren.readerapi.utils.DeviceUtils;
import com.mianfeia.book.R;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class AreaSeletedProvinceDialog extends BaseDialog {
    private TextView locateButton;
    private TextView locationText;
    private View loadingLayout;
    private ImageView loadingImage;
    private Animation loadingAnimation;
    /**
     * Gets the address string on dismiss and is also handed to the city dialog; it is set only
     * through newInstance and cleared in onDestroy.
     */
    private Handler handler;
    private ProvinceAdapter adapter;
    private LocationListener locationListener;
    private LocationClient locationClient = null;
    /**
     * The last non-null result given to LocationListener. If it is non-null at dismiss, a message
     * is posted; the city callback nulls it to stop that.
     */
    private BDLocation location = null;

    public static AreaSeletedProvinceDialog newInstance(Handler handler) {
        AreaSeletedProvinceDialog dialog = new AreaSeletedProvinceDialog();
        dialog.setHandler(handler);
        return dialog;
    }

    public AreaSeletedProvinceDialog() {
        // Height is 65% of the second element of getScreenSize, the element LoadingDialog also
        // uses as height. For example, 1920 gives (int) 1248.0 = 1248.
        setHeight((int) (DeviceUtils.getScreenSize().second * 0.65));
    }

    private void setHandler(Handler handler) {
        this.handler = handler;
    }

    @Override
    protected void initContent(Bundle savedInstanceState) {
        locateButton  = (TextView) findViewInContent(R.id.smart_location_btn);
        locationText  = (TextView) findViewInContent(R.id.smart_location);
        loadingLayout = findViewInContent(R.id.layout_location_loading);
        loadingImage  = (ImageView) findViewInContent(R.id.location_loading);
        ListView listView = (ListView) findViewInContent(R.id.provice_list);
        adapter = new ProvinceAdapter(getActivity());
        listView.setAdapter(adapter);

        List<LocationBean> items = loadProvinceList(getActivity());
        // loadProvinceList returns null on any failure or on an empty list, and then the list just
        // stays empty.
        if(items != null){
            adapter.setList(items);
            adapter.notifyDataSetChanged();
        }
        // 定位区域
        locateButton.setVisibility(View.GONE);
        // The loading indicator stays shown and the locate button stays hidden until
        // LocationListener.a runs and swaps them back.
        loadingLayout.setVisibility(View.VISIBLE);
        // locationListener 用于监听定位事件
        if(locationListener == null) {
            locationListener = new LocationListener();
        }
        // new 一个 locationClient
        locationClient = new LocationClient(getActivity());
        // 注册监听
        locationClient.b(locationListener);
        // 配置定位参数
        configureLocation();
        // 开始定位
        locationClient.h();
        // 设置 “定位” 按钮事件
        locateButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Repeats the call made at startup; the button only becomes visible after a
                // previous result has arrived.
                locationClient.h();
            }
        });

        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                LocationBean bean = adapter.getItem(position);
                AreaSeletedCityDialog dialog = AreaSeletedCityDialog.newInstance(bean, handler, new AreaSeletedCityDialog.CityCallback() {
                    @Override
                    public void onSelected() {
                        // Nulling location first makes onDismiss skip posting the located address,
                        // so a manual city choice isn't followed by the located one.
                        location = null;
                        dismiss();
                    }
                });
                dialog.show(getActivity());
            }
        });
    }

    /**
     * Reads area.json from assets as one string and parses it. It returns null for an empty file,
     * a parse failure, an empty array, or any exception such as a missing asset, so callers only
     * ever see a non-empty list or null.
     */
    private List<LocationBean> loadProvinceList(Context context){
        List<LocationBean> items = null;
        try {
            InputStream inputStream = context.getAssets().open("area.json");
            String jsonStr = FileUtils.readStreamAsString(inputStream);
            if(!TextUtils.isEmpty(jsonStr)){
                items = parseProvinceList(jsonStr);
                if(items != null && items.size() > 0){
                    return items;
                }
            }
        } catch (Exception e){
            e.printStackTrace();
        }
        return null;
    }

    /**
     * Expects an array of objects, each with a "name" string and a "cities" string array. For
     * example, [{"name":"A","cities":["B","C"]}] gives one bean with province A and the two
     * CityBeans B and C. Any JSONException, such as a missing key, throws away the whole result
     * and returns null instead of a partial list.
     */
    private List<LocationBean> parseProvinceList(String jsonStr) {
        List<LocationBean> provinceList = new ArrayList<LocationBean>();
        if(!TextUtils.isEmpty(jsonStr)){
            try {
                JSONArray jsonArray = new JSONArray(jsonStr);
                for (int i =0;i<jsonArray.length();i++){
                    LocationBean bean = new LocationBean();
                    JSONObject jsonObject = jsonArray.getJSONObject(i);
                    bean.setProvince(jsonObject.getString("name"));
                    JSONArray cities = jsonObject.getJSONArray("cities");
                    List<LocationBean.CityBean> cityList = new ArrayList<LocationBean.CityBean>();
                    for (int j=0;j<cities.length();j++){
                        LocationBean.CityBean cityBean =  new LocationBean.CityBean();
                        cityBean.setName(cities.getString(j));
                        cityList.add(cityBean);
                    }
                    bean.setCities(cityList);
                    provinceList.add(bean);
                }
            } catch (JSONException e) {
                e.printStackTrace();
                provinceList = null;
            }
        } else {
            provinceList = null;
        }
        return provinceList;
    }

    @Override
    protected int getLayoutRes() {
        return R.layout.selete_province_dialog_layout;
    }

    /**
     * 对百度定位服务进行配置
     */
    private void configureLocation() {
        LocationClientOption opt = new LocationClientOption();
        opt.b(true);
        opt.d("com.baidu.location.service_v2.9");
        opt.b("all");
        opt.c(2);
        opt.c(1);
        opt.g(true);
        locationClient.a(opt);
    }

    /**
     * Rows show only each bean's province name; the cities travel with the bean when it is passed
     * to the city dialog.
     */
    class ProvinceAdapter extends BaseListAdapter<LocationBean> {

        public ProvinceAdapter(Context context) {
            super(context);
        }

        @Override
        public View getView(int position, View convertView, ViewGroup arg2) {
            ViewHolder holder;
            // The TextView lookup happens once per inflated row and is cached in the view's tag,
            // so recycled rows skip findViewById.
            if (convertView == null) {
                holder = new ViewHolder();
                convertView = inflater.inflate(R.layout.local_area_dialog_list_view, null);
                holder.locationName = (TextView) convertView .findViewById(R.id.location_name);
                convertView.setTag(holder);
            } else {
                holder = (ViewHolder) convertView.getTag();
            }
            LocationBean bean = getItem(position);
            holder.locationName.setText(bean.getProvince());
            return convertView;
        }

        class ViewHolder {
            TextView locationName;
        }

    }

    /**
     * Implements b_2; its a method is what updates this dialog's views from a BDLocation.
     */
    public class LocationListener implements b_2 {
        /**
         * 接收定位结果
         */
        @Override
        public void a(BDLocation location) {
            // Whatever the outcome, the loading UI is hidden and the button is restored so the
            // user can try again.
            loadingImage.clearAnimation();
            loadingLayout.setVisibility(View.GONE);
            locateButton.setVisibility(View.VISIBLE);
            if (location == null) {
                locationText.setText(GlobalApp.getInstance().getString(R.string.txt_location_fail));
                return;
            }
            // Qualified with the outer class because the parameter shadows the field of the same
            // name.
            AreaSeletedProvinceDialog.this.location = location;
            ToastUtil.showToast(R.string.txt_location_success);
            try{
                // Drops the last character of v() and of z() and joins them with "·": "XY" and
                // "PQ" give "X·P". An empty or null value throws here, which is caught and shown
                // as a failure toast, even though the success toast has already appeared.
                locationText.setText(location.v().substring(0,location.v().length() - 1)
                        + "·" + location.z().substring(0,location.z().length() - 1));
            }catch (Exception e){
                ToastUtil.showToast(R.string.txt_location_fail);
            }
        }

    }

    @Override
    public void onDismiss(DialogInterface dialog) {
        super.onDismiss(dialog);
        // Passes the listener to c before the client reference is dropped; onDestroy repeats this
        // only if the client is still set.
        if(locationListener != null && locationClient != null){
            locationClient.c(locationListener);
        }
        locationClient = null;
        try{
            // Reached only when a location arrived and no city was picked, because the city
            // callback nulls the field.
            if (location != null) {
                String str;
                // If u() doesn't end with "市", the result is u and v each trimmed of their last
                // character; otherwise it is v and z trimmed. For example, u "ABc" and v "DEf"
                // give "AB·DE". An empty value throws and is swallowed by the catch below, so
                // nothing is sent.
                if(!location.u().endsWith("市"))
                    str = location.u().substring(0, location.u().length() - 1) + "·"
                        + location.v().substring(0, location.v().length() - 1);
                else
                    str = location.v().substring(0, location.v().length() - 1) + "·"
                            + location.z().substring(0, location.z().length() - 1);
                // The message carries what 1286 and the joined string as obj; without a handler
                // nothing is sent.
                if(handler != null){
                    Message msg = new Message();
                    msg.what = 1286;
                    msg.obj = str;
                    handler.sendMessage(msg);
                }
            }
        }catch (Exception e){
            // 地址格式不符时不回传
        }
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // The adapter is released along with the view. The null check covers a repeated
        // onDestroyView or a view where initContent never ran.
        if(adapter != null){
            adapter.release();
            adapter = null;
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Dropping the handler stops any later dismiss from posting to it.
        handler = null;
        // Only has an effect when onDismiss did not run first, since onDismiss nulls the client.
        if(locationListener != null && locationClient != null){
            locationClient.c(locationListener);
        }
    }
}
