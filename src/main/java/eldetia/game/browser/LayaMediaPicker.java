/*
 * Lets native code ask for images or videos from the gallery or the camera, and reports the
 * outcome back to it as one JSON message through ConchJNI. chooseMedia stores the request in
 * static fields. It then either shows a two-item dialog or starts a picker with request code 21 or
 * a capture activity with request code 23. The host activity must forward its activity results to
 * handleActivityResult. That method hands the returned Intent to a worker thread, which copies the
 * chosen items into the LayaChooseMedia cache folder, reads size, dimensions and duration, and
 * sends success or fail keyed by the native handle. The camera's output file and video flag also
 * live in static fields between launch and result, so a second capture launched before the first
 * returns overwrites them.
 */
package eldetia.game.browser;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ClipData;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.BitmapFactory;
import android.media.MediaMetadataRetriever;
import android.net.Uri;
import android.os.Build;
import android.provider.MediaStore;
import android.provider.OpenableColumns;
import android.util.Log;
import android.webkit.MimeTypeMap;

import androidx.core.content.FileProvider;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Laya媒体选择器
 * 支持从相册选择、拍摄图片/视频，支持新版Photo Picker (API33+)
 */
public class LayaMediaPicker {
    private static final String TAG = "LayaMediaPicker";
    
    /**
     * One request is tracked at a time. Zero means none is pending. A new chooseMedia call
     * overwrites the handle of any earlier request whose activity result has not yet come back.
     * The send methods clear this handle before calling native code, and handleActivityResult clears
     * it when a worker takes the request over, so each request gets exactly one success or fail
     * message and later reports are ignored.
     */
    private static long sPendingNativeHandle = 0;
    /**
     * Maximum number of album items to keep. handleActivityResult copies it for the worker because
     * a later chooseMedia call may overwrite it.
     */
    private static int sPendingCount = 0;
    private static boolean sPendingAllowImage = true;
    private static boolean sPendingAllowVideo = true;
    /**
     * Content URI given to the camera app as EXTRA_OUTPUT for photo capture, built from the
     * package name plus .laya.fileprovider as the FileProvider authority.
     */
    private static Uri sCameraOutputUri = null;
    /**
     * Absolute path of the same file as sCameraOutputUri. handleCameraResult reads this path, not
     * the URI, to check that a photo was written.
     */
    private static String sCameraOutputPath = null;
    /**
     * Chooses how handleCameraResult reads the result: true means the video URI comes back in the
     * Intent data, false means the photo is at sCameraOutputPath.
     */
    private static boolean sCameraCaptureIsVideo = false;

    /**
     * Media and source kinds are matched by substring. For example, mediaType "image,video" allows
     * both kinds. A sourceType that holds neither "album" nor "camera" falls through to the album
     * picker.
     */
    public static void chooseMedia(final Activity activity, final int count, 
            final String mediaType, final String sourceType,
            final int maxDuration, final String sizeType, final long nativeHandle) {
        final boolean allowImage = mediaType.contains("image");
        final boolean allowVideo = mediaType.contains("video");
        final boolean fromAlbum = sourceType.contains("album");
        final boolean fromCamera = sourceType.contains("camera");

        // State is stored before any launch so that the launch helpers' failure paths and the
        // dialog's cancel handlers can report through sPendingNativeHandle.
        sPendingNativeHandle = nativeHandle;
        sPendingCount = count;
        sPendingAllowImage = allowImage;
        sPendingAllowVideo = allowVideo;

        // With both sources allowed the user picks from a list: item 0 opens the album picker and
        // any other item opens the camera.
        if (fromAlbum && fromCamera) {
            String[] options = {"从相册选择", "拍摄"};
            new AlertDialog.Builder(activity)
                .setItems(options, (dialog, which) -> {
                    if (which == 0) {
                        launchAlbumPicker(activity, count, allowImage, allowVideo);
                    } else {
                        launchCamera(activity, allowImage, allowVideo, maxDuration);
                    }
                })
                .setNegativeButton("取消", (dialog, which) -> {
                    // The static handle is read when the button is pressed, so this fails
                    // whichever request is pending at that moment. A handle of zero makes
                    // sendFailResult do nothing.
                    sendFailResult(sPendingNativeHandle, "chooseMedia:fail cancel");
                })
                .setOnCancelListener(dialog -> {
                    sendFailResult(sPendingNativeHandle, "chooseMedia:fail cancel");
                })
                .show();
        } else if (fromCamera) {
            launchCamera(activity, allowImage, allowVideo, maxDuration);
        } else {
            launchAlbumPicker(activity, count, allowImage, allowVideo);
        }
    }

    @SuppressWarnings("deprecation")
    private static void launchAlbumPicker(Activity activity, int count, 
            boolean allowImage, boolean allowVideo) {
        try {
            Intent intent;
            // API 33 and above use the system photo picker. When both kinds or neither are
            // allowed, no type filter is set on it.
            if (Build.VERSION.SDK_INT >= 33) {
                intent = new Intent(MediaStore.ACTION_PICK_IMAGES);
                if (count > 1) {
                    intent.putExtra(MediaStore.EXTRA_PICK_IMAGES_MAX, count);
                }
                if (allowImage && !allowVideo) {
                    intent.setType("image/*");
                } else if (allowVideo && !allowImage) {
                    intent.setType("video/*");
                }
                activity.startActivityForResult(intent, 21);
                return;
            }
            
            // Older versions use ACTION_PICK on a MediaStore collection. When both kinds are
            // allowed, the wildcard type is narrowed to images and videos through
            // EXTRA_MIME_TYPES.
            if (allowImage && !allowVideo) {
                intent = new Intent(Intent.ACTION_PICK, MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
                intent.setType("image/*");
            } else if (allowVideo && !allowImage) {
                intent = new Intent(Intent.ACTION_PICK, MediaStore.Video.Media.EXTERNAL_CONTENT_URI);
                intent.setType("video/*");
            } else {
                intent = new Intent(Intent.ACTION_PICK, MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
                intent.setType("*/*");
                intent.putExtra(Intent.EXTRA_MIME_TYPES, new String[]{"image/*", "video/*"});
            }

            // Multiple selection is asked for only when count is above 1. handleAlbumResult still
            // trims the returned items to the pending count.
            if (count > 1) {
                intent.putExtra(Intent.EXTRA_ALLOW_MULTIPLE, true);
            }

            // The result returns through the host's onActivityResult with code 21, which
            // handleActivityResult treats as an album result.
            activity.startActivityForResult(intent, 21);
        } catch (Exception e) {
            Log.e(TAG, "launchAlbumPicker failed", e);
            sendFailResult(sPendingNativeHandle, "chooseMedia:fail " + e.getMessage());
        }
    }

    /**
     * Photo capture is chosen whenever images are allowed, and video capture only when video is
     * the sole kind. For example, image plus video opens the photo camera. Neither allowed also
     * opens the photo camera.
     */
    private static void launchCamera(Activity activity, boolean allowImage, 
            boolean allowVideo, int maxDuration) {
        if (allowImage && allowVideo) {
            launchImageCapture(activity);
        } else if (allowVideo) {
            launchVideoCapture(activity, maxDuration);
        } else {
            launchImageCapture(activity);
        }
    }

    private static void launchImageCapture(Activity activity) {
        // The flag is set before the launch so that handleCameraResult reads the photo from the
        // file path rather than from the Intent data.
        sCameraCaptureIsVideo = false;
        Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
        // This only names the file, the current time in milliseconds plus .jpg. The camera app
        // writes it through the provider URI.
        File photoFile = createTempFile(activity, ".jpg");
        if (photoFile == null) {
            sendFailResult(sPendingNativeHandle, "chooseMedia:fail create temp file failed");
            return;
        }
        sCameraOutputPath = photoFile.getAbsolutePath();
        // The authority must match a FileProvider that the app declares, otherwise getUriForFile
        // cannot map the file.
        sCameraOutputUri = FileProvider.getUriForFile(
            activity, 
            activity.getPackageName() + ".laya.fileprovider",
            photoFile
        );
        intent.putExtra(MediaStore.EXTRA_OUTPUT, sCameraOutputUri);
        // Write permission lets the camera app store the photo at the provider URI.
        intent.addFlags(Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
        try {
            activity.startActivityForResult(intent, 23);
        } catch (Exception e) {
            Log.e(TAG, "launchImageCapture failed", e);
            sendFailResult(sPendingNativeHandle, "chooseMedia:fail " + e.getMessage());
        }
    }

    /**
     * No output URI is given, so the camera app picks where to save and returns the video's URI as
     * the result Intent's data.
     */
    private static void launchVideoCapture(Activity activity, int maxDuration) {
        sCameraCaptureIsVideo = true;
        Intent intent = new Intent(MediaStore.ACTION_VIDEO_CAPTURE);
        // EXTRA_DURATION_LIMIT is in seconds. Zero or a negative value leaves the camera app's own
        // limit.
        if (maxDuration > 0) {
            intent.putExtra(MediaStore.EXTRA_DURATION_LIMIT, maxDuration);
        }
        try {
            activity.startActivityForResult(intent, 23);
        } catch (Exception e) {
            Log.e(TAG, "launchVideoCapture failed", e);
            sendFailResult(sPendingNativeHandle, "chooseMedia:fail " + e.getMessage());
        }
    }

    /**
     * Returns true when the result belongs to the pending request and has been or will be
     * answered; false lets the caller handle it. With nothing pending (handle 0) it returns false
     * even for codes 21 and 23.
     */
    public static boolean handleActivityResult(Context context, int requestCode, 
            int resultCode, Intent data) {
        if (sPendingNativeHandle == 0) {
            return false;
        }
        if (requestCode != 21 && requestCode != 23) {
            return false;
        }
        // Any result other than OK, including the user backing out of the picker or camera, is
        // reported as a cancel on the calling thread.
        if (resultCode != Activity.RESULT_OK) {
            sendFailResult(sPendingNativeHandle, "chooseMedia:fail cancel");
            return true;
        }
        
        // 所有文件提取在后台线程执行，避免阻塞主线程
        // Copying and metadata reads run off the main thread. Any exception there is still turned
        // into a fail message, so the native side always gets an answer. The worker keeps its own
        // handle and count, so a request made while it copies is answered on its own.
        final long handle = sPendingNativeHandle;
        final int pendingCount = sPendingCount;
        // Clearing the handle here means a second result for the same request, arriving while the
        // copy runs, returns false at the first check instead of answering twice.
        sPendingNativeHandle = 0;
        new Thread(() -> {
            try {
                // Code 23 is the camera. Anything else that reaches this point is 21, the album.
                if (requestCode == 23) {
                    handleCameraResult(context, data, handle);
                } else {
                    handleAlbumResult(context, data, handle, pendingCount);
                }
            } catch (Exception e) {
                Log.e(TAG, "handleActivityResult error", e);
                sendFailResult(handle, "chooseMedia:fail " + e.getMessage());
            }
        }).start();
        return true;
    }

    /**
     * ClipData is checked first because, when present, it lists every selected item. resultType
     * comes from the first item kept, so a selection of a video followed by images reports type
     * video.
     */
    private static void handleAlbumResult(Context context, Intent data, long handle, int pendingCount) {
        JSONArray filesArray = new JSONArray();
        String resultType = "";
        int count = 0;

        if (data != null && data.getClipData() != null) {
            ClipData clipData = data.getClipData();
            // Only the first pendingCount items that copy successfully are kept. Items whose copy
            // fails are skipped and do not count toward the limit. With a count of 0 nothing is
            // kept and the request fails.
            for (int i = 0; i < clipData.getItemCount() && count < pendingCount; i++) {
                ClipData.Item item = clipData.getItemAt(i);
                Uri uri = item.getUri();
                JSONObject fileInfo = extractFileInfo(context, uri);
                if (fileInfo != null) {
                    filesArray.put(fileInfo);
                    if (resultType.isEmpty()) {
                        resultType = fileInfo.optString("mediaType", "image");
                    }
                    count++;
                }
            }
        } else if (data != null && data.getData() != null) {
            Uri uri = data.getData();
            JSONObject fileInfo = extractFileInfo(context, uri);
            if (fileInfo != null) {
                filesArray.put(fileInfo);
                resultType = fileInfo.optString("mediaType", "image");
            }
        }

        // The array is empty when there is no Intent, no URI, or every item failed to copy.
        if (filesArray.length() == 0) {
            sendFailResult(handle, "chooseMedia:fail no files selected");
            return;
        }
        sendSuccessResult(handle, filesArray, resultType);
    }

    /**
     * A video comes from the result Intent's URI and is copied like an album item. A photo is read
     * in place from the file the camera wrote, without a second copy.
     */
    private static void handleCameraResult(Context context, Intent data, long handle) {
        JSONArray filesArray = new JSONArray();
        String resultType;

        if (sCameraCaptureIsVideo) {
            Uri videoUri = null;
            if (data != null) {
                videoUri = data.getData();
            }
            if (videoUri == null) {
                sendFailResult(handle, "chooseMedia:fail no video captured");
                return;
            }
            JSONObject fileInfo = extractFileInfo(context, videoUri);
            if (fileInfo != null) {
                filesArray.put(fileInfo);
            }
            resultType = "video";
        } else {
            // The file exists only if the camera app wrote it, because createTempFile does not
            // create it.
            if (sCameraOutputPath == null || !new File(sCameraOutputPath).exists()) {
                sendFailResult(handle, "chooseMedia:fail no image captured");
                return;
            }
            try {
                JSONObject fileInfo = new JSONObject();
                File file = new File(sCameraOutputPath);
                fileInfo.put("tempFilePath", file.getAbsolutePath());
                // Photo fields match extractFileInfo's image branch: duration 0 and an empty
                // thumbnail path.
                fileInfo.put("size", file.length());
                fileInfo.put("duration", 0);
                fileInfo.put("mediaType", "image");
                fileInfo.put("thumbTempFilePath", "");
                BitmapFactory.Options opts = new BitmapFactory.Options();
                // inJustDecodeBounds reads only the size from the header without allocating
                // pixels. If decoding fails, outWidth and outHeight are -1.
                opts.inJustDecodeBounds = true;
                BitmapFactory.decodeFile(sCameraOutputPath, opts);
                fileInfo.put("width", opts.outWidth);
                fileInfo.put("height", opts.outHeight);
                filesArray.put(fileInfo);
                resultType = "image";
            } catch (JSONException e) {
                Log.e(TAG, "handleCameraResult error", e);
                sendFailResult(handle, "chooseMedia:fail " + e.getMessage());
                return;
            }
        }

        // Reached with an empty array only when the captured video could not be copied.
        if (filesArray.length() == 0) {
            sendFailResult(handle, "chooseMedia:fail no media captured");
            return;
        }
        sendSuccessResult(handle, filesArray, resultType);
    }

    /**
     * Copies one URI into the cache folder and describes it. It returns null on any failure so
     * callers skip that item. Only a MIME type starting with video/ takes the video branch.
     * Anything else, including an unknown type, is described as an image.
     */
    private static JSONObject extractFileInfo(Context context, Uri uri) {
        try {
            ContentResolver resolver = context.getContentResolver();
            String mimeType = resolver.getType(uri);
            
            boolean isVideo = mimeType != null && mimeType.startsWith("video/");
            boolean isImage = mimeType != null && mimeType.startsWith("image/");
            
            String fileName = getFileName(resolver, uri);
            if (fileName == null || fileName.isEmpty()) {
                // The fallback name uses the current time and the extension MimeTypeMap gives for
                // the type. For example, video/mp4 gives media_ plus the millis plus .mp4. With no
                // known type the name has no extension.
                String ext = MimeTypeMap.getSingleton().getExtensionFromMimeType(mimeType);
                fileName = "media_" + System.currentTimeMillis() + (ext != null ? "." + ext : "");
            }
            // keep only the last path component so the copy stays inside the cache folder
            fileName = new File(fileName).getName();

            File tempDir = new File(context.getCacheDir(), "LayaChooseMedia");
            if (!tempDir.exists()) {
                tempDir.mkdirs();
            }
            // The time prefix gives a later copy of a file with the same name a new path inside
            // the cache folder.
            File tempFile = new File(tempDir, System.currentTimeMillis() + "_" + fileName);
            copyUriToFile(resolver, uri, tempFile);

            JSONObject fileInfo = new JSONObject();
            fileInfo.put("tempFilePath", tempFile.getAbsolutePath());
            // Size is read after the copy, so it is the number of bytes actually written.
            fileInfo.put("size", tempFile.length());
            fileInfo.put("thumbTempFilePath", "");

            if (isVideo) {
                fileInfo.put("mediaType", "video");
                MediaMetadataRetriever retriever = new MediaMetadataRetriever();
                try {
                    retriever.setDataSource(tempFile.getAbsolutePath());
                    String durationStr = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION);
                    String widthStr = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_VIDEO_WIDTH);
                    String heightStr = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_VIDEO_HEIGHT);
                    // Duration metadata is in milliseconds and is sent in seconds, so 12345
                    // becomes 12.345.
                    double duration = durationStr != null ? Long.parseLong(durationStr) / 1000.0 : 0;
                    fileInfo.put("duration", duration);
                    fileInfo.put("width", widthStr != null ? Integer.parseInt(widthStr) : 0);
                    fileInfo.put("height", heightStr != null ? Integer.parseInt(heightStr) : 0);
                } catch (Exception e) {
                    Log.w(TAG, "extractVideoMetadata failed", e);
                    fileInfo.put("duration", 0);
                    fileInfo.put("width", 0);
                    fileInfo.put("height", 0);
                } finally {
                    // Frees the retriever's native resources on both the success and the failure
                    // path.
                    retriever.release();
                }
            } else {
                fileInfo.put("mediaType", "image");
                fileInfo.put("duration", 0);
                BitmapFactory.Options opts = new BitmapFactory.Options();
                opts.inJustDecodeBounds = true;
                BitmapFactory.decodeFile(tempFile.getAbsolutePath(), opts);
                fileInfo.put("width", opts.outWidth);
                fileInfo.put("height", opts.outHeight);
            }
            return fileInfo;
        } catch (Exception e) {
            Log.e(TAG, "extractFileInfo error", e);
            return null;
        }
    }

    /**
     * Prefers the provider's DISPLAY_NAME for content URIs and falls back to the URI's last path
     * segment. For example, a file URI ending in /a/b.jpg gives b.jpg. The result may still be
     * null.
     */
    private static String getFileName(ContentResolver resolver, Uri uri) {
        String result = null;
        if ("content".equals(uri.getScheme())) {
            Cursor cursor = resolver.query(uri, null, null, null, null);
            try {
                if (cursor != null && cursor.moveToFirst()) {
                    int index = cursor.getColumnIndex(OpenableColumns.DISPLAY_NAME);
                    if (index >= 0) {
                        result = cursor.getString(index);
                    }
                }
            } finally {
                if (cursor != null) {
                    cursor.close();
                }
            }
        }
        if (result == null) {
            result = uri.getLastPathSegment();
        }
        return result;
    }

    /**
     * Copies in 8 KB chunks so a large video is never held whole in memory. try-with-resources
     * closes both streams even when the copy throws. The exception reaches extractFileInfo, which
     * drops the item.
     */
    private static void copyUriToFile(ContentResolver resolver, Uri uri, File destFile) throws Exception {
        try (InputStream in = resolver.openInputStream(uri);
             OutputStream out = new FileOutputStream(destFile)) {
            if (in == null) {
                throw new Exception("Cannot open URI: " + uri);
            }
            byte[] buffer = new byte[8192];
            int length;
            while ((length = in.read(buffer)) != -1) {
                out.write(buffer, 0, length);
            }
        }
    }

    /**
     * Returns a path in the shared LayaChooseMedia cache folder, named by the current time in
     * milliseconds plus the extension. The file itself is not created here.
     */
    private static File createTempFile(Context context, String extension) {
        try {
            File dir = new File(context.getCacheDir(), "LayaChooseMedia");
            if (!dir.exists()) {
                dir.mkdirs();
            }
            return new File(dir, System.currentTimeMillis() + extension);
        } catch (Exception e) {
            Log.e(TAG, "createTempFile error", e);
            return null;
        }
    }

    private static void sendSuccessResult(long handle, JSONArray files, String type) {
        // A zero handle means there is no request to answer, so nothing is sent.
        if (handle == 0) {
            return;
        }
        try {
            JSONObject result = new JSONObject();
            result.put("status", "success");
            result.put("type", type);
            result.put("files", files);
            // The pending handle is cleared before the native call. If building the JSON throws
            // first, nothing has been sent, so the fallback fail message below still reaches
            // native code.
            if (sPendingNativeHandle == handle) {
                sPendingNativeHandle = 0;
            }
            // Native code receives the whole result as one JSON string with status, type and the
            // files array, keyed by the handle.
            ConchJNI.handleAsyncMessageMethodNative(handle, result.toString());
        } catch (JSONException e) {
            Log.e(TAG, "sendSuccessResult error", e);
            sendFailResult(handle, "chooseMedia:fail JSON error");
        }
    }

    /**
     * Sends status fail with errMsg. Every caller in this class passes text starting with
     * chooseMedia:fail, and a plain cancel is "chooseMedia:fail cancel".
     */
    private static void sendFailResult(long handle, String errMsg) {
        if (handle == 0) {
            return;
        }
        try {
            JSONObject result = new JSONObject();
            result.put("status", "fail");
            result.put("errMsg", errMsg);
            // The pending handle is cleared only if it still belongs to this request, so failing a
            // worker's older request leaves a newer pending one in place.
            if (sPendingNativeHandle == handle) {
                sPendingNativeHandle = 0;
            }
            ConchJNI.handleAsyncMessageMethodNative(handle, result.toString());
        } catch (JSONException e) {
            Log.e(TAG, "sendFailResult error", e);
        }
    }
}
