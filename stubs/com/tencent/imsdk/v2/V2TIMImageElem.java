// Stand-in for the IM SDK: image of a message; the origin, thumb and large items all point at the sent file.
package com.tencent.imsdk.v2;

import android.graphics.BitmapFactory;
import java.util.ArrayList;
import java.util.List;

public class V2TIMImageElem extends V2TIMElem {
    public static final int V2TIM_IMAGE_TYPE_ORIGIN = 0;
    public static final int V2TIM_IMAGE_TYPE_THUMB = 1;
    public static final int V2TIM_IMAGE_TYPE_LARGE = 2;

    final String path;
    final List<V2TIMImage> imageList = new ArrayList<>();

    V2TIMImageElem(String path) {
        this.path = path;
        int width = 0;
        int height = 0;
        try {
            BitmapFactory.Options o = new BitmapFactory.Options();
            o.inJustDecodeBounds = true;
            BitmapFactory.decodeFile(path, o);
            width = Math.max(o.outWidth, 0);
            height = Math.max(o.outHeight, 0);
        } catch (RuntimeException ignored) {
            // An unreadable image keeps 0 x 0.
        }
        String uuid = uuidOf(path);
        // All three types get the same uuid and the sent file's full width and height in this
        // stub, unlike the IM SDK, whose thumb and large images are scaled-down copies.
        for (int type = V2TIM_IMAGE_TYPE_ORIGIN; type <= V2TIM_IMAGE_TYPE_LARGE; type++) {
            imageList.add(new V2TIMImage(type, uuid, width, height));
        }
    }

    public String getPath() { return path; }

    public List<V2TIMImage> getImageList() { return imageList; }

    public class V2TIMImage {
        final int type;
        final String uuid;
        final int width;
        final int height;

        V2TIMImage(int type, String uuid, int width, int height) {
            this.type = type;
            this.uuid = uuid;
            this.width = width;
            this.height = height;
        }

        public int getType() { return type; }

        public String getUuid() { return uuid; }

        public String getUrl() { return urlOf(path); }

        public int getWidth() { return width; }

        public int getHeight() { return height; }

        public int getSize() { return (int) sizeOf(path); }

        public void downloadImage(String path, V2TIMDownloadCallback callback) { download(V2TIMImageElem.this.path, path, callback); }
    }
}
