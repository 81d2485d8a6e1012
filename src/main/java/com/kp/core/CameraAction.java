/*
 * Abstract base for one unit of camera work. Each action keeps the camera it runs against and its
 * creation time, and subclasses supply execute(). The nested enum tells how a fetched camera file
 * is to be used.
 */
package com.kp.core;

public abstract class CameraAction {

    protected final Camera camera;
    public long createTime;
    public boolean dirty = false; // 标记为脏数据

    protected CameraAction(Camera camera) {
        this.camera = camera;
        createTime = System.currentTimeMillis();
    }

    public abstract void execute();

    /**
     * 获取相机文件的操作类型
     */
    public enum GetObjectOperation {
        /**
         * Every constant sets priority to true. Only ORIGIN and UPLOAD also ask for the original
         * file.
         */
        LOAD(true, false), // 作为初始化文件加载
        ADDED(true, false), // 作为新增文件获取
        ORIGIN(true, true), // 作为原始文件获取
        UPLOAD(true, true); // 作为批量上传文件获取

        private final boolean priority;
        private final boolean withOrigin;

        GetObjectOperation(boolean priority, boolean withOrigin) {
            this.priority = priority;
            this.withOrigin = withOrigin;
        }

        public boolean isPriority() {
            return priority;
        }

        public boolean isWithOrigin() {
            return withOrigin;
        }
    }

    @Override
    public String toString() {
        return "{}";
    }
}
