package com.ixneren.dbservice.aidl;

// 数据库服务接口：参数与返回值均为 JSON 字符串或基本类型
interface IDBManager {
    // 书架书籍
    boolean containsBook(String bookId);
    boolean hasBook(String bookId);
    boolean hasShelfBook(String bookId);
    boolean isLocked(String bookId);
    void saveBook(String json);
    void saveBookOnly(String json);
    void updateShelfBook(String json);
    void updateBookJson(String json);
    void removeBook(String json);
    void deleteBooks(String json);
    boolean deleteBookById(String bookId);
    boolean deleteBook(String bookId);
    boolean removeShelfBook(String bookId);
    String queryBooksJson();
    String queryAllBooksJson();
    String getShelfBookList();
    String queryBookJson(String bookId);
    String getShelfBookJson(String bookId);
    String getShelfBook(String bookId);
    String getDefaultBook();

    // 书架分组
    String queryGroupsJson();
    String getBookGroupJson();
    String queryGroupJson(String groupId);
    String getGroupPath(String groupId);
    boolean hasGroup(String groupId);
    boolean hasGroupName(String groupName);
    void saveGroup(String json);
    void deleteItem(String json);
    void removeGroup(String json);
    void deleteGroup(String json);
    void deletePath(String json);
    void writeItem(String json);

    // 上报日志、崩溃日志
    void setTitle(String json);
    String getPageText(int count);
    void setLabel(String json);
    long getTimestamp(String json);
    String getPageTitle(int count);
    void removeLabel(String json);

    // 币币赚
    boolean containsEarnItem(String pack);
    void saveEarnItem(String json);
    void saveEarnItems(String json);
    String getEarnItems();
    String getEarnItem(String pack);
    boolean removeEarnItem(String pack);
    void clearEarnItems();

    // 广告点击
    int queryClickCount(String chapterId, String advId, String sdkId, String bookId, int adId);
    void recordClick(String chapterId, String advId, String sdkId, String bookId, int adId);
    void resetDaily();
    void setBackup(String json);

    // 章节批注
    String getCommentJson(String bookId, String chapterId);
    void saveComment(String json);
    void updateComment(String bookId, String chapterId, int count, String data);
    void clearData(String bookId);
    int countMatches(String bookId, String chapterId);

    // 下载任务
    void saveDownloadTask(String json);
    void deleteDownloadTask(String json);
    void deleteDownloadTasks(String json);
    String getAllDownloadTasks();
    String getBookDownloadTasks(String bookId);

    // 进程间共享的键值
    void linkItems(String key, String value);
    String loadRemote(String key);
    boolean isSynced(String key);
    boolean isPending(String key);
    void onPageDestroyed(String key);
    void saveMixedValues(int version, long timestamp, boolean flag, float cur_pos, double last_offset, String path);
}
