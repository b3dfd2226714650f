/*
 * Groups the integer codes for task timing, task targets, sorting, thumb-up state and comment kind
 * as enums, each constant holding its code in a public value field. Every enum pairs value with an
 * instance valueOf(int) that maps a code back to its constant.
 */
package com.ixneren.readerapi.common;

public class CommentConstants {
	
	/**
	 * Codes start at 2, so 0 and 1 have no constant here and valueOf returns null for them.
	 */
	public enum TASK_TIME_TYPE {
		
		READ(2),
		LIVE_VIDEO(3);
		
	    public final int value;
	    
	    private TASK_TIME_TYPE(int value) {
            this.value = value;
        }
	    
	    /**
	     * Being an instance method, valueOf(int) needs a constant to call on, as in
	     * READ.valueOf(3), which yields LIVE_VIDEO; it overloads the static valueOf(String) every
	     * enum has, and any unlisted code gives null.
	     */
	    public TASK_TIME_TYPE valueOf(int value) {
            switch (value) {
            case 2:
                return READ;
            case 3:
                return LIVE_VIDEO;
            default:
                return null;
            }
        }
	}
	
	public enum TASK_TARGET {
		
        READ_TIME(0),
		CLICK_PICTURE_AD(1),
		WATCH_VIDEO_AD(2),
        DOWNLOAD_APP(3),
        SHARED(4),
        CLICK_OTHER_AD(5),
        CLICK_BOOK_DETAIL_AD(6),
        CLICK_DISCOVERY_AD(7),
        CLICK_COMPETITIVE_AD(8),
        CLICK_LIVE_VIDEO_AD(9),
        WATCH_LIVE_VIDEO_TIME_AD(10);
		
		public final int value;
		
		private TASK_TARGET(int value) {
            this.value = value;
        }
		
		/**
		 * Covers the contiguous codes 0 to 10, matching each constant's value; a code outside that
		 * range returns null, so callers must check the result before use.
		 */
		public TASK_TARGET valueOf(int value) {
            switch (value) {
            case 0:
                return READ_TIME;
            case 1:
                return CLICK_PICTURE_AD;
            case 2:
                return WATCH_VIDEO_AD;
            case 3:
                return DOWNLOAD_APP;
            case 4:
                return SHARED;
            case 5:
                return CLICK_OTHER_AD;
            case 6:
                return CLICK_BOOK_DETAIL_AD;
            case 7:
                return CLICK_DISCOVERY_AD;
            case 8:
                return CLICK_COMPETITIVE_AD;
            case 9:
                return CLICK_LIVE_VIDEO_AD;
            case 10:
                return WATCH_LIVE_VIDEO_TIME_AD;
                
            default:
                return null;
            }
        }
    }
	
    public enum SORT_TYPE {
		
		TIME_TYPE(0),
		HOT_TYPE(1);
		
		public final int value;
		
		private SORT_TYPE(int value) {
			this.value = value;
		}
		
		public SORT_TYPE valueOf(int value) {
			switch (value) {
			case 0:
				return TIME_TYPE;
			case 1:
				return HOT_TYPE;
			default:
				return null;
			}
		}
    }
    
    /**
     * Reuses SORT_TYPE's codes 0 and 1 under the same names and adds 2, but the two enums are
     * separate types and their constants never compare equal.
     */
    public enum FUN_TYPE {
		
		TIME_TYPE(0),
		HOT_TYPE(1),
		DETAIL_TYPE(2);
		
		public final int value;
		
		private FUN_TYPE(int value) {
			this.value = value;
		}
		
		public FUN_TYPE valueOf(int value) {
			switch (value) {
			case 0:
				return TIME_TYPE;
			case 1:
				return HOT_TYPE;
			case 2:
				return DETAIL_TYPE;
			default:
				return null;
			}
		}
    }
    
    public enum THUMBUP_STATUS {
    	
    	THUMBUP_NO(0),
    	THUMBUP(1);
    	
    	public final int value;
    	
    	private THUMBUP_STATUS(int value) {
    		this.value = value;
    	}
    	
    	public THUMBUP_STATUS valueOf(int value) {
			switch (value) {
			case 0:
				return THUMBUP_NO;
			case 1:
				return THUMBUP;
			default:
				return null;
			}
    	}
    }
    
    public enum COMMENT_TYPE {
    	
    	BOOK_TYPE(0),
    	CHAPTR_TYPE(1);
    	
    	public final int value;
    	
    	private COMMENT_TYPE(int value) {
    		this.value = value;
    	}
    	
    	public COMMENT_TYPE valueOf(int value) {
			switch (value) {
			case 0:
				return BOOK_TYPE;
			case 1:
				return CHAPTR_TYPE;
			default:
				return null;
			}
    	}
    }
}
