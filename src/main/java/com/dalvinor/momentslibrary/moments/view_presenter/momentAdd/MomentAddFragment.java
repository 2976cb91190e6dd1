/*
 * Builds and publishes a moment: text with emoji, images from the gallery or camera, one recorded
 * video, or a link from the arguments, plus location, visibility and tags. The Moment created in
 * onCreateView is shared state: dialogs and listeners edit it, the update*View methods redraw rows
 * from it, and the publish item finalizes it for the presenter. Image and video files are
 * processed on background threads, which post their results through handler before touching the
 * moment or views. A global-layout listener infers the soft keyboard from root height changes and
 * swaps between the keyboard and the emoji panel.
 */
package com.dalvinor.momentslibrary.moments.view_presenter.momentAdd;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.provider.MediaStore;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.GridView;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.dalvinor.momentslibrary.R;
import com.dalvinor.momentslibrary.moments.data.MomentsConfig;
import com.dalvinor.momentslibrary.moments.model.Attachment;
import com.dalvinor.momentslibrary.moments.model.Emoji;
import com.dalvinor.momentslibrary.moments.model.GeoLocation;
import com.dalvinor.momentslibrary.moments.model.ImageAttachment;
import com.dalvinor.momentslibrary.moments.model.LinkAttachment;
import com.dalvinor.momentslibrary.moments.model.Moment;
import com.dalvinor.momentslibrary.moments.model.Tag;
import com.dalvinor.momentslibrary.moments.model.VideoAttachment;
import com.dalvinor.momentslibrary.moments.model.Visibility;
import com.dalvinor.momentslibrary.moments.sdk.MomentsSdk;
import com.dalvinor.momentslibrary.moments.helper.BlankLineCollapser;
import com.dalvinor.momentslibrary.moments.helper.EmojiSpanner;
import com.dalvinor.momentslibrary.moments.views.AttachmentImageGridView;
import com.dalvinor.momentslibrary.moments.views.AttachmentLinkView;
import com.dalvinor.momentslibrary.moments.views.FaceKeyboardFragment;
import com.beltatra.utils.FileCache;
import com.beltatra.utils.BitmapUtils;
import com.beltatra.utils.DisplayUtils;
import com.beltatra.utils.FileUtils;
import com.dalvinor.momentslibrary.utils.HashUtils;
import com.beltatra.utils.Logger2;
import com.dalvinor.momentslibrary.utils.photo.PhotoPickerActivity;
import com.beltatra.utils.views.ColorImageView;
import com.dalvinor.momentslibrary.video.VideoRecorderActivity;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

/**
 * 发布Moment的界面
 */
public class MomentAddFragment extends Fragment implements MediaPlayer.OnCompletionListener, SurfaceHolder.Callback, MomentAddContract.MomentAddView {

    private static String TAG = "MomentAddFragment";

    private EditText editText;
    private RelativeLayout layoutRoot;// 最外面的layout
    private LinearLayout multiCategorySet;
    private LinearLayout locationSet;
    private LinearLayout visibilitySet;
    private LinearLayout categorySet;
    private FrameLayout facesLayout;
    private ImageButton faceButton;
    private ImageButton keyboardButton;
    private LinearLayout keyboardToolbar;
    ImageButton deleteVideoButton;
    private GridView categoryGrid;
    AttachmentImageGridView attachmentGrid;
    private AttachmentLinkView attachmentLink;
    /**
     * Path of the video to preview and publish. It is set from the recorder result and switched to
     * the attachment's cached copy once that is stored. It is cleared on delete or on failure. A
     * non-null value makes publishing use the VIDEO type, and it is what surfaceChanged plays.
     */
    String videoPath;
    /**
     * Thumbnail of the recorded video, kept in step with videoPath.
     */
    String thumbnailPath;

    private ColorImageView locationIcon;
    private TextView locationText;
    private ImageButton locationDeleteButton;

    private ColorImageView whoCanSeeIcon;
    private TextView whoCanSeeLabel;
    private TextView whoCanSeeText;
    private ColorImageView categoryIcon;
    private TextView categoryLabel;
    private TextView categoryResultText;

    FaceKeyboardFragment facesFragment;
    /**
     * The moment being composed. It is created fresh in onCreateView and edited in place by the
     * dialogs, listeners and background results until publishing.
     */
    Moment moment;

    SurfaceView previewView;

    /**
     * Created lazily in surfaceChanged and reused across surface changes; it is released only in
     * onDestroy.
     */
    MediaPlayer mediaPlayer;
    private SurfaceHolder surfaceHolder;

    /**
     * Shared click handler for the rows and buttons registered in onCreateView; it dispatches on
     * the identity of the clicked view.
     */
    private View.OnClickListener toolbarClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            if (v == locationSet) {
                // Location picking is delegated to the SDK callbacks; with none registered, the
                // tap does nothing.
                if (MomentsSdk.getInstance().callbacks != null) {
                    MomentsSdk.getInstance().callbacks.pickLocation(getActivity(), new MomentsSdk.OnMomentListener() {
                        @Override
                        public void onMoment(GeoLocation location) {
                            // A result is kept only if at least one of city, name or address is
                            // set, so an empty pick leaves the current location unchanged.
                            if (location.city != null
                                    || location.name != null
                                    || location.address != null) {
                                moment.location = location;
                                updateLocationView();
                            }
                        }
                    });
                }
            } else if (v == locationDeleteButton) {
                moment.location = null;
                updateLocationView();
            } else if (v == visibilitySet) {

                final MomentAddFragment fragment = MomentAddFragment.this;

                // The order of these items fixes the index that the switch below maps to a
                // Visibility: 0 public, 1 structure, 2 company.
                String[] items = {
                        Visibility.PUBLIC.getFormattedString(fragment.getActivity()),
                        Visibility.STRUCTURE.getFormattedString(fragment.getActivity()),
                        Visibility.COMPANY.getFormattedString(fragment.getActivity())
                };

                AlertDialog dialog = new AlertDialog.Builder(fragment.getActivity())
                        .setTitle(null).setItems(items, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                dialog.dismiss();

                                switch (which) {
                                    case 0:
                                        fragment.moment.visibility = Visibility.PUBLIC;
                                        break;
                                    case 1:
                                        fragment.moment.visibility = Visibility.STRUCTURE;
                                        break;
                                    case 2:
                                        fragment.moment.visibility = Visibility.COMPANY;
                                        break;
                                    case 3:
                                        fragment.moment.visibility = Visibility.USERS;
                                        break;
                                    case 4:
                                        fragment.moment.visibility = Visibility.PRIVACY;
                                        break;
                                    default:
                                        fragment.moment.visibility = Visibility.PUBLIC;
                                        break;
                                }

                                fragment.updateVisibilityView();
                            }
                        }).create();

                // Anchors the dialog to the bottom of the screen; the window is available because
                // create() has already built the dialog.
                dialog.getWindow().setGravity(Gravity.BOTTOM);
                dialog.show();
            } else if (v == faceButton) {
                setFaceMode(true);
            } else if (v == keyboardButton) {
                setFaceMode(false);
            } else if (v == deleteVideoButton) {
                // Deleting the video clears every attachment and brings back the image grid.
                // Playback stops before the preview surface is hidden.
                thumbnailPath = null;
                videoPath = null;
                moment.getAttachments().clear();
                stopPlayback();
                attachmentGrid.setVisibility(View.VISIBLE);
                deleteVideoButton.setVisibility(View.GONE);
                previewView.setVisibility(View.GONE);
            } else if (v == categorySet) {
                showTagPicker();
            }
        }
    };


    private View.OnClickListener addAttachmentClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // Recording a video is offered only while the moment has no attachments, so a video
            // never joins existing images.
            String[] items = moment.getAttachments().size() == 0 ? new String[]{
                    getResources().getString(R.string.string_add_image_from_lib),
                    getResources().getString(R.string.string_add_image_from_camera),
                    getResources().getString(R.string.string_add_small_video)
            } : new String[]{
                    getResources().getString(R.string.string_add_image_from_lib),
                    getResources().getString(R.string.string_add_image_from_camera)
            };

            AlertDialog dialog = new AlertDialog.Builder(getActivity())
                    .setItems(items, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.dismiss();

                            if (which == 0) {
                                Intent intent = new Intent(getActivity(), PhotoPickerActivity.class);
                                // The picker is limited to the slots left out of nine; for
                                // example, with 3 images attached it allows 6 more.
                                intent.putExtra("maxCount", 9 - moment.getAttachments().size());
                                intent.putExtra("disableUseSource", true);
                                startActivityForResult(intent, 10001);
                            } else if (which == 1) {

                                // A timestamped name keeps each capture distinct. cameraUri is
                                // kept so that onActivityResult can find the photo when the camera
                                // returns no data.
                                String date = new SimpleDateFormat("yyyy_MM_dd_HH_mm_ss").format(new Date());
                                File cacheFile = FileCache.getInstance().getCameraImageFile(date, ".jpg");
                                cameraUri = Uri.fromFile(cacheFile);

                                Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
                                // EXTRA_OUTPUT makes the camera write the image to this file.
                                // Request code 10000 is matched in onActivityResult.
                                intent.putExtra(MediaStore.EXTRA_OUTPUT, cameraUri);
                                intent.putExtra("outputFormat", Bitmap.CompressFormat.JPEG.toString());
                                startActivityForResult(intent, 10000);
                            } else if (which == 2) {

                                String date = new SimpleDateFormat("yyyy_MM_dd_HH_mm_ss").format(new Date());
                                String videoCacheFile = FileCache.getInstance().getVideoTempPath(date, ".mp4");
                                String thumbCacheFile = FileCache.getInstance().getVideoTempPath(date, ".jpg");
                                // The video and thumbnail share the same timestamp and differ only
                                // by extension. The recorder reports back under
                                // VideoRecorderActivity.REQUEST_CODE.
                                VideoRecorderActivity.startForResult(MomentAddFragment.this, videoCacheFile, thumbCacheFile);
                            }
                        }
                    }).create();

            dialog.getWindow().setGravity(Gravity.CENTER);
            dialog.show();
        }
    };

    private AttachmentImageGridView.OnClickImageListener attachmentImageClickListener = new AttachmentImageGridView.OnClickImageListener() {
        @Override
        public void onClickImage(int index) {
            // Previews the attached images through the SDK callbacks, starting at the tapped
            // index. Nothing happens without a moment or callbacks.
            if (moment == null) {
                return;
            }
            if (MomentsSdk.getInstance().callbacks == null) {
                return;
            }

            ArrayList<String> paths = new ArrayList<String>();
            // Each attachment is cast to ImageAttachment, so this works only while the moment
            // holds images alone.
            for (int i = 0; i < moment.getAttachments().size(); i ++) {
                paths.add(((ImageAttachment)moment.getAttachments().get(i)).getCacheFile().getPath());
            }
        
            MomentsSdk.getInstance().callbacks.previewImages(getActivity(), null, paths, index);
        }
    };

    /**
     * Output file of the pending camera capture; it is read and cleared in onActivityResult.
     */
    private Uri cameraUri = null;
    /**
     * Created with the fragment, so posted runnables run on the thread that constructed it.
     * Background results touch the moment and views there.
     */
    public Handler handler = new Handler();
    /**
     * Last keyboard state seen by layoutListener, so that it reacts only to transitions.
     */
    private boolean keyboardVisible = false;
    /**
     * Root height with the keyboard hidden, captured on the first layout that reports a non-zero
     * height; 0 means it is not recorded yet.
     */
    private int rootHeight;

    /**
     * True while the emoji panel replaces the soft keyboard; it is changed only through
     * setFaceMode.
     */
    private boolean faceMode = false;

    /**
     * Routes the emoji panel's keys into editText through EmojiSpanner.
     */
    private FaceKeyboardFragment.FaceKeyboardListener faceListener = new FaceKeyboardFragment.FaceKeyboardListener() {
        @Override
        public void onActionClick() {
        }

        @Override
        public void onDeleteClick() {
            EmojiSpanner.backspace(editText);
        }

        @Override
        public void onEmojiClick(Emoji emoji) {
            Context appContext = getActivity().getApplicationContext();
            EmojiSpanner.insertEmoji(appContext, editText, emoji);
        }
    };

    /**
     * Must be set through setPresenter before the fragment starts, because onStart, publishing and
     * onDestroy all call it.
     */
    private MomentAddContract.MomentAddPresenter presenter;

    @Override
    public void setPresenter(Object presenter) {
        // The cast throws ClassCastException if the object is not a MomentAddPresenter.
        this.presenter = (MomentAddContract.MomentAddPresenter) presenter;
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        inflater.inflate(R.menu.moment_add_fragment_menu, menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        // Publishing needs text or at least one attachment. Otherwise an info dialog with a
        // do-nothing OK button is shown and the screen stays open.
        if (item.getItemId() == R.id.menu_publish_moment) {
            if (!hasContent()) {
                AlertDialog dialog = new AlertDialog.Builder(getActivity()).create();
                dialog.setTitle(null);
                dialog.setMessage(getString(R.string.string_confirm_input_add_moment));
                dialog.setButton(DialogInterface.BUTTON_POSITIVE, getString(R.string.string_ok), new NoOpOnClickListener(MomentAddFragment.this));
                dialog.setIcon(android.R.drawable.ic_dialog_info);
                dialog.show();
            } else {
                // A link moment keeps its type. Otherwise the type comes from what is attached: a
                // video path gives VIDEO, then any attachment gives IMAGE, and nothing gives NONE.
                if (moment.attachmentType != Attachment.AttachmentType.LINK) {
                    if (videoPath != null) {
                        moment.attachmentType = Attachment.AttachmentType.VIDEO;
                    } else if (moment.getAttachments().size() > 0) {
                        moment.attachmentType = Attachment.AttachmentType.IMAGE;
                    } else {
                        moment.attachmentType = Attachment.AttachmentType.NONE;
                    }
                }

                // The creation time and the text with blank lines collapsed are set just before
                // the presenter gets the moment; the activity then finishes with RESULT_OK.
                moment.createTime = new Date();
                moment.content = BlankLineCollapser.collapseBlankLines(editText.getText().toString());
                presenter.publishMoment(moment);
                getActivity().setResult(Activity.RESULT_OK);
                getActivity().finish();
            }
            return true;
        } else {
            return super.onOptionsItemSelected(item);
        }
    }

    /**
     * 从摄像机或图库获取的图片压缩后增加到moment中
     * @param imageUri - 图片URI
     */
    private void afterOnActivityResult(final Uri imageUri) {
        // The path and rotation are read on the calling thread. Decoding, scaling, compressing and
        // hashing run on a new thread for each image.
        final String imagePath = FileUtils.getPathFromUri(getActivity().getApplicationContext(), imageUri);
        final int orientation = BitmapUtils.getRotationDegree(imagePath);

        new Thread() {
            File cacheFile = null;
            ImageAttachment attachment;
            String hash = null;
            int width;
            int height;

            @Override
            public void run() {
                float maxSide = 960.0f;
                Bitmap bitmap = null;

                // compress file
                BitmapFactory.Options bounds = BitmapUtils.decodeBounds(imagePath);

                // maximumSize is the shorter side of the source. If the bounds cannot be read it
                // is 0, so the first pass decodes at full size.
                int maximumSize;
                if (bounds == null) {
                    maximumSize = 0;
                } else if (bounds.outWidth > bounds.outHeight) {
                    maximumSize = bounds.outHeight;
                } else {
                    maximumSize = bounds.outWidth;
                }

                // Finds the smallest power-of-two sample size that brings the shorter side down to
                // the target. For example, a shorter side of 3000 and a target of 1000 give 3000,
                // 1500, then 750, so sampleSize is 2 and inSampleSize is 4.
                int sampleSize = 0;
                do {
                    int currentSize = maximumSize >> sampleSize;

                    int expectedSize;
                    if (bounds == null) {
                        expectedSize = BitmapUtils.computeTargetSize(getActivity(), 1, 1);
                    } else {
                        expectedSize = BitmapUtils.computeTargetSize(getActivity(), bounds.outWidth, bounds.outHeight);
                    }

                    // Once the size is small enough, the file is decoded at that sample size, and
                    // the loop ends whether or not decoding succeeds.
                    if (currentSize <= expectedSize) {
                        FileInputStream inputStream = null;
                        try {
                            inputStream = new FileInputStream(new File(imagePath));
                            BitmapFactory.Options options = new BitmapFactory.Options();
                            options.inSampleSize = (int)Math.pow(2, sampleSize);
                            options.inJustDecodeBounds = false;
                            bitmap = BitmapFactory.decodeStream(inputStream, null, options);

                            float targetWidth = maxSide;
                            float targetHeight = maxSide;

                            // ratio is the long side over the short side, so it is at least 1.
                            float ratio = Math.max((float)bitmap.getWidth() / bitmap.getHeight(), (float)bitmap.getHeight() / bitmap.getWidth());

                            // A very elongated image gets a target stretched along its long side.
                            // For example, 800x2000 has ratio 2.5, so the target becomes 960x2400
                            // instead of 960x960.
                            if (ratio > 2.0f) {
                                if (bitmap.getWidth() > bitmap.getHeight()) {
                                    targetWidth = ratio * targetHeight;
                                } else {
                                    targetHeight = ratio * targetWidth;
                                }
                            }
                            bitmap = BitmapUtils.scaleBitmap(bitmap, (int)targetWidth, (int)targetHeight);
                        } catch (Exception e) {
                            // 出错时保留已解码的结果
                        } finally {
                            try {
                                if (inputStream != null) {
                                    inputStream.close();
                                }
                            } catch (IOException e3) {
                                e3.printStackTrace();
                            }
                        }
                        break;
                    }
                    sampleSize ++;
                } while (true);

                if (bitmap != null) {
                    // Rotates the bitmap by the degrees read from the file before the thread
                    // started; a rotation of 0 leaves it as decoded.
                    if (orientation != 0) {
                        Matrix mtx = new Matrix();
                        int width = bitmap.getWidth();
                        int height = bitmap.getHeight();
                        mtx.setRotate(orientation);
                        bitmap = Bitmap.createBitmap(bitmap, 0, 0, width, height, mtx, true);
                    }

                    // The bitmap is first written to a temp file because the final file name
                    // depends on the file's hash.
                    File cacheFile = FileCache.getInstance().createTempImageFile();

                    FileOutputStream out = null;
                    try {
                        out = new FileOutputStream(cacheFile);
                    } catch (FileNotFoundException e3) {
                        e3.printStackTrace();
                        return;
                    }
                    // JPEG quality is 75. The temp file is hashed only after the stream is flushed
                    // and closed.
                    bitmap.compress(Bitmap.CompressFormat.JPEG, 75, out);
                    try {
                        out.flush();
                        out.close();
                    } catch (IOException e3) {
                        e3.printStackTrace();
                    }
                    try {
                        // The hash gets a suffix by orientation and, for elongated images, by
                        // ratio. For example, 1000x2500 is portrait with ratio 2.5, giving hash +
                        // "@256w_512h_1e_1c". A landscape image needs a ratio above 2.5, not 2.0,
                        // to get its extra part.
                        hash = HashUtils.getFileHash(cacheFile.getPath());

                        if (hash != null) {
                            width = bitmap.getWidth();
                            height = bitmap.getHeight();
                            float ratio = Math.max((float) width / height, (float) height / width);

                            if (width < height) {
                                hash += "@256w";
                                if (ratio > 2.0) {
                                    hash += "_512h_1e_1c";
                                }
                            } else {
                                hash += "@256h";
                                if (ratio > 2.5) {
                                    hash += "_640w_1e_1c";
                                }
                            }

                            // The attachment is built from the suffixed hash and names its own
                            // cache file, and the temp file is renamed to it. this.cacheFile is
                            // the thread's field, while the bare cacheFile is the local temp file.
                            attachment = new ImageAttachment(hash, width, height);
                            this.cacheFile = attachment.getCacheFile();

                            cacheFile.renameTo(this.cacheFile);

                            // The moment and the grid adapter change only inside the posted
                            // runnable, on the handler's thread.
                            handler.post(new Runnable() {
                                @Override
                                public void run() {
                                    if (attachment != null) {
                                        moment.attachmentType = Attachment.AttachmentType.IMAGE;
                                        moment.getAttachments().add(attachment);
                                        if (attachmentGrid.adapter != null) {
                                            attachmentGrid.adapter.notifyDataSetChanged();
                                        }
                                    }
                                }
                            });
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            }
        }.start();
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        Logger2.logDebug(this.getClass().getName(), "onActivityResult：" + data);
        if (resultCode == Activity.RESULT_OK) {
            if (requestCode == 10001) {
                @SuppressWarnings("unchecked")
                List<String> photoPickerList = (List<String>) data.getSerializableExtra("photoPickerList");
                for (int i = 0; i < photoPickerList.size(); i ++) {
                    Uri uri = Uri.fromFile(new File(photoPickerList.get(i)));
                    afterOnActivityResult(uri);
                }
            }

            if (requestCode == 10000) {
                Uri uri;
                if (data == null || data.getData() == null) {
                    // 没有返回数据时使用拍照前指定的输出文件
                    uri = cameraUri;
                    // Cleared so that a later result does not reuse the same capture file.
                    cameraUri = null;
                } else {
                    uri = data.getData();
                    String path = FileUtils.getPathFromUri(getActivity(), uri);
                    // A returned URI that cannot be resolved to a file path is rejected with a
                    // toast and is not attached.
                    if (path == null) {
                        Toast.makeText(getActivity(), getActivity().getString(R.string.string_cannot_open_file), Toast.LENGTH_SHORT).show();
                        return;
                    }
                }

                afterOnActivityResult(uri);
            }

            // A recorded video. The extras carry both file paths and the duration, which
            // is 0 if absent.
            if (requestCode == VideoRecorderActivity.REQUEST_CODE) {
                String videoPath = data.getStringExtra("videoPath");
                String thumbnailPath = data.getStringExtra("ThumbnailPath");
                final int videoTime = data.getIntExtra("videoTime", 0);
                // Stored at once; once the files are moved into the attachment's cache, the
                // preview plays the moved copy.
                this.videoPath = videoPath;
                this.thumbnailPath = thumbnailPath;


                new Thread() {
                    VideoAttachment attachment;

                    @Override
                    public void run() {
                        File videoFile = new File(MomentAddFragment.this.videoPath);
                        File thumbnailFile = new File(MomentAddFragment.this.thumbnailPath);

                        try {
                            // Both files are hashed. A null video hash skips the attachment, which
                            // then stays null and triggers the cleanup below.
                            String videoHash = HashUtils.getFileHash(videoFile.getPath());
                            String thumbnailHash = HashUtils.getFileHash(thumbnailFile.getPath());

                            if (videoHash != null) {
                                // The attachment is keyed by the moment's uniqueId and carries the
                                // video's size in bytes and the recorded duration.
                                attachment = new VideoAttachment(moment.uniqueId, videoHash, thumbnailHash, videoFile.length(), videoTime);

                                // The recorder's files are moved to the attachment's own cache
                                // files.
                                FileUtils.copyFile(videoFile, attachment.getCacheFile());
                                // deleteOnExit only schedules removal of the recorder's original
                                // file for when the JVM exits.
                                videoFile.deleteOnExit();

                                FileUtils.copyFile(thumbnailFile, attachment.getThumbnailCacheFile());
                                thumbnailFile.deleteOnExit();

                                // On the handler's thread, videoPath switches to the cached copy
                                // and the preview surface is shown. Showing it creates the
                                // surface, and its surfaceChanged callback starts playback.
                                handler.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        if (attachment != null) {
                                            MomentAddFragment.this.videoPath = attachment.getCacheFile().getPath();
                                            moment.attachmentType = Attachment.AttachmentType.VIDEO;
                                            moment.getAttachments().add(attachment);
                                            attachmentGrid.setVisibility(View.GONE);
                                            deleteVideoButton.setVisibility(View.VISIBLE);
                                            previewView.setVisibility(View.VISIBLE);
                                        }
                                    }
                                });
                            }
                        } catch (Exception e) {
                            e.printStackTrace();
                            // Any exception, including one from copying, drops the attachment so
                            // that the cleanup below runs.
                            attachment = null;
                        }

                        // Without an attachment the video is dropped, so publishing does not use
                        // the VIDEO type.
                        if (attachment == null) {
                            handler.post(new Runnable() {
                                @Override
                                public void run() {
                                    MomentAddFragment.this.videoPath = null;
                                    MomentAddFragment.this.thumbnailPath = null;
                                }
                            });
                        }
                    }
                }.start();
            }
        }
    }

    /**
     * Tints the tag icon when any tag is chosen and shows the tag names, falling back to the
     * no-tags text when getTagNames is empty.
     */
    public final void updateTagsView() {
        if (moment.getTagIds().size() > 0) {
            categoryIcon.setTinColor(getResources().getColor(R.color.colorPrimaryDark));
        } else {
            categoryIcon.setTinColor(getResources().getColor(R.color.colorGrayText));
        }

        String result = moment.getTagNames();

        if (result.length() <= 0) {
            result = getString(R.string.string_no_tags);
        }
        categoryResultText.setText(result);
    }

    /**
     * Highlights the row for any visibility other than PUBLIC. moment.visibility must be non-null
     * because it is used for the label.
     */
    public final void updateVisibilityView() {
        if (moment.visibility != Visibility.PUBLIC) {
            whoCanSeeIcon.setTinColor(getResources().getColor(R.color.colorPrimaryDark));
        } else {
            whoCanSeeIcon.setTinColor(getResources().getColor(R.color.colorGrayText));
        }
        whoCanSeeText.setText(moment.visibility.getFormattedString(getActivity()));
    }

    /**
     * Shows the picked location with a delete button, or the default prompt without one when
     * location is null.
     */
    public final void updateLocationView() {
        if (moment.location != null) {
            locationIcon.setTinColor(getResources().getColor(R.color.colorPrimaryDark));
            locationText.setText(moment.location.getDisplayAddress());
            locationDeleteButton.setVisibility(View.VISIBLE);
        } else {
            locationIcon.setTinColor(getResources().getColor(R.color.colorGrayText));
            locationText.setText(getResources().getString(R.string.string_at_location));
            locationDeleteButton.setVisibility(View.GONE);
        }
    }

    public final void showTagPicker() {
        // The items are the configured tag names in order, plus a final no-tags entry. For
        // example, 3 tags give 4 items, and index 3 clears the selection.
        ArrayList<String> names = new ArrayList<String>(MomentsConfig.getInstance().tags.size());
        for (int i = 0; i < MomentsConfig.getInstance().tags.size(); i ++) {
            names.add(MomentsConfig.getInstance().tags.get(i).name);
        }

        String[] items = new String[names.size() + 1];
        names.toArray(items);
        items[items.length - 1] = getString(R.string.string_no_tags);

        AlertDialog dialog = new AlertDialog.Builder(getActivity())
                .setTitle(null).setItems(items,
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog,
                                                int which) {
                                dialog.dismiss();
                                // A pick replaces the selection, so this dialog leaves at most one
                                // tag. The last item falls outside the tag list and leaves none.
                                moment.getTagIds().clear();
                                if (which < MomentsConfig.getInstance().tags.size()) {
                                    Tag tag = MomentsConfig.getInstance().tags.get(which);
                                    moment.getTagIds().add(tag.id);
                                }

                                updateTagsView();
                            }
                        }).create();

        dialog.getWindow().setGravity(Gravity.BOTTOM);
        dialog.show();
    }

    final void setFaceMode(boolean faceMode) {

        // Acts only on a real change, so repeated calls with the same mode do nothing.
        if (this.faceMode != faceMode) {
            this.faceMode = faceMode;
            faceButton.setVisibility(faceMode ? View.GONE : View.VISIBLE);
            keyboardButton.setVisibility(!faceMode ? View.GONE : View.VISIBLE);

            if (!faceMode) {
                facesLayout.setVisibility(View.GONE);
                // Leaving face mode hides the emoji panel at once and forces the soft keyboard up
                // on editText.
                editText.requestFocus();

                InputMethodManager manager = (InputMethodManager)editText.getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
                manager.showSoftInput(editText, InputMethodManager.SHOW_FORCED);
                manager.toggleSoftInput(InputMethodManager.SHOW_FORCED, InputMethodManager.HIDE_IMPLICIT_ONLY);
            } else {
                // Entering face mode only hides the keyboard. layoutListener shows the emoji panel
                // once the layout reports that the keyboard is gone.
                hideKeyboard();
            }
        }
    }

    public final void hideKeyboard() {
        ((InputMethodManager)editText.getContext().getSystemService(Context.INPUT_METHOD_SERVICE))
          .hideSoftInputFromWindow(editText.getWindowToken(), 0);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Enables the menu inflated in onCreateOptionsMenu, which holds the publish item.
        setHasOptionsMenu(true);

        View view = inflater.inflate(R.layout.fragment_moment_add, container, false);
        editText = (EditText) view.findViewById(R.id.editText);
        layoutRoot = (RelativeLayout) view.findViewById(R.id.layout_root);
        multiCategorySet = (LinearLayout)view.findViewById(R.id.layout_multi_category_set);
        categoryGrid = (GridView)view.findViewById(R.id.grid_view_categories);
        locationSet = (LinearLayout)view.findViewById(R.id.layout_location_set);
        visibilitySet = (LinearLayout)view.findViewById(R.id.layout_visible_set);
        categorySet = (LinearLayout)view.findViewById(R.id.layout_category_set);
        facesLayout = (FrameLayout) view.findViewById(R.id.layout_faces);
        faceButton = (ImageButton) view.findViewById(R.id.button_face);
        keyboardButton = (ImageButton) view.findViewById(R.id.button_keyboard);
        keyboardToolbar = (LinearLayout) view.findViewById(R.id.layout_keyboard_toolbar);
        attachmentGrid = (AttachmentImageGridView) view.findViewById(R.id.attachment_grid_view);
        attachmentLink = (AttachmentLinkView) view.findViewById(R.id.attachment_link_view);
        deleteVideoButton = (ImageButton) view.findViewById(R.id.button_delete_video);
        locationIcon = (ColorImageView) view.findViewById(R.id.image_icon_loation);
        locationText = (TextView) view.findViewById(R.id.text_view_location);
        locationDeleteButton = (ImageButton) view.findViewById(R.id.button_location_delete);
        whoCanSeeIcon = (ColorImageView) view.findViewById(R.id.image_icon_who_can_see);
        whoCanSeeLabel = (TextView) view.findViewById(R.id.text_view_who_can_see);
        whoCanSeeText = (TextView) view.findViewById(R.id.text_view_who_can_see_result);
        categoryIcon = (ColorImageView) view.findViewById(R.id.image_icon_category);
        categoryLabel = (TextView) view.findViewById(R.id.text_view_category);
        categoryResultText = (TextView) view.findViewById(R.id.text_view_category_result);

        locationIcon.setTinColor(getResources().getColor(R.color.colorGrayText));
        locationText.setTextColor(getResources().getColor(R.color.colorDarkText));
        whoCanSeeIcon.setTinColor(getResources().getColor(R.color.colorGrayText));
        whoCanSeeLabel.setTextColor(getResources().getColor(R.color.colorDarkText));
        whoCanSeeText.setTextColor(getResources().getColor(R.color.colorGrayText));
        categoryIcon.setTinColor(getResources().getColor(R.color.colorGrayText));
        categoryLabel.setTextColor(getResources().getColor(R.color.colorDarkText));
        categoryResultText.setTextColor(getResources().getColor(R.color.colorGrayText));

        // The video preview starts hidden. This fragment gets its surface callbacks, and those
        // drive playback.
        previewView = (SurfaceView) view.findViewById(R.id.preview_view);
        previewView.setVisibility(View.GONE);
        previewView.getHolder().addCallback(this);

        deleteVideoButton.setVisibility(View.GONE);

        // Each created view starts a new, empty moment.
        moment = new Moment();

        // An optional tag id in the launching intent preselects that tag. An id with no matching
        // configured tag adds nothing.
        if (getActivity().getIntent().hasExtra("momentsTagId")) {
            Tag t = MomentsConfig.getInstance().findTag(getActivity().getIntent().getLongExtra("momentsTagId", -1L));
            if (t != null) moment.getTagIds().add(t.id);
        }

        attachmentGrid.setAddMode(true);
        // The grid is bound to the moment, so it shows the moment's attachments when its adapter
        // is notified.
        attachmentGrid.setMoment(moment);
        attachmentGrid.setOnClickAddListener(addAttachmentClickListener);
        attachmentGrid.setOnClickImageListener(attachmentImageClickListener);

        // TagAdapter's constructor sizes categoryGrid, so it must run after categoryGrid is found
        // above.
        categoryGrid.setAdapter(new TagAdapter());

        updateVisibilityView();

        updateTagsView();

        // The location row is hidden unless the SDK's autoSync is on.
        if (!MomentsSdk.getInstance().autoSync) {
            locationSet.setVisibility(View.GONE);
        }

        facesLayout.setVisibility(View.GONE);
        categorySet.setVisibility(View.GONE);
        // The multi-tag grid appears only when tags are configured; the single-tag picker row
        // starts hidden.
        multiCategorySet.setVisibility(MomentsConfig.getInstance().tags.size() > 0 ? View.VISIBLE : View.GONE);

        locationDeleteButton.setOnClickListener(toolbarClickListener);
        faceButton.setOnClickListener(toolbarClickListener);
        keyboardButton.setOnClickListener(toolbarClickListener);
        locationSet.setOnClickListener(toolbarClickListener);
        visibilitySet.setOnClickListener(toolbarClickListener);
        categorySet.setOnClickListener(toolbarClickListener);
        keyboardToolbar.setOnClickListener(toolbarClickListener);
        deleteVideoButton.setOnClickListener(toolbarClickListener);

        keyboardToolbar.setVisibility(View.GONE);
        // layoutListener tracks the keyboard from root height changes. keyboardToolbar stays
        // hidden until the listener sees the keyboard.
        layoutRoot.getViewTreeObserver().addOnGlobalLayoutListener(layoutListener);
        editText.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
            // Stops parents from intercepting the touch so that editText can scroll its own text.
            // Returning false lets editText still handle the event.
            v.getParent().requestDisallowInterceptTouchEvent(true);
            return false;
            }
        });

        if (getArguments() != null) {
            // A non-empty linkLink argument makes this a link moment: one LinkAttachment, shown in
            // the link view in place of the image grid.
            String linkLink = getArguments().getString("linkLink");
            if (linkLink != null && linkLink.length() > 0) {
                String linkTitle = getArguments().getString("linkTitle");
                String linkImage = getArguments().getString("linkImage");

                moment.attachmentType = Attachment.AttachmentType.LINK;
                LinkAttachment linkAttachment = new LinkAttachment("", linkTitle, linkImage, linkLink);
                moment.getAttachments().add(linkAttachment);
                attachmentLink.setLink(linkAttachment);
                attachmentLink.setVisibility(View.VISIBLE);
                attachmentGrid.setVisibility(View.GONE);
            }
        }

        return view;
    }

    final boolean hasContent() {
        // There is content if the text is not blank after blank lines are collapsed, or if any
        // attachment exists.
        String content = BlankLineCollapser.collapseBlankLines(editText.getText().toString());
        return (content != null && content.trim().length() > 0) || moment.getAttachments().size() > 0;
    }

    @Override
    public void onStart() {
        super.onStart();

        // The presenter is started with a null argument on every onStart.
        presenter.start(null);
    }

    @Override
    public void onStop() {
        super.onStop();
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();

        // Releases the player, if one was created, before the presenter is destroyed.
        if (mediaPlayer != null) {
            mediaPlayer.release();
            mediaPlayer = null;
        }

        presenter.destroy();
    }


    /** surface callbacks **/

    @Override
    public void surfaceCreated(SurfaceHolder holder) {
        // Only records the holder. Playback begins in surfaceChanged, which the system calls after
        // creation with the surface size.
        surfaceHolder = holder;
    }

    @Override
    public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
        surfaceHolder = holder;
        // Any running playback is stopped first; the player is then reset and loaded again from
        // videoPath. With no videoPath nothing plays.
        stopPlayback();

        if (videoPath != null) {

            if (mediaPlayer == null) {
                mediaPlayer = new MediaPlayer();
                mediaPlayer.setOnCompletionListener(this);
            }

            try {
                mediaPlayer.reset();
                mediaPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);
                File videoFile = new File(videoPath);
                // The player is given the file descriptor. The stream is closed in finally,
                // whether setting the data source succeeds or fails.
                FileInputStream fileInputStream = new FileInputStream(videoFile);
                try {
                    mediaPlayer.setDataSource(fileInputStream.getFD());
                } finally {
                    fileInputStream.close();
                }
                mediaPlayer.setDisplay(surfaceHolder);
                mediaPlayer.setLooping(true);
                // prepare runs synchronously, so the video starts looping here on the calling
                // thread. An IOException is logged with the path.
                mediaPlayer.prepare();
                mediaPlayer.seekTo(0);
                mediaPlayer.start();
            } catch (IOException ex) {
                Log.w("originalVideoPath", videoPath);
                ex.printStackTrace();
            }
        }
    }

    @Override
    public void surfaceDestroyed(SurfaceHolder holder) {
        // Clears the holder and stops playback when the surface goes away. The player stays
        // allocated for the next surfaceChanged.
        surfaceHolder = null;
        stopPlayback();
    }

    @Override
    public void onCompletion(MediaPlayer mp) {
    }

    /**
     * Stops the player but keeps it. surfaceChanged resets it before reuse, and onDestroy releases
     * it.
     */
    private void stopPlayback() {
        if (mediaPlayer != null) {
            mediaPlayer.stop();
        }
    }

    /**
     * 分类用的适配器
     */
    final class TagAdapter extends BaseAdapter {
        /**
         * Shares the config's tag list, so getCount, getView and the click handler all index the
         * same list.
         */
        List<Tag> tags;
        LayoutInflater inflater;

        public TagAdapter() {
            tags = MomentsConfig.getInstance().tags;
            inflater = LayoutInflater.from(MomentAddFragment.this.getActivity());

            // The usable width is the display width less 12 dp, split into columns near 100 dp. At
            // density 1 with a 400 px display, 388 px leaves a remainder of 88, at least half a
            // column, so there are 3 columns of 100 + (100 - 88) / 3 = 104. With 320 px the
            // remainder is 8, giving 4 columns of 100 - 8 / 4 = 98.
            int screenWidth = MomentAddFragment.this.getActivity().getWindowManager().getDefaultDisplay().getWidth() - DisplayUtils.dip2px(MomentAddFragment.this.getActivity(), 12.0f);
            int columnWidth = DisplayUtils.dip2px(MomentAddFragment.this.getActivity(), 100.0f);

            GridSpec spec = new GridSpec();
            if (screenWidth % columnWidth == 0) {
                spec.columnCount = screenWidth / columnWidth;
                spec.columnWidth = columnWidth;
            } else if (screenWidth % columnWidth >= (columnWidth / 2)) {
                spec.columnCount = screenWidth / columnWidth;
                spec.columnWidth = columnWidth + ((columnWidth - (screenWidth % columnWidth)) / spec.columnCount);
            } else {
                spec.columnCount = screenWidth / columnWidth + 1;
                spec.columnWidth = columnWidth - ((screenWidth % columnWidth) / spec.columnCount);
            }

            spec.columnWidth -= ((spec.columnCount + 1) * 0) / spec.columnCount;

            // rowCount is the ceiling of tags over columns and at least 1. The grid height is 44
            // dp per row; for example, 7 tags in 3 columns give 3 rows and 132 dp.
            int rowCount;
            if (tags.size() % spec.columnCount == 0) {
                rowCount = tags.size() / spec.columnCount;
            } else {
                rowCount = tags.size() / spec.columnCount + 1;
            }

            if (rowCount == 0) {
                rowCount = 1;
            }

            int height = DisplayUtils.dip2px(MomentAddFragment.this.getActivity(), 40.0f) * rowCount + DisplayUtils.dip2px(MomentAddFragment.this.getActivity(), 4.0f) * rowCount;

            LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, height);
            params.gravity = Gravity.CENTER;
            categoryGrid.setLayoutParams(params);
            categoryGrid.setNumColumns(spec.columnCount);
            categoryGrid.setGravity(Gravity.CENTER);
            categoryGrid.setHorizontalSpacing(0);
            categoryGrid.setVerticalSpacing(0);
            categoryGrid.setStretchMode(GridView.STRETCH_COLUMN_WIDTH);
            // Tapping a tag toggles its id in the moment and redraws, so getView shows the new
            // selection.
            categoryGrid.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                @Override
                public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                    Tag tag = tags.get(position);

                    if (moment.getTagIds().contains(tag.id)) {
                        // The id is boxed as a Long so that the remove call matches it as a value.
                        moment.getTagIds().remove(new Long(tag.id));
                    } else {
                        moment.getTagIds().add(new Long(tag.id));
                    }

                    TagAdapter.this.notifyDataSetChanged();
                }
            });
        }

        @Override
        public int getCount() {
            return tags.size();
        }

        @Override
        public Object getItem(int position) {
            // No item objects are exposed; getView reads tags directly.
            return null;
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(final int position, View convertView, ViewGroup parent) {
            // Rows are inflated once and then reused through a TagViewHolder stored as the view's
            // tag.
            if (convertView == null) {
                convertView = inflater.inflate(R.layout.view_moment_add_tag, null);

                TagViewHolder holder = new TagViewHolder();
                holder.nameView = (TextView) convertView.findViewById(R.id.text_view_tag_name);
                convertView.setTag(holder);
            }

            Tag tag = tags.get(position);
            TagViewHolder holder = (TagViewHolder) convertView.getTag();
            holder.position = position;
            holder.nameView.setText(tag.name);
            // The selected state mirrors whether the moment holds this tag's id.
            if (moment.getTagIds().contains(tag.id)) {
                holder.nameView.setSelected(true);
            } else {
                holder.nameView.setSelected(false);
            }

            return convertView;
        }
    }

    /**
     * TAG用的ViewHolder
     */
    private final class TagViewHolder {
        TextView nameView;
        /**
         * Position of the tag that the reused row currently shows.
         */
        int position;
    }

    /**
     * GridSpec，TAG中使用
     */
    final class GridSpec {
        /**
         * Column layout computed in TagAdapter's constructor; both values start at 0.
         */
        public int columnWidth = 0;
        public int columnCount = 0;
    }

    /**
     * 根据布局高度的变化判断软键盘是否弹出
     */
    private ViewTreeObserver.OnGlobalLayoutListener layoutListener = new ViewTreeObserver.OnGlobalLayoutListener() {
        @Override
        public void onGlobalLayout() {
            // The first layout with a non-zero root height is taken as the height with the
            // keyboard hidden. A height of 0 is retried on the next layout.
            if (rootHeight == 0) {
                rootHeight = layoutRoot.getHeight();
            }

            String TAG = MomentAddFragment.this.TAG;
            // The shrink of the root, in dp, serves as the keyboard height. With a threshold of
            // 200 dp, a 400 dp shrink counts as shown and a 100 dp shrink as hidden.
            int keyboardHeight = rootHeight - layoutRoot.getHeight();
            keyboardHeight = DisplayUtils.pxToDp(getActivity(), keyboardHeight);
            Log.d(TAG, "layoutRoot height = " + keyboardHeight + "db");

            if (keyboardHeight >= 200) {
                // Update the dirty flag for the visible state of the keyboard
                if (!keyboardVisible) {
                    keyboardVisible = true;
                    // On show, face mode is turned off and the keyboard toolbar appears, once per
                    // transition.
                    setFaceMode(false);
                    keyboardToolbar.setVisibility(View.VISIBLE);
                }
            } else {
                // Update the dirty flag for the hidden state of the keyboard
                if (keyboardVisible) {
                    keyboardVisible = false;
                    // On hide, the toolbar stays only in face mode. In that case the emoji panel
                    // takes the keyboard's place.
                    if (!faceMode) {
                        keyboardToolbar.setVisibility(View.GONE);
                    } else {
                        facesLayout.setVisibility(View.VISIBLE);
                        // The emoji fragment is created and attached to layout_faces only once,
                        // then reused. Its action button is turned off by the flag and also
                        // directly, if it is already built.
                        if (facesFragment == null) {
                            facesFragment = new FaceKeyboardFragment();
                            facesFragment.actionButtonVisible = false;
                            if (facesFragment.actionButton != null) {
                                facesFragment.actionButton.setVisibility(View.GONE);
                            }
                            facesFragment.listener = faceListener;

                            getChildFragmentManager()
                                    .beginTransaction()
                                    .replace(R.id.layout_faces, facesFragment)
                                    .commit();
                        }
                    }
                }
            }
        }
    };

}
