/*
 * Holds the in-memory state of one download: its identity, status code, sizes, times, optional
 * credentials and per-chunk arrays. The length of each array is fixed by the part count given to
 * the constructor. Getters hand out the arrays themselves, so callers that write into them change
 * this object. The per-chunk setters index the arrays directly, so which must lie between 0 and
 * the part count minus one.
 */
package com.drarilia.dda;

public class DownloadStatus {

    // -1-> processing, 0-> downloading, 1-> paused, 2-> joining, 3-> error, 4-> completed.
    private int status = -1;
    /**
     * -1 means no error code; ListAdapter then shows the generic error text.
     */
    private int errorCode = -1;

    private String fileName = null;
    private String URL = null;
    private String downloadLocation = null;
    /**
     * -1 marks a size not yet known; ListAdapter shows 0% while totalSize is not positive.
     */
    private long totalSize = -1;
    private long downloaded = -1;
    private int DOWNLOAD_PARTS = -1;
    private long addedTime = -1;
    private long completedTime = -1;
    private boolean req_credentials = false;
    private int req_type = -1;
    private String usr = null;
    private String psw = null;

    //Speed sample for each chunk.
    //The int is the amount of bytes of the sample.
    //The long is the time passed in milliseconds for that sample.
    private SpeedPair [] speeds = null;

    //Per-chunk flags.
    private boolean [] chunkStates;

    //Downloaded bytes of each chunk.
    private long[] chunkProgress;


    //DWN_HASRANGE VARIABLE
    private boolean supportParts;



                    //CONSTRUCTOR

    public DownloadStatus(String url, String name, int s, int parts, boolean support, long time){
        URL = url;
        fileName = name;
        status = s;
        DOWNLOAD_PARTS = parts;
        // A negative part count throws NegativeArraySizeException here. Zero gives empty arrays,
        // after which every per-chunk setter throws ArrayIndexOutOfBoundsException.
        chunkStates = new boolean[DOWNLOAD_PARTS];
        chunkProgress = new long[DOWNLOAD_PARTS];
        speeds = new SpeedPair[DOWNLOAD_PARTS];

        // Every slot gets a pair up front so that setSpeeds can update it in place; the -1 time
        // marks a chunk with no sample yet.
        for (int m = 0; m < speeds.length; m++){
            speeds[m] = new SpeedPair(-1, -1L);
        }

        supportParts = support;
        addedTime = time;
    }

    public String getURL() {
        return URL;
    }

    public String getFileName() {
        return fileName;
    }

    public String getDownloadLocation() {
        return downloadLocation;
    }

    public void setDownloadLocation(String downloadLocation) {
        this.downloadLocation = downloadLocation;
    }

    public int getDOWNLOAD_PARTS() {
        return DOWNLOAD_PARTS;
    }

    public long getTotalSize() {
        return totalSize;
    }

    public void setTotalSize(long totalSize) {
        this.totalSize = totalSize;
    }

    public long getDownloaded() {
        return downloaded;
    }

    public void setDownloaded(long downloaded) {
        this.downloaded = downloaded;
    }

    public int getStatus() {
        return status;
    }

    public void setStatus(int status) {
        this.status = status;
    }

    /**
     * Marks one chunk; which must be below the part count.
     */
    public void setChunk(int which, boolean status){
        chunkStates[which] = status;
    }

    public boolean[] getChunkArray() {
        return chunkStates;
    }


    public void setChunkProgress(int which, long parts){
        chunkProgress[which] = parts;
    }

    /**
     * Returns the live byte counts per chunk; ListAdapter sums them to get the downloaded total.
     */
    public long[] getChunkStatus() {
        return chunkProgress;
    }

    public void setSupportsRange(boolean range){
        supportParts = range;
    }

    /**
     * Returns the same flag that DatabaseHandler stores as the RANGE column.
     */
    public boolean supporstRange(){
        return supportParts;
    }

    public long getAddedTime() {
        return addedTime;
    }

    public long getCompletedTime() {
        return completedTime;
    }

    public void setCompletedTime(long completedTime) {
        this.completedTime = completedTime;
    }

    public SpeedPair[] getSpeeds() {
        return speeds;
    }

    /**
     * Overwrites the existing pair for that chunk rather than replacing it.
     */
    public void setSpeeds(int which, int ss, long tt) {
        this.speeds[which].setSpeed(ss);
        this.speeds[which].setTime(tt);
    }

    public int getErrorCode() {
        return errorCode;
    }

    public void setErrorCode(int code){
        errorCode = code;
    }

    public boolean reqCredentials() {
        return req_credentials;
    }

    public void setReqCredentials(boolean req_credentials) {
        this.req_credentials = req_credentials;
    }

    public int getReq_type() {
        return req_type;
    }

    public void setReq_type(int type) {
        this.req_type = type;
    }

    public String getUsr() {
        return usr;
    }

    public void setUsr(String usr) {
        this.usr = usr;
    }

    public String getPsw() {
        return psw;
    }

    public void setPsw(String psw) {
        this.psw = psw;
    }


}
