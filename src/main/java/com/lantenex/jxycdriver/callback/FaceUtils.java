/*
 * Geometry helpers for face rectangles: an overlap test between two rectangles, and a filter that
 * cuts a detected-face list down to its widest entry.
 */
package com.lantenex.jxycdriver.callback;

import android.graphics.Rect;

import com.arcsoft.face.FaceInfo;

import java.util.List;

public class FaceUtils {

    /**
     * 检查传入参数的{@link Rect}是否重合
     *
     * @param largeRect   要检查的{@link Rect}
     * @param smallRect   要检查的{@link Rect}
     * @param maxOverlapRatio 允许的最大重合率
     * @return true则是超出最大重合率
     */
    public static boolean isOverlapRatioExceeded(float maxOverlapRatio, Rect largeRect, Rect smallRect) {
        int overlapLeft = Math.max(largeRect.left, smallRect.left);
        int overlapTop = Math.max(largeRect.top, smallRect.top);
        int overlapRight = Math.min(largeRect.right, smallRect.right);
        int overlapBottom = Math.min(largeRect.bottom, smallRect.bottom);
        // For disjoint rectangles this product is not an area, since two negative spans give a
        // positive value, which is why the next check returns before it is used.
        int overlapArea = (overlapRight - overlapLeft) * (overlapBottom - overlapTop);

        if (overlapLeft >= overlapRight || overlapTop >= overlapBottom) {
            return false;
        }

        // Returns true only when the overlap covers at least maxOverlapRatio of each rectangle's
        // area. E.g. a 50x50 box inside a 100x100 one overlaps 2500; with ratio 0.5 the larger
        // needs 5000, so the result is false.
        if (smallRect.width() * smallRect.height() * maxOverlapRatio > overlapArea || largeRect.width() * largeRect.height() * maxOverlapRatio > overlapArea) {
            return false;
        }
        return true;
    }

    /**
     * 保留最大的人脸
     * @param ftFaceList 人脸列表
     */
    public static void keepLargestFace(List<FaceInfo> ftFaceList) {
        if (ftFaceList != null && ftFaceList.size() > 1) {
            FaceInfo largestFace = ftFaceList.get(0);
            for(FaceInfo faceInfo : ftFaceList) {
                // Compares width only; on a tie the earlier face is kept.
                if(faceInfo.getRect().width() > largestFace.getRect().width()) {
                    largestFace = faceInfo;
                }
            }
            // Changes the caller's list in place, so the list must be mutable.
            ftFaceList.clear();
            ftFaceList.add(largestFace);
        }
    }
}
