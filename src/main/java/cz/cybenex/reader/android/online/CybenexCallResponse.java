/*
 * Holds the reply the native side sends back to the web page: a call id, a status code and an
 * optional string payload. Other code fills one in with the setters and then loads its toString()
 * result, a javascript: URL, into the web view. Unsolicited events such as network changes use id
 * 0.
 */
package cz.cybenex.reader.android.online;

public class CybenexCallResponse {
	
	/*
	 * Values which can be sent in status field
	 */
	public static final int DONE = 0;
	public static final int ERROR = 1;
	public static final int NETWORK = 2;
	public static final int NOTIFICATION = 3;
	public static final int RESIZE = 4;
	public static final int PROGRESS = 12;
	public static final int APPSTATUS = 5;
	/**
	 * These two values go in the data field of an APPSTATUS response, not in the status field, so
	 * they reuse the numbers 0 and 1.
	 */
	public static final int APPSTATUS_MOVEDTOFOREGROUND = 0;
	public static final int APPSTATUS_MOVEDTOBACKGROUND = 1;
	public static final int GOBACK = 8;
    public static final int DEVICEIDREGISTERED = 6;
    public static final int MEMORYWARNING = 7;

	/*
	 * Values which can be sent in data field in case of error
	 */
	public static final int ERROR_GENERAL_ERROR = 0;
	public static final int ERROR_OUT_OF_SPACE = 1;
	public static final int ERROR_FILE_NOT_FOUND = 2;
	public static final int ERROR_OUT_OF_MEMORY = 3;
	public static final int ERROR_UNKNOWN_OPERATION = 4;
	
	protected int id = 0;
	/**
	 * The status starts as ERROR, so a response sent without setStatus reports an error.
	 */
	protected int status = ERROR;
    protected String data;

    public CybenexCallResponse(int id) {
        this.id = id;
    }

    public int getId() {
        return id;
    }

    public void setId(int id) {
        this.id = id;
    }

    public int getStatus() {
        return status;
    }

    public void setStatus(int status) {
        this.status = status;
    }

    public String getData() {
        return data;
    }

    public void setData(String data) {
        this.data = data;
    }

	/**
	 * Stores the code as decimal text, so ERROR_OUT_OF_MEMORY becomes the data "3".
	 */
	public void setErrorCode(int error) {
		this.data = String.valueOf(error);
	}

	/**
	 * For id 3, status DONE and data x this yields javascript:nativeApp.callback(3,0,'x'); after
	 * Utils.escapeData has run on the data, because the data sits inside single quotes.
	 */
	@Override
	public String toString() {
		return "javascript:nativeApp.callback(" + this.getId() + "," + this.getStatus() + ",'" + Utils.escapeData(this.getData()) + "');";
	}
	
}
