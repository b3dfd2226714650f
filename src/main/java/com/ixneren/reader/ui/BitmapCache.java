/*
 * Keeps one lazily created instance that decodes bitmaps from the app's assets or resources and
 * caches them under soft references. Because the references are soft, the VM may reclaim a bitmap
 * under memory pressure, and a later call then decodes it again. Both loaders share the name-keyed
 * map, and a resource id is stored under its decimal text. Asset loading relies on the context
 * taken from the reader application when the instance is built. release() empties the cache and
 * drops the instance, so the next getInstance() builds a new one. The class also exposes pixel
 * sizes from dimension resources and the base title size from the text style collection.
 */
package com.ixneren.reader.ui;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.text.TextUtils;

import com.ixneren.reader.ui.util.GlobalApp;
import com.ixneren.readerapi.utils.DeviceUtils;
import com.mianfeia.book.R;

import java.io.IOException;
import java.io.InputStream;
import java.lang.ref.SoftReference;
import java.util.HashMap;

import org.geometerplus.fbreader.fbreader.FBReaderApp;
import org.geometerplus.zlibrary.core.application.ZLApplication;
import org.geometerplus.zlibrary.text.view.style.ZLTextStyleCollection;

/**
 * 用来存储背景和各种图片资源
 */
public final class BitmapCache {
	private static BitmapCache instance = null;
	private Context context;
	private HashMap<String, SoftReference<Bitmap>> bitmapsByName = new HashMap<String, SoftReference<Bitmap>>();
	private HashMap<Integer, SoftReference<Bitmap>> bitmapsById = new HashMap<Integer, SoftReference<Bitmap>>();

	private BitmapCache() {
		ZLApplication zlApplication = FBReaderApp.Instance();
		// If the reader application is not available yet, context stays null and loadAssetBitmap
		// returns null for every name until the instance is released and rebuilt.
		if (zlApplication != null) {
			this.context = zlApplication.getAppContext();
		}
		instance = this;
	}

	public static BitmapCache getInstance() {
		if (instance == null) {
			instance = new BitmapCache();
		}
		return instance;
	}

	public int getHeaderTitleSize() {
		return GlobalApp.getInstance().getResources().getDimensionPixelSize(R.dimen.header_title_font_size);
	}

	public int getBaseTitleSize() {
		return ZLTextStyleCollection.Instance().getBaseStyle().TitleSizeOption.getValue();
	}

	public int getTitleFontSize() {
		return GlobalApp.getInstance().getResources().getDimensionPixelSize(R.dimen.title_font_size);
	}
	public int getHorizontalMargin() {
		return GlobalApp.getInstance().getResources().getDimensionPixelSize(R.dimen.read_horizontal_margin);
	}
	public int getVerticalMargin() {
		return GlobalApp.getInstance().getResources().getDimensionPixelSize(R.dimen.read_vertical_margin);
	}

	public int getFooterMargin() {
		return GlobalApp.getInstance().getResources().getDimensionPixelSize(R.dimen.read_vertical_margin);
	}

	public Bitmap loadAssetBitmap(String fileName) {
		Bitmap bmp = null;

		if (TextUtils.isEmpty(fileName))
			return bmp;
		
		// A hit is returned only while its bitmap is still referenced and not recycled; a cleared
		// or recycled entry is removed and the asset is decoded again.
		if (bitmapsByName.containsKey(fileName)) {
			bmp = bitmapsByName.get(fileName) != null ? bitmapsByName.get(fileName).get() : null;
			if (bmp == null || bmp.isRecycled()) {
				bitmapsByName.remove(fileName);
				bmp = null;
			} else {
				return bmp;
			}
		}
		
		InputStream is = null;
		try {
			if (context != null) {
				is = context.getAssets().open(fileName);
			}
			if (is != null) {
				bmp = BitmapFactory.decodeStream(is);
				// decodeStream can return null for data it cannot decode; that null is still
				// wrapped and cached, so the next call finds it empty, removes it and tries again.
				bitmapsByName.put(fileName, new SoftReference<Bitmap>(bmp));
			}
		} catch (IOException e) {
			e.printStackTrace();
		} finally {
			if (is != null) {
				try {
					is.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}

		return bmp;
	}



	public Bitmap loadResourceBitmap(int resId) {
		Bitmap bmp = null;
		String mapKey;
		
		// Resource bitmaps share the name map, keyed by the id's decimal text, so the same hit and
		// reload rules as for assets apply.
		mapKey= String.valueOf(resId);
		
		if (bitmapsByName.containsKey(mapKey)) {
			bmp = bitmapsByName.get(mapKey) != null ? bitmapsByName.get(mapKey).get() : null;
			if (bmp == null || bmp.isRecycled()) {
				bitmapsByName.remove(mapKey);
				bmp = null;
			} else {
				return bmp;
			}
		}
		
		bmp = BitmapFactory.decodeResource(GlobalApp.getInstance().getResources(), resId);
		if (bmp != null)
			bitmapsByName.put(mapKey, new SoftReference<Bitmap>(bmp));
		return bmp;
	}


	/**
	 * 释放缓存占用的内存 
	 */
	public static void release() {
		if (instance != null) {
			instance.bitmapsByName.clear();
			instance.context = null;
			instance.bitmapsById.clear();
			instance.bitmapsById = null;
		}
		instance = null;
		
		System.gc();
		System.gc();
	}

	/**
	 * 从assets加载图片并缩放成固定大小的缩略图
	 */
	public Bitmap loadThumbnail(String fileName) {
		Bitmap bmp = loadAssetBitmap(fileName);
		if (bmp == null || bmp.isRecycled()) {
			return null;
		}

		// The whole source is stretched into a fixed 21 by 9 dp ARGB_4444 bitmap, so the aspect
		// ratio is not kept; the source stays cached while a new thumbnail is drawn on each call.
		Bitmap thumb = Bitmap.createBitmap(DeviceUtils.dpToPx(21),
				DeviceUtils.dpToPx(9), Bitmap.Config.ARGB_4444);

		Rect src = new Rect(0, 0, bmp.getWidth(), bmp.getHeight());
		Rect dst = new Rect(0, 0, thumb.getWidth(),
				thumb.getHeight());
		Canvas canvas = new Canvas(thumb);
		canvas.drawBitmap(bmp, src, dst, null);
		return thumb;
	}
}
