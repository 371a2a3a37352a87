/*
 * Plain row record that SqlOfflineSite fills and SiteListAdapter displays.
 */
package at.tbd.offlinebrowser.siteListClasses;

class SiteListItem {

    public Long Id;
    public String SiteName;
    public String Url;
    public boolean Exists;
    public Long LastDownloadTime;

}
