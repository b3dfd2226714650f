/*
 * Looks up the device position as a LocationInfo latitude and longitude pair, trying several
 * sources in turn. When GPS is enabled, AllGet tries the GPS provider's cached fix first, then the
 * network provider's cached fix, then the serving cell. CDMA cells report coordinates directly,
 * while GSM cell identifiers are posted as JSON to the app's main server, which must answer with
 * coordinates. getLocation and getGprsAndNetLocInfo offer a shorter GPS-then-network path that
 * also leaves a network listener registered. Each lookup returns null when its source yields
 * nothing.
 */
package com.ixneren.readerapi.entity;

import android.content.Context;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;
import android.telephony.TelephonyManager;
import android.telephony.cdma.CdmaCellLocation;
import android.telephony.gsm.GsmCellLocation;

import com.common.libraries.util.WvLogger;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.io.Serializable;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.DefaultHttpClient;
import org.json.JSONArray;
import org.json.JSONObject;

public class LocationGetter implements Serializable {
	private static final String TAG = LocationGetter.class.getSimpleName();
	Context context;

	public LocationGetter(Context context) {
		this.context = context;
	}

	// 获取位置信息
	public static LocationInfo AllGet(Context context) {

		// Stays null if every tried source fails, or if the phone type is neither GSM nor CDMA.
		LocationInfo locationInfo = null;
		LocationManager locationManager = (LocationManager) context
				.getSystemService(Context.LOCATION_SERVICE);
		// The GPS cached fix is consulted only while that provider is enabled; both branches then
		// fall back in the same way to the network and cell lookups.
		if (locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER)) {
			locationInfo = GpsGet(context);
			if (locationInfo == null) {
				locationInfo = NetworkGet(context);
				if (locationInfo == null) {
					TelephonyManager phonemanager = (TelephonyManager) context
							.getSystemService(Context.TELEPHONY_SERVICE);
					int phonetype = phonemanager.getPhoneType();
					if (phonetype == TelephonyManager.PHONE_TYPE_GSM) {
						locationInfo = GsmGet(context);
					} else if (phonetype == TelephonyManager.PHONE_TYPE_CDMA) {
						locationInfo = CdmaGet(context);
					}
				}
			}
		} else {
			locationInfo = NetworkGet(context);
			if (locationInfo == null) {
				TelephonyManager phonemanager = (TelephonyManager) context
						.getSystemService(Context.TELEPHONY_SERVICE);
				int phonetype = phonemanager.getPhoneType();
				if (phonetype == TelephonyManager.PHONE_TYPE_GSM) {
					locationInfo = GsmGet(context);
				} else if (phonetype == TelephonyManager.PHONE_TYPE_CDMA) {
					locationInfo = CdmaGet(context);
				}
			}
		}
		return locationInfo;
	}

	// Gps定位
	public static LocationInfo GpsGet(Context context) {
		LocationManager locationManager = (LocationManager) context
				.getSystemService(Context.LOCATION_SERVICE);

		LocationListener listener = new LocationListener() {

					@Override
					public void onStatusChanged(String provider, int status,
							Bundle extras) {
					}

					@Override
					public void onProviderEnabled(String provider) {
					}

					@Override
					public void onProviderDisabled(String provider) {
					}

					@Override
					public void onLocationChanged(Location location) {
					}
				};
		// Updates are requested (1000 ms, 5 m) and removed around a single getLastKnownLocation
		// call. The result is therefore whatever fix the system had cached, not a new one, and is
		// null when no fix exists.
		locationManager.requestLocationUpdates(LocationManager.GPS_PROVIDER,
				1000, 5, listener);

		Location location = locationManager
				.getLastKnownLocation(LocationManager.GPS_PROVIDER);
		locationManager.removeUpdates(listener);
		LocationInfo locationInfo = null;
		if (location != null) {

			double lat = location.getLatitude();
			double lon = location.getLongitude();
			locationInfo = new LocationInfo(lat, lon);
		}
		return locationInfo;
	}

	// 网络定位
	public static LocationInfo NetworkGet(Context context) {
		WvLogger.d3(TAG, "NetWorkLocation");
		LocationManager locationManager = (LocationManager) context
				.getSystemService(Context.LOCATION_SERVICE);

		LocationListener listener = new LocationListener() {

					@Override
					public void onStatusChanged(String provider, int status,
							Bundle extras) {

					}

					@Override
					public void onProviderEnabled(String provider) {

					}

					@Override
					public void onProviderDisabled(String provider) {

					}

					@Override
					public void onLocationChanged(Location location) {

					}
				};
		locationManager.requestLocationUpdates(
				LocationManager.NETWORK_PROVIDER, 1000, 5, listener);

		Location location = locationManager
				.getLastKnownLocation(LocationManager.NETWORK_PROVIDER);
		locationManager.removeUpdates(listener);
		LocationInfo locationInfo = null;
		if (location != null) {
			WvLogger.d3(TAG, "network!=null");
			double lat = location.getLatitude();
			double lon = location.getLongitude();
			locationInfo = new LocationInfo(lat, lon);
		}
		return locationInfo;
	}

	// CDMA基站定位
	public static LocationInfo CdmaGet(Context context) {
		TelephonyManager phoneManager = (TelephonyManager) context
				.getSystemService(Context.TELEPHONY_SERVICE);
		// The cast holds only on CDMA phones, which is why AllGet checks the phone type before
		// calling; a GSM cell here would raise ClassCastException.
		CdmaCellLocation location = (CdmaCellLocation) phoneManager
				.getCellLocation();
		LocationInfo locationInfo = null;
		if (location != null) {
			// Base station coordinates come in quarter arc-seconds, which gives 14400 units per
			// degree: 432000 / 14400 = 30.0 degrees.
			double lat = (double) location.getBaseStationLatitude() / 14400;
			double lon = (double) location.getBaseStationLongitude() / 14400;
			locationInfo = new LocationInfo(lat, lon);
		}
		return locationInfo;
	}

	// GSM基站定位
	public static LocationInfo GsmGet(Context context) {
		TelephonyManager phoneManager = (TelephonyManager) context
				.getSystemService(Context.TELEPHONY_SERVICE);
		// The same cast caveat as in CdmaGet applies, here for GSM phones.
		GsmCellLocation location = (GsmCellLocation) phoneManager
				.getCellLocation();

		LocationInfo locationInfo = null;
		String operator = phoneManager.getNetworkOperator();
		// No cell or no registered network (operator is MCC + a 2- or 3-digit MNC): no location.
		if (location == null || operator == null || operator.length() < 5) {
			return null;
		}
		int cid = location.getCid();
		int lac = location.getLac();
		// For an operator of "31026", mcc becomes 310 and mnc 26; Integer.valueOf turns an MNC of
		// "01" into 1.
		int mcc = Integer.valueOf(operator.substring(
				0, 3));
		int mnc = Integer.valueOf(operator.substring(
				3));
		try {
			WvLogger.d3(TAG, "");
			// The request body holds version, host and request_address entries, plus a cell_towers
			// array containing only this one cell.
			JSONObject holder = new JSONObject();
			holder.put("version", "1.1.0");
			holder.put("host", "maps.google.com");
			holder.put("request_address", true);

			JSONArray array = new JSONArray();
			JSONObject data = new JSONObject();
			data.put("cell_id", cid);
			data.put("location_area_code", lac);
			data.put("mobile_country_code", mcc);
			data.put("mobile_network_code", mnc);
			array.put(data);

			holder.put("cell_towers", array);

			DefaultHttpClient client = new DefaultHttpClient();
			// Posted to UrlManager's main URL with "/loc/json" appended, using the platform's
			// bundled Apache HTTP client.
			HttpPost post = new HttpPost(com.ixneren.readerapi.network.UrlManager.getMainUrl() + "/loc/json");
			StringEntity entity = new StringEntity(holder.toString());

			post.setEntity(entity);

			HttpResponse response = client.execute(post);
			HttpEntity httpEntity = response.getEntity();

			BufferedReader in = new BufferedReader(new InputStreamReader(
					httpEntity.getContent()));

			// Joins every response line with no separators; only the first line is logged.
			StringBuffer buffer = new StringBuffer();
			String result = in.readLine();
			WvLogger.d3(TAG, result);
			while (result != null) {
				buffer.append(result);
				result = in.readLine();
			}

			JSONObject object = new JSONObject(buffer.toString());
			// The reply must hold a "location" object with latitude and longitude. getString
			// renders that object as text, which is parsed again, and the coordinates are read as
			// strings and then parsed into doubles.
			JSONObject json = new JSONObject(object.getString("location"));
			double lat = Double.parseDouble(json.getString("latitude"));
			double lon = Double.parseDouble(json.getString("longitude"));
			WvLogger.d3("json", lat + "");
			locationInfo = new LocationInfo(lat, lon);
		} catch (Exception e) {
			// Any network, JSON or number-format failure ends up here, leaving locationInfo null.
			WvLogger.e(TAG, "");
		}
		return locationInfo;
	}

	/**
	 * Reads the GPS cached fix and falls back to the network one. Only afterwards does it register
	 * a NoOpLocationListener for network updates (1000 ms, 5 m). That listener is not removed in
	 * this method, and the fix returned is the one read before registering.
	 */
	public static Location getLocation(Context context) {
		try {
			LocationManager locationManager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
			Location location = locationManager
					.getLastKnownLocation(LocationManager.GPS_PROVIDER);
			if (null == location) {
				location = locationManager
						.getLastKnownLocation(LocationManager.NETWORK_PROVIDER);
			}
			locationManager.requestLocationUpdates(
					LocationManager.NETWORK_PROVIDER, 1000, 5, new NoOpLocationListener());
			return location;
		} catch (Exception e) {
			// Any exception, such as a SecurityException when location permission is missing,
			// makes the method return null.
			e.printStackTrace();
		}
		return null;
	}
	
	/**
	 * Converts getLocation's result into a LocationInfo, or returns null when no fix was cached.
	 */
	public static LocationInfo getGprsAndNetLocInfo(Context context){
		Location location = getLocation(context);
		LocationInfo locationInfo = null;
		if (location != null) {
			WvLogger.d3(TAG, "network!=null");
			double lat = location.getLatitude();
			double lon = location.getLongitude();
			locationInfo = new LocationInfo(lat, lon);
		}
		return locationInfo;
	}
	
	/**
	 * Ignores every callback; getLocation registers it only so that network updates stay
	 * requested.
	 */
	public static class NoOpLocationListener implements LocationListener {

		@Override
		public void onLocationChanged(Location location) {
			
		}

		@Override
		public void onStatusChanged(String provider, int status, Bundle extras) {
			
		}

		@Override
		public void onProviderEnabled(String provider) {
			
		}

		@Override
		public void onProviderDisabled(String provider) {
			
		}
		
	}
}
