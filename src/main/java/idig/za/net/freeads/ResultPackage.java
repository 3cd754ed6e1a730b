/*
 * Holds the five fields of one app from a packages API answer, with one getter and setter per
 * field. The field names follow the answer's JSON keys, as Helper.answer writes them.
 */
package idig.za.net.freeads;

/**
 *  One app to list, as the packages API describes it
 */
public class ResultPackage {

    private String appTitle;
    private String packageName;
    /**
     * Keeps the key's spelling, underscores included. The tests send an empty string here.
     */
    private String app_icon_link;
    private String google_play_link;
    private String appDescription;

    public String getAppTitle() {
        return appTitle;
    }

    public void setAppTitle(String appTitle) {
        this.appTitle = appTitle;
    }

    public String getPackageName() {
        return packageName;
    }

    public void setPackageName(String packageName) {
        this.packageName = packageName;
    }

    public String getApp_icon_link() {
        return app_icon_link;
    }

    public void setApp_icon_link(String app_icon_link) {
        this.app_icon_link = app_icon_link;
    }

    /**
     * The tests expect a tap on the app's row to open this link with ACTION_VIEW.
     */
    public String getGoogle_play_link() {
        return google_play_link;
    }

    public void setGoogle_play_link(String google_play_link) {
        this.google_play_link = google_play_link;
    }

    public String getAppDescription() {
        return appDescription;
    }

    public void setAppDescription(String appDescription) {
        this.appDescription = appDescription;
    }
}
