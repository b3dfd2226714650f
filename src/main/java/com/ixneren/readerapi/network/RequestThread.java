/*
 * A worker thread that runs one HTTP request off the calling thread and reports the result through
 * an Android Handler. The caller constructs it, sets the url and parameter arrays with the
 * setters, then starts it. run chooses HttpGetClient or HttpPostClient by useGet and sends one
 * message: what is the client's return code, obj is the url, and the data bundle holds the body
 * under "webContent". Backup URLs, files and headers are only stored and returned through their
 * accessors; run does not read them.
 */
package com.ixneren.readerapi.network;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;

import com.common.libraries.util.WvLogger;

import java.io.File;
import java.util.ArrayList;
import java.util.Map;

public class RequestThread extends Thread {
    private Handler handler;
    
    /**
     * Boxed, and unboxed in run, so a null value throws NullPointerException when the thread runs.
     */
    private Boolean useGet;
    
    private String url;
    
    private ArrayList<String> backupUrls;
    
    private String[] paramNames;
    
    private String[] paramValues;
    
    private ArrayList<File> files;
    
    private Map<String, String> headers;
    
    private boolean sendResult;
    
    private boolean quiet;
    
    /**
     * The context argument is not kept. url, paramNames and paramValues must be set before
     * start(), because run reads them only once, when it runs.
     */
    public RequestThread(Context context, Handler handler, boolean sendResult, boolean quiet, Boolean useGet)
    {
        this.handler = handler;
        this.sendResult = sendResult;
        this.quiet = quiet;
        this.useGet = useGet;
        
    }
    
    @Override
    public void run()
    {
        if (useGet)
        {
            HttpGetClient httpClient = new HttpGetClient();
            int code = httpClient.executeGet(url, paramNames, paramValues);
            String webContent = httpClient.getContent();
             WvLogger.debug(this,""+webContent);
            // Without a handler the result is discarded after logging.
            if (handler != null)
            {
                Message message = handler.obtainMessage();
                Bundle bundle = new Bundle();
                // The body can be null when the request failed before a body was read. Receivers
                // should check message.what before using it.
                bundle.putString("webContent", webContent);
                message.setData(bundle);
                message.what = code;
                message.obj = url;
                handler.sendMessage(message);
            }
            
        }
        else
        {
            HttpPostClient httpClient = new HttpPostClient();
            int code = httpClient.executePost(url, paramNames, paramValues);
            System.out.println("url:"+url);
            String webContent = httpClient.getContent();
            
            Log.d("get response data", "" + webContent);
            if (handler != null)
            {
                Message message = handler.obtainMessage();
                Bundle bundle = new Bundle();
                bundle.putString("webContent", webContent);
                message.setData(bundle);
                message.obj = url;
                message.what = code;
                handler.sendMessage(message);
            }
            
        }
        
    }
    
    public String getUrl()
    {
        return url;
    }
    
    public ArrayList<String> getBackupUrls()
    {
        return backupUrls;
    }
    
    public void setBackupUrls(ArrayList<String> backupUrls)
    {
        this.backupUrls = backupUrls;
    }
    
    public void setUrl(String url)
    {
        this.url = url;
    }
    
    public String[] getParamNames()
    {
        return paramNames;
    }
    
    public void setParamNames(String[] paramNames)
    {
        this.paramNames = paramNames;
    }
    
    public String[] getParamValues()
    {
        return paramValues;
    }
    
    public void setParamValues(String[] paramValues)
    {
        this.paramValues = paramValues;
    }
    
    public ArrayList<File> getFiles()
    {
        return files;
    }
    
    public void setFiles(ArrayList<File> files)
    {
        this.files = files;
    }
    
    public Map<String, String> getHeaders()
    {
        return headers;
    }
    
    public void setHeaders(Map<String, String> headers)
    {
        this.headers = headers;
    }
    
}
