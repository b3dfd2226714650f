/*
 * Splits text into screen pages and draws them on a Canvas. The text comes from a memory-mapped
 * buffer: a plain text file mapped directly, or a string or first EPUB chapter first written to
 * temp.txt on external storage. pageStart is the first byte of the shown page and readOffset the
 * byte after its last. layoutPage works forward from readOffset, layoutPageBackward works back
 * from pageStart, and nextPage and previousPage move these two offsets and refill lines.
 * setTextSize must run before paging because it sets the paint size, content width and
 * linesPerPage. The static encoding decides both how newlines are found and how bytes are decoded.
 * A ticker thread posts the clock time to a Handler once a second.
 */
package com.ixneren.reader.ui.view;

import android.content.Context;
import android.content.res.AssetManager;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;

import com.common.libraries.util.WvLogger;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.RandomAccessFile;
import java.io.UnsupportedEncodingException;
import java.nio.MappedByteBuffer;
import java.nio.channels.FileChannel;
import java.text.DecimalFormat;
import java.util.Calendar;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;
import java.util.zip.ZipInputStream;

import javax.xml.parsers.SAXParserFactory;

public class TextPager {
    private float contentWidth;
    private float contentHeight;
    private File bookFile = null;

    /**
     * The book file mapped into memory.
     */
    private MappedByteBuffer mappedContent = null;

    /**
     * How many bytes are there in the mapped content.
     */
    private int contentLength = 0;

    /**
     * Start of the current page in the buffer
     */
    private int pageStart = 0;


    /**
     * Byte offset of the next line to read from the buffer.
     */
    private int readOffset = 0;

    private Bitmap background = null;
    private Vector<String> lines = new Vector<String>();
    private Paint textPaint;
    private Paint infoPaint;
    private String backgroundColor = "#BFB1BD";

    /**
     * drawPage moves down textSize + lineSpacing pixels per line, while setTextSize sizes a page
     * with textSize + 35.
     */
    private int lineSpacing = 42;
    /**
     * Size of the text.
     */
    private static int textSize;

    private int marginLeft = 20;
    private int marginTop = 24;
    private int viewWidth;
    private int viewHeight;
    private int linesPerPage;
    /**
     * atStart and atEnd change only in previousPage and nextPage; nothing else resets them.
     */
    private boolean atStart;
    private boolean atEnd;

    /**
     * File encoding, if we can figure that out.
     */
    private static String encoding;
    private String bookTitle;

    public int hour;
    public int minute;
    String timeText = "";

    /**
     * Both tables are replaced by the NavMapParser tables when an .ncx entry is parsed. They are
     * keyed by Integer order, and loadEpub reads key 1.
     */
    Hashtable<Integer, String> navTitles = new Hashtable<Integer, String>();
    Hashtable<Integer,String> navTargets = new Hashtable<Integer,String>();
    NavMapParser ncxHandler = new NavMapParser();

    /**
     * Constructor
     * @param width
     * @param height
     *
     * */
    public TextPager(int width, int height,String name) {
        // textPaint has no size, colour or alignment until setTextSize runs.
        viewWidth = width;
        viewHeight = height;
        bookTitle = name;

        textPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        infoPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        infoPaint.setTextAlign(Paint.Align.LEFT);
        infoPaint.setTextSize(24);
        infoPaint.setColor(Color.parseColor("#1a3e60"));
    }


    public void setBackgroundColor(String color) {
        backgroundColor = color;
    }

    /**
     * textSize is static, so a call here changes the size used by drawPage in every TextPager
     * instance.
     */
    public void setTextSize(int size) {
        textSize = size;

        textPaint.setTextAlign(Paint.Align.LEFT);
        textPaint.setTextSize(textSize);
        textPaint.setColor(Color.parseColor("#1a3e60"));

        // Example: a 720x1280 view with textSize 30 gives contentWidth 680, contentHeight 1232,
        // and linesPerPage = (int)(1232 / 65) - 1 = 18 - 1 = 17.
        contentWidth = viewWidth - marginLeft * 2;
        contentHeight = viewHeight - marginTop * 2;

        linesPerPage = (int) (contentHeight / (textSize + 35)) - 1;
    }

    /**
     * Load a book file. Def'n is: points to an uncompressed TXT file.
     *
     * @param filepath
     * @throws IOException
     */
    public void openBookFile(String filepath) throws IOException {
        this.bookFile = new File(filepath);

        // Sets the static encoding from CacheUtil's detection, so it affects every instance and
        // overrides any earlier setEncoding call.
        encoding = CacheUtil.normalizeCharset(CacheUtil.detectEncoding(filepath));

        long fileLength = this.bookFile.length();
        contentLength = (int) fileLength;
        // Map the file into memory for fast access.
        RandomAccessFile accessBook = new RandomAccessFile(this.bookFile, "r");
        FileChannel fc = accessBook.getChannel();
        // A mapping stays valid after its channel and file are closed, so closing accessBook right
        // away leaves mappedContent usable.
        this.mappedContent = fc.map(FileChannel.MapMode.READ_ONLY, 0, fileLength);
        accessBook.close();
    }

    /**
     * Does not touch encoding, so the mapped bytes are later decoded with whatever encoding was
     * set last. contentLength and the mapping length both come from content.getBytes(), the same
     * default charset FileWriter uses to write the file.
     */
    public void loadPlainText(String content){
        try {
				// Encodes with the platform default charset and decodes the result as UTF-8.
				content = new String(content.getBytes(), "UTF-8");
        } catch (UnsupportedEncodingException e1) {
					e1.printStackTrace();
        }
    	long fileLength = content.getBytes().length;

        
        // Map the bytes of a txt file into memory for fast access.

		try {
			File sdDir = null;  
			boolean sdCardExist = Environment.getExternalStorageState().equals(  
			        Environment.MEDIA_MOUNTED);   //判断sd卡是否存在  
			if(sdCardExist){  
			    sdDir = Environment.getExternalStorageDirectory();//获取根目录  
			    File file = new File(sdDir,"temp.txt");
			    if(file.exists()) file.delete();
			    else  file.createNewFile();
			    OutputStreamWriter os = new FileWriter(file);
		        // Writes one character at a time and flushes after each one.
		        for( int i = 0;i < content.length();i++){
		        	os.write(content.charAt(i)); 
		        	os.flush();
		        }
		        os.close();		        
			}                

			 RandomAccessFile accessBook;
				accessBook = new RandomAccessFile(				   
						new File(sdDir+"/temp.txt"), "r");
			
	        FileChannel fc = accessBook.getChannel();

	        // The mapping covers exactly fileLength bytes of temp.txt, measured earlier from the
	        // string.
	        this.mappedContent = fc.map(FileChannel.MapMode.READ_ONLY, 0, fileLength); 
			accessBook.close();
			contentLength = (int) fileLength;
		} catch (Exception e) {
			// On any failure the previous mappedContent and contentLength are kept.
			e.printStackTrace();
		} 
    }

    /**
     * Scans every zip entry. Each non-empty .ncx entry is SAX-parsed into ncxHandler, and its
     * order tables replace navTitles and navTargets, so a later .ncx overwrites an earlier one.
     * Then the entry whose name contains navTitles.get(1) is read as UTF-8, written as bytes to
     * temp.txt and memory-mapped as the content.
     */
    public void loadEpub(String epubPath) throws Exception {
    	ZipFile zipFile = new ZipFile(epubPath);
    	//Open ZipInputStream to traverse Zip file
    	BufferedInputStream bufferIS = new BufferedInputStream(new FileInputStream(epubPath));    	
    	ZipInputStream    inZip = new ZipInputStream(bufferIS); 
    	ZipEntry  zipEntry =  null;
    	StringBuffer buffer = new StringBuffer(); 
    	// The size test uses zipFile.getEntry, whose size comes from the zip's central directory;
    	// entries read from a ZipInputStream can report -1 before their data is read.
    	while((zipEntry = inZip.getNextEntry()) != null){
    		if(zipEntry.isDirectory())
    			continue;
    		//get ncx file
    		if(zipEntry.getName().endsWith(".ncx")&& zipFile.getEntry(zipEntry.getName()).getSize() > 0 ){
        		String line;
        		BufferedReader in = new BufferedReader(new InputStreamReader(zipFile.getInputStream(zipEntry), "UTF-8"));  
        		while((line = in.readLine()) != null){ 
        			buffer.append(line); 
        		}         
        		in.close();
        	    // Namespace handling is off, so element names reach the handler with any prefixes
        	    // as written.
        	    SAXParserFactory factory = SAXParserFactory.newInstance();
        	    factory.setNamespaceAware(false); 

        	    factory.newSAXParser().parse(zipFile.getInputStream(zipEntry),ncxHandler);
        	    navTitles = ncxHandler.contentsByOrder;
        	    navTargets = ncxHandler.textsByOrder;
        	
    		}
    	}
    	inZip.closeEntry();
    	inZip.close();
    	zipFile.close();
    	// Key 1 is the first entry in the nav order; the returned text is the whole matched entry
    	// decoded as UTF-8, or an empty string if nothing matched.
    	String chapter = this.readZipEntry(epubPath, navTitles.get(1));
    	System.out.println(chapter);
    	// Measured with the default charset, the same one used to write the bytes below, so
    	// contentLength and the mapped length agree with the file.
    	long fl = chapter.getBytes().length;
    	contentLength = (int) fl;
        // Write  returned text to temp txt file.
        FileOutputStream os;
		File sdDir = null;  
		boolean sdCardExist = Environment.getExternalStorageState().equals(  
		        Environment.MEDIA_MOUNTED);   //判断sd卡是否存在  
		if(sdCardExist){  
		    sdDir = Environment.getExternalStorageDirectory();//获取根目录  
		    File file = new File(sdDir,"temp.txt");
		    if(file.exists()) file.delete();
		    else  file.createNewFile();
	        os = new FileOutputStream(file);
	        byte[] bytes = chapter.getBytes();
	        os.write(bytes);  
	        os.close();
		}                
		
		FileInputStream inputS = new FileInputStream(sdDir + "/temp.txt");
		FileChannel chan = inputS.getChannel();
    	// The mapping stays valid after inputS is closed.
    	this.mappedContent = chan.map(FileChannel.MapMode.READ_ONLY, 0, fl);
    	inputS.close();
	}

    /**
     * Opens a file from the receiving context's assets folder; the
     * opened stream is not used.
     *
     * @param receivingContext
     * @param filepath
     */
    public void openAsset(Context receivingContext, String filepath) {
        // The stream is opened and closed at once, so the only visible effect is a logged
        // IOException when the asset cannot be opened.
        AssetManager assets = receivingContext.getAssets();
        try {
           assets.open(filepath).close();
        } catch (IOException e1) {
            e1.printStackTrace();
        }
    }

    /**
     * Compute a line of the mapped text file buffer that occurs just
     * before offset 'end'.
     *
     * @param end
     * @return
     */
    protected byte[] readLineBefore(int end) {
        // Scans back from end, skipping the newline that ends this line, to the newline before it.
        // The returned bytes run from just after that newline up to end, trailing newline
        // included. Single-byte example: in "ab\ncd\n" with end 6, index 5 is skipped, '\n' is
        // found at 2, start becomes 3 and "cd\n" is returned. If no earlier newline turns up, the
        // loop stops before index 0 and start stays 0.
        int start = 0;
        int i = 0;

        byte bytes[];
        
		if( encoding.equals("UTF-16LE")){
        	
        	// In UTF-16LE a newline is byte 10 followed by byte 0; the pair at end-2 is the line's
        	// own terminator and is skipped.
        	for( i = end - 2;i > 0;i--){
        		byte c1 = this.mappedContent.get(i), c2 = 0;
        		    c2 = this.mappedContent.get(i+1);
        		    if( c1 == 10 && c2 == 0 && i != end - 2){
        			    start = i + 2; 
        			    break;
        			 }        		   
        	}
		}else if ( encoding.equals("UTF-16BE")){
			// In UTF-16BE the newline pair is byte 0 followed by byte 10.
			for( i = end - 2;i > 0;i--){
        		byte c1 = this.mappedContent.get(i), c2 = 0;
        		    c2 = this.mappedContent.get(i+1);
        		    if( c1 == 0 && c2 == 10 && i != end - 2){
        			    start = i + 2; 
        			    break;
        			 }        		   
        	}
		}
        else {
        	// Any other encoding is treated as single-byte newlines, so a '\n' byte ends a line.
        	for( i = end - 1;i > 0;i--){
       		byte c1 = this.mappedContent.get(i);
        		    if( c1 == '\n' && i != end - 1)
        			{ 
        			    start = i + 1; 
        			    break; 
        			}        		  
        	}
        }
        if (start <0)
        	start = 0;
        // Copies with absolute get calls, so the buffer's position is never moved.
        bytes = new byte[ end - start ];

        for (i = 0; i < end - start; i++) {
            bytes[i] = this.mappedContent.get(start + i);
        }
        return bytes;
    }

    /**
     * Compute a line of the mapped text file buffer that occurs just
     * after offset 'start'.
     *
     * @param start
     * @return
     */
    protected byte[] readLineAfter(int start) {
        // Returns the bytes from start up to and including the first newline, or up to
        // contentLength if there is none. Single-byte example: in "ab\ncd", start 0 gives "ab\n"
        // (3 bytes) and start 3 gives "cd".
        int end = 0;

        int i = 0;
        byte bytes[];

        if( encoding.equals("UTF-16LE")){
        	end = start;
        	// Loops only while two bytes remain, since each step reads a full UTF-16 code unit.
        	// end is left just past the newline pair.
        	while( end < this.contentLength - 1 ){
        		byte c1 = this.mappedContent.get(end++), c2 = this.mappedContent.get(end++);
        			if( c1 == '\n' && c2 == 0) {
        				break;
        			}      		
        	}
        }else if( encoding.equals("UTF-16BE")){
        	end = start;
        	while( end < this.contentLength - 1 ){
        		byte c1 = this.mappedContent.get(end++), c2 = this.mappedContent.get(end++);
        			if( c1 == 0 && c2 == '\n') {
        				break;
        			}      		
        	}
        } 
        else 
        {  
        	// end is bumped before the test, so a found '\n' is included in the returned line.
        	for(end = start;end < this.contentLength;){
            	byte c = this.mappedContent.get(end++);
            	if( c == '\n' ) 
            		{
            			break;
            		}	        	
            }
        }
        bytes = new byte[end - start];
        for (i = 0; i < end - start; i++) {
            bytes[i] = this.mappedContent.get(start + i);
        }
        return bytes;
    }

    /**
     * Compute the layout of the page based on the set constraints, and
     * our current text size.
      */
    protected Vector<String> layoutPage()  {
    	// Builds at most linesPerPage display lines starting at readOffset and moves readOffset
    	// past each source line it reads. Each newline is removed, then breakText cuts the line
    	// into pieces no wider than contentWidth. An empty source line still gives one blank
    	// display line. If the page fills partway through a line, readOffset is wound back so the
    	// next page starts at the unplaced text.
    	String lineStr = "";
    	Vector<String> breakStr = new Vector<String>();
        byte[] line = null;
        String lbr = "";
      
        while(breakStr.size() < this.linesPerPage && this.readOffset < this.contentLength){

            line = this.readLineAfter(this.readOffset);
            this.readOffset = this.readOffset + line.length;
            
            try {
				lineStr = new String(line,encoding);
			} catch (UnsupportedEncodingException e) {
				e.printStackTrace();
			}
			
			// "\r\n" is checked before "\n" so lbr records the exact terminator, whose byte length
			// is needed to wind readOffset back correctly.
			if(lineStr.indexOf("\r\n") != -1){
        		lineStr = lineStr.replaceAll("\r\n", "");
        		lbr = "\r\n";
        	}
	        else if( lineStr.indexOf("\n") != -1)
	        {
	        	lineStr = lineStr.replaceAll("\n", "");
	        	lbr = "\n";
	        }
	        else
	        {
	        	lbr = "";
	        }
			
			if(lineStr.length() == 0)
				breakStr.add(lineStr);
            // Stops splitting as soon as the page is full and leaves the rest in lineStr.
            while (lineStr.length() > 0)  {
                int nextIndex = textPaint.breakText(lineStr, true, this.contentWidth, null);
                breakStr.add(lineStr.substring(0, nextIndex));
                lineStr = lineStr.substring(nextIndex);
                if (breakStr.size() >= this.linesPerPage) {
                    break;
                }
            }
            //only reused when split    
            if(lineStr.length() != 0)
            try {
                // Example, single-byte: the source line "abcdefgh\n" (9 bytes) is read and
                // readOffset grows by 9. If only one slot is left and breakText fits 5 characters,
                // "abcde" is placed. readOffset then drops by the 4 bytes of "fgh\n", so the next
                // page begins at "fgh".
                this.readOffset = this.readOffset - (lineStr+lbr).getBytes(encoding).length;
            } catch (UnsupportedEncodingException e) {
			     e.printStackTrace();
            }  
        }  
        return breakStr;
    }


    /**
     * Compute the layout of the previous page based on the set constraints,
     * and our current text size.
     */
    protected void layoutPageBackward() {
    	// Steps back whole source lines from pageStart until the pieces fill linesPerPage or the
    	// buffer start is reached, then trims surplus pieces from the top. The result is a
    	// pageStart from which a forward layout ends where the old page began.
    	if( this.pageStart <0 )
    		this.pageStart = 0;
         Vector<String> breakStr = new Vector<String>();
        byte[] line ;
        String lineStr = "";
        // For each line that could fit on the page (with the current text size...)
        while (breakStr.size() < this.linesPerPage && this.pageStart > 0) {
        	// Pieces of one source line are collected apart so they can be put before the lines
        	// already gathered.
        	Vector<String> tmpStr = new Vector<String>();
            // Get the bytes that the line is composed of.
            line = this.readLineBefore(this.pageStart);
            // Move the page start back past the line.
            this.pageStart = this.pageStart - line.length;
            
            try {
					lineStr = new String(line,encoding);
			} catch (UnsupportedEncodingException e) {
					e.printStackTrace();
			}
			lineStr = lineStr.replaceAll("\r\n", "");
			lineStr = lineStr.replaceAll("\n", "");
			if( lineStr.length() == 0)
				tmpStr.add(lineStr);
            while (lineStr.length() > 0) {
                int nextIndex = textPaint.breakText(lineStr, true, this.contentWidth, null);
                tmpStr.add(lineStr.substring(0, nextIndex));
                lineStr = lineStr.substring(nextIndex);
            }  
            // Inserting at index 0 keeps the pieces in reading order as earlier lines are
            // prepended.
            breakStr.addAll(0, tmpStr);
        }
        // Trims the lines that will fit in the page.
        while (breakStr.size() > this.linesPerPage) {
            try {
				// Dropping the top piece moves pageStart forward by its encoded length. Pieces
				// carry no newline, so if what remains of the line from pageStart is only a
				// newline, pageStart also skips it. Example: a top line "ab\n" laid out as one
				// piece "ab" moves pageStart by 2, then by 1 more, onto the next line.
				this.pageStart = this.pageStart + breakStr.get(0).getBytes(encoding).length;
				breakStr.remove(0);
				byte[] rest = this.readLineAfter(this.pageStart);
				if (new String(rest, encoding).replaceAll("\r\n", "").replaceAll("\n", "").length() == 0)
					this.pageStart = this.pageStart + rest.length;
			} catch (UnsupportedEncodingException e) {
				e.printStackTrace();
			}
        }
        // readOffset is set to the new pageStart so previousPage's call to layoutPage lays the
        // page out forward from there.
        this.readOffset = this.pageStart;
    }

    /**
     * Step back a single page.
     */
    public void previousPage() throws IOException {
        // At the start of the buffer, lines is left as it is and only atStart is set. Otherwise
        // the backward pass picks the new pageStart, and layoutPage fills lines and moves
        // readOffset to the end of the page.
        if (this.pageStart <= 0) {
            this.pageStart = 0;
            this.atStart = true;
        } else {
            this.atStart = false;
            this.lines.clear();
            this.layoutPageBackward();
            
            this.lines = layoutPage();//reset readOffset
        }
    }

    /**
     * Step forward a single page.
     */
    public void nextPage() throws IOException {
        // With nothing left past readOffset, the last page stays in lines and atEnd is set;
        // otherwise the new page begins where the previous one ended.
        if ( this.readOffset >= this.contentLength) {
            this.atEnd = true;
        } else {
            this.atEnd = false;
            this.lines.clear();
            this.pageStart = this.readOffset;
            this.lines = layoutPage();
        }
    }

    /**
     * Display the current page.
     *
     * @param canvV
     */
    public void drawPage(Canvas canvV) {
        int y;
        // The first draw has an empty lines list, so it lays out the first page from readOffset.
        if ( this.lines.size() == 0 )
            this.lines = this.layoutPage();
        if ( this.lines.size() > 0 ) {
            // Zero out the current canvas
            if (this.background == null) {
                canvV.drawColor(Color.parseColor(backgroundColor));
            }
            else{
                canvV.drawBitmap(this.background, 0, 0, null);
            }

            // The first baseline is marginTop + textSize + lineSpacing and each next line is
            // textSize + lineSpacing lower. With textSize 30 that gives 96, 168, 240 and so on.
            y = this.marginTop;

            // For each line in this page...
            for (String line : this.lines)
            {
                y = y + textSize + lineSpacing;
                canvV.drawText(line, this.marginLeft, y, textPaint);
            }
        }

        //Draw bottom area.
        float bookRate =  (float)(this.pageStart*1.0/this.contentLength);
        // Progress is pageStart / contentLength with one decimal; pageStart 5000 of 20000 shows
        // "25.0%". The text is drawn at x 40, 10 pixels above the view bottom.
        DecimalFormat df = new DecimalFormat("#0.0");
        String temp = df.format(bookRate*100f);
        String message = temp + "%" + "\t" + bookTitle;
        canvV.drawText(message,40,viewHeight-10,infoPaint);
    	
    }

    //add for clock
    public static final int MSG_TIME = 1;

    private Handler timeHandler;

    public void startClock(final Canvas canvas) {
    	// Interrupts any earlier ticker before starting a new one, so only the latest thread keeps
    	// posting.
    	if (ticker != null) ticker.interrupt();
    	ticker = new TimeTicker();
    	ticker.start();
        // The no-argument Handler binds to the calling thread's Looper, so startClock must be
        // called on a thread that has one. The time is drawn on the canvas given here.
        timeHandler = new Handler() {
               @Override
              public void handleMessage(Message msg) {
            switch (msg.what) {
                case MSG_TIME:
                    // Minutes are not padded, so 9:05 shows as 9:5.
                    timeText = hour + ":" + minute;
                    canvas.drawText(timeText,300,viewHeight,infoPaint);
                    break;
            }
            super.handleMessage(msg);
           }
        };
    }

    // define timeTicker thread class
    TimeTicker ticker;

    class TimeTicker extends Thread {
        @Override
        public void run() {
            // Each pass updates hour and minute, sleeps one second, then posts MSG_TIME. An
            // interrupt during sleep ends the loop through the catch; an interrupt at any other
            // point is seen by the Thread.interrupted check after the post.
            super.run();
            try {
                // thread tick message looping
                while (true) {
                    updateTime();
                    sleep(1000);

                    Message msg = new Message();
                    msg.what = MSG_TIME;
                    timeHandler.sendMessage(msg);

                    // stop thread if thread is interrupted
                    if (Thread.interrupted()) {
                        break;
                    }
                }
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
        }
    }

    // update current hour&minute
    public void updateTime() {
        // Fills hour (0 to 23) and minute from a Calendar in the default time zone, and logs the
        // result.
        long timeMillis = System.currentTimeMillis();
        Calendar calendar = Calendar.getInstance();
        calendar.setTimeInMillis(timeMillis);

        hour = calendar.get(Calendar.HOUR_OF_DAY);
        minute = calendar.get(Calendar.MINUTE);
        timeText = hour + ":" + minute;
        WvLogger.d(this, "getTime() time = " + timeText);
    }


    public void setBackgroundImage(Bitmap bitmap) {
        this.background = bitmap;
    }

    public boolean isAtStart() {
        return this.atStart;
    }

    public boolean isAtEnd() {
        return this.atEnd;
    }

    /**
     * Sets the static encoding, so it changes newline detection and decoding for every instance
     * until the next openBookFile.
     */
    public void setEncoding(String enc) {
        encoding = enc;
    }
    
    public String readZipEntry(String filePath, String entryPart){
    	// Returns the text of the first non-directory entry whose name contains entryPart, decoded
    	// as UTF-8 and read in 1024-character chunks. It returns an empty string when nothing
    	// matches or when an IOException is thrown.
    	StringBuffer result = new StringBuffer();	
		try {
		    ZipFile zf = new ZipFile(filePath);
		    for (Enumeration  entries = zf.entries(); entries.hasMoreElements();) {
		        ZipEntry entry = ((ZipEntry)entries.nextElement());
		        if(entry.isDirectory()) {
		            continue;
		        }
		        
		        if(entry.getName().contains(entryPart)){
		        	InputStream is = zf.getInputStream(entry);		        	
		        	InputStreamReader reader = new InputStreamReader(is, "UTF-8");
		        	char[] buffer = new char[1024];
		        	int len;
		        	while ((len = reader.read(buffer)) != -1) {
		        		result.append(buffer, 0, len);
		            }		        	
		        	reader.close();
		        	break;
		        }
		   }
		    zf.close();
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		} 
		return result.toString();
    }
} //End text.
