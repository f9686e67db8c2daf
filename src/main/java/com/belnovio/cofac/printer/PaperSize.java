/*
 * Lists paper sizes with their print-service media name and dimensions in points; only Letter is
 * defined, at 612 by 792 points, which is 8.5 by 11 inches at 72 points per inch.
 */
package com.belnovio.cofac.printer;

import javax.print.attribute.standard.MediaSizeName;

public enum PaperSize {
    Letter(MediaSizeName.NA_LETTER, 612,  792), ;

    MediaSizeName mediaName;
    int widthPoints;
    int heightPoints;

    PaperSize(MediaSizeName mediaName, int widthPoints, int heightPoints) {
        this.mediaName = mediaName;
        this.widthPoints = widthPoints;
        this.heightPoints = heightPoints;
    }

    public MediaSizeName getMediaName() {
        return mediaName;
    }

    public int getWidthPoints() {
        return widthPoints;
    }

    public int getHeightPoints() {
        return heightPoints;
    }
}
