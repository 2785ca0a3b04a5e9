/*
 * Value object read by the history list; fields are set only by the constructors and exposed only
 * through getters.
 */
package com.lordavia.instaqrcode.model;

/**
 * table_qrCode 中的一行：标题、内容、图片路径和图片数据。
 */
public class QrCodeItem {
    private int id;
    private String title;
    private String content;
    private String path;
    private byte[] img;

    public QrCodeItem(int id, String title, String content, String path, byte[] img) {
        this.id = id;
        this.title = title;
        this.content = content;
        this.path = path;
        this.img = img;
    }

    // 尚未入库的新记录
    public QrCodeItem(String title, String content, String path, byte[] img) {
        // With this constructor id keeps its default 0.
        this.title = title;
        this.content = content;
        this.path = path;
        this.img = img;
    }

    public int getId() {
        return id;
    }

    public String getTitle() {
        return title;
    }

    public String getContent() {
        return content;
    }

    public String getPath() {
        return path;
    }

    /**
     * Returns the stored array itself, so changes made by a caller show up in this item.
     */
    public byte[] getImg() {
        return img;
    }
}
