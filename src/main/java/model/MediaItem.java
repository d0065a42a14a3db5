/*
 * A plain holder that callers fill through the setters; a field not set stays null or 0.
 */
package model;

/**
 * One post image or video, or one downloadable quality of a post. videoUrl stays null for images.
 */
public class MediaItem {
    private String imageUrl;
    /**
     * A non-null videoUrl is what marks a video.
     */
    private String videoUrl = null;
    /**
     * Separate from the display addresses, so a quality chosen for download can differ from the
     * one shown.
     */
    private String downloadUrl;
    private String shortcode;
    /**
     * width and height stay 0 until set.
     */
    private int width;
    private int height;

    public String getImageUrl() {
        return imageUrl;
    }

    public void setImageUrl(String imageUrl) {
        this.imageUrl = imageUrl;
    }

    public String getVideoUrl() {
        return videoUrl;
    }

    public void setVideoUrl(String videoUrl) {
        this.videoUrl = videoUrl;
    }

    public String getDownloadUrl() {
        return downloadUrl;
    }

    public void setDownloadUrl(String downloadUrl) {
        this.downloadUrl = downloadUrl;
    }

    public String getShortcode() {
        return shortcode;
    }

    public void setShortcode(String shortcode) {
        this.shortcode = shortcode;
    }

    public int getWidth() {
        return width;
    }

    public void setWidth(int width) {
        this.width = width;
    }

    public int getHeight() {
        return height;
    }

    public void setHeight(int height) {
        this.height = height;
    }
}
