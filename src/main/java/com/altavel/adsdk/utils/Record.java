/*
 * Wraps a ContentValues whose keys are the table's column names, and DatabaseUtils reads and
 * writes that map directly. A new Record holds only what its setters put, while one from the
 * database holds every column. State goes from NEW to DOWNLOADING and then DOWNLOADED, or to
 * FAILED and back to DOWNLOADING on a retry, and becomes DONE once its package is installed.
 */
package com.altavel.adsdk.utils;

import android.content.ContentValues;

/** One app download from a landing page, as a row of DatabaseUtils' table. */
public class Record {

    /**
     * Stored as integers in the state column, so these values must stay as they are.
     */
    public static final int STATE_NEW = 0;
    public static final int STATE_DOWNLOADING = 1;
    public static final int STATE_FAILED = 2;
    public static final int STATE_DOWNLOADED = 3;
    public static final int STATE_DONE = 4;

    /**
     * Package-private so DatabaseUtils can insert and update the whole map.
     */
    final ContentValues values;

    public Record() {
        this(new ContentValues());
    }

    Record(ContentValues values) {
        this.values = values;
    }

    public long getId() {
        // Unboxes, so a Record without _id, such as a new one, throws here.
        return values.getAsLong("_id");
    }

    public String getUrl() {
        return values.getAsString("url");
    }

    public void setUrl(String url) {
        values.put("url", url);
    }

    public String getPkgName() {
        return values.getAsString("pkg");
    }

    public void setPkgName(String pkg) {
        values.put("pkg", pkg);
    }

    public void setCname(String cname) {
        values.put("cname", cname);
    }

    public String getDownsucc() {
        return values.getAsString("downsucc");
    }

    public void setDownsucc(String downsucc) {
        values.put("downsucc", downsucc);
    }

    public String getInstallsucc() {
        return values.getAsString("installsucc");
    }

    public void setInstallsucc(String installsucc) {
        values.put("installsucc", installsucc);
    }

    public String getAppactive() {
        return values.getAsString("appactive");
    }

    public void setAppactive(String appactive) {
        values.put("appactive", appactive);
    }

    public String getApkmd5() {
        return values.getAsString("apkmd5");
    }

    public void setApkmd5(String apkmd5) {
        values.put("apkmd5", apkmd5);
    }

    public void setSin(int sin) {
        values.put("sin", sin);
    }

    public void setRpt(int rpt) {
        values.put("rpt", rpt);
    }

    public String getAppname() {
        return values.getAsString("appname");
    }

    public void setAppname(String appname) {
        values.put("appname", appname);
    }

    public void setAppicon(String appicon) {
        values.put("appicon", appicon);
    }

    public long getDlid() {
        Long dlid = values.getAsLong("dlid");
        // 0 while the record has never been enqueued.
        return dlid == null ? 0 : dlid;
    }

    public void setDlid(long dlid) {
        values.put("dlid", dlid);
    }

    public int getState() {
        Integer state = values.getAsInteger("state");
        // No stored state means new, matching the column default.
        return state == null ? STATE_NEW : state;
    }

    public void setState(int state) {
        values.put("state", state);
    }
}
