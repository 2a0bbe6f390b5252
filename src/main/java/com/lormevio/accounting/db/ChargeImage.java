/*
 * Maps bk_img_sync, the queue of charge or config images to upload, with each row naming the full
 * image file and its thumbnail. Fields are written only through setters, since the id, type,
 * status and write time have no getters. ORMLite builds rows through the implicit no-argument
 * constructor.
 */
package com.lormevio.accounting.db;

import com.j256.ormlite.field.DataType;
import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

import java.util.Date;

/**
 * An image of a charge (type 0) or of an auto-config (type 1), waiting to be uploaded (status 0).
 * Its id is the charge's or the config's id.
 */
@DatabaseTable(tableName = "bk_img_sync")
public class ChargeImage {
    /**
     * Takes its value from the charge or config it belongs to. Because it is the primary key, each
     * of those has at most one image row.
     */
    @DatabaseField(columnName = "rid", id = true)
    private String imageId;
    @DatabaseField(columnName = "cimgname")
    private String imageName;
    @DatabaseField(columnName = "cthumbname")
    private String thumbImageName;
    @DatabaseField(columnName = "itype")
    private int imageType;
    @DatabaseField(columnName = "isyncstate")
    private int status;
    /**
     * Text with milliseconds, in the same format the other sync tables use.
     */
    @DatabaseField(columnName = "cwritedate", dataType = DataType.DATE_STRING, format = "yyyy-MM-dd HH:mm:ss.SSS")
    private Date updateTime;

    public void setImageId(String imageId) {
        this.imageId = imageId;
    }

    public String getImageName() {
        return imageName;
    }

    public void setImageName(String imageName) {
        this.imageName = imageName;
    }

    public String getThumbImageName() {
        return thumbImageName;
    }

    public void setThumbImageName(String thumbImageName) {
        this.thumbImageName = thumbImageName;
    }

    public void setImageType(int imageType) {
        this.imageType = imageType;
    }

    public void setStatus(int status) {
        this.status = status;
    }

    public void setUpdateTime(Date updateTime) {
        this.updateTime = updateTime;
    }
}
