/*
 * Collects a feedback text, a contact email, the time a problem happened and up to three images,
 * checks them, and posts them as one multipart upload. onCreate prefills the time with the current
 * time and attaches ImageGridAdapter, whose last grid cell starts pickImages. That method runs a
 * permission check and then the picture selector, and onActivityResult turns the selector's result
 * into file paths. selectedImagePaths is the shared state: the adapter draws it, its delete
 * buttons shrink it, and submitFeedback attaches its entries as files. submitFeedback turns a
 * Feedback object into form fields through Gson, sends them with the files, and closes the screen
 * once the server answers.
 */
package com.velvinix.activity.setting;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.core.app.ActivityCompat;

import com.bigkoo.alertview.AlertView;
import com.bigkoo.alertview.OnItemClickListener;
import com.bigkoo.pickerview.builder.TimePickerBuilder;
import com.bigkoo.pickerview.listener.OnTimeSelectListener;
import com.bumptech.glide.Glide;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.reflect.TypeToken;
import com.kaopiz.kprogresshud.KProgressHUD;
import com.velvinix.MyApplication;
import com.velvinix.common.AppConfig;
import com.velvinix.common.UserInfo;
import com.velvinix.custom.FontTextView;
import com.velvinix.http.builder.UploadRequestBuilder;
import com.velvinix.http.callback.UploadCallback;
import com.velvinix.http.request.UploadRequest;
import com.velvinix.model.http.Feedback;
import com.velvinix.util.AppUtils;
import com.velvinix.util.InputValidator;
import com.velvinix.util.PictureImageLoader;
import com.velvinix.util.PreferenceUtils;
import com.velvinix.util.TimeUtils;
import com.velvinix.wifi.R;
import com.luck.picture.lib.PictureSelector;
import com.luck.picture.lib.config.PictureConfig;
import com.luck.picture.lib.config.PictureMimeType;
import com.luck.picture.lib.entity.LocalMedia;

import okhttp3.Call;
import okhttp3.Response;

import java.io.File;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Map;

public class FeedbackActicity extends Activity {

    private FontTextView backButton;
    private EditText infoEdit;
    private EditText emailEdit;
    private LinearLayout timePickerLayout;
    private TextView timeText;
    private GridView imageGrid;
    private LinearLayout bottomLayout;


    /**
     * Holds at most three paths, because the picker allows three and each pick replaces the whole
     * list. Every change must be followed by notifyDataSetChanged so the grid matches.
     */
    private List<String> selectedImagePaths = new ArrayList<>();
    private ImageGridAdapter imageAdapter;
    /**
     * Built fresh on each pickImages call and used again in onRequestPermissionsResult to hand the
     * system's answer to its listener.
     */
    private com.mukesh.permissions.EasyPermissions permissionHelper;


    /**
     * The soft keyboard is hidden first so it does not cover the picker. now is captured when the
     * picker opens and is used both as the range's upper bound and in the listener's check.
     */
    private void showTimePicker(){
        InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
        if(imm != null){
            imm.hideSoftInputFromWindow(infoEdit.getWindowToken(),0);
        }


        final Calendar now = Calendar.getInstance();

        TimePickerBuilder timePickerBuilder = new TimePickerBuilder(this, new OnTimeSelectListener() {
            @Override
            public void onTimeSelect(Date date, View v) {
                // times in the future are rejected
                if (date.getTime() > now.getTime().getTime()) {
                    AppUtils.showToast(FeedbackActicity.this, getString(R.string.SZ_发生时间));
                    return;
                }

                // The chosen time is stored only as this text, to minute precision, and
                // submitFeedback reads it back from the view.
                timeText.setText(TimeUtils.formatDate(date, "yyyy-MM-dd HH:mm"));
            }
        });

        // The six flags follow the picker's year, month, day, hour, minute, second order, so
        // seconds are hidden.
        timePickerBuilder.setType(new boolean[]{true, true, true, true, true, false});
        // Only an upper bound is given, so the wheels stop at the moment the picker opened.
        timePickerBuilder.setRangDate(null, now);
        timePickerBuilder.setCancelText(this.getString(R.string.取消));
        timePickerBuilder.setSubmitText(this.getString(R.string.确定));
        timePickerBuilder.setTitleText("");
        // Empty unit labels leave just the numbers on each wheel.
        timePickerBuilder.setLabel("", "", "", "", "", "");

        timePickerBuilder.build().show();
    }

    private void initViews(){
        backButton = findViewById(R.id.setting_back);
        infoEdit = findViewById(R.id.info_edit);
        emailEdit = findViewById(R.id.email_edit);
        timePickerLayout = findViewById(R.id.time_picker);
        timeText = findViewById(R.id.time_text);
        imageGrid = findViewById(R.id.gridView);
        bottomLayout = findViewById(R.id.bottom_layout);

        backButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                finish();
            }
        });

        timePickerLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                showTimePicker();
            }
        });

        bottomLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                submitFeedback();
            }
        });
    }

    /**
     * The checks run in order and each failure shows one toast and returns before the wait dialog
     * opens. The order is content present, content at most 2048 chars, email present, email
     * format, email at most 64 chars, time present.
     */
    private void submitFeedback(){


        UserInfo userInfo = MyApplication.instance.userInfo;
        Feedback feedback = new Feedback();
        feedback.setFeedback_content(infoEdit.getText() == null?null:infoEdit.getText().toString());

        // When userInfo is not learned, the gateway id is sent as usr_email and an encrypted token
        // of the gateway name as password; otherwise both fields are left unset.
        if(!userInfo.isLearned()) {
            feedback.setUsr_email(userInfo.getGatewayId());
            feedback.setPassword(AppUtils.encryptSignedToken(userInfo.getGatewayName()));
        }

        feedback.setFeedback_app(getString(R.string.app_name));
        feedback.setFeedback_app_version(AppUtils.getVersionName());
        feedback.setFeedback_time(timeText.getText() ==null?null:timeText.getText().toString());
        // The email is trimmed but the content is not, so content of two spaces has length 2 and
        // passes the empty check below.
        feedback.setFeedback_email(emailEdit.getText()!=null?emailEdit.getText().toString().trim():null);

        if(feedback.getFeedback_content() ==null || feedback.getFeedback_content().isEmpty()){
            AppUtils.showToast(this, getString(R.string.SZ_反馈内容不能为空));
            return;
        }

        // Example: 2048 characters pass, 2049 are rejected.
        if(feedback.getFeedback_content().length() > 2048){
            AppUtils.showToast(this, getString(R.string.SZ_反馈内容长度不能超过N, Integer.valueOf(2048)));
            return;
        }

        if(feedback.getFeedback_email() ==null || feedback.getFeedback_email().isEmpty()){
            AppUtils.showToast(this, getString(R.string.SZ_邮件不能为空));
            return;
        }

        // A badly formed email gets the same message as an empty one.
        if(InputValidator.isInvalid(feedback.getFeedback_email()) || !InputValidator.isValidEmail(feedback.getFeedback_email())){
            AppUtils.showToast(this, getString(R.string.SZ_邮件不能为空));
            return;
        }

        if(feedback.getFeedback_email() !=null && feedback.getFeedback_email().length() > 64){
            AppUtils.showToast(this, getString(R.string.SZ_邮箱长度不能超过N, Integer.valueOf(64)));
            return;
        }

        // onCreate prefills this text, so it is empty only if the view's text has been cleared.
        if(feedback.getFeedback_time() ==null || feedback.getFeedback_time().isEmpty()){
            AppUtils.showToast(this, getString(R.string.SZ_发生时间));
            return;
        }

        final KProgressHUD hud = AppUtils.createWaitDialog(this);


        // Only fields marked with Gson's Expose annotation are serialized. Converting the object
        // to JSON and back into a string map turns it into flat form parameters. Gson skips null
        // fields by default, so unset fields such as usr_email do not become parameters.
        final GsonBuilder gsonb = new GsonBuilder();
        gsonb.excludeFieldsWithoutExposeAnnotation();
        final Gson gson = gsonb.create();
        java.lang.reflect.Type type = new TypeToken<Map<String, String>>() {}.getType();
        Map<String, String> params = gson.fromJson(gson.toJson(feedback), type);
        UploadRequestBuilder builder = new UploadRequestBuilder();

        // Each selected file goes in under file1, file2, file3 in list order, with a random name
        // ending in .png whatever the image's real format. An empty list sends the form fields
        // alone.
        if (selectedImagePaths.size() == 1) {
            builder.addFile("file1", AppUtils.generateUuid()+".png", new File(selectedImagePaths.get(0)));
        }else if (selectedImagePaths.size() == 2) {
            builder.addFile("file1", AppUtils.generateUuid()+".png", new File(selectedImagePaths.get(0)));
            builder.addFile("file2", AppUtils.generateUuid()+".png", new File(selectedImagePaths.get(1)));
        }else if (selectedImagePaths.size() == 3) {
            builder.addFile("file1", AppUtils.generateUuid()+".png", new File(selectedImagePaths.get(0)));
            builder.addFile("file2", AppUtils.generateUuid()+".png", new File(selectedImagePaths.get(1)));
            builder.addFile("file3", AppUtils.generateUuid()+".png", new File(selectedImagePaths.get(2)));
        }


        builder.params(params);
        // The endpoint is built from the configured server base plus a fixed path.
        builder.url(AppConfig.getServer().server + "/myssm/feedback/newSave");

        UploadRequest request = builder.build();
        // Both timeouts are 30000 ms, so a large image upload has 30 seconds per read or write.
        request.setReadTimeout(30000L);
        request.setWriteTimeout(30000L);
        request.execute(new UploadCallback() {
            @Override
            public void onError(Call call, Exception ex) {
                // Prints a short marker to standard output before closing the dialog.
                System.out.println("re");
                hud.dismiss();
                // On a network error the screen stays open, so the user can submit again.
                AppUtils.showToast(FeedbackActicity.this, getString(R.string.SZ_提交失败));
            }

            @Override
            public void onResponse(Object result) {
                hud.dismiss();
                {
                    // The body string from parseResponse is read as a JSON object of strings. Only
                    // a "code" value of "200" counts as success.
                    Map<String, String> res = gson.fromJson((String) result, new TypeToken<Map<String, String>>() {}.getType());
                    if (res.get("code").equals("200")) {
                        AppUtils.showToast(FeedbackActicity.this, getString(R.string.SZ_提交成功));
                    } else {
                        AppUtils.showToast(FeedbackActicity.this, getString(R.string.SZ_提交失败));
                    }

                    // Any answer from the server closes the screen, whether it reports success or
                    // failure.
                    finish();
                }
            }

            @Override
            public Object parseResponse(Response response) throws Exception {
                // Reads the whole body as text; onResponse casts this result back to String.
                return response.body().string();
            }
        });
    }

    /**
     * Without both permissions, it either sends the user to system settings or asks the system for
     * them. With both, it opens the gallery. Granting all of them from the request calls this
     * method again, which then reaches the gallery branch.
     */
    private void pickImages(){
        String[] permissions = new String[]{ Manifest.permission.WRITE_EXTERNAL_STORAGE,
                Manifest.permission.CAMERA};
        com.mukesh.permissions.EasyPermissions.Builder permBuilder = new com.mukesh.permissions.EasyPermissions.Builder();
        permBuilder.with(this);
        permBuilder.listener(new com.mukesh.permissions.OnPermissionListener() {
            @Override
            public void onPermissionsDenied(List<String> list) {
                // Records a denial under a key made by joining the two permission names; the check
                // below reads the same key.
                PreferenceUtils.putBoolean(FeedbackActicity.this, Manifest.permission.WRITE_EXTERNAL_STORAGE+Manifest.permission.CAMERA ,true);
            }

            @Override
            public void onAllPermissionsGranted(List<String> list) {
                pickImages();
            }

            @Override
            public void onPermissionsGranted(List<String> list) {

            }
        });

        permissionHelper = permBuilder.build();

        if (!permissionHelper.hasPermission(permissions)) {
            boolean isDenied = PreferenceUtils.getBoolean(FeedbackActicity.this, Manifest.permission.WRITE_EXTERNAL_STORAGE+Manifest.permission.CAMERA);
            // After an earlier denial, a false rationale result for either permission means the
            // system will not show its request dialog again, so the user is sent to app settings
            // instead.
            if(isDenied && (!ActivityCompat.shouldShowRequestPermissionRationale(this, permissions[0]) || !ActivityCompat.shouldShowRequestPermissionRationale(this, permissions[1]))){
                new AlertView(getString(R.string.提示), getString(R.string.TS_请检查应用权限), getString(R.string.取消), null,
                        new String[]{getString(R.string.WGXQ_设置)},
                        this, AlertView.Style.Alert, new OnItemClickListener(){
                    @Override
                    public void onItemClick(Object o, int position) {
                        // A non-negative position opens this app's details page in system
                        // settings.
                        if (position >= 0) {
                            Uri uri = Uri.parse("package:" + AppUtils
                                    .getCurrentProcessName(FeedbackActicity.this));
                            Intent intent = new Intent("android.settings.APPLICATION_DETAILS_SETTINGS",
                                    uri);
                            startActivityForResult(intent, 10016);
                        }

                    }
                }).show();
            }else {
                // Asks the system for both permissions; the answer comes back through
                // onRequestPermissionsResult to the listener above.
                permissionHelper.request(permissions);
            }
        }else {
            // Opens a multi-select gallery with a camera entry: 1 to 3 images, 4 per row,
            // compressed at quality 50. The result returns to onActivityResult under
            // CHOOSE_REQUEST.
            PictureSelector.create(FeedbackActicity.this)
                    .openGallery(PictureMimeType.ofImage())
                    .maxSelectNum(3)
                    .minSelectNum(1)
                    .imageSpanCount(4)
                    .selectionMode(PictureConfig.MULTIPLE)
                    .isCamera(true)
                    .isCompress(true)
                    .compressQuality(50)
                    .imageEngine(PictureImageLoader.getInstance())
                    .forResult(PictureConfig.CHOOSE_REQUEST);
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data)
    {


        super.onActivityResult(requestCode, resultCode, data);
        // Only a completed selector result is handled; a cancel or any other request code is
        // ignored.
        if ((resultCode == RESULT_OK) && (requestCode == PictureConfig.CHOOSE_REQUEST)) {

            List<LocalMedia> select = PictureSelector.obtainMultipleResult(data);
            List<String> paths = new ArrayList();

            for (LocalMedia media : select) {
                String path;
                // The path is chosen by crop and compression state: cropped but not compressed
                // uses the crop path. Neither cropped nor compressed uses the Android Q copy if it
                // is non-empty, else the original. Any compressed image uses the compressed path.
                if (media.isCut() && !media.isCompressed()) {
                    path = media.getCutPath();
                } else if (!media.isCompressed() && (!media.isCut() || !media.isCompressed())) {
                    String originalPath = media.getPath();
                    if (!TextUtils.isEmpty(media.getAndroidQToPath())) {
                        path = media.getAndroidQToPath();
                    } else {
                        path = originalPath;
                    }
                } else {
                    path = media.getCompressPath();
                }
                paths.add(path);
            }


            // The new selection replaces the old one instead of adding to it, so the list never
            // exceeds the selector's three.
            selectedImagePaths.clear();
            selectedImagePaths.addAll(paths);
            imageAdapter.notifyDataSetChanged();
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.feedback_activity);
        initViews();

        // Prefilled with the current time so the time check in submitFeedback passes unless the
        // user changes it.
        timeText.setText(TimeUtils.formatDate(new Date(), "yyyy-MM-dd HH:mm"));

        imageAdapter = new ImageGridAdapter(this);
        imageGrid.setAdapter(imageAdapter);

        imageGrid.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {
                // the last cell is the "add image" button
                if(i == selectedImagePaths.size()){
                    pickImages();
                }
            }
        });
    }

    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           String[] permissions,
                                           int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // Hands the result to the helper built in pickImages, which calls the listener registered
        // there.
        permissionHelper.onRequestPermissionsResult(permissions, grantResults);
    }

    /**
     * Reads selectedImagePaths from the enclosing activity directly instead of holding its own
     * copy.
     */
    public class ImageGridAdapter extends BaseAdapter {
        private LayoutInflater inflater;

        public ImageGridAdapter(Activity context) {
            this.inflater = LayoutInflater.from(context);
        }

        @Override
        public int getCount() {
            // One cell per image plus the add cell. Example: two paths give three cells, with the
            // add cell at position 2.
            return selectedImagePaths.size() + 1;
        }

        @Override
        public Object getItem(int position) {
            // Item data is not used; clicks and binding work from the position alone.
            return null;
        }

        @Override
        public long getItemId(int position) {
            return 0;
        }

        @Override
        public View getView(final int position, View convertView, ViewGroup parent) {

            final ViewHolder holder;
            // A new cell is inflated only when no recycled view is offered. Its three image views
            // are kept in a ViewHolder stored as the view's tag, so recycled cells skip the
            // lookups.
            if (convertView == null) {
                convertView = inflater.inflate(R.layout.feedback_upload_grid_img_item,
                        null);
                holder = new ViewHolder();
                holder.imageView = convertView
                        .findViewById(R.id.img);
                holder.addImageView = convertView
                        .findViewById(R.id.img_add);
                holder.deleteImageView = convertView
                        .findViewById(R.id.del_img);
                convertView.setTag(holder);
            } else {
                holder = (ViewHolder) convertView.getTag();
            }

            // The add cell hides the image and delete views that a recycled image cell may have
            // left visible.
            if (position == selectedImagePaths.size()) {
                holder.addImageView.setVisibility(View.VISIBLE);
                holder.imageView.setVisibility(View.GONE);
                holder.deleteImageView.setVisibility(View.GONE);
            }else{
                holder.addImageView.setVisibility(View.GONE);
                holder.imageView.setVisibility(View.VISIBLE);

                // Loads the file at this position into the cell, center-cropped.
                Glide.with(FeedbackActicity.this)
                        .load(selectedImagePaths.get(position))
                        .centerCrop()
                        .into(holder.imageView);

                holder.deleteImageView.setVisibility(View.VISIBLE);

                // The delete listener captures this cell's position. Removing an entry shifts
                // later ones down, and notifyDataSetChanged rebinds every cell so their positions
                // stay correct. Example: deleting position 0 from [a, b] leaves [b], with b at 0
                // and the add cell at 1.
                holder.deleteImageView.setOnClickListener(
                        new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        selectedImagePaths.remove(position);
                        imageAdapter.notifyDataSetChanged();
                    }
                });
            }

            return convertView;
        }

        /**
         * Caches the three image views of one grid cell.
         */
        public final class ViewHolder {
            public ImageView imageView;
            public ImageView addImageView;
            public ImageView deleteImageView;
        }

    }

}
