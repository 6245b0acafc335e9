/*
 * Holds the result of one face comparison: the best-matching registered name and its score, both
 * fixed at construction. trackId starts at 0 and is filled in afterwards through setTrackId.
 */
package com.lantenex.jxycdriver.faceserver;

/**
 * 人脸比对结果：最相似的已注册人脸、相似度和请求的人脸跟踪号
 */
public class CompareResult {
    private final String userName;
    private final float similar;
    private int trackId;

    public CompareResult(String userName, float similar) {
        this.userName = userName;
        this.similar = similar;
    }

    public String getUserName() {
        return userName;
    }

    public float getSimilar() {
        return similar;
    }

    public int getTrackId() {
        return trackId;
    }

    public void setTrackId(int trackId) {
        this.trackId = trackId;
    }
}
