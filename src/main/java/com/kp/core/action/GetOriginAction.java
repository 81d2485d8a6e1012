/*
 * Downloads the full object for one handle and passes the bytes, the elapsed time and the userdata
 * to onOriginReceived. Before downloading it stops in three cases: a cancelled batch, less than
 * 1,000,000,000 bytes free on the phone, or cached object info with zero size. A batch item is
 * marked by non-null userdata and is counted in the shared task statistics. A single download
 * instead gets a throttled vibration and a custom toast on the main thread.
 */
package com.kp.core.action;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.os.VibrationEffect;
import android.os.Vibrator;
import android.view.Gravity;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.kp.core.Camera;
import com.kp.core.CameraAction;
import com.kp.core.CameraHelper;
import com.kp.core.model.ObjectInfo;
import com.kp.core.usb.command.GetObjectCommand;
import com.kp.core.util.CommonUtil;
import com.kp.core.util.LogHelper;

public class GetOriginAction extends CameraAction{
    private int handle;
    /**
     * Non-null userdata marks a batch item. It is forwarded unchanged to onOriginReceived.
     */
    private String userdata;
    public GetOriginAction(Camera camera,int handle) {
        super(camera);
        this.handle = handle;
    }
    public GetOriginAction(Camera camera,int handle,String userdata) {
        super(camera);
        this.handle = handle;
        this.userdata = userdata;
    }

    /**
     * Builds a horizontal layout with a pink rounded background, a 48-pixel white square and white
     * 18sp text, then shows it as a long toast. Here it is called from the main-looper Runnable in
     * execute.
     */
    public void showCustomToast(Context context, String message) {
        // 创建自定义的 LinearLayout
        LinearLayout layout = new LinearLayout(context);
        layout.setOrientation(LinearLayout.HORIZONTAL);
        int padding = 16;
        // Padding, corner radius, icon size and margin are raw pixels. Only the text size is
        // scaled (sp).
        layout.setPadding(padding, padding, padding, padding);
        // 垂直居中对齐（仅作用于子元素）
        layout.setGravity(Gravity.CENTER_VERTICAL);

        // 创建背景 Drawable
        GradientDrawable backgroundDrawable = new GradientDrawable();
        backgroundDrawable.setColor(Color.parseColor("#FF4081")); // 内填充色
        backgroundDrawable.setCornerRadius(24); // 圆角半径
        layout.setBackground(backgroundDrawable);

        // 创建左侧图标
        ImageView iconView = new ImageView(context);
        iconView.setImageDrawable(new GradientDrawable());
        iconView.setBackgroundColor(Color.WHITE); // 设置背景颜色
        int iconSize = 48; // 图标大小
        // 图标布局参数
        LinearLayout.LayoutParams iconParams = new LinearLayout.LayoutParams(iconSize, iconSize);
        iconParams.setMargins(0, 0, 16, 0);
        iconView.setLayoutParams(iconParams);

        // 创建文字视图
        TextView textView = new TextView(context);
        textView.setText(message);
        textView.setTextColor(Color.WHITE);
        textView.setTextSize(18);

        // 添加视图到布局
        layout.addView(iconView);
        layout.addView(textView);

        // 创建 Toast
        Toast toast = new Toast(context);
        toast.setDuration(Toast.LENGTH_LONG);
        toast.setView(layout);

        // 设置显示位置（距离顶部 1/3）
        int yOffset = context.getResources().getDisplayMetrics().heightPixels / 3;
        toast.setGravity(Gravity.TOP | Gravity.CENTER_HORIZONTAL, 0, yOffset);

        // 显示 Toast
        toast.show();
    }

    @Override
    public void execute() {
        // The cancel, low-space and empty-file returns below never call onOriginReceived.
        LogHelper.i("获得原始图片开始");
// 检查是否为批量任务且已取消
        if (userdata != null && CommonUtil.taskStatistics.cancel) {
            // notifyBatchCache runs only when addCancel returns true.
            if (CommonUtil.taskStatistics.addCancel()) {
                CommonUtil.notifyBatchCache();

            }
            return;
        }
        // 检查手机可用空间
        long freeSpace = CommonUtil.getPhoneSpace();
        // The threshold is decimal bytes. With 900,000,000 bytes free the download stops here.
        if (freeSpace < 1000000000L) { // 小于1GB
            if (userdata != null) {
                // A batch item records the no-space state and counts as a failure, and no toast is
                // shown.
                CommonUtil.taskStatistics.setNoSpace(true);
                if (CommonUtil.taskStatistics.addFail()) {
                    CommonUtil.notifyBatchCache();
                }
            } else {
                // 单张任务提示空间不足（限制提示频率）
                long currentTime = System.currentTimeMillis();
                // At most one tip per 1500 ms. A second call 1000 ms after a tip shows nothing.
                if (currentTime - CameraHelper.noSpaceTipTime > 1500) {
                    // The vibration and toast are posted to the main looper, and the context comes
                    // from CameraHelper.
                    new Handler(Looper.getMainLooper()).post(new Runnable() {
                        @Override
                        public void run() {
                            Context context = CameraHelper.context;
                            // 触发手机震动（适配Android版本）
                            Vibrator vibrator = (Vibrator) context.getSystemService(Context.VIBRATOR_SERVICE);
                            if (vibrator != null && vibrator.hasVibrator()) {
                                // API 26 and later use VibrationEffect; older versions use the
                                // plain millisecond call. Both vibrate for 500 ms.
                                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                                    vibrator.vibrate(VibrationEffect.createOneShot(500, VibrationEffect.DEFAULT_AMPLITUDE));
                                } else {
                                    vibrator.vibrate(500);
                                }
                            }
                            // 弹出Tips提示
                            showCustomToast(context, "手机可用空间不足,\n请立即清理缓存!");
                        }
                    });
                    // The timestamp is set right after posting, before the Runnable runs, so calls
                    // in quick succession are throttled even before the first toast appears.
                    CameraHelper.noSpaceTipTime = System.currentTimeMillis();
                }
            }
            return;
        }
        //检测是否为空文件
        ObjectInfo objInfo = camera.getObjectInfoOnlyByCache(handle);
        // A zero-size object counts as a failure for a batch item. A single download returns
        // without any notice.
        if (objInfo != null && objInfo.mObjectCompressedSize == 0) {
            if (userdata != null && CommonUtil.taskStatistics.addFail()) {
                CommonUtil.notifyBatchCache();
            }
            return;
        }
        // The elapsed time passed on covers only the object command, not the checks above.
        long timeMillis = System.currentTimeMillis();
        GetObjectCommand command = new GetObjectCommand(camera,handle);
        command.execute();
        if (command.executeSuccessful()) {
            byte[] bytes = command.getObjectBytes();
            camera.onOriginReceived(handle,bytes,System.currentTimeMillis() - timeMillis,userdata);
        } else {
            //传null代表返回失败
            //拿到数据也要给回去。有效避免error数据取不到
            if (command.getObjectBytes() != null && command.getObjectBytes().length > 0) {
                byte[] bytes = command.getObjectBytes();
                camera.onOriginReceived(handle, bytes, System.currentTimeMillis() - timeMillis, userdata);
            } else {
                camera.onOriginReceived(handle, null, System.currentTimeMillis() - timeMillis, userdata);
            }
        }
    }
}
