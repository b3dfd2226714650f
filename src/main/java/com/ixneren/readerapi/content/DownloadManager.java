/*
 * Downloads book chapters in the background and keeps a per-book task list in sync with a
 * database. Public calls post messages to the handler thread, which moves books between three maps
 * (pending, downloading, paused) under a shared lock and persists task records. A worker runnable
 * on a fixed pool takes the first pending book, works out which chapters ChapterFileCache still
 * lacks, fetches them in batches of ten, and then finishes, requeues or saves what is left. The
 * constructor queues loading of stored tasks first; quitThread saves unfinished downloads before
 * stopping the workers and the handler thread. Progress changes are sent to MessageCenter as
 * messages carrying the book id.
 */
package com.ixneren.readerapi.content;

import android.os.Message;
import android.os.RemoteException;

import com.ixneren.dbservice.common.JsonUtils;
import com.ixneren.dbservice.entity.Chapter;
import com.ixneren.dbservice.entity.ChapterDownloadTask;
import com.ixneren.dbservice.entity.DownloadTask;
import com.ixneren.reader.common.SafeHandlerThread;
import com.ixneren.reader.ui.util.GlobalApp;
import com.ixneren.reader.util.MessageCenter;
import com.ixneren.reader.util.VolumeLoader;
import com.ixneren.readerapi.entity.Volume;
import com.ixneren.readerapi.network.ErrorMsgException;
import com.ixneren.readerapi.network.ReaderApiClient;
import com.ixneren.readerapi.utils.ChapterFileCache;
import com.ixneren.readerapi.utils.DeviceUtils;
import com.common.libraries.util.WvLogger;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.locks.Condition;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

/**
 * onWorkerMessage runs on the handler thread while downloadWorker runs on executor threads, so the
 * three task maps are shared between them and are changed under taskLock.
 */
public class DownloadManager extends SafeHandlerThread {

	private static final String TAG = DownloadManager.class.getSimpleName();

	/**
	 * Private message codes handled by onWorkerMessage; MSG_FILL_CHAPTERS is public so other code
	 * can post it as well.
	 */
	private final int MSG_LOAD_TASKS = -1;
	private final int MSG_SAVE_TASKS = -2;
	private final int MSG_PAUSE_TASK = -3;
	private final int MSG_RESUME_TASK = -4;
	private final int MSG_ADD_TASK = -5;
	private final int MSG_REMOVE_TASK = -6;
	public static final int MSG_FILL_CHAPTERS = -7;

	/**
	 * Keyed by book id; the worker always takes firstKey(), so pending books are served in
	 * ascending string order of id, not in the order they were added (for example "10" comes
	 * before "9").
	 */
	private TreeMap<String, BookDownloadQueue> pendingTasks = new TreeMap<String, BookDownloadQueue>();
	/**
	 * Books a worker has taken and is fetching; pause and remove look here as well as in the other
	 * two maps.
	 */
	private Map<String, BookDownloadQueue> downloadingTasks = new LinkedHashMap<String, BookDownloadQueue>();
	/**
	 * Books waiting for resumeDownload; only doResumeDownload moves them back to pendingTasks.
	 */
	private Map<String, BookDownloadQueue> pausedTasks = new LinkedHashMap<String, BookDownloadQueue>();

	/**
	 * Fair reentrant lock guarding the three maps; reentrancy matters because checkTaskCompletion
	 * holds it while calling doRemoveTask, which locks again. taskAvailable is where a worker
	 * waits while pendingTasks is empty.
	 */
	private Lock taskLock = new ReentrantLock(true);
	private Condition taskAvailable = taskLock.newCondition();

	/**
	 * Created by startDownload and shut down and cleared by stopDownload.
	 */
	private ExecutorService downloadExecutor;

	/**
	 * Number of worker threads started; with 1, only one book is fetched at a time.
	 */
	private final byte priority = 1; // 并发单元

	/**
	 * Maximum number of uncached chapters sent in one fetchChapterContents call.
	 */
	private static final int BATCH_SIZE = 10;

	/**
	 * Loop flag for the worker; set true by startDownload and false by stopDownload.
	 */
	boolean isRunning = false;

	/**
	 * Each pass takes one book, handles cancel and pause, recomputes its missing chapters,
	 * downloads them batch by batch and then hands the result to checkTaskCompletion.
	 */
	private Runnable downloadWorker = new Runnable() {
		@Override
		public void run() {
			WvLogger.d(TAG, "下载工作线程启动... " + Thread.currentThread().getName());
			while (isRunning) {
				// 放到这里执行，读取新的任务
				BookDownloadQueue task = null;
				taskLock.lock();
				try {
					// await() releases the lock while waiting; shutdownNow interrupts it, the
					// InterruptedException is caught below and the loop then sees isRunning as
					// false.
					if (pendingTasks.isEmpty()) {// 无任务，进入等待状态
						WvLogger.d(TAG, "下载工作线程("+Thread.currentThread().getName()+")进入等待状态...");
						taskAvailable.await();
					}
					// Checked again because await can return without anything having been added,
					// for example after an interrupt.
					if (!pendingTasks.isEmpty()) {
						WvLogger.e(TAG, "下载工作线程(" + Thread.currentThread().getName()
								+ ")进入等待状态... :" + pendingTasks.firstKey());
						// 直接获取第一个任务
						task = pendingTasks.remove(pendingTasks.firstKey());
						// continue inside try still runs the finally block, so the lock is
						// released.
						if (task == null || task.bookId == null) {
							continue;
						}
						// Recorded as downloading before the lock is dropped, so pause and remove
						// issued while fetching can find the book.
						downloadingTasks.put(task.bookId, task);
					}
				} catch (Exception e) {
					e.printStackTrace();
				} finally {
					taskLock.unlock();
				}

				if (task != null) {
					// A cancelled book has each of its task records deleted both through
					// download.delete() and the db service before it leaves downloadingTasks.
					if (task.isCancelled()) {// 下载状态--已取消
						taskLock.lock();
						try {
							List<DownloadTask> tasks = task.tasks;
							for (DownloadTask t : tasks) {
								ChapterDownloadTask download = ChapterDownloadTask.loadFromDownloadTask(t);
								download.delete();
								GlobalApp.getDbService().deleteDownloadTask(JsonUtils.toJson(download));
							}
							downloadingTasks.remove(task.bookId);
						} catch (Exception e) {
							e.printStackTrace();
						} finally {
							taskLock.unlock();
						}
						// 同步数据
						Message message = Message.obtain();
						// The same message code with the book id is dispatched after every state
						// change in this class.
						message.what = 516;
						message.obj = task.bookId;
						MessageCenter.dispatchMessage(message);
						continue;
					}
					// Moving the book to pausedTasks is what lets doResumeDownload find it later.
					if (task.isPaused()) {// 下载状态--已暂停
                        taskLock.lock();
                        try {
                            downloadingTasks.remove(task.bookId);
                            pausedTasks.put(task.bookId, task);
                        } finally {
                            taskLock.unlock();
                        }
						// 同步数据
						Message message = Message.obtain();
						message.what = 516;
						message.obj = task.bookId;
						MessageCenter.dispatchMessage(message);
						continue;
					}
					task.markRunning();
					// 校准当前会话下载章节数
					List<Volume> volumes = null;
					try {
						// If the volume list cannot be loaded, the book goes back to pendingTasks
						// and the worker sleeps 1500 ms outside the lock, spacing out retries of
						// the same book.
						volumes = VolumeLoader.startThread().getVolumes(task.bookId);
					} catch (Exception e1) {
						e1.printStackTrace();
						taskLock.lock();
						try {
							// The same finish() call doResumeDownload makes before putting a book
							// back in pendingTasks.
							task.finish();
							downloadingTasks.remove(task.bookId);
							pendingTasks.put(task.bookId, task);
						} catch (Exception e) {
							e.printStackTrace();
						} finally {
							taskLock.unlock();
						}
						try {
							Thread.sleep(1500);
						} catch (InterruptedException e) {
							e.printStackTrace();
						}
						// 同步数据
						Message message = Message.obtain();
						message.what = 516;
						message.obj = task.bookId;
						MessageCenter.dispatchMessage(message);
						continue;
					}
					try {
						// A null result is turned into an exception that is only logged, so the
						// book continues with whatever task.chapters already held.
						if(volumes == null)
							throw new ErrorMsgException("获取目录失败");
						// Rebuilds task.chapters from every uncached chapter of the book and
						// merges in each of its DownloadTasks.
						loadSessionDownloadChapters(volumes, task);
					} catch (ErrorMsgException e1) {
						e1.printStackTrace();
					}

					WvLogger.d(TAG, "下载章节数****:" + task.chapters.size());

					// Works on a copy, so removing fetched chapters in the loop below leaves
					// task.chapters unchanged.
					List<Chapter> needDownloadChapters = new ArrayList<Chapter>();
					needDownloadChapters.addAll(task.chapters);
					// Decremented for each cache hit and each confirmed download.
					int totalSize = needDownloadChapters.size();

					// Pause and cancel are set on the handler thread and are only seen between
					// batches, so a batch already being fetched completes first.
					while (isRunning
							&& needDownloadChapters.isEmpty() == false
							&& !task.isPaused() && !task.isCancelled()) {

						int currentCount = 0;
						List<Chapter> ids = new ArrayList<Chapter>(BATCH_SIZE);
						List<Chapter> chaptersHasDownload = new ArrayList<Chapter>();

						int currentSize = needDownloadChapters.size();
						// Scans from the front, collecting up to BATCH_SIZE uncached chapters and
						// every cached one met on the way; the index check stops at the end of a
						// short list. Example: 25 chapters with the first 3 cached gives 3 cache
						// hits and chapters 4 to 13 as the batch, with the scan stopping at index
						// 12.
						for (int i = 0; currentCount < BATCH_SIZE; i++) {
							Chapter id = needDownloadChapters.get(i);
							if (id != null) {
								if (!ChapterFileCache.hasChapter(
										task.getBookId(), id.getId())) {
									ids.add(id);
									currentCount++;
								} else {
									// 命中缓存
									chaptersHasDownload.add(id);
								}
							}
							if ((i + 1) == currentSize) {
								break;
							}
						}
						// Cache hits leave the working list, and setProcess receives the remaining
						// count: 25 remaining with 3 hits passes 22.
						if (!chaptersHasDownload.isEmpty()) {
							for (Chapter id : chaptersHasDownload) {
								needDownloadChapters.remove(id);
							}
							totalSize -= chaptersHasDownload.size();
							task.setProcess(needDownloadChapters.size());
							Message message = Message.obtain();
							message.what = 516;
							message.obj = task.bookId;
							MessageCenter.dispatchMessage(message);
						}
						chaptersHasDownload.clear();

						// Only cache hits were found this pass; the loop runs again on the shorter
						// list.
						if (ids.isEmpty()) {
							// 本章没有需要下载的
						} else {
							// 下载响应返回的chapterId
							try {
								// Success is judged by ChapterFileCache holding the chapter
								// afterwards, not by the response alone, and only chapters from
								// this batch count; contains and remove rely on Chapter.equals.
								List<Chapter> res = ReaderApiClient
										.fetchChapterContents(task.bookId, ids);
								if (res != null) {
									for (Chapter e : res) {
										// 判定是否下载成功
										if (ChapterFileCache.hasChapter(
												e.getBookId(), e.getId())) {
											if (ids.contains(e)) {
												needDownloadChapters.remove(e);
												task.setProcess(needDownloadChapters
														.size());
												ids.remove(e);
												totalSize--;
											}
										}
									}
								}
							} catch (ErrorMsgException e) {
								e.printStackTrace();
							}

							// 下载失败的
							if (!ids.isEmpty()) {
								StringBuffer str = new StringBuffer(
										"本次失败的id:");
								for (Chapter id : ids) {
									str.append(id).append(", ");
								}
								WvLogger.d(TAG, str.toString());
								// The failed chapters stay, so the book goes back to pending. The 1500 ms
								// sleep keeps the single worker from retrying in a tight loop.
								try {
									Thread.sleep(1500);
								} catch (InterruptedException e) {
									e.printStackTrace();
								}
								// Leaves the whole batch loop, not just this batch, so everything
								// still in needDownloadChapters goes to checkTaskCompletion.
								break;
							}
							// 同步数据
							Message message = Message.obtain();
							// Reached only when every chapter of the batch was confirmed in the
							// cache.
							message.what = 516;
							message.obj = task.bookId;
							MessageCenter.dispatchMessage(message);
						}

						ids.clear();
					}

					// True means cancelled or paused, false means finished or saved for later;
					// both paths clear the list and move on to the next book.
					if (checkTaskCompletion(task, true, totalSize,
							needDownloadChapters)) {
						needDownloadChapters.clear();
						continue;
					}
					needDownloadChapters.clear();
				}
			}
			WvLogger.d(TAG, "下载工作线程结束...");
		}

	};

	/**
	 * Loading is queued as the first message, so stored tasks are read on the handler thread
	 * before anything posted later is handled.
	 */
	public DownloadManager() {
		super(false);
		sendEmptyToWorker(MSG_LOAD_TASKS);
	}

	/**
	 * Does not quit straight away: the save message is queued behind earlier messages and calls
	 * super.quitThread itself once saving is done.
	 */
	@Override
	public void quitThread() {
		sendEmptyToWorker(MSG_SAVE_TASKS);
	}

	@Override
	protected void onWorkerMessage(Message msg) {
		// Every case runs on the handler thread, one message at a time.
		switch (msg.what) {
		case MSG_FILL_CHAPTERS:
			loadNeedDownloadChapters((DownloadTask) msg.obj);
			break;
		case MSG_REMOVE_TASK:
			String id = (String) msg.obj;
			doRemoveTask(id);
			break;
		case MSG_ADD_TASK: {
			final DownloadTask t = (DownloadTask) msg.obj;
			doAddTask(t);
		}
			break;
		case MSG_RESUME_TASK:
			String downloadId = (String) msg.obj;
			doResumeDownload(downloadId);
			break;
		case MSG_PAUSE_TASK:
				String pauseId = (String) msg.obj;
				doPauseDownload(pauseId);
			break;
		// Saves a session for every downloading and paused book, then clears all three maps;
		// pending books are cleared without a saveTaskSession call.
		case MSG_SAVE_TASKS: {
			WvLogger.d(TAG, "BG_MSG_SAVE");
			taskLock.lock();
            for (String key : downloadingTasks.keySet()) {
                BookDownloadQueue task = downloadingTasks.get(key);
                if (task != null) {
                    saveTaskSession(task);
                    WvLogger.d(TAG, "保存在正在下载任务..");
                }
            }
            for (String key : pausedTasks.keySet()) {
                BookDownloadQueue task = pausedTasks.get(key);
                if (task != null) {
                    saveTaskSession(task);
                    WvLogger.d(TAG, "保存在正在暂停任务..");
                }
            }

			pausedTasks.clear();
            downloadingTasks.clear();
            pendingTasks.clear();

			// Stops the workers before ending the handler thread; taskLock is still held at this
			// point.
			stopDownload();
			
            super.quitThread();

            taskLock.unlock();
		}
			break;
		case MSG_LOAD_TASKS:
			loadTasks();
			break;
		}
	}

	/**
	 * Acts only when the task has no chapter list: flattens every chapter of every volume into one
	 * list and sends the task through addTask. If the task already has chapters, or no volumes
	 * come back, the task is not added. The volume load runs on the handler thread.
	 */
	private void loadNeedDownloadChapters(DownloadTask t) {
		ArrayList<Chapter> needDownloadChapters = t.getNeedDownloadChapters();
		if (needDownloadChapters == null || needDownloadChapters.isEmpty()) {
			List<Volume> vs = VolumeLoader.startThread().getVolumes(
					t.getBookId());
			ArrayList<Chapter> chapterList = new ArrayList<Chapter>();
			if (vs != null && !vs.isEmpty()) {
				chapterList.clear();
				for (Volume v : vs) {
				    chapterList.addAll(v.getChapters());
				}
				t.setNeedDownloadChapters(chapterList);
				addTask(t);
			}
		}
	}

	/**
	 * Every DownloadTask of the queue gets the book's full list of uncached chapters, whatever it
	 * held before, and that list is merged into queue.chapters. The processed tasks are then taken
	 * out of queue.tasks and their database records deleted; the remaining chapters are written
	 * again later by saveTaskSession or persistPendingTask.
	 */
	private void loadSessionDownloadChapters(List<Volume> vs,
			BookDownloadQueue queue) throws ErrorMsgException {
		if (vs == null) {
			WvLogger.i(TAG, "loadSessionDownloadChapters no vs!!");
			return;
		}
		List<DownloadTask> tasks = queue.tasks;
		List<Chapter> needDownloadChapters = queue.chapters;
		List<DownloadTask> sure = new LinkedList<DownloadTask>();
		// 过滤已下载缓存的章节:
		List<Chapter> tmp = new ArrayList<Chapter>();
		for (Volume v : vs) {
			if (v.getChapters() != null)
				tmp.addAll(v.getChapters());
		}
		int tmpSize = tmp.size();
		int validChapterCount = 0;
		for (DownloadTask task : tasks) {
			List<Chapter> currentTask = new ArrayList<Chapter>();
			for (int i = 0; i < tmpSize; i++) {
				Chapter c = tmp.get(i);
				// 判断这章是否已经下载完成
				if (ChapterFileCache.hasChapter(task.bookId, c.getId())) {
					continue;
				}
				c.setBookId(task.bookId);
				Chapter Pre = null;
				Chapter Next = null;
				// Links come from the full list: in [A, B, C], B gets A as previous and C as next;
				// the first chapter has no previous and the last has no next.
				if (i > 0) {
					Pre = tmp.get(i - 1);
				}
				if (i < (tmpSize - 1)) {
					Next = tmp.get(i + 1);
				}
				c.setPreChapter(Pre);
				c.setNextChapter(Next);
				currentTask.add(c);
			}
			sure.add(task);
			task.needDownloadChapters.clear();
			task.needDownloadChapters.addAll(currentTask);
			task.totalNeedChapterCount = task.needDownloadChapters.size();
			validChapterCount += task.totalNeedChapterCount;
			WvLogger.d(TAG, "needDownloadChapters is empty"
					+ task.needDownloadChapters.size());
			// 删除相同成员，保持持有最新的成员
			needDownloadChapters.removeAll(task.needDownloadChapters);
			needDownloadChapters.addAll(task.needDownloadChapters);
			// Marks the task as merged; saveTaskSession deletes the records of merged tasks only.
			task.mConsumed = true;
		}
		tmp.clear();
		WvLogger.d(TAG,
				"needDownloadChapters is empty" + needDownloadChapters.size());
		// Uses the larger of the summed per-task counts and the distinct merged count. Two tasks
		// of 30 identical chapters give 60 and 30, so setTotal(60, 30); with nothing left uncached
		// it is setTotal(100, 0).
		int vc = validChapterCount > needDownloadChapters.size() ? validChapterCount
				: needDownloadChapters.size();
		queue.setTotal(vc < 1 ? 100 : vc, needDownloadChapters.size());
		queue.tasks.removeAll(sure);
		Message message = Message.obtain();
		message.what = 516;
		message.obj = queue.bookId;
		MessageCenter.dispatchMessage(message);

		// update database
		taskLock.lock();
		try {
			// These records are no longer needed once their chapters live in queue.chapters.
			for (DownloadTask task : sure) {
				ChapterDownloadTask download = ChapterDownloadTask.loadFromDownloadTask(task);
				download.delete();
				GlobalApp.getDbService().deleteDownloadTask(JsonUtils.toJson(download));
			}
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			taskLock.unlock();
		}
	}

	/**
	 * Deletes the records of merged tasks, then writes one new record holding all of
	 * queue.chapters with totalNeedChapterCount set to the queue total. Unmerged tasks keep their
	 * own records. The return on exception still runs finally, so the lock is released.
	 */
	private void saveTaskSession(BookDownloadQueue mTasks) {
		taskLock.lock();
		try {
            List<DownloadTask> tasks = mTasks.tasks;
            for (DownloadTask s : tasks) {
                if (s.mConsumed) {
                    ChapterDownloadTask download = ChapterDownloadTask.loadFromDownloadTask(s);
                    download.delete();
                    WvLogger.d(TAG, "删除任务1:" + download.getId());
                    GlobalApp.getDbService().deleteDownloadTask(JsonUtils.toJson(download));
                    WvLogger.d(TAG, "删除任务1:" + download.getId() + " "
                            + s.bookId + " " + s.bookName);
                }
            }
			if (mTasks.chapters.size() > 0) {
				DownloadTask session = new DownloadTask(mTasks.bookId,
						mTasks.bookName);
				session.bookId = mTasks.bookId;
				session.bookName = mTasks.bookName;
				session.isDownloadAllFreeChapters = false;
				session.forceDownloadChapterCount = 0;
				session.totalNeedChapterCount = mTasks.totalChapters;
				session.needDownloadChapters.addAll(mTasks.chapters);
				ChapterDownloadTask download = ChapterDownloadTask
						.loadFromDownloadTask(session);
				GlobalApp.getDbService().saveDownloadTask(JsonUtils.toJson(download));
				download.save();
				WvLogger.d(TAG,
						"保存未完成任务:" + download.getId() + " " + session.bookName
								+ " max:" + session.totalNeedChapterCount
								+ " needDownload:"
								+ session.needDownloadChapters.size());
			}
		} catch (Exception e) {
			e.printStackTrace();
			return;
		} finally {
			taskLock.unlock();
		}
	}

	/**
	 * Posts MSG_FILL_CHAPTERS so loadNeedDownloadChapters runs on the handler thread.
	 */
	public void loadChapters(DownloadTask task) {
		Message msg = Message.obtain(null, MSG_FILL_CHAPTERS, task);
		sendToWorker(msg);
	}

	/**
	 * Does nothing before the thread has started, or when any of the three maps already gives a
	 * state for the book. The add is posted with a 100 ms delay; a null task passes through and
	 * doAddTask drops it.
	 */
	public void addTask(DownloadTask t) {
		if (isStarted()) {
			boolean add = true;
			if (t != null) {
				DownloadState downloadState = getDownloadState(t.getBookId());
				if (downloadState != null)
					add = false;
			}
			if (add) {
				Message msg = Message.obtain(null, MSG_ADD_TASK, t);
				sendToWorkerDelayed(msg, 100);
			}
		}
	}

	/**
	 * Like removeTask and pauseDownload, this always returns true, whether or not the message was
	 * posted or the book exists.
	 */
	public boolean resumeDownload(String id) {
		if (isStarted()) {
			Message message = Message.obtain(null, MSG_RESUME_TASK, id);
			sendToWorker(message);
		}
		return true;
	}

	public boolean removeTask(String id) {
		if (isStarted()) {
			Message message = Message.obtain(null, MSG_REMOVE_TASK, id);
			sendToWorker(message);
		}
		return true;
	}

	public boolean pauseDownload(String downloadId) {
		if (isStarted()) {
			Message message = Message.obtain(null, MSG_PAUSE_TASK, downloadId);
			sendToWorker(message);
		}
		return true;
	}

	/**
	 * Looks in pending, then downloading, then paused and returns the first queue's state, or null
	 * for a null id or an unknown book.
	 */
	public DownloadState getDownloadState(String id) {
		DownloadState downloadState = null;
		if (id != null) {
			BookDownloadQueue task = null;
			try {
				task = pendingTasks.get(id);
				if (task == null) {
					task = downloadingTasks.get(id);
				}
				if (task == null) {
					task = pausedTasks.get(id);
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
			if (task != null) {
				downloadState = task.getDownloadState();
			}
		}
		return downloadState;
	}

	/**
	 * Only a paused book can be resumed. Workers are signalled only when pendingTasks was empty,
	 * since that is the only case where a worker waits.
	 */
	private void doResumeDownload(String id) {
		WvLogger.d(TAG, "doResumeDownload:" + id);
		if (id != null) {
			taskLock.lock();
			try {
				List<DownloadTask> tasks = new ArrayList<DownloadTask>();
				BookDownloadQueue task = pausedTasks.remove(id);
				if (task != null) {
					task.finish();
					boolean lock = pendingTasks.isEmpty();
					pendingTasks.put(task.bookId, task);

					if (lock) {
						taskAvailable.signalAll();
					}
				}
			} catch (Exception e) {
				e.printStackTrace();
			} finally {
				taskLock.unlock();
			}
		}
	}

	/**
	 * Moves the book from downloading or pending to paused and sets its pause flag, which a
	 * running worker checks between batches.
	 */
	private void doPauseDownload(String downloadId) {
		if (downloadId == null) {
			return;
		}
		WvLogger.d(TAG, "doPauseDownload:" + downloadId);
		if (downloadId != null) {
			taskLock.lock();
			try {
				BookDownloadQueue task = downloadingTasks.remove(downloadId);
				if (task != null) {
					task.pause();
					pausedTasks.put(downloadId, task);
				}
				BookDownloadQueue pendingTask = pendingTasks.remove(downloadId);
				if (pendingTask != null) {
					pendingTask.pause();
					pausedTasks.put(downloadId, pendingTask);
				}
			} catch (Exception e) {
				e.printStackTrace();
			} finally {
				taskLock.unlock();
			}
		}
	}

	/**
	 * Groups every stored record that loads and still has chapters into one queue per book in
	 * pendingTasks and deletes the other records from the db. Then queues never started are
	 * dropped, workers start if the device is online, and listeners are told about all books. The
	 * maps are filled without the lock because the workers are only started afterwards.
	 */
	private void loadTasks() {
		WvLogger.d(TAG, "dowLoad start...");
		List<ChapterDownloadTask> t = null;
		try {
			t = (List<ChapterDownloadTask>) JsonUtils.parseObjectWithType(
					GlobalApp.getDbService().getAllDownloadTasks(),
					new TypeToken<List<ChapterDownloadTask>>() {
					}.getType());
			for (ChapterDownloadTask task : t) {
				if (task.load()) {// 尝试从数据库读取下载任务
					WvLogger.d(TAG,
							"dowLoad start... task:" + task.getTotalNeedChapterCount()
									+ " " + task.getDownloadChapters().size());
					DownloadTask download = ChapterDownloadTask
							.createDownloadTask(task);
					if (download != null && download.bookId != null
							&& download.needDownloadChapters != null
							&& !download.needDownloadChapters.isEmpty()) {
						BookDownloadQueue queue = null;
						queue = pendingTasks.get(download.bookId);
						if (queue == null) {
							queue = new BookDownloadQueue(download.bookId,
									download.bookName);
							pendingTasks.put(download.bookId, queue);
						}
						WvLogger.d(
								TAG,
								"session max:"
										+ queue.getDownloadState().getMax()
										+ " process"
										+ queue.getDownloadState().getProcess());
						queue.addTask(download);
						WvLogger.d(
								TAG,
								"add task session max:"
										+ queue.getDownloadState().getMax()
										+ " process"
										+ queue.getDownloadState().getProcess());
					} else {
						GlobalApp.getDbService().deleteDownloadTask(JsonUtils.toJson(task));
					}
				} else {
					GlobalApp.getDbService().deleteDownloadTask(JsonUtils.toJson(task));
				}
			}
		} catch (RemoteException e) {
			e.printStackTrace();
		}

		// 清除空任务
		for (String key : new ArrayList<String>(pendingTasks.keySet())) {
			if (key != null) {
				BookDownloadQueue task = pendingTasks.get(key);
				if (task != null && task.started == false) {
					pendingTasks.remove(key);
				}
			}
		}

		// 启动
		if (DeviceUtils.isOnline()) {
			startDownload();
		}

		// 同步数据
		Message message = Message.obtain();
		message.what = 516;
		message.obj = null;
		MessageCenter.dispatchMessage(message);// 回调监听全部书
	}

	/**
	 * The isRunning check stops a second call from creating another pool; the pool gets one copy
	 * of the runnable per thread.
	 */
	private void startDownload() {
		WvLogger.d(TAG, "doStartDownload");
		if (!isRunning) {
			isRunning = true;
			downloadExecutor = Executors.newFixedThreadPool(priority);
			for (int i = 0; i < priority; i++) {
				downloadExecutor.execute(downloadWorker);
			}
		}
	}

	/**
	 * Cancels the book's queue in whichever maps hold it and deletes the records of all its tasks.
	 * Pending and paused entries are removed here; a downloading queue stays in its map, and its
	 * cancel flag makes the worker stop and remove it in checkTaskCompletion.
	 */
	private void doRemoveTask(String id) {
		if (id != null) {
			taskLock.lock();
			try {
				List<ChapterDownloadTask> tmp = new LinkedList<ChapterDownloadTask>();
				BookDownloadQueue queue = null;
				queue = pendingTasks.remove(id);
                if (queue != null) {
                    queue.cancel();
                    List<DownloadTask> tasks = queue.tasks;
                    for (DownloadTask s : tasks) {
                        ChapterDownloadTask download = ChapterDownloadTask.loadFromDownloadTask(s);
                        tmp.add(download);
                    }
                }
                queue = downloadingTasks.get(id);
				if (queue != null) {
					queue.cancel();
					List<DownloadTask> tasks = queue.tasks;
					for (DownloadTask s : tasks) {
						ChapterDownloadTask download = ChapterDownloadTask
								.loadFromDownloadTask(s);
						tmp.add(download);
					}
				}
				queue = pausedTasks.remove(id);
				if (queue != null) {
					queue.cancel();
					List<DownloadTask> tasks = queue.tasks;
					for (DownloadTask s : tasks) {
						ChapterDownloadTask download = ChapterDownloadTask
								.loadFromDownloadTask(s);
						tmp.add(download);
					}
				}
				for (ChapterDownloadTask task : tmp) {
					// 数据库中清除
					task.delete();
				}
				GlobalApp.getDbService().deleteDownloadTasks(JsonUtils.toJson(tmp));
			} catch (Exception e) {
				e.printStackTrace();
			} finally {
				taskLock.unlock();
			}
		}
	}

	/**
	 * shutdownNow interrupts the workers, which wakes a worker waiting on taskAvailable.
	 */
	private void stopDownload() {
		WvLogger.d(TAG, "doStopDownload");
		if (isRunning) {
			isRunning = false;
			if (downloadExecutor != null) {
				downloadExecutor.shutdownNow();
			}
		}
		downloadExecutor = null;
	}

	/**
	 * Adds to the book's pending or paused queue, or to a new pending queue; a book found only in
	 * downloadingTasks therefore gets a fresh queue in pendingTasks. A cancelled queue refuses the
	 * task, and then no progress message is sent.
	 */
	private void doAddTask(DownloadTask t) {
		if (t == null || t.bookId == null) {
			return;
		}
		WvLogger.d(TAG, "添加任务1...");
		// 数据库中的任务
		ChapterDownloadTask task = ChapterDownloadTask.loadFromDownloadTask(t);
		if (task != null) {
			BookDownloadQueue queue = null;
			taskLock.lock();
			try {
				queue = pendingTasks.get(t.bookId);
				if (queue == null) {
					queue = pausedTasks.get(t.bookId);
				}
				if (queue == null) {
					queue = new BookDownloadQueue(t.bookId, t.bookName);
					pendingTasks.put(t.bookId, queue);
				}
				if (!queue.isCancelled()) {
					// Unmerged, so saveTaskSession keeps this task's record until a worker has
					// merged it.
					t.mConsumed = false;
                    queue.addTask(t);
					Message message = Message.obtain();
					message.what = 515;// 通知添加任务
					MessageCenter.dispatchMessage(message);
					GlobalApp.getDbService().saveDownloadTask(JsonUtils.toJson(task));
					t.id = task.getId();
					WvLogger.d(TAG, "task:" + new Gson().toJson(task));
					task.save();
					WvLogger.d(TAG, "添加任务成功...");
					// Wakes one waiting worker, which is enough while only one worker thread
					// exists.
					taskAvailable.signal(); // 随机唤醒一个线程
				} else {
					queue = null;// 取消下载
				}
			} catch (Exception e) {
				WvLogger.d(TAG, "添加任务异常...");
				e.printStackTrace();
			} finally {
				taskLock.unlock();
			}
			// Dispatched after the lock is released.
			if (queue != null) {
				Message message = Message.obtain();
				// 同步数据
				message.what = 516;
				message.obj = queue.bookId;
				MessageCenter.dispatchMessage(message);// 回调监听指定书籍
			}
		}
	}

	/**
	 * 通过判断任务是否存在来判断是否在下载
	 */
	public boolean isChapterDownloading(String bookId, String chapterId) {
		if (bookId == null) {
			return false;
		}

		WvLogger.d(TAG, "checkChapterDownloadState: " + bookId
				+ " isDownloading:" + chapterId);
		// A probe chapter carrying only the book and chapter ids; whether contains finds it
		// depends on Chapter.equals.
		Chapter chapter = new Chapter();
		chapter.setBookId(bookId);
		chapter.setId(chapterId);
		
		boolean result = false;
		try {
			BookDownloadQueue queue = null;
			queue = downloadingTasks.get(bookId);
			if (queue != null) {
				for (DownloadTask task : queue.tasks) {
					// A task flagged to download all free chapters counts as covering every
					// chapter. Downloading, pending and paused queues are searched in that order,
					// and the first match ends the search.
					if (task.isDownloadAllFreeChapters) {
						result = true;
						break;
					}
					if (task.needDownloadChapters.contains(chapter)) {
						result = true;
						break;
					}
				}
			}
			if (!result) {
				queue = pendingTasks.get(bookId);
				if (queue != null) {
					for (DownloadTask task : queue.tasks) {
						if (task.isDownloadAllFreeChapters) {
							result = true;
							break;
						}
						if (task.needDownloadChapters.contains(chapter)) {
							result = true;
							break;
						}
					}
				}
			}
			if (!result) {
				queue = pausedTasks.get(bookId);
				if (queue != null) {
					for (DownloadTask task : queue.tasks) {
						if (task.isDownloadAllFreeChapters) {
							result = true;
							break;
						}
						if (task.needDownloadChapters.contains(chapter)) {
							result = true;
							break;
						}
					}
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		WvLogger.d(TAG, "checkChapterDownloadState: " + chapterId
				+ " isDownloading:" + result);
		return result;
	}

	/**
	 * Returns true only for a cancelled or paused queue. An empty list means the book is complete:
	 * its records are deleted, 517 is sent when callback is set, and the book is removed from
	 * memory and from the db. Otherwise the remaining chapters are saved as a new record and the
	 * book is requeued.
	 */
	private boolean checkTaskCompletion(BookDownloadQueue queue,
			boolean callback, int count, List<Chapter> needDownload) {
		if (queue.isCancelled()) {// 下载状态--已取消
			taskLock.lock();
			try {
				downloadingTasks.remove(queue.bookId);
			} catch (Exception e1) {
				e1.printStackTrace();
			} finally {
				taskLock.unlock();
			}
			List<DownloadTask> tasks = queue.tasks;
			taskLock.lock();
			try {
				for (DownloadTask t : tasks) {
					ChapterDownloadTask download = ChapterDownloadTask
							.loadFromDownloadTask(t);
					download.delete();
					GlobalApp.getDbService().deleteDownloadTask(JsonUtils.toJson(download));
				}
			} catch (Exception e) {
				e.printStackTrace();
			} finally {
				taskLock.unlock();
			}
			// 同步数据
			Message message = Message.obtain();
			message.what = 516;
			message.obj = queue.bookId;
			MessageCenter.dispatchMessage(message);
			return (true);
		}
		if (queue.isPaused()) {// 下载状态--已暂停
			WvLogger.d(TAG, "needDownloadChapters is isPausing");
			return (true);
		}
		// 检查下载完成,同步指定书籍,同时删除数据库中的任务
		if (needDownload.isEmpty()) {
			WvLogger.d(TAG, "needDownloadChapters is empty2");
			// table中清除任务
			List<DownloadTask> tasks = queue.tasks;
			taskLock.lock();
			try {
				for (DownloadTask t : tasks) {
					ChapterDownloadTask download = ChapterDownloadTask
							.loadFromDownloadTask(t);
					download.delete();
					GlobalApp.getDbService().deleteDownloadTask(JsonUtils.toJson(download));
				}
			} catch (Exception e) {
				e.printStackTrace();
			} finally {
				taskLock.unlock();
			}
			// 检查是否下载完成，回调下载完成
			if (callback) {
				WvLogger.d(TAG, "needDownloadChapters is empty11");
				Message message = Message.obtain();
				// 同步数据
				message.what = 517;
				message.obj = queue.bookId;
				MessageCenter.dispatchMessage(message);// 回调监听指定书籍下载完成
				WvLogger.d(TAG, "needDownloadChapters is empty22");
			}
			// 清除缓存的任务
			taskLock.lock();
			try {
				downloadingTasks.remove(queue.bookId);
				// Runs while taskLock is already held, which works because the lock is reentrant.
				doRemoveTask(queue.bookId); // 清除未完成任务
				// Any other record still stored for the book is fetched and deleted as well.
				String m = GlobalApp.getDbService().getBookDownloadTasks(queue.bookId);
				if (m != null && !m.isEmpty()) {
					List<ChapterDownloadTask> t = (List<ChapterDownloadTask>) JsonUtils
							.parseObjectWithType(
									m,
									new TypeToken<List<ChapterDownloadTask>>() {
									}.getType());
					for (ChapterDownloadTask task : t) {
						task.delete();
					}
					GlobalApp.getDbService().deleteDownloadTasks(m);
					t.clear();
				}
			} catch (Exception e) {
				e.printStackTrace();
			} finally {
				taskLock.unlock();
			}
			return (false);
		}

		WvLogger.i(
				TAG,
				"未下载完成 state: (待: " + needDownload.size() + ",总:"
						+ queue.totalChapters + ",下载器下载状态:"
						+ isRunning + ",任务暂停状态:" + queue.isPaused());

		// The old records are deleted only while the downloader is running; once it has stopped,
		// the remaining chapters are saved without deleting them.
		if (isRunning) {
			// 下载器下载状态,下载状态为正在下载才运行
			taskLock.lock();
			try {
				List<DownloadTask> tasks = queue.tasks;
				for (DownloadTask t : tasks) {
					ChapterDownloadTask download = ChapterDownloadTask
							.loadFromDownloadTask(t);
					download.delete();
					GlobalApp.getDbService().deleteDownloadTask(JsonUtils.toJson(download));
					WvLogger.d(TAG, "删除任务1:" + t.id + " " + t.bookId + " "
							+ t.bookName);
				}
				persistPendingTask(queue, needDownload);
			} catch (Exception e) {
				e.printStackTrace();
			} finally {
				taskLock.unlock();
			}
		} else {
			// 总下载完成数小于总章节数表明中断下载
			persistPendingTask(queue, needDownload);
		}

		// noti添加任务
		Message message = Message.obtain();
		message.what = 516;
		message.obj = queue.bookId;
		MessageCenter.dispatchMessage(message);
		return (false);
	}

	/**
	 * Writes one record for the remaining chapters and puts the same queue back in pendingTasks
	 * only when chapters remain. Example: 40 chapters with 12 fetched saves 28, with the total
	 * taken from queue.totalChapters. No signal is needed because the running worker loops back
	 * and finds pendingTasks non-empty.
	 */
	private void persistPendingTask(BookDownloadQueue task, List<Chapter> needDownload){
		taskLock.lock();
		try {
			if (needDownload.size() > 0) {
				DownloadTask session = new DownloadTask(task.bookId,
						task.bookName);
				session.bookId = task.bookId;
				session.bookName = task.bookName;
				session.isDownloadAllFreeChapters = false;
				session.forceDownloadChapterCount = 0;
				session.totalNeedChapterCount = task.totalChapters;
				session.needDownloadChapters.addAll(needDownload);
				ChapterDownloadTask download = ChapterDownloadTask
						.loadFromDownloadTask(session);
				GlobalApp.getDbService().saveDownloadTask(JsonUtils.toJson(download));
				download.save();
				
				WvLogger.d(TAG,
						"保存未完成任务:" + download.getId() + " " + session.bookName
								+ " max:" + session.totalNeedChapterCount
								+ " needDownload:"
								+ session.needDownloadChapters.size());
				
				pendingTasks.put(task.bookId, task);
			}
			// The book always leaves downloadingTasks, whether it was requeued or not.
			downloadingTasks.remove(task.bookId);
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			taskLock.unlock();
		}
	}
}
