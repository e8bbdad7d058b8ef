/*
 * Edits the signed-in user's profile (avatar, nickname, sex, birthday, height, weight) and then
 * moves on to a screen chosen by the "from" intent extra. Values start from GlobalInfo.userInfo
 * and are copied into init* snapshots; each picker or text edit sets a matching *Changed flag by
 * comparing against its snapshot. Saving first validates, then uploads a new photo through
 * UploadPhotoTask if there is one, which chains into uploadUserInfo; that sends only the changed
 * fields through SaveUserInfoTask. Both tasks share loadingDialog, and every successful or skipped
 * save ends in goWhere.
 */
package com.drarono.eonreston.ui;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.drarono.eonreston.R;
import com.drarono.eonreston.bean.SleepHelperConfig;
import com.drarono.eonreston.bean.SmartClock;
import com.drarono.eonreston.bean.UserInfo;
import com.drarono.eonreston.config.WebUrlConfig;
import com.drarono.eonreston.server.impl.OnlyRODeviceServerImpi;
import com.drarono.eonreston.ui.help.SleepHelperService;
import com.drarono.eonreston.utils.BaseTask;
import com.drarono.eonreston.utils.DialogUtil;
import com.drarono.eonreston.utils.GlobalInfo;
import com.drarono.eonreston.utils.HttpUtil;
import com.drarono.eonreston.utils.ImageUtils;
import com.drarono.eonreston.utils.JsonParser;
import com.drarono.eonreston.utils.LogUtil;
import com.drarono.eonreston.utils.MusicComparator;
import com.drarono.eonreston.utils.NetWorkUtil;
import com.drarono.eonreston.utils.SleepUtil;
import com.drarono.eonreston.utils.StringUtil;
import com.drarono.eonreston.view.LoadingDialog;
import com.drarono.eonreston.view.PopupDialog;
import com.drarono.eonreston.view.SelectBirthdayDialog;
import com.drarono.eonreston.view.SelectItemDialog;
import com.drarono.eonreston.view.SelectSexDialog;
import com.nostra13.universalimageloader.core.ImageLoader;

import java.io.File;
import java.io.IOException;
import java.net.MalformedURLException;
import java.util.Collections;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class UserInfoActivity extends BaseActivity {
    /**
     * Request codes handed to startActivity4Result and matched again in onActivityResult to tell
     * the camera, gallery and crop results apart.
     */
    private static final int REQCODE_CAMERA = 1;
    private static final int REQCODE_GALLERY = 2;
    private static final int REQCODE_CUT = 3;
    /**
     * The camera writes its picture to this name under external storage, and onActivityResult
     * rebuilds the same path to crop it.
     */
    public static final String PHOTO_FILE_NAME = "temp_photo.jpg";

    /**
     * Read from the intent extra "from"; the values this class checks are "userInfo",
     * "createAccount", "setMainAccount" and "login", and any other value makes goWhere just exit.
     */
    private String from;

    private ImageView ivPhoto;
    private View sexLayout;
    private View ageLayout;
    private View heightLayout;
    private View weightLayout;
    private EditText etName;
    private TextView tvSex, tvAge, tvHeight, tvWeight;
    private Button btnComplete;

    private PopupDialog picDialog;

    private String  nickName, birthday;
    private int gender, height, weight;
    private String tmpPhotoPath;
    /**
     * Each flag is true only while its field differs from the value loaded at start, so
     * uploadUserInfo can send just those keys.
     */
    private boolean photoChanged, nameChanged, sexChanged, ageChanged, heightChanged, weightChanged;
    /**
     * Snapshots taken in initUI; the change flags compare against these, so picking the original
     * value again clears a flag.
     */
    private int initGender, initHeight, initWeight;
    private String initNickName;

    private LoadingDialog loadingDialog;
    /**
     * Set only when the camera result is handled; it points at the same file that camera() asked
     * the capture app to write.
     */
    private File tempFile;
    private SharedPreferences loginPref;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_userinfo);

        // Views must be looked up before initListener attaches handlers to them and initUI fills
        // them in.
        findView();
        initListener();
        initUI();
    }

    @Override
    protected void findView() {
        // ivLeft, ivRight and tvTitle are inherited fields; this layout supplies the title-bar
        // views for them.
        ivLeft = (ImageView) findViewById(R.id.iv_left);
        ivRight = (ImageView) findViewById(R.id.iv_right);
        tvTitle = (TextView) findViewById(R.id.tv_title);

        ivPhoto = (ImageView) findViewById(R.id.iv_photo);
        sexLayout = findViewById(R.id.layout_sex);
        ageLayout = findViewById(R.id.layout_age);
        heightLayout = findViewById(R.id.layout_height);
        weightLayout = findViewById(R.id.layout_weight);

        etName = (EditText) findViewById(R.id.et_name);
        tvSex = (TextView) findViewById(R.id.tv_sex);
        tvAge = (TextView) findViewById(R.id.tv_age);
        tvHeight = (TextView) findViewById(R.id.tv_height);
        tvWeight = (TextView) findViewById(R.id.tv_weight);
        btnComplete = (Button) findViewById(R.id.btn_ok);
    }

    @Override
    protected void initListener() {
        ivLeft.setOnClickListener(this);
        ivRight.setOnClickListener(this);
        ivPhoto.setOnClickListener(this);
        sexLayout.setOnClickListener(this);
        ageLayout.setOnClickListener(this);
        heightLayout.setOnClickListener(this);
        weightLayout.setOnClickListener(this);
        btnComplete.setOnClickListener(this);
        // The watcher keeps nickName and nameChanged current on every edit, so no click handler
        // has to read etName.
        etName.addTextChangedListener(textChangedListener);
    }

    @Override
    protected void initUI() {
        // The "login" preferences are written by SaveUserInfoTask when an account has just been
        // created.
        loginPref = this.getSharedPreferences("login", Context.MODE_PRIVATE);

        from = getIntent().getStringExtra("from");

        tvTitle.setText(R.string.userinfo);

        // The order of the id array fixes the positions itemClickListener receives: 0 camera, 1
        // albums, 2 cancel.
        picDialog = new PopupDialog(this, R.layout.dialog_popu, new int[] {
                R.id.camera, R.id.albums, R.id.cancel });
        picDialog.setOnItemClickListener(itemClickListener);

        //set user info
        nickName = initNickName = GlobalInfo.userInfo.nickname;
        // Each working value and its init* snapshot get the same starting value, so every change
        // flag starts as false.
        gender = initGender = GlobalInfo.userInfo.gender;
        if (!TextUtils.isEmpty(GlobalInfo.userInfo.birthday)) {
            // Only the text before the first space is kept as the birthday, so a stored value of
            // the form "<day> <time>" keeps just its day part, which is the form the date dialog
            // is compared with.
            birthday = GlobalInfo.userInfo.birthday.substring(0, GlobalInfo.userInfo.birthday.indexOf(" "));
        }
        height = initHeight = GlobalInfo.userInfo.height;
        weight = initWeight = GlobalInfo.userInfo.weight;
        etName.setText(initNickName);
        etName.setSelection(etName.length());
        tvSex.setText(SleepUtil.getSexValue(mContext, initGender));
        int age = SleepUtil.getAge(birthday);
        // A zero age, height or weight is shown as an empty field rather than as 0.
        String tmpAge = age == 0 ? "" : String.valueOf(age);
        tvAge.setText(tmpAge);
        String tmpHeight = initHeight == 0 ? "" : String.valueOf(initHeight);
        tvHeight.setText(tmpHeight);
        String tmpWeight = initWeight == 0 ? "" : StringUtil.formatWeight(initWeight);
        tvWeight.setText(tmpWeight);

        if (!TextUtils.isEmpty(GlobalInfo.userInfo.picUrl)) {
            ImageLoader.getInstance().displayImage(GlobalInfo.userInfo.picUrl, ivPhoto, SleepApplication.getScreenManager().getImageOption());
        }

        // Opened from the profile screen, the title bar gets back and confirm buttons in place of
        // the bottom complete button and the tips text.
        if ("userInfo".equals(from)) {
            ivLeft.setVisibility(View.VISIBLE);
            ivRight.setVisibility(View.VISIBLE);

            ivLeft.setBackgroundResource(R.drawable.iv_back_bg);
            ivRight.setImageResource(R.drawable.btn_ok);
            findViewById(R.id.userinfo_tips).setVisibility(View.GONE);
            btnComplete.setVisibility(View.GONE);
        }
    }

    /**
     * Receives the sex picked in SelectSexDialog, shows its label and flags a change only if it
     * differs from initGender.
     */
    private SelectSexDialog.OnSelectedListener onSelectedListener = new SelectSexDialog.OnSelectedListener() {
        @Override
        public void onSelected(int sex) {
            gender = sex;
            tvSex.setText(SleepUtil.getSexValue(UserInfoActivity.this, gender));
            sexChanged = gender != initGender;
        }
    };

    private final TextWatcher textChangedListener = new TextWatcher() {

        public void onTextChanged(CharSequence s, int start, int before, int count) {
        }

        public void beforeTextChanged(CharSequence s, int start, int count, int after) {
        }

        // The text is trimmed before comparing, so turning "abc" into " abc " leaves nameChanged
        // false and the padded form is never sent.
        public void afterTextChanged(Editable s) {
            nickName = s.toString().trim();
            nameChanged = !nickName.equals(initNickName);
        }

    };

    /**
     * Each choice dismisses the popup first; the camera and albums choices then start their picker
     * activities.
     */
    private PopupDialog.OnItemClickListener itemClickListener = new PopupDialog.OnItemClickListener() {

        @Override
        public void onItemClick(PopupDialog dialog, int position) {
            if (dialog == picDialog) {
                if (position == 0) {
                    dialog.dismiss();
                    camera();
                } else if (position == 1) {
                    dialog.dismiss();
                    albums();
                } else if (position == 2) {
                    dialog.dismiss();
                }
            }
        }

    };

    @Override
    public void onSleepClick(View v) {
        if (v == ivLeft) {
            // Back in the title bar may ask whether to save; choosing cancel in that prompt still
            // leaves the screen through goWhere.
            saveUserInfo(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    goWhere();
                }
            });
        } else if (v == ivRight) {
            // The confirm icon and the complete button save straight away with no confirmation
            // prompt.
            saveUserInfo();
        } else if (v == ivPhoto) {
            picDialog.show();
        } else if (v == sexLayout) {
            new SelectSexDialog(UserInfoActivity.this, gender, onSelectedListener).show();
        } else if (v == ageLayout) {
            // The dialog opens on the current birthday, which may be null if the profile has none
            // yet.
            final SelectBirthdayDialog dateDialog = new SelectBirthdayDialog(mContext, birthday);
            dateDialog.setOKListener(new View.OnClickListener() {
                public void onClick(View v) {
                    String str = dateDialog.getDate();
                    int age = SleepUtil.getAge(str);
                    LogUtil.showMsg(TAG + " onClick birthday:" + birthday + ",str:" + str + ",age:" + age);
                    tvAge.setText(String.valueOf(age));
                    // The picked date is compared with the birthday held before this pick, not
                    // with the value loaded at start, and then replaces it.
                    if (!str.equals(birthday)) {
                        ageChanged = true;
                    } else {
                        ageChanged = false;
                    }
                    birthday = str;
                }
            });
            dateDialog.show();
        } else if (v == heightLayout) {
            String strHeight = tvHeight.getText().toString().trim();
            // The current text becomes the dialog's starting value; an empty field, shown for a
            // zero height, is passed as 0.
            int i1 = TextUtils.isEmpty(strHeight) ? 0 : Integer.valueOf(strHeight);
            // Height and weight share SelectItemDialog; the second argument is 0 here and 1 for
            // weight, and gender is passed along with the current value.
            final SelectItemDialog dataDialog = new SelectItemDialog(mContext, 0, gender, i1);
            dataDialog.setOKListener(new View.OnClickListener() {
                public void onClick(View v) {
                    height = dataDialog.getData();
                    tvHeight.setText(String.valueOf(height));
                    // Picking the starting height again, for example 170 when initHeight is 170,
                    // clears heightChanged, so height is left out of the request.
                    heightChanged = height != initHeight;
                }
            });
            dataDialog.show();
        } else if (v == weightLayout) {
            String strWeight = tvWeight.getText().toString().trim();
            // The weight text is formatted by StringUtil.formatWeight and then read back here with
            // Integer.valueOf.
            int i1 = TextUtils.isEmpty(strWeight) ? 0 : Integer.valueOf(strWeight);
            final SelectItemDialog dataDialog = new SelectItemDialog(mContext, 1, gender, i1);
            dataDialog.setOKListener(new View.OnClickListener() {
                public void onClick(View v) {
                    weight = dataDialog.getData();
                    tvWeight.setText(StringUtil.formatWeight(weight));
                    weightChanged = weight != initWeight;
                }
            });
            dataDialog.show();
        } else if (v == btnComplete) {
            saveUserInfo();
        }
    }

    /**
     * With nothing changed, the screen is left at once. Otherwise a yes/no prompt appears: OK runs
     * the full save, and cancel dismisses it and runs cancelListener when one is given.
     */
    private void saveUserInfo(final View.OnClickListener cancelListener) {
        if (!(photoChanged || nameChanged || sexChanged || ageChanged || heightChanged || weightChanged)) {
            goWhere();
        } else {
            final Dialog dialog = new Dialog(UserInfoActivity.this, R.style.myDialog);
            View v = LayoutInflater.from(UserInfoActivity.this).inflate(R.layout.dialog_defaultlayout, null);
            ((TextView)v.findViewById(R.id.tv_title)).setVisibility(View.GONE);
            ((TextView)v.findViewById(R.id.tv_content)).setText(R.string.confirm_save_data);
            TextView back =  ((TextView) v.findViewById(R.id.tv_close));
            back.setText(R.string.cancel);
            back.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    dialog.dismiss();
                    // A null cancelListener leaves the user on this screen after cancelling.
                    if (cancelListener != null) {
                        cancelListener.onClick(v);
                    }
                }
            });
            TextView ok = (TextView) v.findViewById(R.id.tv_ok);
            ok.setText(R.string.ok);
            ok.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    dialog.dismiss();
                    // Confirming runs the same validate-and-upload path as the confirm button.
                    saveUserInfo();
                }
            });
            dialog.setContentView(v);
            dialog.show();

        }
    }

    /**
     * Checks the fields in a fixed order and shows a tip only for the first failure; for example a
     * 17-character nickname is reported only once sex, birthday, height and weight are all set.
     * Returns true only when every check passes.
     */
    private boolean checkUserInfo() {
        if (TextUtils.isEmpty(nickName)) {
            DialogUtil.showTips(this, R.string.userinfo_name_empty);
        } else if (gender == 0) {
            DialogUtil.showTips(this, R.string.userinfo_sex_empty);
        } else if (TextUtils.isEmpty(birthday)) {
            DialogUtil.showTips(this, R.string.userinfo_age_empty);
        } else if (height == 0) {
            DialogUtil.showTips(this, R.string.userinfo_height_empty);
        } else if (weight == 0) {
            DialogUtil.showTips(this, R.string.userinfo_weight_empty);
        } else if (nickName.length() > 16) {
            DialogUtil.showTips(this, R.string.userinfo_nickname_more_than_16);
        } else {
            return true;
        }
        return false;
    }

    /**
     * A new photo is uploaded first; UploadPhotoTask.onPostExecute then calls uploadUserInfo, so
     * the profile fields are sent only after a successful upload.
     */
    private void saveUserInfo() {
        if (checkUserInfo()) {
            if (photoChanged) {
                // tmpPhotoPath is set together with photoChanged when a crop result is handled, so
                // it is filled whenever this branch runs.
                File file = new File(tmpPhotoPath);
                new UploadPhotoTask(UserInfoActivity.this, file).execute();
            } else {
                uploadUserInfo();
            }
        }
    }

    /**
     * Builds the request from the change flags only; for example, with only heightChanged and
     * weightChanged set, the map holds just "height" and "weight".
     */
    private void uploadUserInfo() {
        HashMap<String, String> args = new HashMap<String, String>();
        if (nameChanged) {
            args.put("nickname", nickName);
        }
        if (sexChanged) {
            args.put("gender", String.valueOf(gender));
        }
        if (ageChanged) {
            args.put("birthday", birthday);
        }
        if (heightChanged) {
            args.put("height", String.valueOf(height));
        }
        if (weightChanged) {
            args.put("weight", String.valueOf(weight));
        }
        // With an empty map no request is sent and navigation goes ahead directly.
        if (args.size() > 0) {
            new SaveUserInfoTask(mContext, args).execute();
        } else {
            goWhere();
        }
    }

    /**
     * 修改用户信息
     */
    class SaveUserInfoTask extends BaseTask<Void, Void, Boolean> {
        /**
         * Only the changed keys built by uploadUserInfo are posted.
         */
        private HashMap<String, String> args;
        /**
         * Used to reorder the global sleep and clock music lists after they are refilled.
         */
        private MusicComparator musicComparator = new MusicComparator();

        SaveUserInfoTask(Context context, HashMap<String, String> args) {
            super(context);
            this.args = args;
        }

        @Override
        protected void onPreExe() {
            // When UploadPhotoTask ran first, its dialog is still showing, so it is reused with a
            // new message rather than opened a second time.
            if (loadingDialog == null) {
                loadingDialog = new LoadingDialog(mContext);
                loadingDialog.setMessage(R.string.waiting);
                loadingDialog.show();
            } else {
                loadingDialog.setMessage(R.string.waiting);
            }
        }

        @Override
        protected Boolean doInBackground(Void... params) {
            String res;
            try {
                // The response counts as success only when it parses as JSON with status 0; a null
                // response, an I/O error or a JSON error all give false.
                res = HttpUtil.sendPost(WebUrlConfig.URL_EDIT_USERINFO, args);
                LogUtil.showMsg(TAG + " edit res:" + res);
                if (res != null) {
                    JSONObject json = new JSONObject(res);
                    if (json.optInt("status") == 0) {
                        JSONObject data = json.optJSONObject("data");
                        // The server's returned user replaces the global one, and the locally held
                        // password is carried over onto it.
                        UserInfo user = JsonParser.parseUserInfo(data);
                        user.password = GlobalInfo.userInfo.password;
                        GlobalInfo.setCurrentUserInfo(user);
                        // A newly created account also has its login details and raw user data
                        // saved, and the sleep-helper data is loaded, all in this background call.
                        if ("createAccount".equals(from)) {
                            SharedPreferences.Editor editor = loginPref.edit();
                            editor.putString("account", GlobalInfo.userInfo.email);
                            editor.putString("password", GlobalInfo.userInfo.password);
                            editor.putString("userInfo", data.toString());
                            editor.commit();

                            //load sleep music
                            String lan = "en";
                            // Music data is kept per language: "zh" when SleepUtil.isSimpleChinese
                            // is true, otherwise "en", and both the version key and the stored
                            // lists use that suffix.
                            if (SleepUtil.isSimpleChinese(mContext)) {
                                lan = "zh";
                            }
                            // The stored music version is sent with the request; 0 is used when
                            // none has been saved for this language.
                            long musicVersion = loginPref.getLong("musicVersion_" + lan, 0);
                            HashMap<String, String> requestArgs = new HashMap<String, String>();
                            requestArgs.put("musicVersion", String.valueOf(musicVersion));
                            res = HttpUtil.sendPost(WebUrlConfig.URL_SLEEP_HELPER_INFO, requestArgs);
                            if (!TextUtils.isEmpty(res)) {
                                JSONObject json1 = new JSONObject(res);
                                if (json1.optInt("status") == 0) {
                                    json1 = json1.optJSONObject("data");
                                    if (json1 != null) {
                                        musicVersion = json1.optLong("musicVersion");
                                        // The new version is saved before the lists are parsed, so
                                        // a JSON error later in this block still leaves the
                                        // updated version stored.
                                        loginPref.edit().putLong("musicVersion_" + lan, musicVersion).commit();

                                        //sleep music
                                        JSONArray jarr = json1.optJSONArray("allMusicSleep");
                                        // A missing or empty array keeps the old list and loads
                                        // the local sleep music instead of clearing it; a
                                        // non-empty one replaces the list and is cached in
                                        // preferences.
                                        int musicCount = jarr == null ? 0 : jarr.length();
                                        if (musicCount > 0) {
                                            GlobalInfo.sleepMusics.clear();
                                            loginPref.edit().putString("sleepMusic_" + lan, jarr.toString()).commit();
                                            JsonParser.parseSleepMusic(jarr);
                                        } else {
                                            SleepUtil.loadLocalSleepMusic();
                                        }
                                        Collections.sort(GlobalInfo.sleepMusics, musicComparator);

                                        //clock music
                                        jarr = json1.optJSONArray("allMusicClock");
                                        // Clock music follows the same rule: the server list and
                                        // cache are replaced only when the array is non-empty, and
                                        // the local list is loaded otherwise.
                                        musicCount = jarr == null ? 0 : jarr.length();
                                        if (musicCount > 0) {
                                            GlobalInfo.clockMusics.clear();
                                            loginPref.edit().putString("clockMusic_" + lan, jarr.toString()).commit();
                                            JsonParser.parseClockMusic(jarr);
                                        } else {
                                            SleepUtil.loadLocalClockMusic();
                                        }
                                        Collections.sort(GlobalInfo.clockMusics, musicComparator);

                                        //smart clock
                                        jarr = json1.optJSONArray("alarmClock");
                                        // Unlike the music lists, the clock list is always cleared
                                        // here, so an absent or empty "alarmClock" array leaves no
                                        // clocks.
                                        LogUtil.showMsg(TAG + " alarmClock:" + jarr);
                                        int clockCount = jarr == null ? 0 : jarr.length();
                                        GlobalInfo.clocks.clear();
                                        if (clockCount > 0) {
                                            for (int i = 0; i < clockCount; i++) {
                                                JSONObject obj = jarr.optJSONObject(i);
                                                SmartClock clock = JsonParser.parseClock(obj);
                                                GlobalInfo.clocks.add(clock);
                                            }
                                        }

                                        //config
                                        JSONObject config = json1.optJSONObject("sleepAiding");
                                        // When present, the server config is copied into the
                                        // global sleep config and then saved locally through
                                        // SleepHelperService.
                                        LogUtil.showMsg(TAG + " sleephelper config:" + config);
                                        if (config != null) {
                                            SleepHelperConfig sc = JsonParser.parseSleepHelperConfig(config);
                                            GlobalInfo.sleepConfig.copy(sc);
                                            SleepHelperService.saveConfig2Local(GlobalInfo.sleepConfig);
                                        }
                                    }
                                }
                            }

                            //get additional config
                            res = HttpUtil.sendPost(WebUrlConfig.URL_GET_SLEEP_CONFIG, null);
                            // Posted with null arguments. Its "remind" part updates the global
                            // sleep config, and "timing" is applied only when the user has a BLE
                            // device.
                            LogUtil.showMsg("sleepConfig get res:" + res);
                            if (!TextUtils.isEmpty(res)) {
                                JSONObject json1 = new JSONObject(res);
                                if (json1.optInt("status") == 0) {
                                    json1 = json1.optJSONObject("data");
                                    JSONObject jsonRemind = json1.optJSONObject("remind");
                                    if (jsonRemind != null) {
                                        GlobalInfo.sleepConfig.sleepRemind = JsonParser.parseSleepRemind(jsonRemind);
                                    }
                                    JSONObject jsonAutoStart = json1.optJSONObject("timing");
                                    if (GlobalInfo.userInfo.bleDevice != null && jsonAutoStart != null) {
                                        GlobalInfo.userInfo.bleDevice.autoStart = JsonParser.parseAutoStart(jsonAutoStart);
                                    }
                                }
                            }
                        }
                        // True is returned once the edit succeeds, even when the later requests'
                        // responses are empty or report a non-zero status.
                        return true;
                    }
                }
            } catch (MalformedURLException e) {
                e.printStackTrace();
            } catch (IOException e) {
                e.printStackTrace();
            } catch (JSONException e) {
                e.printStackTrace();
            }
            return false;
        }

        protected void onPostExecute(Boolean result) {
            super.onPostExecute(result);
            // loadingDialog is always set by this point, because onPreExe creates it when it is
            // null.
            loadingDialog.dismiss();

            if (result) {
                // photoChanged is not touched here; UploadPhotoTask already cleared it on a
                // successful upload.
                nameChanged = false;
                sexChanged = false;
                ageChanged = false;
                heightChanged = false;
                weightChanged = false;
                int msgRes = R.string.save_data_success;
                // A new account sees a welcome message in place of the save confirmation; in both
                // cases goWhere runs when the tip is dismissed.
                if ("createAccount".equals(from)) {
                    msgRes = R.string.welcome_pelrerex;
                }
                DialogUtil.showTips(mContext, msgRes, 1500, new DialogInterface.OnDismissListener() {

                    @Override
                    public void onDismiss(DialogInterface dialog) {
                        goWhere();
                    }
                });
            } else {
                // On failure the change flags stay set, so a later save retries the same fields.
                DialogUtil.showTips(mContext, R.string.save_data_fail);
            }
        }
    }

    class UploadPhotoTask extends BaseTask<Void, Void, Boolean> {
        File file;

        UploadPhotoTask(Context context, File file) {
            super(context);
            this.file = file;
        }

        @Override
        protected void onPreExe() {
            // A new loading dialog is always made here, and SaveUserInfoTask may reuse it if the
            // upload chains into it.
            loadingDialog = new LoadingDialog(UserInfoActivity.this.mContext);
            loadingDialog.setMessage(R.string.uploading_avatar);
            loadingDialog.show();
        }

        @Override
        protected Boolean doInBackground(Void... params) {
            try {
                // On status 0 the returned "filePath" becomes the user's picUrl; any other outcome
                // returns false.
                String res = HttpUtil.uploadFile(WebUrlConfig.URL_UPLOAD_IMAGE, file, null);
                LogUtil.showMsg(TAG + " upload photo res:" + res + ",filename:" + file.getName());
                if (res != null) {
                    JSONObject json = new JSONObject(res);
                    if (json.optInt("status") == 0) {
                        json = json.optJSONObject("data");
                        GlobalInfo.userInfo.picUrl = json.optString("filePath");
                        return true;
                    }
                }
            } catch (MalformedURLException e) {
                e.printStackTrace();
            } catch (IOException e) {
                e.printStackTrace();
            } catch (JSONException e) {
                e.printStackTrace();
            }
            return false;
        }

        @Override
        protected void onPostExecute(Boolean res) {
            super.onPostExecute(res);

            if (res) {
                photoChanged = false;
                // The activity result is marked OK as soon as the avatar upload succeeds, whether
                // or not the other fields save.
                setResult(RESULT_OK);
                // Other changed fields carry the save on into SaveUserInfoTask, which keeps the
                // same loading dialog.
                if (nameChanged || sexChanged || ageChanged || heightChanged || weightChanged) {
                    uploadUserInfo();
                } else {
                    // For a new account with no other edits, the complete profile is validated
                    // again before uploadUserInfo; with no changed fields, that call goes straight
                    // to goWhere.
                    if ("createAccount".equals(from)) {
                        if (checkUserInfo()) {
                            uploadUserInfo();
                        } else {
                            loadingDialog.dismiss();
                        }
                    } else {
                        // On an ordinary photo-only save the dialog closes and a success tip is
                        // shown; goWhere runs when the tip is dismissed.
                        loadingDialog.dismiss();
                        int msgRes = R.string.save_data_success;
                        DialogUtil.showTips(mContext, msgRes, 1500, new DialogInterface.OnDismissListener() {

                            @Override
                            public void onDismiss(DialogInterface dialog) {
                                goWhere();
                            }
                        });
                    }
                }
            } else {
                loadingDialog.dismiss();
                DialogUtil.showTips(mContext, R.string.save_data_fail);
            }
        }
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // The back key is always consumed. For a new account it does nothing; otherwise it goes
        // through the same save prompt as the title-bar back button.
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            if (!"createAccount".equals(from)) {
                saveUserInfo(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        goWhere();
                    }
                });
            }
            return true;
        } else {
            return super.onKeyDown(keyCode, event);
        }
    }

    /**
     * Chooses the next screen from the "from" extra, using the values now in GlobalInfo.userInfo,
     * which a successful save has already replaced.
     */
    private void goWhere() {
        if ("createAccount".equals(from)) {
            Intent intent = new Intent(mContext, SelectDeviceActivity.class);
            intent.putExtra("from", from);
            startActivity4I(intent);
            exit();
        } else if ("setMainAccount".equals(from)) {
            // After setting the main account, an incomplete stored profile blocks leaving until
            // the fields on screen pass checkUserInfo.
            if (TextUtils.isEmpty(GlobalInfo.userInfo.nickname) || GlobalInfo.userInfo.gender == 0 || TextUtils.isEmpty(GlobalInfo.userInfo.birthday) || GlobalInfo.userInfo.height == 0 || GlobalInfo.userInfo.weight == 0) {
                if (!checkUserInfo()) {
                    return;
                }
            }
            boolean needUpdate = false;
            // A firmware upgrade is offered only for an OnlyRODeviceServerImpi server with a known
            // current version below the new one; for example current 3 and new 5 opens
            // UpgradeActivity, while current 0 never does.
            if (server != null && server instanceof OnlyRODeviceServerImpi) {
                if (GlobalInfo.bleVerInfo.curVerCode > 0 && GlobalInfo.bleVerInfo.newVerCode > GlobalInfo.bleVerInfo.curVerCode) {
                    needUpdate = true;
                }
            }
            if (needUpdate) {
                Intent intent = new Intent(mContext, UpgradeActivity.class);
                intent.putExtra("from", from);
                intent.putExtra("type", (short)1);
                startActivity4I(intent);
                exit();
            } else {
                // Without an upgrade, DownHistoryActivity opens when the network is connected and
                // MainActivity otherwise, and this activity is then removed from the screen
                // manager.
                if (NetWorkUtil.isNetworkConnected(this)) {
                    startActivity(DownHistoryActivity.class);
                } else {
                    startActivity(MainActivity.class);
                }
                SleepApplication.getScreenManager().popActivity(this);
            }
        } else if ("login".equals(from)) {
            // After login, a profile with every field empty just closes this screen; any filled
            // field leads on to the upgrade check or MainActivity.
            if (TextUtils.isEmpty(GlobalInfo.userInfo.nickname) && GlobalInfo.userInfo.gender == 0 && TextUtils.isEmpty(GlobalInfo.userInfo.birthday) && GlobalInfo.userInfo.height == 0 && GlobalInfo.userInfo.weight == 0) {
                exit();
            } else {
                boolean needUpdate = false;
                if (server != null && server instanceof OnlyRODeviceServerImpi) {
                    if (GlobalInfo.bleVerInfo.curVerCode > 0 && GlobalInfo.bleVerInfo.newVerCode > GlobalInfo.bleVerInfo.curVerCode) {
                        needUpdate = true;
                    }
                }
                if (needUpdate) {
                    Intent intent = new Intent(mContext, UpgradeActivity.class);
                    // Passes "login2" rather than "login" as the origin to UpgradeActivity.
                    intent.putExtra("from", "login2");
                    intent.putExtra("type", (short)1);
                    startActivity4I(intent);
                    finish();
                    SleepApplication.getScreenManager().popActivity(this);
                } else {
                    startActivity(MainActivity.class);
                    finish();
                    SleepApplication.getScreenManager().popActivity(this);
                }
            }
        } else {
            exit();
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Results that are not RESULT_OK, such as a cancelled capture, pick or crop, are ignored
        // and change nothing.
        if (resultCode == RESULT_OK) {
            if (requestCode == REQCODE_CAMERA) { //camera
                if (SleepUtil.hasSdcard()) {
                    // The capture result carries no path, so the file is rebuilt from the same
                    // directory and name that camera() passed as EXTRA_OUTPUT.
                    tempFile = new File(Environment.getExternalStorageDirectory(), PHOTO_FILE_NAME);
                    crop(tempFile.getPath());
                } else {
                    Toast.makeText(this, R.string.no_sdcard, Toast.LENGTH_SHORT).show();
                }
            } else if (requestCode == REQCODE_GALLERY) {
                if (data != null) {
                    Uri uri = data.getData();
                    // Looks up the file path of the picked image through MediaStore's DATA column;
                    // with no cursor or no row, nothing is cropped.
                    Cursor cursor = getContentResolver().query(uri, new String[] { MediaStore.Images.ImageColumns.DATA }, null, null, null);
                    if (cursor != null) {
                        String path = cursor.moveToFirst() ? cursor.getString(0) : null;
                        cursor.close();
                        if (path != null) {
                            crop(path);
                        }
                    }
                }
            } else if (requestCode == REQCODE_CUT) {
                try {
                    // The crop activity returns a path relative to external storage in its
                    // "result" extra, so it is appended to that directory.
                    tmpPhotoPath = Environment.getExternalStorageDirectory() + data.getStringExtra("result");
                    Bitmap bitmap = BitmapFactory.decodeFile(tmpPhotoPath);
                    ivPhoto.setImageBitmap(ImageUtils.toRoundBitmap(bitmap));
                    // photoChanged is set only after the bitmap has been decoded and shown; any
                    // exception before that leaves the previous photo state as it was.
                    photoChanged = true;
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }
    }

    /**
     * Asks any image picker for a picture; onActivityResult then resolves its file path and sends
     * it to crop.
     */
    public void albums() {
        Intent i = new Intent(Intent.ACTION_PICK);
        i.setType("image/*");
        startActivity4Result(i, REQCODE_GALLERY);
    }

    public void camera() {
        // Without an SD card no capture is started, and only a toast is shown.
        if (SleepUtil.hasSdcard()) {
            Intent i = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
            i.putExtra(MediaStore.EXTRA_OUTPUT, Uri.fromFile(new File(Environment.getExternalStorageDirectory(), PHOTO_FILE_NAME)));
            startActivity4Result(i, REQCODE_CAMERA);
        } else {
            Toast.makeText(this, R.string.no_sdcard, Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Every picture, from the camera or the gallery, passes through ImageCropActivity before it
     * can become the avatar.
     */
    private void crop(String path) {
        Intent intent = new Intent(this, ImageCropActivity.class);
        intent.putExtra("path", path);
        startActivity4Result(intent, REQCODE_CUT);
    }
}
