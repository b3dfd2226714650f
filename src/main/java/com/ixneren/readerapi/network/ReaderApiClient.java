/*
 * Sends the reader app's logs to the server and fetches book content, with every method static and
 * no mutable state shared between calls. Operation logs are serialized through the ClientLog
 * builder and posted as bytes. Task-reward logs are sent as JSON, encrypted with one of five
 * embedded public keys. Crash logs are posted as URL-encoded JSON. Single chapters come from
 * ApiRequests and are parsed by ChapterFileCache, while a batch request sends chapter ids in
 * headers and reads a binary response into the chapter cache. The volume list is fetched, then
 * re-serialized to a local cache file.
 */
package com.ixneren.readerapi.network;

import android.text.TextUtils;

import com.ixneren.dbservice.aidl.CrashLog;
import com.ixneren.dbservice.aidl.LogItem;
import com.ixneren.dbservice.common.FileUtils;
import com.ixneren.dbservice.common.JsonUtils;
import com.ixneren.dbservice.entity.Chapter;
import com.ixneren.reader.index.entity.EarnTaskLog;
import com.ixneren.reader.ui.util.GlobalApp;
import com.ixneren.reader.util.encrypt.CryptoUtil;
import com.ixneren.reader.util.encrypt.StreamEncoder;
import com.ixneren.readerapi.common.GlobalConstants;
import com.ixneren.readerapi.entity.ClientLog;
import com.ixneren.readerapi.entity.Volume;
import com.ixneren.readerapi.entity.VolumeListBean;
import com.ixneren.readerapi.network.request.ApiRequests;
import com.ixneren.readerapi.utils.ChapterFileCache;
import com.common.libraries.util.WvLogger;
import com.google.gson.Gson;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.EOFException;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.List;
import java.util.Random;
import java.util.zip.GZIPInputStream;

import org.apache.http.Header;
import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.DefaultHttpClient;
import org.json.JSONException;

/**
 * Api接口主接口 1.上报统计日志统一走这个类 2.上报异常日志统一走这个类
 */
public class ReaderApiClient {
	/**
	 * Five keys, picked by index by encryptPayload for any type other than "earn"; the index range
	 * 0..4 must stay within the array length.
	 */
	public static final String[] publicKeys = { 
			"MIGfMA0GCSqGSIb3DQEBAQUAA4GNADCBiQKBgQCM44DcChTzIuqJik2a9Ep+4syIHXYTh/9ySeCGDFLePPiXD/b3+QBmUeQoRMXS5OujqA6/Aqt9W9RP73rHEE300wI7u+rRG9MsBBi2lcY6O+f7dqhBFGG1KVdpzbYNS/JXYnyfv9gOSsVe345T7T9IMPweIsL+2UI3FMpmqekERwIDAQAB",
			"MIGfMA0GCSqGSIb3DQEBAQUAA4GNADCBiQKBgQCJLJ8UakatVi+xapfywMd7Jkptpnmd8OSWgbUkQ9WW6gDGQBdwfTYAURjASDD8ZvoFqx2Ti1pTpxERcv0KsCdMm0LpzZjHOPR7va13mxCJ23kRGoBoKHjN7xhsyfVZJJCIdDEggtofOG+4khVUIBFQ4JRoudYDdTyozMdmhD3gPwIDAQAB",
			"MIGfMA0GCSqGSIb3DQEBAQUAA4GNADCBiQKBgQCx01+nlWCVrsoA4yUmtanbCqPtmWrizTcSnL9y245b/zB+35cfjBY7Qc9ltrOqItoW4ABFQmZbGOWGDwlO5uL/NJQG268J8UIGIFuLWYhrSzwvauJi3F83QIxSfavyBOALqUkL3he4Ku6+aKTYEdh4etPNlgdP/XJlhV0U0xgmwwIDAQAB",
			"MIGfMA0GCSqGSIb3DQEBAQUAA4GNADCBiQKBgQCPzyNmdREbttZy14rvx9bdo3/tNWzuDbDOEbOBPgmPmgdPNcga4pmByidpiOEbWFHkWnwdaU/upEue87pnIpzrTm2e549MZnCNHf1Fko9gnb+OOyDfVgG8OzQAKKbjX8OOz/8j1UOaCl/52A+sa4AFSZXTxUw+YD6Nkvko7y0+bQIDAQAB",
			"MIGfMA0GCSqGSIb3DQEBAQUAA4GNADCBiQKBgQCHeWnYHz8efyh9mfmmgWmJPen9yXgR/IsnAAJlsp5tCGjwT/mJfY+FnMoulckmOcGIBVbtHLRPC02gZfE32fx/39unzhAtBRrEawPP94iUREmgxGibqjbXf0cDpEvyPd9JSKMC1t1vbxTJZLKuidoP4u1SF1Bop4gr3Wsf6c/tKwIDAQAB" 
			};

	/**
	 * Keys for the "earn" payload type; reportEarnTaskLog draws an index with nextInt(5), so this
	 * array needs at least five entries.
	 */
	public static final String[] earnPublicKeys = {
			"MIGfMA0GCSqGSIb3DQEBAQUAA4GNADCBiQKBgQClpfcCIqPIvhE06jcihrMPrOBUFeQrnyrIC1uVk8w3VGfzLGQNbWFWtGb/WvD1Xec6JzywD8gUeIQYw4lEcf9Qhpn+SjPq0aYQf9sx30xIqIwRxbAkg9ZuCWAkIBxHcFzsA9kjs7wpvZVE8IzGXIPwyXy1IDtKi8IOjcfUbQ/ouQIDAQAB",
			"MIGfMA0GCSqGSIb3DQEBAQUAA4GNADCBiQKBgQCt8uG49LqnnJOUjHr+iv/m0EnjRbBtQvj0loZzzlBf4y04Vh4KQAd+LSw+VGMcPwOSo8sNAUs05Cse0wXrmJN1oaJa3WdK+ISDL8qLXCNKWNhiPkq6Np9nPNDnxV0JARo5NlkIAqPR4JBZI/r95Hs1PYHgf3gAU8SUHAOgivzH/QIDAQAB",
			"MIGfMA0GCSqGSIb3DQEBAQUAA4GNADCBiQKBgQCf6+HwVSA6dnZzILz6D52ibTyY1HAdappFOwz17DvUJr3gy2RtZdYFTMCiaW//pTSzUZazMXnqbd/4NAHpTFJhzj8J0BskS7HfBKwbeKk9/eYg+z4t3QwdecRRBypCvVtwy724csyFlx1dijsLZZmMykkQ6x0NQO8wPuhAk/xy9wIDAQAB",
			"MIGfMA0GCSqGSIb3DQEBAQUAA4GNADCBiQKBgQCYynZ0nPqd7TFMoXzmczblYpSyVGfo27xqaHa5lqWzeg9gSWHTz306axRier2Bh+z/5oMDDk4VzuXDeCZ80lXhel26S3ukVXVu03CzWlNk/cp+DSrNTSkq0WGr9UPVnSJ5pxilhuVGhR8VJy73v1/sqKCffxL6fMsJDWeXx3mA+QIDAQAB",
			"MIGfMA0GCSqGSIb3DQEBAQUAA4GNADCBiQKBgQC0XJMVbuvMFKN3A4TBYHF9wWbZ8lKWSNMNaVx6TFdJlEfqf9n5mK72byuLzgovg3jZtzGNp8qBCNh6ciMZyMNaZyOnqQRBRnPB0S02REGa/R5TxkMnkngF7wNWZQvmrbfilWYYXeAoSyW+Gc61Of4xbmF/OBF13jKQQPDkjHyiKwIDAQAB"
		};

	private static final String logTag = ReaderApiClient.class.getSimpleName();

	/**
	 * Private so the class is only used through its static methods.
	 */
	private ReaderApiClient() {
	}
 
	/**
	 * 上报日志
	 * 
	 * @param logs
	 * @return 上传是否成功
	 * @throws ErrorMsgException
	 */
	public static boolean reportOperLogs(List<LogItem> logs)
			throws ErrorMsgException {
		boolean result = false;
		// Each LogItem becomes one OperLog entry in a single message, so the whole list goes out
		// in one request.
		ClientLog.Clientlog.Builder builder = ClientLog.Clientlog.newBuilder();
		for (LogItem i : logs) {
			ClientLog.Clientlog.OperLog.Builder op = ClientLog.Clientlog.OperLog
					.newBuilder();
			op.initParse(i);
			builder.addOperLog(op);
		}
		byte[] data = builder.build().toByteArray();
		// If serialization yields no bytes, no request is made and the result is false.
		if (data != null && data.length > 0) {
			String url = UrlManager.getReportDatasUrl();
			WvLogger.d3(logTag, "sendLogs: + url:" + url);
			String resultData = HttpHelper.postBytes(url, data);
			// Success means only that HttpHelper.postBytes returned a non-null body; the body's
			// content is not inspected.
			if (resultData != null) {
				result = true;
			} else {
				result = false;
			}
		} else {
			result = false;
		}
		return result;
	}

	/**
	 * 上报做任务获取金币的日志
	 * 
	 * @param log
	 * @return
	 * @throws ErrorMsgException
	 */
	public static String reportEarnTaskLog(EarnTaskLog log)
			throws ErrorMsgException {
		String result = null;
		Gson gson = new Gson();
		String logJson = gson.toJson(log);
		WvLogger.d3(logTag, "sendLogs:" + logJson);

		Random rad = new Random();
		// Gives 0 to 4 inclusive. The same index picks the encryption key and is passed to
		// postEncrypted, so both sides of the call refer to the same key.
		int keyIndex = rad.nextInt(5);

		byte[] data = encryptPayload(logJson, keyIndex, "earn");
		WvLogger.d3(logTag, "this encrypt bytes length = " + (data == null ? 0 : data.length));
		// A null result from encryptPayload (any exception there) leaves the result null without
		// contacting the server.
		if (data != null && data.length > 0) {
			String url = UrlManager.getReportAdsUrl();
			WvLogger.d3(logTag, "sendLogs: + url:" + url);
			result = HttpHelper.postEncrypted(url, data, keyIndex);
		}

		return result;
	}

	private static byte[] encryptPayload(String payload, int key, String type) {
		// Any type other than "earn" falls back to publicKeys; an index outside 0..4 throws
		// ArrayIndexOutOfBoundsException, which the catch below does not cover because this line
		// sits outside the try.
		String publicKey = (type.equals("earn") ? earnPublicKeys[key] : publicKeys[key]);
		byte[] data = null;
		try {
			byte[] tmpData = CryptoUtil.encryptByPublicKey(payload.getBytes("utf-8"), publicKey);
			WvLogger.d3(logTag, "json encrypt data = " + tmpData.length);
			
			ByteArrayOutputStream bais = new ByteArrayOutputStream();
        	DataOutputStream daos = new DataOutputStream(bais);
        	
        	// The encrypted bytes are written and read back unchanged; the buffer is then reset so
        	// it holds only what StreamEncoder.encode writes through daos.
        	daos.write(tmpData);
        	tmpData = bais.toByteArray();
        	bais.reset();
        	StreamEncoder.encode(tmpData, daos);
        	data = bais.toByteArray();
		} catch (Exception e) {
			e.printStackTrace();
		}
		return data;
	}

	/**
	 * 上报报错日志
	 * 
	 * @param errlogs
	 * @return
	 * @throws ErrorMsgException
	 */
	public static boolean reportCrashLogs(List<CrashLog> errlogs)
			throws ErrorMsgException {
		boolean result = false;
		WvLogger.d3(logTag, "sendErrorLogs");
		try {
			Gson gson = new Gson();
			String errorJson = gson.toJson(errlogs);
			WvLogger.d3(logTag, "sendLogs:" + errorJson);
			String url = UrlManager.getReportErrorUrl();
			WvLogger.d3(logTag, "sendLogs: + url:" + url);
			// The JSON is URL-encoded as UTF-8 before posting; success again means only a non-null
			// response.
			String error = HttpHelper.postText(url, URLEncoder.encode(errorJson, "utf-8"));
			if (error != null) {
				result = true;
			} else {
				result = false;
			}
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		}

		return result;
	}

	/**
	 * 获取章节内容
	 * 
	 * @param bookId
	 * @param chapterId
	 * @return
	 * @throws ErrorMsgException
	 * @throws IOException
	 * @throws JSONException
	 */
	public static Chapter fetchChapter(String bookId, String chapterId)
			throws ErrorMsgException, IOException, JSONException {
		String errortxt = null;
		Chapter chapter = null;
		// An empty or null chapter id is sent as "0".
		if (TextUtils.isEmpty(chapterId)) {
			chapterId = "0";
		}
		// ApiRequests.requestString is used here; fetchVipChapter uses requestStringRaw and passes
		// true to parseChapters instead of false.
		errortxt = ApiRequests.requestString(bookId, chapterId);
		if (!TextUtils.isEmpty(errortxt)) {
			try {
				chapter = ChapterFileCache.parseChapters(bookId, errortxt, false);
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
		return chapter;
	}
	
	public static Chapter fetchVipChapter(String bookId, String chapterId)
			throws ErrorMsgException, IOException, JSONException {
		String errortxt = null;
		Chapter chapter = null;
		if (TextUtils.isEmpty(chapterId)) {
			chapterId = "0";
		}
		errortxt = ApiRequests.requestStringRaw(bookId, chapterId);
		if (!TextUtils.isEmpty(errortxt)) {
			try {
				chapter = ChapterFileCache.parseChapters(bookId, errortxt, true);
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
		return chapter;
	}

	/**
	 * 批量请求chapter
	 * @param bookId
	 * @param chapters
	 * @throws ErrorMsgException
	 */
	public static List<Chapter> fetchChapterContents(String bookId, List<Chapter> chapters) throws ErrorMsgException{
		List<Chapter> list = null;
		DataInputStream dis = null;
		InputStream is = null;
		
		// Rejects a blank book id or an empty list before any network work.
		if(TextUtils.isEmpty(bookId) || chapters == null || chapters.isEmpty()){
			throw new ErrorMsgException("无效的参数");
		}
		
		try {
			String url = UrlManager.UrlConfig.getChapterContentUrl().getDomainName()+UrlManager.UrlConfig.getChapterContentUrl().getRequestAddress();
			is = openChapterStream(url, bookId, chapters);
			if(is != null){
				dis = new DataInputStream(is);
				
				// The response starts with a 4-byte status: -1 carries a length-prefixed UTF-8
				// error message, 0 carries chapter records, and any other value leaves the result
				// null.
				int ret = dis.readInt();
				byte[] tmpArr;
				switch(ret){
					case -1: // 异常信息
						tmpArr = readLengthPrefixed(dis);
						String errMsg =  new String(tmpArr, "UTF-8");
						errMsg = TextUtils.isEmpty(errMsg) ? "未知错误" : errMsg;
						throw new ErrorMsgException(errMsg);
					case 0: // 正确返回内容
						// Followed by count records, each made of an 8-byte chapter id and a
						// length-prefixed body.
						int count = dis.readInt();
						WvLogger.d3(logTag, "get chapter content count:"+count);
						if(count > 0){
							// The capacity is only a hint; the list can hold fewer entries than
							// count because records are skipped when they are empty or match no
							// requested chapter.
							list = new ArrayList<Chapter>(Math.min(count, chapters.size()));
							for(int i=0;i<count;i++){
								long chapterId = dis.readLong();
								WvLogger.d3(logTag, "get chapter content id:"+chapterId);
								// 读取长度
								tmpArr = readLengthPrefixed(dis);
								WvLogger.d3(logTag, "get chapter content len:"+tmpArr.length);
								if(tmpArr.length > 0){
									Chapter qChapter = new Chapter();
									qChapter.setBookId(bookId);
									qChapter.setId(String.valueOf(chapterId));
									// A probe carrying the book id and the returned id is matched
									// with indexOf, so matching relies on Chapter.equals. The
									// matched caller object is the one cached and returned.
									int iii = chapters.indexOf(qChapter);
									if(iii >= 0){
										Chapter chapterItem = chapters.get(iii);
										ChapterFileCache.saveChapterWithData(chapterItem, tmpArr);
										// The content is cleared after it is written to the cache,
										// so the returned chapters do not keep the body in memory.
										chapterItem.setContent(null);
										list.add(chapterItem);
									}
								}
							}
						}
						break;
					default:
						break;
				}
			}
		} catch (ErrorMsgException e) {
			throw e;
		} catch (IOException e) {
			e.printStackTrace();
		} finally{
			try{
				// Closing dis also closes the underlying stream; the second close on is follows
				// from that.
				if (dis != null)
					dis.close();
				if(is != null)
					is.close();
			}catch (IOException e) {
				e.printStackTrace();
			}
		}
		return list;
	}
	
	/**
	 * Reads an 8-byte length and then exactly that many bytes. The initial capacity is capped at
	 * 8192, so a large declared length does not allocate up front. For example, a length of 20000
	 * read in full chunks takes 8192, 8192 and then 3616 bytes. A length of 0 returns an empty
	 * array, and a stream that ends early throws EOFException.
	 */
	private static byte[] readLengthPrefixed(DataInputStream dis) throws IOException {
		long len = dis.readLong();
		if (len < 0 || len > Integer.MAX_VALUE) {
			throw new IOException("invalid length: " + len);
		}
		ByteArrayOutputStream bos = new ByteArrayOutputStream((int) Math.min(len, 8192));
		byte[] buffer = new byte[8192];
		long remaining = len;
		while (remaining > 0) {
			int n = dis.read(buffer, 0, (int) Math.min(buffer.length, remaining));
			if (n < 0) {
				throw new EOFException();
			}
			bos.write(buffer, 0, n);
			remaining -= n;
		}
		return bos.toByteArray();
	}
	
	private static InputStream openChapterStream(String url, String bookId, List<Chapter> needDownChapterIds) throws ErrorMsgException{
		InputStream is = null;
		
		try {
			DefaultHttpClient client = null;
			// An https URL gets the client from createHttpsClient; any other URL, including null,
			// gets the plain one.
			if(url != null && url.startsWith("https://")){
				client = HttpHelper.createHttpsClient();
			}else{
				client = HttpHelper.createHttpClient();
			}
			
			HttpPost request = new HttpPost(url);
			request.addHeader("Accept-Encoding", "gzip");
			// The request has no body: the book id, chapter ids and VIP flags all travel as
			// headers.
			request.addHeader("bookId", bookId);

			
			StringBuilder params = new StringBuilder();
			StringBuilder isVs = new StringBuilder();
			if (needDownChapterIds != null && !needDownChapterIds.isEmpty()) {
				for (Chapter item : needDownChapterIds) {
					if(TextUtils.isEmpty(item.getBookId())){
						// Chapters with no book id are given the request's book id, which also
						// changes the caller's objects.
						item.setBookId(bookId);
					}
					// 是否是vip章节的标识
					if(!TextUtils.isEmpty(item.getIsVip())){
						// A chapter without a flag gets an empty entry, so isVs lines up with
						// chapterId.
						isVs.append(item.getIsVip()).append(",");
					}else{
						isVs.append(",");
					}
					
					params.append(item.getId()).append(",");
				}
				// 去掉最后一位的逗号
				if(isVs.length() > 0 && isVs.charAt(isVs.length() - 1) == ','){
					isVs.deleteCharAt(isVs.length() - 1);
				}
				if(params.charAt(params.length()-1)== ','){
					params.deleteCharAt(params.length() - 1);
				}
			}
			
			request.addHeader("chapterId", params.toString());
			request.addHeader("isVs", isVs.toString());
			
	        // 版本号
	        request.addHeader("version", GlobalApp.getInstance().getVersionName());
	        request.addHeader("uid", ""+GlobalApp.getInstance().getMyUserId());
	        request.addHeader("cnid", GlobalApp.getInstance().getCnid());

			
			HttpResponse response = client.execute(request);
			
			// Any status other than 200 shuts the client down and returns null, which
			// fetchChapterContents treats as an empty result.
			if (response == null || response.getStatusLine() == null || response.getStatusLine().getStatusCode() != 200) {
				client.getConnectionManager().shutdown();
				return null;
			}
			
			HttpEntity entity = response.getEntity();
			
			if(entity != null){
				Header header = response.getFirstHeader("Content-Encoding");
				// The body is unzipped here only when the server marks it as gzip, since the
				// request only advertises gzip support.
				if(header != null  && header.getValue().equalsIgnoreCase("gzip") ){
					WvLogger.d3(logTag, "it is gzip mode = "+header.getValue());
					is = new GZIPInputStream(entity.getContent());
				}else{
					is = entity.getContent();
				}
			}
		} catch (ClientProtocolException e) {
			e.printStackTrace();
			// Only this case raises NetErrorException; every other failure becomes
			// ErrorMsgException with the same message.
			throw new NetErrorException("网络错误");
		} catch (IOException e) {
			e.printStackTrace();
			throw new ErrorMsgException("网络错误");
		} catch (IllegalArgumentException e){
			e.printStackTrace();
			throw new ErrorMsgException("网络错误");
		} catch (Exception e) {
			e.printStackTrace();
			throw new ErrorMsgException("网络错误");
		}
		// The stream is returned still open and the client is not shut down; the caller must close
		// the stream.
		return is;
	}
	
	/**
	 * Reads the whole file in 1 KB chunks; a missing or unreadable file gives null rather than an
	 * exception.
	 */
	public static byte[] readFileBytes(File file){
		byte[] bytes = null;
		InputStream is = null;
		
		try{
			byte[] buffer = new byte[1024];
			int len = 0;
			ByteArrayOutputStream bos = new ByteArrayOutputStream(1024);
			is = new FileInputStream(file);
            while((len = is.read(buffer, 0, buffer.length)) >= 0){
            	bos.write(buffer, 0, len);
            }
            bytes = bos.toByteArray();
		} catch (FileNotFoundException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		} finally{
			try {
				if(is != null)
					is.close();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		return bytes;
	}
	
	/**
	 * 写缓存到本地
	 * @param bookId
	 * @param serverJson
	 */
	private static void writeVolumeCache(String bookId, String serverJson){
		try {
			// The cache lives at BOOK_DIR/<bookId>/PACKAGE_SKI_FILE_NAME.
			String path = GlobalConstants.BOOK_DIR + "/" + bookId + "/" + GlobalConstants.PACKAGE_SKI_FILE_NAME;
			String tmpPath = path + ".tmp";
			// Writing to a .tmp sibling first and then renaming means the final path is only
			// touched once the full content is on disk.
			FileUtils.writeBytesToPath(tmpPath, serverJson.getBytes("utf-8"));
			FileUtils.renameFile(tmpPath, path);
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * 请求目录接口
	 * 
	 * @param bookId
	 * @return
	 * @throws Exception
	 */
	public static List<Volume> fetchVolumeList(String bookId) throws Exception{
		List<Volume> list = null;
		String errortxt = ApiRequests.fetchContent(bookId);
		if(!TextUtils.isEmpty(errortxt)){
			VolumeListBean bean = new VolumeListBean().parseJson(errortxt);
			// An error_code of "0" means success. Any other code throws ErrorMsgException with the
			// server's message, and an empty response or a null bean returns null.
			if(bean != null && bean.getError_code().equals("0")){
				try {
					// A cache write failure is ignored so that the fetched list is still returned.
					writeVolumeCache(bookId, JsonUtils.toJson(bean));
				} catch (Exception e) {
					e.printStackTrace();
				}
				list = bean.getList();
			}else{
				if(bean != null){
					String errMsg = bean.getErrorMsg();
					throw new ErrorMsgException(errMsg);
				}
			}
		}
		return list;
	}
}
