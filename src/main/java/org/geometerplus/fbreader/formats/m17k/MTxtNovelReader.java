/*
 * Chapter reader that shows one chapter at a time from the local chapter cache and falls back to
 * the network when the cache lacks it. Moves usually pass through doReadChapter, which tries
 * doReadLocal first and, on a miss, fetches the chapter in the background and then retries
 * doReadLocal in the foreground step. doReadLocal fills the book model, sets the reading chapter,
 * notifies the ReadActivity, requests comments, places the cursors at the start or end, repaints
 * and prefetches the chapters that follow. The isLoading flag blocks a second doReadChapter while
 * one is running, and tempChapter keeps a chapter object to show when neither cache nor network
 * gives content.
 */
package org.geometerplus.fbreader.formats.m17k;

import android.text.TextUtils;

import com.ixneren.dbservice.aidl.ShelfBook;
import com.ixneren.dbservice.entity.AccountData;
import com.ixneren.dbservice.entity.Chapter;
import com.ixneren.reader.ui.ReadActivity;
import com.ixneren.reader.ui.util.BookShelfManager;
import com.ixneren.reader.ui.util.GlobalApp;
import com.ixneren.reader.ui.util.LogService;
import com.ixneren.reader.ui.util.ToastUtil;
import com.ixneren.readerapi.comment.CommentManager;
import com.ixneren.readerapi.common.CommentConstants;
import com.ixneren.readerapi.network.ErrorMsgException;
import com.ixneren.readerapi.network.ReaderApiClient;
import com.ixneren.readerapi.utils.ChapterFileCache;
import com.ixneren.readerapi.utils.DeviceUtils;
import com.mianfeia.book.R;

import java.io.IOException;

import org.geometerplus.android.util.UIUtil;
import org.geometerplus.android.util.UiRunAction;
import org.geometerplus.fbreader.bookmodel.BookModel;
import org.geometerplus.fbreader.fbreader.FBReaderApp;
import org.geometerplus.fbreader.fbreader.FBView;
import org.geometerplus.fbreader.formats.BasicChapterReader;
import org.geometerplus.fbreader.formats.IChapterReadBook;
import org.json.JSONException;

public class MTxtNovelReader extends BasicChapterReader {
	
	/**
	 * Set by gotoChapter and by the end-of-book fetch; doReadLocal drops it when the requested id
	 * differs from its getI value, and otherwise can show it when the cache has no copy.
	 */
	private Chapter tempChapter;//临时变量 主要 给网络不好的情况使用 
	
	/**
	 * While true, doReadChapter ignores new requests; it is cleared when doReadLocal finishes or
	 * the background fetch's foreground step runs with a live activity.
	 */
	private boolean isLoading = false; //是否正在读取标记
	
	public MTxtNovelReader(String aBookId, String aBookName,BookModel aBookModel) {
		
		super(aBookId, aBookName,aBookModel);
	}


	/**
	 * Has no body, so the ErrorMsgException handled by callers never comes from here.
	 */
	public void load() throws ErrorMsgException {
	}
	
	public String getChapterId() {
		Chapter chapter = getReadingChapter();
		return chapter != null ? chapter.getId():null;
	}
	
	public String getBookName() {
		return myBookName;
	}
	
	/**
	 * Unlike the base version, the title is written inside its own paragraph under kind 0 rather
	 * than kind 34, and a null title is passed on unchanged.
	 */
	@Override
	public synchronized boolean setContent(String aTitle, char[][] aLinesOfContents) {
		boolean b = false;
		if (mBookReader != null) {
			if (aLinesOfContents == null) {
				aLinesOfContents = FBView.emptyContents;
			}
			mBookReader.setMainTextModel();
			mBookReader.pushKind((byte)0);
			mBookReader.beginParagraph();
			mBookReader.addTitle("", aTitle);
			mBookReader.endParagraph();
			mBookReader.popKind();
			mBookReader.pushKind((byte)0);
			formatAndSetChapterCotentData(aLinesOfContents);
			mBookReader.popKind();
			b = true;
		}
		
		return b;
	}
	
	
	/**
	 * Returns true whatever happens; the result of the load shows only through the view and
	 * toasts.
	 */
	public boolean readChapter(final String aBookId,final String aChapterId, final boolean toEnd, ReadActivity.Repaintable cb) {
		doReadChapter(aBookId,aChapterId,toEnd,cb);
		return true;
	}

	/**
	 * Only records the chapter on the reader attached to the app's current book; no content is
	 * loaded.
	 */
	@Override
	protected void doReadChapter4NetError(FBReaderApp fbreader, Chapter chapter) {
		BookModel bookModel = fbreader.Model;
		if(bookModel.Book != null) {
			BasicChapterReader reader = ((IChapterReadBook)bookModel.Book).getReader();
			reader.setReadChapter(chapter);
		}
	}


	@Override
	public void gotoChapter(Chapter chapter,boolean toEnd, ReadActivity.Repaintable cb) {
		if(chapter != null) {
			// Kept before the read so doReadLocal can show this chapter object if the cache has no
			// copy.
			tempChapter= chapter;
			doReadChapter(chapter.getBookId(),chapter.getId(),toEnd,cb);
		}
		
	}


	@Override
	public void gotoPreChapter(boolean toEnd, ReadActivity.Repaintable cb) {
		
		if (hasPreviousChapter()) {
			gotoChapter(getPreviousChapter(),toEnd,cb);
		} else {
			// With no previous link, the cache's first chapter id decides: with no current
			// chapter, or when the current chapter is that first one, the first-chapter toast
			// shows; otherwise the view is reset and chapter tips are shown for the current
			// chapter.
			String chapterId = ChapterFileCache.getFirstChapterId(this.myBookId);
			if (getReadingChapter() == null || !getReadingChapter().getI().equals(chapterId)) {
				if(getReadingChapter() == null) {
					ToastUtil.show(R.string.txt_book_first_chapter);
				} else {
					final FBReaderApp fb = (FBReaderApp)FBReaderApp.Instance();
					FBView view = (FBView)fb.getCurrentView();
					view.reset();
					view.initChapterTips(getReadingChapter());
				}
			} else {
				ToastUtil.show(R.string.txt_book_first_chapter);
			}
		}
		
	}


	@Override
	public void gotoNextChapter(final ReadActivity.Repaintable cb, final boolean toEnd) { 
		//快速获取，阅读下一章，如果不在本地，联网获取
		if (this.hasNextChapter()) {
			final Chapter next = getNextChapter();
			// A next chapter found among the asset files is logged before moving; the move ignores
			// toEnd and always opens at the top.
			if (BookShelfManager.startThread().containsAssetFile(this.myBookId, next.getId())) {
				LogService.getInstance().logWithMsg(next.getBookId(), "2015", "1-1", next.getId());
			}
			gotoChapter(next,false,cb);
		} else { //末尾处理，先从服务器取下一章, 没有显示您已经看完
			final Chapter curr = getReadingChapter();
			if(curr != null) {
				// Stays true unless the shelf book is marked ended and the current chapter is its
				// last one.
				boolean shouldLoadNext = true;
				ShelfBook book = BookShelfManager.startThread().getDbBook(myBookId);
			    if (book != null &&
			    		curr.getId().equals(book.getLastChapter()) && book.isEnd()) {
			    	shouldLoadNext = false;
			    }
			    
				if (shouldLoadNext) {
					if (DeviceUtils.isOnline()) {
						if (FBReaderApp.Instance() != null) {
							UIUtil.doRun(new UiRunAction<Chapter>(FBReaderApp.Instance().getAppContext()) {
								@Override
								protected Chapter doInBackground() {
									Chapter chapter = null;
									try {
										// The server reply for the current chapter carries its
										// neighbour links; a reply without a next link means the
										// current chapter is the newest, so the shelf's last
										// chapter is set to it.
										chapter = ReaderApiClient.fetchVipChapter(myBookId,curr.getId());
										if(chapter != null && chapter.getNextChapter() == null) {
											//说明已更新到最新章节
											ShelfBook book = BookShelfManager.startThread().getDbBook(myBookId);
											if(book != null && !curr.getId().equals(book.getLastChapter())) {
												book.setLastChapter(curr.getId());
												BookShelfManager.startThread().updateBook(book);
											}
										}
									} catch (ErrorMsgException e) {
										e.printStackTrace();
									} catch (IOException e) {
										e.printStackTrace();
									} catch (JSONException e) {
										e.printStackTrace();
									}
									return chapter;
								}
								
								@Override
								protected void doInForeground(Chapter chapter) {
									if (chapter!= null) {
										// The fetched chapter becomes the fallback, and its next
										// link, when it has an id, is read as a normal chapter;
										// otherwise the book end is shown.
										tempChapter = chapter;
										if (chapter.getNextChapter() != null && !TextUtils.isEmpty(chapter.getNextChapter().getId())) {
											doReadChapter(myBookId,chapter.getNextChapter().getId(),false,cb);
										} else {
											doEnd(true, myBookId, myBookName);
										}
									} else {
										ToastUtil.show(R.string.txt_load_fail);
									}
								}
							});
						}
					} else {
						// Offline at the shelf's last chapter the book end opens; otherwise the
						// current chapter is reloaded from cache, chapter tips appear if that
						// fails, and the network error toast shows either way.
						if(book != null && curr.getId().equals(book.getLastChapter())) {
							doEnd(true,getBookId(),getBookName());
						} else {
							final FBReaderApp fbreader = (FBReaderApp)FBReaderApp.Instance();
							boolean isLoaded = doReadLocal(fbreader,curr.getBookId(), curr.getId(),false,cb);
							if(!isLoaded){
								FBView view = (FBView)fbreader.getCurrentView();
								view.reset();
								view.initChapterTips(curr);
							}
							ToastUtil.show(R.string.txt_network_exception);
						}
						
					}
				} else if (toEnd) {
					// Book finished and toEnd set: the shelf's last chapter is brought in line
					// with the current one before the book end opens.
					ShelfBook book2 = BookShelfManager.startThread().getDbBook(getBookId());
					if(book2 != null && (TextUtils.isEmpty(book2.getLastChapter()) || !book2.getLastChapter().equals(curr.getId()))) {
						book2.setLastChapter(curr.getId());
						BookShelfManager.startThread().updateBook(book2);
					}
					doEnd(true,getBookId(),getBookName());
				} else {
					ToastUtil.show(R.string.txt_book_end_chapter);
				}
			}
		}
	}
	
	
	/**
	 * Comments are keyed as chapter_<bookId>_<chapterId>, so book b1 chapter c7 gives
	 * chapter_b1_c7; a user id is sent only for an account with a positive id, otherwise an empty
	 * string.
	 */
	private void getChapterComments(String aBookId,String aChapterId) {
		String key = "chapter_" + aBookId + "_" + aChapterId;
		AccountData user = GlobalApp.getInstance().getAccountData();
		String userId = (user != null && user.getId() > 0) ? String.valueOf(user.getId()) : "";
		CommentManager.getInstance().requestComments(CommentConstants.FUN_TYPE.TIME_TYPE.value, key, userId, 0, 10 , 0);
	}
	
	
	/**
	 * Returns true only when the chapter came from the cache with content and was shown; showing
	 * tempChapter instead still returns false, so callers treat that as a miss.
	 */
	private boolean doReadLocal(final FBReaderApp fbreader,final String bookId,String aChapterId, final boolean toEnd, final ReadActivity.Repaintable repaintable) {
		
		// An empty id means the cache's first chapter.
		if(aChapterId == null || aChapterId.isEmpty()) {
			aChapterId =  ChapterFileCache.getFirstChapterId(bookId);
		}
		
		// A fallback chapter for a different id is dropped, so it is only used for the chapter
		// being asked for.
		if(tempChapter != null && !aChapterId.equals(""+tempChapter.getI())) {
			tempChapter = null;
		}
		
		if(ChapterFileCache.hasChapter(bookId,aChapterId)) {
			// Lines come from ChapterFileCache.toCharLines, and a chapter without a name takes the
			// book name as its title.
			Chapter chapter = ChapterFileCache.getChapterWithContent(getBookId(),aChapterId);
			if(chapter != null) {
				if (TextUtils.isEmpty(chapter.getName())) {
					chapter.setName(myBookName);
				}
				setChapterContent(chapter.getName(), ChapterFileCache.toCharLines(chapter.getContent()));
			} else {
				return false;
			}
			
			setReadChapter(chapter);
			
			final ReadActivity act = (ReadActivity)fbreader.getAppContext();

			if(act != null && !act.isFinishing()) {

				act.recordVideoAdRead(bookId,aChapterId);
				// 能成功读取一章，刷新广告一次
				act.scheduleBannerRefresh(true);
				act.onChapterChanged(chapter, toEnd);
			}
			
			//开始加载评论
			getChapterComments(bookId, aChapterId);
			
			// With toEnd the end cursor goes to the end of the last paragraph and the view is laid
			// out backwards from there; otherwise both cursors go to paragraph starts and the view
			// opens at the start cursor.
			if(toEnd) {
				fbreader.BookTextView.getEndCursor().moveToParagraph(fbreader.BookTextView.getModel().getParagraphsNumber() - 1);
				fbreader.BookTextView.getEndCursor().moveToParagraphEnd();
				fbreader.BookTextView.gotoPositionByEnd(fbreader.BookTextView.getEndCursor().getParagraphIndex(),  fbreader.BookTextView.getEndCursor().getElementIndex(), fbreader.BookTextView.getEndCursor().getCharIndex());
			} else {
				fbreader.BookTextView.getStartCursor().moveToParagraphStart();
				fbreader.BookTextView.getEndCursor().moveToParagraphStart();
				fbreader.BookTextView.gotoPosition(fbreader.BookTextView.getStartCursor());
			}
			
			if (fbreader.getViewWidget() != null)
				fbreader.getViewWidget().repaint();
			// The caller's repaint callback is posted to the UI thread.
			if (repaintable != null) {
				fbreader.getAppContext().runOnUiThread(new Runnable() {
					
					@Override
					public void run() {
						repaintable.repaint();
					}
				});
			}
			isLoading = false;
			// When online, the chapters after this one are prefetched into the cache.
			if(DeviceUtils.isOnline()) {
				downloadChapter(chapter);
			}
			
			FBView view = (FBView)((FBReaderApp)FBReaderApp.Instance()).getCurrentView();
			view.reset();
			return true;
		} else if(tempChapter != null){
			Chapter chapter = tempChapter;
			
			if (TextUtils.isEmpty(chapter.getName())) {
				chapter.setName(myBookName);
			}
			setChapterContent(chapter.getName(), ChapterFileCache.toCharLines(chapter.getContent()));
			setReadChapter(chapter);
			
			final ReadActivity act = (ReadActivity)fbreader.getAppContext();
			if(act != null && !act.isFinishing()) {
				act.recordVideoAdRead(bookId, aChapterId);
				// 能成功读取一章，刷新广告一次
				act.scheduleBannerRefresh(true);
				act.onChapterChanged(chapter, toEnd);
			}
			
			//开始加载评论
			getChapterComments(bookId, aChapterId);
			
			if(toEnd) {
				fbreader.BookTextView.getEndCursor().moveToParagraph(fbreader.BookTextView.getModel().getParagraphsNumber() - 1);
				fbreader.BookTextView.getEndCursor().moveToParagraphEnd();
				fbreader.BookTextView.gotoPositionByEnd(fbreader.BookTextView.getEndCursor().getParagraphIndex(),  fbreader.BookTextView.getEndCursor().getElementIndex(), fbreader.BookTextView.getEndCursor().getCharIndex());
			} else {
				fbreader.BookTextView.getStartCursor().moveToParagraphStart();
				fbreader.BookTextView.getEndCursor().moveToParagraphStart();
				fbreader.BookTextView.gotoPosition(fbreader.BookTextView.getStartCursor());
			}
			if (fbreader.getViewWidget() != null)
				fbreader.getViewWidget().repaint();
			if (repaintable != null) {
				fbreader.getAppContext().runOnUiThread(new Runnable() {
					
					@Override
					public void run() {
						repaintable.repaint();
					}
				});
			}
			
		}
		isLoading = false;
		return false;
	}
	
	/**
	 * Requests are dropped while isLoading is set, for an empty book id, or when the activity is
	 * gone or finishing. The flag is set before the local try, and on a miss it is set again and
	 * stays set until the background fetch's foreground step.
	 */
	protected void doReadChapter(String aBookId,final String aChapterId, final boolean toEnd, final ReadActivity.Repaintable repaintable) {
		if(!isLoading && !TextUtils.isEmpty(aBookId)) {
			if (FBReaderApp.Instance() == null) {
				return ;
			}
			final String bookId = aBookId;
			
			final FBReaderApp fbreader = (FBReaderApp)FBReaderApp.Instance();
			final ReadActivity act = (ReadActivity)fbreader.getAppContext();
			if(act != null && !act.isFinishing()) {
				isLoading = true;
				if(!doReadLocal(fbreader,bookId, aChapterId,toEnd,repaintable)) {
					isLoading = true;
					UIUtil.doRun(new UiRunAction<Chapter>(act) {
						
						@Override
						protected Chapter doInBackground() {
							Chapter chapter = null;
							try {
								FBReaderApp fbreader = (FBReaderApp)FBReaderApp.Instance();
								if (fbreader == null) {
									return null;
								}
								final ReadActivity act = (ReadActivity)fbreader.getAppContext();
								if(act != null && !act.isFinishing()) {
									// Ads are turned off during the fetch and turned back on in
									// the foreground step if the activity is still alive.
									act.setAdsEnabled(false);
									
									// Any failure, not only ErrorMsgException, yields null, so the
									// foreground step takes its fallback path.
									chapter = ReaderApiClient.fetchChapter(bookId, aChapterId);
								}
							} catch (ErrorMsgException e) {
								e.printStackTrace();
								chapter = null;
							} catch (Throwable e) {
								e.printStackTrace();
								chapter = null;
							}
							return chapter;
						}

						@Override
						protected void doInForeground(Chapter chapter) {
							
							
							final FBReaderApp app = (FBReaderApp)FBReaderApp.Instance();
							if (app == null) {
								return ;
							}
							final ReadActivity act = (ReadActivity)app.getAppContext();
							if(act != null && !act.isFinishing()) {
								act.setAdsEnabled(true);
								FBView view = (FBView)app.getCurrentView();
								view.reset();
								// A fetched chapter is read back through doReadLocal by its id and
								// counts only if the cache now has it, else the load-fail toast
								// shows; with no fetch result, tempChapter is shown with chapter
								// tips, and with neither the network error toast appears.
								if(chapter != null) {
									if (!doReadLocal(fbreader,bookId, chapter.getId(), toEnd, repaintable)) {
										ToastUtil.show(R.string.txt_load_fail);
									}
								} else if(tempChapter != null) {
									Chapter tempChapterTmp = tempChapter;
									doReadLocal(fbreader,tempChapterTmp.getBookId(), tempChapterTmp.getId(), toEnd, repaintable);
									view.initChapterTips(tempChapterTmp);
								} else {
									ToastUtil.show(R.string.txt_network_exception);
								}
								isLoading = false;
							}
						}

		        	

		        	
		        });
					
				}
				
			} else {
				isLoading = false;
			}
		}
	}
	
	
	/**
	 * Prefetches up to three chapters after curr: its next chapter, then two more by following
	 * next links. Each is fetched only when not cached, a cached one supplies metadata so the
	 * chain can go on, and the chain stops once a link or result is null.
	 */
	private void downloadChapter(Chapter curr) {
		final FBReaderApp fbreader = (FBReaderApp)FBReaderApp.Instance();
		if (fbreader == null) {
			return;
		}
		
		final ReadActivity act = (ReadActivity)fbreader.getAppContext();
		if (act == null || act.isFinishing()) {
			return;
		}
			
		final Chapter chapter = curr;
			
		

		UIUtil.doRun(new UiRunAction<Void>(act) {
		
		       private Chapter download(Chapter aCurrChapter) throws JSONException, ErrorMsgException, IOException {
		        	Chapter n = null;
		        	if (this.canRunn() && aCurrChapter != null) {
			        	if (!ChapterFileCache.hasChapter(aCurrChapter.getBookId(), aCurrChapter.getId())) {
							n = ReaderApiClient.fetchChapter(aCurrChapter.getBookId(),aCurrChapter.getId()); //预读1次
						} else {
							n = ChapterFileCache.getChapterMeta(aCurrChapter.getBookId(),aCurrChapter.getId());
						}
		        	}
		        	return n;
		        }

		        @Override
		        protected Void doInBackground() {
		        	if (chapter != null && chapter.getNextChapter() != null) {
		        		try {
		        			Chapter next = this.download(chapter.getNextChapter());
		        			final int BUFFER = 2;
		        			for (int i = 1; i <= BUFFER; ++i) {
		        				if (next != null) {
		        					next = this.download(next.getNextChapter());
		        				}
		        			}
						} catch (JSONException e) {
							e.printStackTrace();
						} catch (ErrorMsgException e) {
							e.printStackTrace();
						} catch (IOException e) {
							e.printStackTrace();
						}
		        	}
					return null;
		        }

				@Override
				protected void doInForeground(Void result) {
					
					
				}
			});
	}
	
	
	
	
}
