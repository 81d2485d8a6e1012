/*
 * Shows, updates and dismisses floating image windows through EasyFloat, keyed by a tag string.
 * show first skips a call whose image id matches the last one recorded for that tag. It then
 * checks overlay permission and takes a static atomic flag so only one build or update runs at a
 * time. An existing window gets its image swapped and is shown on the UI thread; otherwise a new
 * window is built whose tap brings the app forward and sends a navigation event. hide forgets the
 * tag's record and dismisses the window, and initialize must run before getInstance returns
 * non-null.
 */
package com.rallerel.utime.fw;

import android.app.Activity;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;

import androidx.annotation.Keep;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.facebook.react.bridge.Arguments;
import com.facebook.react.bridge.WritableMap;
import com.lzf.easyfloat.EasyFloat;
import com.lzf.easyfloat.anim.DefaultAnimator;
import com.lzf.easyfloat.enums.ShowPattern;
import com.lzf.easyfloat.enums.SidePattern;
import com.lzf.easyfloat.interfaces.OnFloatCallbacks;
import com.lzf.easyfloat.interfaces.OnTouchRangeListener;
import com.lzf.easyfloat.permission.PermissionUtils;
import com.lzf.easyfloat.utils.DragUtils;
import com.lzf.easyfloat.widget.BaseSwitchView;
import com.rallerel.utime.MainLog;
import com.rallerel.utime.MainMessage;
import com.rallerel.utime.R;
import com.rallerel.utime.album.AlbumCameraService;
import com.rallerel.utime.rn.UTAppInfoModule;
import com.rallerel.utime.util.AppUtil;

import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicBoolean;

@Keep
public final class FloatWindowManager {
    /**
     * Set only by initialize, so getInstance returns null before that call.
     */
    private static FloatWindowManager floatWindowManager;

    /**
     * Shared by every tag: while it is true, a show call for any tag is dropped, not only for the
     * tag being built.
     */
    private final static AtomicBoolean updating = new AtomicBoolean(false);

    /**
     * Last image id recorded per tag, written before the window exists so the layout callback can
     * read it later. It is removed on a permission failure, on a dropped call and in hide, so the
     * next show with the same id is not skipped.
     */
    private final static ConcurrentHashMap<String, Integer> lastShowImageSourceIdMap = new ConcurrentHashMap<>(0);

    private FloatWindowManager() {
    }

    public static void initialize() {
        if (floatWindowManager == null) {
            floatWindowManager = new FloatWindowManager();
        }
    }

    public static FloatWindowManager getInstance() {
        return floatWindowManager;
    }

    /**
     * Synchronized on the instance, so the duplicate check and the test-and-set of updating run
     * for one caller at a time; the window work itself is posted to the UI thread and finishes
     * later.
     */
    public synchronized void show(FloatWindowNode floatWindowNode) {
        final String tag = floatWindowNode.tag;
        final int imageSourceId = floatWindowNode.imageSourceId;
        // Example: if tag "upload" last recorded id 5, a call with 5 logs and returns at once,
        // while a call with 7 records 7 and goes on.
        Integer preImageSourceId = lastShowImageSourceIdMap.get(tag);
        if(preImageSourceId != null && preImageSourceId == imageSourceId) {
            MainLog.getInstance().i("FW", "FloatWindowUtil.一样的图片 --------------------> ");
            return;
        } else {
            lastShowImageSourceIdMap.put(tag, imageSourceId);
        }

        // Without overlay permission nothing is shown, and the record is dropped so a call made
        // after permission is granted is not treated as a duplicate.
        if(!PermissionUtils.checkPermission(AppUtil.getApplication().getApplicationContext())) {
           lastShowImageSourceIdMap.remove(tag);
           return;
        }

        // Only one update or creation at a time; calls during one are dropped, and their record is
        // removed so that a later call with the same image is shown. The update path clears the
        // flag right away. The create path clears it in createdResult, or when no window is built.
        if(updating.get()) {
            MainLog.getInstance().i("FW", "FloatWindowManager.updating true --------------------> ");
            lastShowImageSourceIdMap.remove(tag);
            return;
        } else {
            MainLog.getInstance().i("FW", "FloatWindowManager.updating false --------------------> ");
            updating.set(true);
        }

        MainLog.getInstance().i("FW", "FloatWindowManager.show BEGIN --------------------> " + tag + " | " + imageSourceId);
        // A view already registered under the tag means the window was built before, so only its
        // image is changed.
        View floatView = EasyFloat.getFloatView(tag);
        if(floatView != null) {
            MainLog.getInstance().i("FW", "FloatWindowUtil UPDATE --------------------> " + tag + " | " + imageSourceId);
            ImageView albumPhotoUploadFloatWindowImg = floatView.findViewById(R.id.albumPhotoUploadFloatWindowImg);
            albumPhotoUploadFloatWindowImg.setImageResource(imageSourceId);
            updating.set(false);

            try {
                Activity currentActivity = AppUtil.getCurrentActivity();
                if(currentActivity != null) {
                    // If there is no current activity the image is changed but EasyFloat.show is
                    // never called for this update.
                    currentActivity.runOnUiThread(() -> EasyFloat.show(tag));
                    MainLog.getInstance().i("FW", "FloatWindowUtil CREATE COMPLETED --------------------> " + tag + " | " + imageSourceId);
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        } else {
            MainLog.getInstance().i("FW", "FloatWindowUtil CREATE --------------------> " + tag + " | " + imageSourceId);
            // Built from the application context, so the window does not depend on the activity
            // that is current now.
            EasyFloat.Builder builder = EasyFloat.with(AppUtil.getApplication().getApplicationContext())
                    .setLayout(R.layout.album_photo_upload, (layoutView -> {
                        ImageView albumPhotoUploadFloatWindowImg = layoutView.findViewById(R.id.albumPhotoUploadFloatWindowImg);
                        // This runs when the layout is inflated, after show has returned, so it
                        // reads the map again; a missing or zero record falls back to the id
                        // captured for this call. Example: record 0 and call id 7 gives 7.
                        Integer lastImageSourceId = lastShowImageSourceIdMap.get(tag);
                        albumPhotoUploadFloatWindowImg.setImageResource( (lastImageSourceId == null || lastImageSourceId == 0) ? imageSourceId : lastImageSourceId);
                        // A tap always brings the app to the front, but the navigation event is
                        // sent only when the module instance exists and an album upload is in
                        // progress (non-null upload info).
                        albumPhotoUploadFloatWindowImg.setOnClickListener(view -> {
                            AppUtil.moveAppToFront();

                            UTAppInfoModule utAppInfoModule = UTAppInfoModule.getInstance();
                            if(utAppInfoModule != null) {
                                MainLog.getInstance().i("FW", "albumPhotoUploadFloatWindowImg.onClick ----------------------> " + (utAppInfoModule != null));
                                WritableMap vars = AlbumCameraService.getInstance().getUploadingAlbumInfo();
                                if(vars != null) {
                                    WritableMap params = Arguments.createMap();
                                    params.putString("eventType", "NAVIGATE_APP_PAGE");
                                    params.putString("eventName", "AlbumPhotoUpload");
                                    params.putMap("eventParams", vars);
                                    MainMessage.getInstance().sendMessage(
                                            MainMessage.MessageWhat.SYS,
                                            MainMessage.MessageType.SYS_APP_CUSTOM_EVENT,
                                            params);
                                }
                            }
                        });
                    }))
                    .setShowPattern(ShowPattern.ALL_TIME)
                    .setSidePattern(SidePattern.RESULT_HORIZONTAL)
                    .setTag(tag)
                    .setDragEnable(true)
                    .setAnimator(new DefaultAnimator())
                    .registerCallbacks(new OnFloatCallbacks() {
                        // Clears the flag whether or not creation succeeded, so a failed build
                        // does not block every later show call.
                        @Override
                        public void createdResult(boolean isCreated, @Nullable String msg, @Nullable View view) {
                            MainLog.getInstance().i("FW", "FloatWindowUtil createdResult --------------------bum> " + isCreated);
                            updating.set(false);
                        }

                        @Override
                        public void show(@NonNull View view) {
                            MainLog.getInstance().i("FW", "FloatWindowUtil show --------------------> ");
                        }

                        @Override
                        public void hide(@NonNull View view) {
                            MainLog.getInstance().i("FW", "FloatWindowUtil show --------------------> ");
                        }

                        @Override
                        public void dismiss() {
                            MainLog.getInstance().i("FW", "FloatWindowUtil show --------------------> ");
                        }

                        @Override
                        public void touchEvent(@NonNull View view, @NonNull MotionEvent motionEvent) {
                            MainLog.getInstance().i("FW", "FloatWindowUtil show --------------------> ");
                        }

                        // Each drag move event is handed to registerDragClose, which shows a close
                        // area during the drag.
                        @Override
                        public void drag(@NonNull View view, @NonNull MotionEvent motionEvent) {
                            MainLog.getInstance().i("FW", "FloatWindowUtil show --------------------> ");
                            registerDragClose(tag, motionEvent);
                        }

                        @Override
                        public void dragEnd(@NonNull View view) {
                            MainLog.getInstance().i("FW", "FloatWindowUtil show --------------------> ");
                        }
                    });
            try {
                Activity currentActivity = AppUtil.getCurrentActivity();
                if(currentActivity != null) {
                    // The window is built only when an activity exists. Otherwise the updating
                    // flag is cleared, so a later call can build it.
                    currentActivity.runOnUiThread(builder::show);
                } else {
                    updating.set(false);
                }
            } catch (Exception e) {
                // An exception while posting also clears the flag; otherwise no callback would
                // ever reset it.
                updating.set(false);
                MainLog.getInstance().e("FW", "show", e);
            }
        }
    }

    /**
     * Uses the bottom-sheet layout as the drag-close area and swaps the icon of its item4 view as
     * the finger enters or leaves it. Releasing inside dismisses the window with force set, but
     * unlike hide this leaves the tag's recorded id in place, so a later show with that same id
     * returns early.
     */
    private void registerDragClose(String tag, MotionEvent event) {
        DragUtils.INSTANCE.registerDragClose(event, new OnTouchRangeListener() {
            @Override
            public void touchInRange(boolean inRange, @NonNull BaseSwitchView view) {
                MainLog.getInstance().i("FW", "registerDragClose.touchInRange  -----------> " + inRange);
                ImageView imageView = view.findViewById(R.id.item4);
                if(inRange) {
                    imageView.setImageResource(R.drawable.material_ic_edit_black_24dp);
                } else {
                    imageView.setImageResource(R.drawable.material_ic_clear_black_24dp);
                }
            }

            @Override
            public void touchUpInRange() {
                EasyFloat.dismiss(tag, true);
            }
        }, R.layout.design_bottom_sheet_dialog, ShowPattern.ALL_TIME);
    }

    /**
     * Removes the record first so the next show with any id proceeds. The dismiss is posted only
     * when a current activity exists; otherwise the window stays on screen while its record is
     * already gone.
     */
    public void hide(String tag) {
        lastShowImageSourceIdMap.remove(tag);

        try {
            Activity currentActivity = AppUtil.getCurrentActivity();
            if(currentActivity != null) {
                currentActivity.runOnUiThread(() -> EasyFloat.dismiss(tag) );
            }
        } catch (Exception e) {
            MainLog.getInstance().e("FW", "hide", e);
        }
    }
}
