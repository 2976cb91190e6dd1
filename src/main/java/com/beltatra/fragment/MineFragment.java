/*
 * Shows the logged-in user's "me" tab as a list: a blank header row, the user's own info row, the
 * menus from the login information and a blank trailing row. Tapping a row opens profile, files,
 * settings, a web link, an update check, password change or an avatar change. Changing the avatar
 * runs through three activity results: gallery, picker or camera, then a square crop, then a
 * background task that writes a JPEG and uploads it. The field imageUri carries the working image
 * between these steps. The adapter rereads the menus on every refresh, and a counter in
 * showProgress shares one loading dialog among overlapping requests.
 */
package com.beltatra.fragment;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.ActivityNotFoundException;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.provider.MediaStore;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.Toast;

import com.alibaba.fastjson.JSONException;
import com.alibaba.fastjson.JSONObject;
import com.beltatra.activity.ChangeInformationActivity;
import com.beltatra.activity.LocalFilesActivity;
import com.beltatra.activity.ObjectInfoActivity;
import com.beltatra.activity.QRCodeActivity;
import com.beltatra.activity.SettingActivity;
import com.beltatra.activity.XWalkLauncher;
import com.beltatra.api.ApiHelper;
import com.beltatra.api.LoginInformation;
import com.beltatra.app.IMClientApplication;
import com.beltatra.message.EventNames;
import com.beltatra.message.MeMenu;
import com.beltatra.service.CoreService;
import com.beltatra.util.Base64Codec;
import com.beltatra.utils.BitmapUtils;
import com.beltatra.utils.FileCache;
import com.beltatra.utils.FileUtils;
import com.beltatra.utils.Logger2;
import com.beltatra.utils.Md5;
import com.beltatra.utils.photo.ImagePickerActivity;
import com.beltatra.view.ListFieldSectionView;
import com.beltatra.view.ListItemView;
import com.beltatra.view.ListSimpleItem;
import com.beltatra.view.LoadingDialog;
import com.soundcloud.android.crop.Crop;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.List;

import vos.hs.R;

/*
我
 */
public class MineFragment extends BaseFragment {

    private ListView listView;
    /**
     * Kept in a fragment field, so it can outlive the ListView it was first attached to;
     * updateList reattaches it to a new view.
     */
    MineAdapter adapter;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        View root = inflater.inflate(R.layout.fragment_mine, container, false);
        listView = (ListView) root.findViewById(R.id.listView);
        // The list is filled only if the service is already bound; otherwise onServiceConnected
        // fills it later.
        listView.setOnItemClickListener(itemClickListener);

        updateList();
        return root;
    }

    private void updateList() {
        // Without the bound service or an attached activity nothing is built; the adapter reads
        // the activity's application, so it can't be made before the fragment is attached.
        if (service == null || getActivity() == null) {
            return;
        }

        if (adapter == null) {
            adapter = new MineAdapter();
            listView.setAdapter(adapter);
        } else {
            adapter.notifyDataSetChanged();
            // After the view is recreated, listView is a new widget with no adapter, while the old
            // adapter is still in the field, so it must be set again.
            if (listView.getAdapter() != adapter) {
                listView.setAdapter(adapter);
            }
        }
    }


    @Override
    protected final void addActions(IntentFilter filter) {
        // All four broadcasts lead to the same refresh, because onReceive never looks at which
        // action arrived.
        filter.addAction(EventNames.getCompanyReadyAction());
        filter.addAction(EventNames.getMyInfoReadyAction());
        filter.addAction(EventNames.getFoundNewVersionAction());
        filter.addAction(EventNames.getMeMenusReadyAction());
    }

    @Override
    protected final void onReceive(Context context, Intent intent) {
        scheduleRefresh();
    }

    @Override
    protected final void refreshData() {
        // Rebinding is skipped if the fragment is detached or the list was never built; the
        // adapter's notifyDataSetChanged also reloads the menus.
        if (getActivity() != null && adapter != null) {
            adapter.notifyDataSetChanged();
        }
    }

    /**
     * Dispatches on the row's view type, so section rows, including header rows supplied by menus,
     * do nothing when tapped.
     */
    private AdapterView.OnItemClickListener itemClickListener = new AdapterView.OnItemClickListener() {
        @Override
        public final void onItemClick(AdapterView<?> parent, View view, int position, long id) {
            IMClientApplication application = (IMClientApplication) getActivity().getApplication();
            int itemType = adapter.getItemViewType(position);
            switch (itemType) {
                case MineAdapter.VIEW_TYPE_MY_INFO:
                    ObjectInfoActivity.openUserInfo(getActivity(), application.getLoginInformation().getUser(), true);
                    break;
                case MineAdapter.VIEW_TYPE_ITEM:
                    // Menu rows start at list position 2, after the blank header and the info row;
                    // with four menus, positions 2 to 5 map to items 0 to 3.
                    MeMenu menu = adapter.items.get(position - 2);
                    switch (menu.type) {
                        case FILES:
                            Intent intent = new Intent(getActivity(), LocalFilesActivity.class);
                            startActivity(intent);
                            getActivity().overridePendingTransition(R.anim.slide_in_right, R.anim.slide_out_left);
                            break;
                        case ABOUT:
                            ObjectInfoActivity.openUserInfoById(getActivity(), -1, true);
                            break;
                        case LINK:
                            XWalkLauncher.open(getContext(), null, menu.url, "", "", true);
                            break;
                        case SETS:
                            // Started for a result so that a quit answer from settings can close
                            // the host activity in onActivityResult.
                            startActivityForResult(new Intent(getActivity(), SettingActivity.class), REQUEST_CODE_SETTING);
                            getActivity().overridePendingTransition(R.anim.slide_in_right, R.anim.slide_out_left);
                            break;
                        case UPDATE:
                            Intent updateApp = new Intent(EventNames.getCheckUpdateAction());
                            getActivity().sendBroadcast(updateApp);
                            break;
                        case CHANGE_HEADIMAGE:
                            // 修改头像
                            String[] itemArray = new String[]{getActivity().getString(R.string.change_image_from_lib), getActivity().getString(R.string.change_image_from_camera)};
                            AlertDialog dialog = new AlertDialog.Builder(getActivity())
                                    .setTitle(getActivity().getResources().getString(R.string.change_head_image))
                                    .setItems(itemArray, new DialogInterface.OnClickListener() {
                                        @Override
                                        public void onClick(DialogInterface dialog, int which) {
                                            dialog.dismiss();
                                            // Choice 0 is the library and choice 1 is the camera,
                                            // in the order of itemArray.
                                            if (which == 0) {
                                                Intent intent = new Intent(Intent.ACTION_PICK, MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
                                                try {
                                                    // If no app handles ACTION_PICK, the in-app picker
                                                    // is used instead, limited to one photo; its result
                                                    // arrives under IMAGE_REQUEST_PICKER_CODE.
                                                    startActivityForResult(intent, IMAGE_REQUEST_CODE);
                                                } catch (ActivityNotFoundException e) {
                                                    Intent photoPickerIntent = new Intent(getActivity(), ImagePickerActivity.class);
                                                    photoPickerIntent.putExtra("maxCount", 1);
                                                    startActivityForResult(photoPickerIntent, IMAGE_REQUEST_PICKER_CODE);
                                                }
                                            } else if (which == 1) {
                                                // The timestamp, with fields down to seconds, gives
                                                // each capture its own file name in the camera
                                                // cache.
                                                SimpleDateFormat timeStampFormat = new SimpleDateFormat("yyyy_MM_dd_HH_mm_ss");
                                                String filename = timeStampFormat.format(new Date());
                                                File imageFile = FileCache.getInstance().getCameraImageFile(filename, ".jpg");
                                                // Stored because the camera result may carry no
                                                // data; in that case onActivityResult falls back to
                                                // this URI.
                                                imageUri = Uri.fromFile(imageFile);
                                                Intent cameraIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
                                                cameraIntent.putExtra(MediaStore.EXTRA_OUTPUT, imageUri);
                                                cameraIntent.putExtra("outputFormat", Bitmap.CompressFormat.JPEG.toString());
                                                startActivityForResult(cameraIntent, CAMERA_REQUEST_CODE);
                                            }
                                        }

                                    }).create();
                            Window dialogWindow = dialog.getWindow();
                            // Moves the chooser to the bottom of the screen; the window is taken
                            // after create(), so it exists by this point.
                            dialogWindow.setGravity(Gravity.BOTTOM);
                            dialog.show();
                            break;
                        case CHANGE_PASSWORD:
                            ChangeInformationActivity.open(MineFragment.this, ChangeInformationActivity.InputType.PASSWORD_INPUT, getActivity().getString(R.string.change_password), "", "");
                            break;

                    }
                    break;
            }

        }
    };

    /**
     * Maps list positions onto a fixed layout: position 0 is a blank section, position 1 is the
     * user row, then one row per menu, then a blank trailing section. getCount is therefore menus
     * + 3, for example 7 rows for 4 menus. Menus flagged isSection are drawn as titled section
     * headers. Item rows get an icon, a title and, for UPDATE, a badge. The menus are taken again
     * from the application's login information on every notify, so changes there show up after a
     * refresh.
     */
    final class MineAdapter extends BaseAdapter {

        private static final int VIEW_TYPE_SECTION = 0;
        private static final int VIEW_TYPE_MY_INFO = 1;
        private static final int VIEW_TYPE_ITEM = 2;

        private List<MeMenu> items;

        public MineAdapter() {
            reloadItems();
        }

        @Override
        public final void notifyDataSetChanged() {
            // Items are reloaded before the superclass notifies, so the ListView asks getCount and
            // getView against the current menus.
            reloadItems();
            super.notifyDataSetChanged();
        }

        private void reloadItems() {
            IMClientApplication application = (IMClientApplication) getActivity().getApplication();
            items = application.getLoginInformation().meMenus;
        }

        @Override
        public final int getItemViewType(int position) {
            // The last-position check comes first, so with no menus (count 3) position 2 is the
            // trailing section and never reaches items.get.
            if (position == 0 || position == getCount() - 1) {
                return VIEW_TYPE_SECTION;
            }
            if (position == 1) {
                return VIEW_TYPE_MY_INFO;
            }
            if (position >= 2) {
                // A menu marked as a section takes the section layout; its title becomes the
                // header text.
                if (items.get(position - 2).isSection) {
                    return VIEW_TYPE_SECTION;
                }
            }
            return VIEW_TYPE_ITEM;
        }

        @Override
        public final int getViewTypeCount() {
            // Matches the three VIEW_TYPE constants 0 to 2; BaseAdapter needs every type to fall
            // in 0 to count minus 1.
            return 3;
        }

        @Override
        public final int getCount() {
            return 2 + 1 + items.size();
        }

        @Override
        public final Object getItem(int position) {
            // Rows are never looked up by item or id; the click listener works from the position
            // alone.
            return null;
        }

        @Override
        public final long getItemId(int position) {
            return 0;
        }

        @Override
        public final View getView(int position, View convertView, ViewGroup parent) {
            IMClientApplication application = (IMClientApplication) getActivity().getApplication();

            switch (getItemViewType(position)) {
                case VIEW_TYPE_SECTION:
                    if (convertView == null) {
                        convertView = new ListFieldSectionView(getContext());
                    }

                    // Of the positions below 2, only 0 is a section; both it and the trailing row
                    // get an empty title, which also clears text left on a recycled view.
                    if (position < 2 || position == getCount() - 1) {
                        ((ListFieldSectionView) convertView).setTitle("");
                    } else {
                        MeMenu menu = items.get(position - 2);
                        ((ListFieldSectionView) convertView).setTitle(menu.title);
                    }

                    break;
                case VIEW_TYPE_ITEM:

                    // Same offset as in the click listener: position minus 2 indexes the menus.
                    MeMenu menu = items.get(position - 2);

                    if (convertView == null) {
                        convertView = new ListSimpleItem(getContext());
                    }
                    ((ListSimpleItem) convertView).setIconVisible(true);
                    ((ListSimpleItem) convertView).setIcon(menu.icon, R.drawable.ic_menu_default);
                    ((ListSimpleItem) convertView).setText(menu.title);

                    switch (menu.type) {
                        case SETS:
                            break;
                        case UPDATE:
                            // An empty badge is set when there is no new version, so a recycled
                            // row doesn't keep a badge from earlier.
                            String s = "";
                            if (application.getUpdateChecker().hasNewVersion()) {
                                s = getActivity().getString(R.string.new_update_version);
                            }
                            ((ListSimpleItem) convertView).setBadge(s);
                            break;
                        default:
                            break;
                    }

                    break;
                case VIEW_TYPE_MY_INFO:

                    // Setup needed only once per view, such as the QR code listener, is done when
                    // the view is created; a recycled row keeps it.
                    if (convertView == null) {
                        convertView = new ListItemView(getContext());
                        ((ListItemView) convertView).setShowUserAccount(false);
                        if (service != null) {
                            ((ListItemView) convertView).setCustomSecondLineText(CoreService.getLoginName(service.coreService));
                        }
                        ((ListItemView) convertView).setForwardIcon(true);

                        // Reads the user when tapped rather than when bound, so it always uses the
                        // current login information.
                        View.OnClickListener qrCodeImageClickListener = new View.OnClickListener() {
                            @Override
                            public void onClick(View view) {
                                IMClientApplication application = (IMClientApplication) getActivity().getApplication();
                                QRCodeActivity.launchForUser(getActivity(), application.getLoginInformation().getUser());
                            }
                        };
                        ((ListItemView) convertView).qrCodeImage.setVisibility(View.VISIBLE);
                        ((ListItemView) convertView).qrCodeImage.setOnClickListener(qrCodeImageClickListener);
                    }
                    ((ListItemView) convertView).setShowUserAccount(false);
                    // Set again on every bind because the service may not have been bound when
                    // this view was first created.
                    if (service != null) {
                        ((ListItemView) convertView).setCustomSecondLineText(CoreService.getLoginName(service.coreService));
                    }


                    ((ListItemView) convertView).setUser(application.getLoginInformation().getUser());
                    break;
            }

            return convertView;
        }
    }

    // ------------------------------------------------------------------------
    // activity-result 处理

    private static final int IMAGE_REQUEST_PICKER_CODE = 199;
    /**
     * Request codes that onActivityResult uses to tell results apart; crop results are also
     * accepted under Crop.REQUEST_CROP.
     */
    private static final int IMAGE_REQUEST_CODE = 200;
    private static final int CAMERA_REQUEST_CODE = 201;
    private static final int REQUEST_CODE_CROP = 202;
    private static final int PASSWORD_REQUEST_CODE = 203;
    private static final int CHANGE_INFO_REQUEST_CODE = 204;
    private static final int REQUEST_CODE_SETTING = 205;

    /**
     * Holds the current image step: the camera output file after a capture, then the MediaStore
     * entry that the crop writes into.
     */
    Uri imageUri = null;

    /**
     * Creates an empty MediaStore image entry titled with the timestamp plus "_crop" and makes its
     * URI the crop output. The cropper makes the image square and at most 512 by 512, and returns
     * to this fragment's onActivityResult.
     */
    private void cropImage(Uri source) {

        // 该链接是裁剪图片生成的文件
        SimpleDateFormat timeStampFormat = new SimpleDateFormat("yyyy_MM_dd_HH_mm_ss");
        String filename = timeStampFormat.format(new Date());
        filename = filename + "_crop";
        ContentValues values = new ContentValues();
        values.put(MediaStore.Images.Media.TITLE, filename);
        imageUri = getActivity().getContentResolver().insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values);

        Crop.of(source, imageUri).asSquare().withMaxSize(512, 512).start(getActivity(), this);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        Logger2.logDebug("MineFragment", "onActivityResult：" + data);

        // Checked before the RESULT_OK test, because the quit code from settings is not RESULT_OK.
        if (requestCode == REQUEST_CODE_SETTING && resultCode == SettingActivity.resultCodeQuit) {
            getActivity().finish();
            return;
        }

        // Cancelled or failed results end here, leaving imageUri unchanged.
        if (resultCode != Activity.RESULT_OK) {
            return;
        }

        if (requestCode == CHANGE_INFO_REQUEST_CODE) {
            if (adapter != null) {
                adapter.notifyDataSetChanged();
            }
        }
        // Both passwords are sent as MD5 hashes; the new hash is also given to
        // ChangePasswordCallback together with the login information.
        if (requestCode == PASSWORD_REQUEST_CODE) {

            String oldPassword = data.getStringExtra("resultOldPass");
            String newPassword = data.getStringExtra("resultNewPass");

            showProgress();

            IMClientApplication application = (IMClientApplication) getActivity().getApplication();
            LoginInformation loginInformation = application.getLoginInformation();
            String oldPasswordMd5 = Md5.ofString(oldPassword);
            String newPasswordMd5 = Md5.ofString(newPassword);

            ApiHelper.ResponseCallback callback = new ApiHelper.ResponseCallback() {
                @Override
                public boolean onResult(boolean success, int statusCode, JSONObject jResult) {

                    // Each finished request takes one from the shared counter; the dialog closes
                    // only when no other request is still waiting.
                    progressCount--;
                    if (progressCount == 0) {
                        progressDialog.dismiss();
                    }
                    if (getActivity() == null) {
                        return true;
                    }
                    if (success) {
                        Toast.makeText(getActivity(), getActivity().getString(R.string.change_password_success), Toast.LENGTH_LONG).show();
                    } else {
                        try {
                            // On failure the server's resultTag text is shown; a JSONException
                            // while reading it is only logged.
                            String error = jResult.getString("resultTag");
                            Toast.makeText(getActivity(), error, Toast.LENGTH_LONG).show();
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    }
                    return true;
                }
            };
            HashMap<String, Object> params = new HashMap<>(2);
            params.put("Pass", oldPasswordMd5);
            params.put("NewPass", newPasswordMd5);
            ApiHelper.getInstance().addRequest("/api/user/ChangePassword", params, true, false,
                    new LoginInformation.ChangePasswordCallback(loginInformation, newPasswordMd5, callback));
        } else if (requestCode == REQUEST_CODE_CROP || requestCode == Crop.REQUEST_CROP) {

            // crop 返回
            Uri resultUri = imageUri;
            if (resultUri != null) {

                String path = FileUtils.getPathFromUri(getActivity().getApplicationContext(), resultUri);

                Bitmap bitmap = null;
                try {
                    // If decodeFile throws, BitmapUtils.loadBitmap tries the same path.
                    bitmap = BitmapFactory.decodeFile(path);

                } catch (Exception ee) {
                    bitmap = BitmapUtils.loadBitmap(path, getActivity().getApplicationContext());

                }

                //读取图片属性：旋转的角度
                int degree = BitmapUtils.readPictureDegree(path);
                if (degree != 0 && bitmap != null) {
                    Matrix m = new Matrix();
                    int width = bitmap.getWidth();
                    int height = bitmap.getHeight();
                    m.setRotate(degree);    //旋转angle度
                    bitmap = Bitmap.createBitmap(bitmap, 0, 0, width, height, m, true);    //从新生成图片
                }
                if (bitmap != null) {

                    // Counted before the background task starts; each outcome below takes it back
                    // off.
                    showProgress();

                    final Bitmap photo = bitmap;

                    // The background step writes the photo and names it after its MD5; fileMd5 and
                    // filePath stay null on failure, which onPostExecute reads as an error.
                    new AsyncTask() {

                        private String fileMd5;
                        private String filePath;

                        @Override
                        protected Object doInBackground(Object[] params) {

                            File tempFile = FileCache.getInstance().createTempImageFile();
                            FileOutputStream fos = null;
                            try {
                                fos = new FileOutputStream(tempFile);
                            } catch (FileNotFoundException e) {
                                e.printStackTrace();
                                // Returning here leaves both fields null, so onPostExecute shows
                                // the failure toast.
                                return null;
                            }

                            // JPEG at quality 95; the MD5 below is taken over these written bytes.
                            photo.compress(Bitmap.CompressFormat.JPEG, 95, fos);
                            try {
                                fos.flush();
                                fos.close();
                            } catch (IOException e) {
                                e.printStackTrace();
                            }

                            String md5 = Md5.ofFile(tempFile.getPath());
                            fileMd5 = md5;


                            // The final name is derived from the file hash: the hex MD5 is turned
                            // back into bytes, Base64-encoded, hashed again and given ".jpg".
                            String fileName = new String(Base64Codec.encode(Md5.toBytes(md5)));
                            String newAvataPath = Md5.ofString(fileName) + ".jpg";


                            File imageFile = FileCache.getInstance().getImageFile(newAvataPath);

                            // 重命名
                            tempFile.renameTo(imageFile);
                            // The path is taken from the target file, so filePath points to the
                            // renamed name.
                            filePath = imageFile.getAbsolutePath();


                            return null;
                        }

                        @Override
                        protected void onPostExecute(Object o) {
                            // Either field being null means the write failed, so no upload is made
                            // and this task's progress count is released here.
                            if (fileMd5 == null || filePath == null) {
                                Toast.makeText(getActivity(), getActivity().getString(R.string.get_headimage_file_fail), Toast.LENGTH_SHORT).show();

                                progressCount--;
                                if (progressCount == 0) {
                                    progressDialog.dismiss();
                                }
                            } else {
                                // Set headimage
                                IMClientApplication application = (IMClientApplication) getActivity().getApplication();
                                LoginInformation loginInformation = application.getLoginInformation();
                                ApiHelper.ResponseCallback callback = new ApiHelper.ResponseCallback() {
                                    @Override
                                    public boolean onResult(boolean success, int statusCode, JSONObject jResult) {
                                        // If the fragment is detached, only the counter is
                                        // released; no toast is shown and the dialog isn't
                                        // touched.
                                        if (getActivity() == null) {
                                            progressCount--;
                                            return true;
                                        }
                                        if (success) {
                                            Toast.makeText(getActivity(), getActivity().getString(R.string.upload_headimage_file_success), Toast.LENGTH_SHORT).show();
                                        } else {
                                            Toast.makeText(getActivity(), getActivity().getString(R.string.upload_headimage_file_fail), Toast.LENGTH_SHORT).show();
                                        }
                                        progressCount--;
                                        if (progressCount == 0) {
                                            progressDialog.dismiss();
                                        }
                                        // Rebinds the rows so the user row shows the new avatar.
                                        if (adapter != null) {
                                            adapter.notifyDataSetChanged();
                                        }
                                        return true;
                                    }
                                };
                                HashMap params = new HashMap<>(2);
                                String fileName = FileUtils.getFileName(filePath);
                                // Uploaded as type HEADIMAGE; UploadPhotoCallback also receives
                                // the login information, the hash and the file name together with
                                // the callback.
                                ApiHelper.getInstance().addUpload("", fileMd5, null, fileName, null, filePath, null,
                                        ApiHelper.UploadType.HEADIMAGE,
                                        new LoginInformation.UploadPhotoCallback(loginInformation, callback, params, fileMd5, fileName));
                            }
                        }
                    }.execute(new Void[0]);
                }
            }
        }


        // The in-app picker returns file paths; each one is sent to the cropper, and the picker
        // was started with a limit of one.
        if (requestCode == IMAGE_REQUEST_PICKER_CODE) {
            List<String> photolist = (List<String>) data.getSerializableExtra("photoPickerList");
            boolean isSource = data.getBooleanExtra("photoPickerUseSource", false);
            for (int i = 0; i < photolist.size(); i++) {
                String path = photolist.get(i);
                Uri uri = Uri.fromFile(new File(path));
                cropImage(uri);
            }
        }

        if (requestCode == IMAGE_REQUEST_CODE || requestCode == CAMERA_REQUEST_CODE) {

            Uri uri = null;
            // A gallery result brings a content URI; if no file path can be found for it, the flow
            // stops with a toast.
            if (data != null && data.getData() != null) {
                uri = data.getData();

                if (FileUtils.getPathFromUri(getActivity(), uri) == null) {
                    Toast.makeText(getActivity(), getActivity().getString(R.string.cannot_open_file), Toast.LENGTH_SHORT).show();
                    return;
                }
            } else {
                // The camera wrote to the URI stored when it was launched; it is cleared here
                // because cropImage sets imageUri again to the crop output.
                uri = imageUri;
                imageUri = null;
            }

            cropImage(uri);
        }
    }

    /**
     * 进度
     */
    int progressCount;
    Dialog progressDialog;

    /**
     * Shares one dialog among overlapping requests by counting them: two calls give count 2 and a
     * single show, and the dialog is dismissed when the callbacks bring the count back to 0. If
     * the dialog is no longer showing, the count is reset first, so a leftover count can't stop it
     * from showing again.
     */
    private void showProgress() {
        if (progressDialog == null) {
            progressDialog = LoadingDialog.create(getActivity(), getString(R.string.please_waiting_process));
        }
        if (!progressDialog.isShowing()) {
            progressCount = 0;
        }
        if (progressCount == 0) {
            progressDialog.show();
        }
        progressCount++;
    }


    @Override
    public void onStart() {
        super.onStart();
    }

    @Override
    public void onStop() {
        super.onStop();
    }

    @Override
    public final void onServiceConnected(CoreService.ServiceBinder binder) {
        super.onServiceConnected(binder);
        // The view may not exist yet when the service connects; otherwise the list that updateList
        // skipped without a service is built now.
        if (getActivity() != null && listView != null) {
            updateList();
        }
    }

    @Override
    public final void onServiceDisconnected() {
        super.onServiceDisconnected();
    }
}
