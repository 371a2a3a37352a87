/*
 * Plain entity for one saved website: database id, start url, crawl depth, wifi-only and picture
 * flags, display name and last download time. Every field is a boxed type, so any of them can be
 * null. DaoSession registers the class with SiteDao, and the site list reads id, name and
 * last_download from it.
 */
package at.tbd.offlinebrowser.models;

public class Site {

    private Long id;
    private String url;
    private Integer depth;
    private Boolean wifi_only;
    private Boolean download_pictures;
    private String name;
    /**
     * Null makes SqlOfflineSite mark the row as not existing, so tapping its title or delete
     * button does nothing. The adapter shows the no-download-yet text for null and also for 0.
     */
    private Long last_download;

    public Site() {
    }

    public Site(Long id) {
        this.id = id;
    }

    public Site(Long id, String url, Integer depth, Boolean wifi_only, Boolean download_pictures, String name, Long last_download) {
        this.id = id;
        this.url = url;
        this.depth = depth;
        this.wifi_only = wifi_only;
        this.download_pictures = download_pictures;
        this.name = name;
        this.last_download = last_download;
    }

    public Long getId() {
        return id;
    }

    public void setId(Long id) {
        this.id = id;
    }

    public String getUrl() {
        return url;
    }

    public void setUrl(String url) {
        this.url = url;
    }

    public Integer getDepth() {
        return depth;
    }

    public void setDepth(Integer depth) {
        this.depth = depth;
    }

    public Boolean getWifi_only() {
        return wifi_only;
    }

    public void setWifi_only(Boolean wifi_only) {
        this.wifi_only = wifi_only;
    }

    public Boolean getDownload_pictures() {
        return download_pictures;
    }

    public void setDownload_pictures(Boolean download_pictures) {
        this.download_pictures = download_pictures;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public Long getLast_download() {
        return last_download;
    }

    public void setLast_download(Long last_download) {
        this.last_download = last_download;
    }

}
