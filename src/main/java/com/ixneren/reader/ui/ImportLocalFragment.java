/*
 * Shows a browsable list of external storage, lets the user tick files and add them to the
 * bookshelf, and removes a book from the shelf when an already added file is tapped. loadData
 * starts at the storage root. navigateTo records the directory and asks the FileScanner to scan
 * it, and the listing comes back through onFilesLoaded, which rebuilds the importable list and
 * hands the entries to the adapter. importableFiles holds the files in the current directory that
 * are not yet on the shelf, and selectedFiles holds the ticked subset of them. The row holder
 * reads both lists to choose between a checkbox and the added mark, and refreshImportButton
 * derives the import count and the select-all state from them. Shelf membership is looked up in
 * the database service by file path.
 */
package com.ixneren.reader.ui;

import android.app.Activity;
import android.content.Context;
import android.os.Environment;
import android.os.Message;
import android.os.RemoteException;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.ixneren.dbservice.aidl.ShelfBook;
import com.ixneren.dbservice.entity.IBook;
import com.ixneren.file.FileEntry;
import com.ixneren.file.FileScanner;
import com.ixneren.file.FileType;
import com.ixneren.reader.ui.adapter.BaseListAdapter;
import com.ixneren.reader.ui.util.BookShelfManager;
import com.ixneren.reader.ui.util.GlobalApp;
import com.ixneren.reader.ui.util.ToastUtil;
import com.ixneren.reader.ui.view.BaseHandlerView;
import com.mianfeia.book.R;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;

public class ImportLocalFragment extends BaseHandlerView implements View.OnClickListener, AdapterView.OnItemClickListener, FileScanner.ScanListener{
	private Activity activity;
	private LayoutInflater inflater;
	/**
	 * Makes loadData list the storage root only on its first call.
	 */
	private boolean loaded = false;

	private ListView listView;
	private FileListAdapter adapter;
	private TextView tipText;
	private CheckBox selectAllBox;
	private TextView importButton;
	private FileEntry currentDir;
	private FileScanner fileScanner;
	private List<FileEntry> selectedFiles;
	private List<FileEntry> importableFiles;
	/**
	 * Maps a directory path to the first visible row at the moment the user left it, so going back
	 * to that directory restores the scroll.
	 */
	private HashMap<String, Integer> scrollPositions;
	private ShelfBook shelfBook;
	private View rootView;

	public ImportLocalFragment(Activity activity) {
		super("系统目录");
		this.activity = activity;
		inflater = LayoutInflater.from(this.activity);
		shelfBook = new ShelfBook();
		rootView = inflater.inflate(R.layout.wgt_local_import_layout, null);
		listView = (ListView) rootView.findViewById(R.id.v_content_list);
		tipText = (TextView) rootView.findViewById(R.id.txt_tip);
		rootView.findViewById(R.id.txt_gotoback).setOnClickListener(this);
		selectAllBox = (CheckBox) rootView.findViewById(R.id.improt_select_view);
		selectAllBox.setOnClickListener(this);
		// Only changes the label; the selection itself changes in onClick, which runs for user
		// clicks but not for the setChecked calls made by refreshImportButton.
		selectAllBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			
			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				if (isChecked) {
					selectAllBox.setText("全不选");
				}else {
					selectAllBox.setText("全选");
				}
			}
		});
		
		importButton = (TextView) rootView.findViewById(R.id.txt_import_book);
		importButton.setOnClickListener(this);
		adapter = new FileListAdapter(activity);
		listView.setAdapter(adapter);
		listView.setOnItemClickListener(this);
		scrollPositions = new HashMap<String, Integer>();
		selectedFiles = new ArrayList<FileEntry>();
		importableFiles = new ArrayList<FileEntry>();
	}

	@Override
	public View getContentView() {
		return rootView;
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.txt_gotoback:
			activity.onBackPressed();
			break;
		
		case R.id.improt_select_view:
				// The box has already toggled when the click arrives, so isChecked is the new
				// state: checked selects every importable file, unchecked clears the selection.
				if (selectAllBox.isChecked()) {//全选
					selectedFiles.clear();
					selectedFiles.addAll(importableFiles);
				}else {
					selectedFiles.clear();
				}
				refreshImportButton();
				adapter.notifyDataSetChanged();
			break;

		case R.id.txt_import_book:
			if (selectedFiles != null && selectedFiles.size() > 0) {
				FileEntry fe = null;
				for (Iterator<FileEntry> iter = selectedFiles.iterator(); iter.hasNext();) {
					fe = iter.next();
					// Files that reached the shelf after being ticked are skipped. Each other file
					// is added with its path as book id and the current time as last read time. It
					// is then dropped from importableFiles, so its row shows the added mark after
					// notifyDataSetChanged.
					if (isInShelf(fe)) {
						continue;
					}
					ShelfBook remoteBook = new ShelfBook();
					remoteBook.setBookId(fe.getPath());
					remoteBook.setCustomBookType(getBookType(fe));
					remoteBook.setBookName(fe.getName());
					remoteBook.setLastReadTime(System.currentTimeMillis());
					BookShelfManager.startThread().addBook(remoteBook);
					importableFiles.remove(fe);
				}
				ToastUtil.showToast(R.string.txt_book_added_bookshelf);
				selectedFiles.clear();
				adapter.notifyDataSetChanged();
				refreshImportButton();
			}else {
				ToastUtil.showToast(R.string.txt_choose_import_book);
			}
			break;

		default:
			break;
		}

	}

	/**
	 * FREE_ALL files become Type_IxneRen and EPUB files become Type_Epub. Every other file type becomes Type_Txt.
	 */
	private IBook.BookType getBookType(FileEntry fileEntry) {
		IBook.BookType bookType;
		if (FileType.FREE_ALL.equals(fileEntry.getFileType())) {
			bookType = IBook.BookType.Type_IxneRen;
		}else if (FileType.EPUB.equals(fileEntry.getFileType())) {
			bookType = IBook.BookType.Type_Epub;
		}else{
			bookType = IBook.BookType.Type_Txt;
		}
		return bookType;
	}

	@Override
	protected void onInit() {
	}

	@Override
	public void loadData() {
		if(!loaded){
			loaded = true;
			File externalDir = Environment.getExternalStorageDirectory();
			if (externalDir != null) {
				fileScanner = new FileScanner(this);
				// The root entry has a null parent, which is where isActive stops going up;
				// without an external directory no scanner is created and nothing is listed.
				navigateTo(new FileEntry(null, externalDir));
			}
		}
	}

	@Override
	public void handleMessage(Message msg) {
		switch (msg.what) {

		default:
			break;
		}

	}

	@Override
	protected void release() {
	}

	@Override
	public void refresh() {
		if(fileScanner != null){
			// Stops any running scan and drops the scroll map and adapter; neither is recreated
			// here.
			fileScanner.stop();
		}
		scrollPositions.clear();
		scrollPositions = null;
		if(adapter != null){
			adapter.clear();
			adapter = null;
		}

	}
	
	@Override
	public boolean isActive() {
		boolean result = false;
		// Acts as a back step inside the browser: when the current directory has a parent, it
		// navigates up and returns true; at the root it returns false.
		if(currentDir != null && currentDir.getParent() != null){
			navigateTo(currentDir.getParent());
			result = true;
		}
		return result;
	}

	/**
	 * 导航到指定的目录 ,扫描指定目录
	 */
	private void navigateTo(FileEntry dir) {
		this.currentDir = dir;
		if(fileScanner != null){
			fileScanner.scan(this.currentDir);
		}
		// Only the path label is set here; the list itself is filled when onFilesLoaded is called.
		tipText.setText(dir.getPath());
	}

	/**
	 * 文件加载完回调函数
	 */
	@Override
	public void onFilesLoaded(List<FileEntry> entries, FileEntry dir) {
		// Selection is reset on every directory load, so ticks never carry over from one directory
		// to another.
		importableFiles.clear();
		selectedFiles.clear();
		if(entries != null && !entries.isEmpty()){
			for (FileEntry fileEntry : entries) {
				// Directories are never importable, and each file costs one database service query
				// through isInShelf.
				if(!fileEntry.isDirectory() && !isInShelf(fileEntry)){//文件类型且不在书架
					importableFiles.add(fileEntry);
				}
			}
		}
		adapter.setData(entries);
		refreshImportButton();
		// A saved position exists only for a directory the user left by tapping a subfolder. For
		// example, leaving a directory while its first visible row is 12 and later returning to it
		// restores row 12.
		if(dir != null && scrollPositions.containsKey(dir.getPath())){
			listView.setSelection(scrollPositions.get(dir.getPath()));
		}
	}
	
	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		FileEntry entry = adapter.getItem(position);
		if(entry.isDirectory()){//文件夹
			if(entry.getParent() != null){
				// The position is saved under the parent's path because the parent is the
				// directory being left; the tapped entry is listed inside it.
				scrollPositions.put(entry.getParent().getPath(), listView.getFirstVisiblePosition());
			}
			navigateTo(entry);
		}else {
			if (isInShelf(entry)) {//已添加过的书,删除书架
				try {
					// Removes the book from the shelf by its path and asks the shelf manager to
					// reload; the file then becomes importable again and its row shows a checkbox.
					GlobalApp.getDbService().removeShelfBook(entry.getPath());
					BookShelfManager.startThread().requestLoad(false);
					ToastUtil.showToast(R.string.txt_delete_success);
				} catch (RemoteException e) {
					e.printStackTrace();
				}
				importableFiles.add(entry);
				adapter.notifyDataSetChanged();
			}else {
				// bind tags each file row's checkbox with its entry, so the visible row is found
				// by the entry itself; if no view matches, the selection is not changed.
				CheckBox checkBox = (CheckBox) listView.findViewWithTag(entry);
				if (checkBox != null) {
					if (selectedFiles.contains(entry)) {
						selectedFiles.remove(entry);
						checkBox.setChecked(false);
					}else {
						selectedFiles.add(entry);
						checkBox.setChecked(true);
					}
					refreshImportButton();
				}
			}
		}
	}

	private void refreshImportButton() {
		importButton.setText("导入书架（" + selectedFiles.size() + "）");
		importButton.setSelected(selectedFiles.size() > 0);
		// Select-all shows as checked only when every importable file is selected and at least one
		// exists. For example, 3 importable and 3 selected checks it, while 0 and 0 leaves it
		// clear.
		selectAllBox.setChecked(importableFiles.size() == selectedFiles.size() && importableFiles.size() > 0);
	}

	/**
	 * 判断是否导入
	 */
	private boolean isInShelf(FileEntry fileEntry) {
		boolean result = false;
		shelfBook.setBookId(fileEntry.getPath());
		shelfBook.setCustomBookType(FileType.EPUB.equals(fileEntry.getFileType()) ? IBook.BookType.Type_Epub : IBook.BookType.Type_Txt);
		// Membership is decided by the service lookup on the file path; a RemoteException is
		// logged and the file counts as not on the shelf.
		try {
			if (GlobalApp.getDbService().hasShelfBook(shelfBook.getBookId())) {
				result = true;
			}
		} catch (RemoteException e) {
			e.printStackTrace();
		}
		return result;
	}
	
	/** 文件管理器适配器 */
	class FileListAdapter extends BaseListAdapter<FileEntry> {

		public FileListAdapter(Context context) {
			super(context);
		}

		

		@Override
		public View getView(int position, View contentView,  ViewGroup parent) {
			if (contentView == null) {
				contentView = layoutInflater.inflate(R.layout.rv3_import_local_item_layout, null);
				contentView.setTag(new FileItemHolder(contentView));
			}
			FileItemHolder holder = (FileItemHolder) contentView.getTag();
			holder.bind(getItem(position));
			
			// The first row hides its divider and every other row shows it; both cases are set
			// each time because rows are recycled.
			if (position ==0) {
				holder.divider.setVisibility(View.GONE);
			}else {
				holder.divider.setVisibility(View.VISIBLE);
			}
			return contentView;
		}
		

	}
	/** 文件列表项 */
	class FileItemHolder{
		ImageView icon;
		TextView nameText;
		FileEntry file;
		CheckBox checkBox;
		View addedTag;
		View divider;
		public FileItemHolder(View contentView) {
			icon = (ImageView) contentView.findViewById(R.id.rv3_item_icon);
			addedTag = contentView.findViewById(R.id.rv3_added_tag);
			nameText = (TextView) contentView.findViewById(R.id.rv3_info);
			checkBox = (CheckBox) contentView.findViewById(R.id.import_check_selete);
			divider = contentView.findViewById(R.id.item_import_line);
		}
		
		public void bind(FileEntry file){
			this.file = file;
			icon.setImageResource(file.isDirectory() ? R.drawable.rv3_import_item_icon_dir : R.drawable.rv3_import_item_icon_file);
			nameText.setText(file.getName());
			// The tag is cleared first, so a recycled row that once showed a file does not keep
			// that entry when it now shows a directory.
			checkBox.setTag(null);
			if(file.isDirectory()){
				icon.setImageResource(R.drawable.rv3_import_item_icon_dir);
				checkBox.setVisibility(View.GONE);
				addedTag.setVisibility(View.GONE);
			}else {
				checkBox.setTag(file);
				if (getBookType(file) == IBook.BookType.Type_IxneRen) {
					icon.setImageResource(R.drawable.icon_import_store_book);
				}else {
					icon.setImageResource(R.drawable.rv3_import_item_icon_file);
				}
				// Files missing from importableFiles are treated as already on the shelf and show
				// the added mark instead of a checkbox.
				if (importableFiles.contains(file)) {//可导入
					if (selectedFiles.contains(file)) {
						checkBox.setChecked(true);
					}else {
						checkBox.setChecked(false);
					}
					checkBox.setVisibility(View.VISIBLE);
					addedTag.setVisibility(View.GONE);
				}else {//添加过
					checkBox.setVisibility(View.GONE);
					addedTag.setVisibility(View.VISIBLE);
				}
				
			}
		}
	}
}
