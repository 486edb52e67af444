/*
 * A call notice holding local and remote names and numbers, a direction, a duration in seconds and
 * a URL, with setters for all but the URL.
 */
package com.calvovik.dto.client;

public class CallNoticeDTO extends AbstractEventNoticeDTO {
    private String url;
    
    private String localname;
    private String localnumber;
    private String remotename;
    private String remotenumber;
    /**
     * Direction is free text; no values are checked here.
     */
    private String direction;
    /**
     * Duration is an int count of seconds and stays 0 until it is set.
     */
    private int duration_sec;
    
    /** Empty Constructor*/
    public CallNoticeDTO() {
    	super();
    }

	public void setLocalname(String localname) {
		this.localname = localname;
	}

	public void setLocalnumber(String localnumber) {
		this.localnumber = localnumber;
	}

	public void setRemotename(String remotename) {
		this.remotename = remotename;
	}

	public void setRemotenumber(String remotenumber) {
		this.remotenumber = remotenumber;
	}

	public void setDirection(String direction) {
		this.direction = direction;
	}

	public void setDuration_sec(int duration_sec) {
		this.duration_sec = duration_sec;
	}

	
}
