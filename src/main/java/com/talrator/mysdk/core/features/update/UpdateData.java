package com.talrator.mysdk.core.features.update;

/**
 * What UpdateDialog offers: the size shown to the player, the file to download and the image
 * UpdaterActivity shows while downloading (may be null).
 */
public class UpdateData {

    private final long sizeBytes;

    private final String fileUrl;

    private final String imageUrl;

    public UpdateData(long sizeBytes, String fileUrl, String imageUrl) {
        this.sizeBytes = sizeBytes;
        this.fileUrl = fileUrl;
        this.imageUrl = imageUrl;
    }

    public long getSizeBytes() {
        return sizeBytes;
    }

    public String getFileUrl() {
        return fileUrl;
    }

    public String getImageUrl() {
        return imageUrl;
    }
}
