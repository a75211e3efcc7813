/*
 * Edits the app's stored settings: onCreate reads preference keys from string resources, loads
 * each stored value into the public fields, and binds checkboxes, two text fields, two radio
 * groups and a seek bar whose listeners copy user changes straight back into those fields. The
 * fields are the only shared state, and the shown code writes nothing to storage until the Home/Up
 * item in onOptionsItemSelected saves every field and returns the MAC address and wave length to
 * the calling activity. onActivityResult accepts a picked device for request code 1 and replaces
 * the MAC field. The permission methods check or report Bluetooth and location grants through
 * toasts and logs.
 */
package hw.app.bleecg;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.ActivityCompat;

import app.bluetooth.ui.SettingsClickListener;

public class SettingsActivity extends AppCompatActivity {
    /**
     * Each field ending in Key holds a preference key read from string resources in onCreate. The
     * same key is used both to load and to save its paired value field, and every key stays null
     * until onCreate runs.
     */
    public String macAddressKey;
    public String macAddress;
    public String userNameKey;
    public String userName;
    public String userAgeKey;
    /**
     * Age taken from the age box; text that does not parse as an int is stored as 0.
     */
    public int userAge;
    public String userGenderKey;
    /**
     * Gender code set by the radio group: 1 male, 0 female, 9 none. On load, any value other than
     * 0 or 1 selects the none button.
     */
    public int userGender;
    public String filterBaselineKey;
    /**
     * The true initializers on these flags are replaced in onCreate by stored values, and some
     * keys fall back to a different default; for example, filterMuscle becomes false when nothing
     * is stored.
     */
    public boolean filterBaseline = true;
    public String filterMuscleKey;
    public boolean filterMuscle = true;
    public String filterAcKey;
    public boolean filterAc = true;
    public String waveLengthKey;
    /**
     * Wave length shown on screen, kept equal to the seek bar progress plus 3, so progress 0 means
     * 3 and progress 5 means 8. The stored default is 6.
     */
    public int waveLength;
    /**
     * Name of the SharedPreferences file, read from resources. Loading and saving both open it by
     * this name in private mode.
     */
    public String prefFileName;
    public String heartBeatBpmKey;
    public boolean heartBeatBpm = true;
    public String heartBeatMsKey;
    public boolean heartBeatMs = true;
    public String heartBeatSKey;
    public boolean heartBeatS = true;
    public String autoPhotoKey;
    public boolean autoPhoto = true;
    public String hardwareTipKey;
    public boolean hardwareTip = true;
    public String hrvSdnnKey;
    public boolean hrvSdnn = true;
    public String hrvRmssdKey;
    public boolean hrvRmssd = true;
    public String hrvPnn50Key;
    public boolean hrvPnn50 = true;
    public String hrvPoincareKey;
    public boolean hrvPoincare = true;
    public boolean explainBpm = false;
    public boolean explainMs = false;
    public boolean explainS = false;
    public String leadModelKey;
    /**
     * Lead mode index: 0 standard, 1 F, 2 a, 3 b. Any other stored value is shown as standard.
     */
    public int leadModel;
    /**
     * Kept as a field because the seek bar listener updates it after onCreate has returned.
     */
    public TextView waveLengthDisplay;
    public String usageTipsKey;
    public static final int defaultIndex = 0;
    public boolean usageTips = true;
    public String autoPhotoInterfereCheckKey;
    public boolean autoPhotoInterfereCheck = true;
    /** Whether each permission was requested from this screen before; a repeat is only logged. */
    public boolean bluetoothPermissionRequested = false;
    public boolean locationPermissionRequested = false;
    public boolean connectPermissionRequested = false;
    /**
     * A single instance, created at field initialization and handed this activity, is shared by
     * the scan button and the five text links registered in onCreate.
     */
    public final SettingsClickListener clickListener = new SettingsClickListener(SettingsActivity.this);

    /**
     * Builds the screen in a fixed order. Checkbox listeners are attached first, then the keys are
     * read, stored values are loaded and pushed into the widgets. Any checkbox callback fired by
     * that push therefore lands in a field that already holds the loaded value.
     */
    @Override
    public final void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.settings_activity);
        // The scan button and the text links below feed clickListener; none of them changes a
        // settings field here.
        final Button scanButton = (Button) findViewById(R.id.btn_scan);
        scanButton.setOnClickListener(clickListener);
        //查看条款
        TextView textClause = findViewById(R.id.tv_withdrawal_agreement);
        textClause.setOnClickListener(clickListener);
        TextView textAgreement = findViewById(R.id.tv_user_agreement);
        textAgreement.setOnClickListener(clickListener);
        TextView textWeb = findViewById(R.id.tv_official_website);
        textWeb.setOnClickListener(clickListener);
        TextView privacyPolicy = findViewById(R.id.tv_privacy_policy);
        privacyPolicy.setOnClickListener(clickListener);
        TextView textMannual = findViewById(R.id.tv_user_mannual);
        textMannual.setOnClickListener(clickListener);

        /**checkbox begin**/
        CheckBox checkBoxFilterBase = (CheckBox) findViewById(R.id.checkbox_filter_baseline);
        // Each checkbox listener only copies the new state into its field. The state reaches
        // storage only when Home/Up saves.
        checkBoxFilterBase.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                filterBaseline = isChecked;
            }
        });
        CheckBox checkBoxFilterMuscle = (CheckBox) findViewById(R.id.checkbox_filter_muscle);
        checkBoxFilterMuscle.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                filterMuscle = isChecked;
            }
        });
        CheckBox checkBoxFilterAc = (CheckBox) findViewById(R.id.checkbox_filter_ac);
        checkBoxFilterAc.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                filterAc = isChecked;
            }
        });
        //cb for heartr rate
        CheckBox checkBoxHeartRateByBpm = (CheckBox) findViewById(R.id.checkbox_heart_beat_bpm);
        checkBoxHeartRateByBpm.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                heartBeatBpm = isChecked;
            }
        });
        CheckBox checkBoxHeartRateByMs = (CheckBox) findViewById(R.id.checkbox_heart_beat_ms);
        checkBoxHeartRateByMs.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                heartBeatMs = isChecked;
            }
        });
        CheckBox checkBoxHeartRateByS = (CheckBox) findViewById(R.id.checkbox_heart_beat_s);
        checkBoxHeartRateByS.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                heartBeatS = isChecked;
            }
        });
        //cb for photo
        CheckBox checkBoxPhotoAuto = (CheckBox) findViewById(R.id.photo_auto);
        checkBoxPhotoAuto.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                autoPhoto = isChecked;
            }
        });
        CheckBox checkBoxHardwareTip = (CheckBox) findViewById(R.id.hardware_tip);
        checkBoxHardwareTip.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                hardwareTip = isChecked;
            }
        });
        CheckBox checkBoxHrvSdnn = (CheckBox) findViewById(R.id.hrv_sdnn);
        checkBoxHrvSdnn.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                hrvSdnn = isChecked;
            }
        });
        CheckBox checkBoxHrvRmssd = (CheckBox) findViewById(R.id.hrv_rmssd);
        checkBoxHrvRmssd.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                hrvRmssd = isChecked;
            }
        });
        CheckBox checkBoxHrvPnn50 = (CheckBox) findViewById(R.id.hrv_pnn50);
        checkBoxHrvPnn50.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                hrvPnn50 = isChecked;
            }
        });
        CheckBox checkBoxHrvPoincare = (CheckBox) findViewById(R.id.hrv_poincare);
        checkBoxHrvPoincare.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                hrvPoincare = isChecked;
            }
        });
        CheckBox usageTipsTem = (CheckBox) findViewById(R.id.checkbox_usage_tips);
        usageTipsTem.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                usageTips = isChecked;
            }
        });
        CheckBox autoPhotoInterfereCheckTem = (CheckBox) findViewById(R.id.photo_interfere_check);
        autoPhotoInterfereCheckTem.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                autoPhotoInterfereCheck = isChecked;
            }
        });
        // The prefs file name and every key come from string resources and must be read before the
        // lookups below. Renaming one of those strings changes which stored entry is read and
        // written.
        prefFileName = SettingsActivity.this.getResources().getString(R.string.share_file_name);
        waveLengthKey = SettingsActivity.this.getResources().getString(R.string.share_wave_length);
        macAddressKey = SettingsActivity.this.getResources().getString(R.string.share_mac_address);
        userNameKey = SettingsActivity.this.getResources().getString(R.string.share_user_name);
        filterBaselineKey = SettingsActivity.this.getResources().getString(R.string.share_filter_base);
        filterMuscleKey = SettingsActivity.this.getResources().getString(R.string.share_filter_muscle);
        filterAcKey = SettingsActivity.this.getResources().getString(R.string.share_filter_ac);
        heartBeatBpmKey = SettingsActivity.this.getResources().getString(R.string.share_heart_beat_bpm);
        heartBeatMsKey = SettingsActivity.this.getResources().getString(R.string.share_heart_beat_ms);
        heartBeatSKey = SettingsActivity.this.getResources().getString(R.string.share_heart_beat_s);
        autoPhotoKey = SettingsActivity.this.getResources().getString(R.string.share_auto_photo);
        hardwareTipKey = SettingsActivity.this.getResources().getString(R.string.share_hardware_tip);
        hrvSdnnKey = SettingsActivity.this.getResources().getString(R.string.share_hrv_sdnn);
        hrvRmssdKey = SettingsActivity.this.getResources().getString(R.string.share_hrv_rmssd);
        hrvPnn50Key = SettingsActivity.this.getResources().getString(R.string.share_hrv_pnn50);
        hrvPoincareKey = SettingsActivity.this.getResources().getString(R.string.share_hrv_poincare);
        autoPhotoInterfereCheckKey = SettingsActivity.this.getResources().getString(R.string.share_auto_photo_interfere_check);

        userAgeKey = SettingsActivity.this.getResources().getString(R.string.share_user_age);
        userGenderKey = SettingsActivity.this.getResources().getString(R.string.share_user_gender);
        leadModelKey = SettingsActivity.this.getResources().getString(R.string.share_lead_model);
        usageTipsKey = SettingsActivity.this.getResources().getString(R.string.share_usage_tips);

        // Defaults apply only when a key is absent: wave length 6, gender 9 (none), lead 0, age 0,
        // and a single space for the name.
        SharedPreferences sp = getSharedPreferences(prefFileName, MODE_PRIVATE);
        macAddress = sp.getString(macAddressKey, "00:00:00:00:00:00");
        userName = sp.getString(userNameKey, " ");
        waveLength = sp.getInt(waveLengthKey, 6);
        userGender = sp.getInt(userGenderKey, 9);
        leadModel = sp.getInt(leadModelKey, 0);
        userAge = sp.getInt(userAgeKey, 0);
        filterBaseline = sp.getBoolean(filterBaselineKey, true);
        // These stored defaults differ from the field initializers: filterMuscle, filterAc,
        // heartBeatMs, heartBeatS, autoPhoto and usageTips all fall back to false when nothing is
        // stored.
        filterMuscle = sp.getBoolean(filterMuscleKey, false);
        filterAc = sp.getBoolean(filterAcKey, false);
        heartBeatBpm = sp.getBoolean(heartBeatBpmKey, true);
        heartBeatMs = sp.getBoolean(heartBeatMsKey, false);
        heartBeatS = sp.getBoolean(heartBeatSKey, false);
        autoPhoto = sp.getBoolean(autoPhotoKey, false);
        hardwareTip = sp.getBoolean(hardwareTipKey, true);
        hrvSdnn = sp.getBoolean(hrvSdnnKey, true);
        hrvRmssd = sp.getBoolean(hrvRmssdKey, true);
        hrvPnn50 = sp.getBoolean(hrvPnn50Key, true);
        hrvPoincare = sp.getBoolean(hrvPoincareKey, true);
        autoPhotoInterfereCheck = sp.getBoolean(autoPhotoInterfereCheckKey, true);

        usageTips = sp.getBoolean(usageTipsKey, false);

        // The checkbox listeners are already attached, so setChecked fires them whenever a box
        // changes state. They write back the value just loaded, which leaves each field unchanged.
        checkBoxFilterBase.setChecked(filterBaseline);
        checkBoxFilterMuscle.setChecked(filterMuscle);
        checkBoxFilterAc.setChecked(filterAc);
        checkBoxHeartRateByBpm.setChecked(heartBeatBpm);
        checkBoxHeartRateByMs.setChecked(heartBeatMs);
        checkBoxHeartRateByS.setChecked(heartBeatS);
        checkBoxPhotoAuto.setChecked(autoPhoto);
        checkBoxHardwareTip.setChecked(hardwareTip);
        checkBoxHrvSdnn.setChecked(hrvSdnn);
        checkBoxHrvRmssd.setChecked(hrvRmssd);
        checkBoxHrvPnn50.setChecked(hrvPnn50);
        checkBoxHrvPoincare.setChecked(hrvPoincare);
        autoPhotoInterfereCheckTem.setChecked(autoPhotoInterfereCheck);
        usageTipsTem.setChecked(usageTips);
        /**checkbox end**/
        TextView textViewMacAddress = (TextView) findViewById(R.id.mac_address);
        // The MAC is display-only on this screen; it changes only through onActivityResult.
        textViewMacAddress.setText(macAddress);
        final EditText editUserName = (EditText) findViewById(R.id.edit_user_name);
        // The text is set before the watcher is attached, so this initial fill does not trigger
        // afterTextChanged.
        editUserName.setText(userName);
        editUserName.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {


            }

            @Override
            public void afterTextChanged(Editable s) {
                // Reads the whole box on every edit, so userName mirrors the box. Clearing the box
                // stores an empty string, not the single-space default.
                userName = editUserName.getText().toString();
            }
        });
        final EditText editUserAge = (EditText) findViewById(R.id.edit_user_age);
        // Concatenation turns the int into text, so a stored 0 shows as 0.
        editUserAge.setText("" + userAge);
        editUserAge.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void afterTextChanged(Editable s) {
                // Any parse failure yields 0. An empty box, a non-number, or a value beyond int
                // range such as 3000000000 throws and is caught. A leading minus sign still
                // parses, so -5 is kept.
                int ageVal = 0;
                try {
                    ageVal = Integer.parseInt(editUserAge.getText().toString());
                } catch (Exception e) {
                    ageVal = 0;
                }
                userAge = ageVal;
            }
        });
        RadioGroup userGenderRadGrp = (RadioGroup) findViewById(R.id.user_gender);
        userGenderRadGrp.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(RadioGroup group, int checkedId) {

                // A checked ID outside the three buttons leaves userGender unchanged; -1, which
                // the group reports when it is cleared, is one example.
                switch (checkedId) {
                    case R.id.user_gender_male:
                        userGender = 1;
                        break;
                    case R.id.user_gender_female:
                        userGender = 0;
                        break;
                    case R.id.user_gender_none:
                        userGender = 9;
                        break;
                }
            }
        });
        RadioButton userGenMale = (RadioButton) findViewById(R.id.user_gender_male);
        RadioButton userGenFemale = (RadioButton) findViewById(R.id.user_gender_female);
        RadioButton userGenNone = (RadioButton) findViewById(R.id.user_gender_none);
        // The group listener is already attached, so checking a button that was not already
        // checked fires it. For example, a stored 5 falls to default, which checks none, and the
        // listener then rewrites userGender as 9.
        switch (userGender) {
            case 0:
                userGenMale.setChecked(false);
                userGenFemale.setChecked(true);
                userGenNone.setChecked(false);
                break;
            case 1:
                userGenMale.setChecked(true);
                userGenFemale.setChecked(false);
                userGenNone.setChecked(false);
                break;
            default:
                userGenMale.setChecked(false);
                userGenFemale.setChecked(false);
                userGenNone.setChecked(true);
        }
        RadioGroup leadModelRadGrp = (RadioGroup) findViewById(R.id.lead_model);
        leadModelRadGrp.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(RadioGroup group, int checkedId) {

                // IDs not listed here leave leadModel unchanged.
                switch (checkedId) {
                    case R.id.lead_model_standard:
                        leadModel = 0;
                        break;
                    case R.id.lead_model_F:
                        leadModel = 1;
                        break;
                    case R.id.lead_model_a:
                        leadModel = 2;
                        break;
                    case R.id.lead_model_b:
                        leadModel = 3;
                        break;

                }
            }
        });
        RadioButton leadStandard = (RadioButton) findViewById(R.id.lead_model_standard);
        RadioButton leadF = (RadioButton) findViewById(R.id.lead_model_F);
        RadioButton leadA = (RadioButton) findViewById(R.id.lead_model_a);
        RadioButton leadB = (RadioButton) findViewById(R.id.lead_model_b);
        // Same restore pattern as gender. An out-of-range stored value such as 7 checks the
        // standard button, and if that check changes state, the listener normalizes leadModel to
        // 0.
        switch (leadModel) {
            case 0:
                leadStandard.setChecked(true);
                leadF.setChecked(false);
                leadA.setChecked(false);
                leadB.setChecked(false);
                break;
            case 1:
                leadStandard.setChecked(false);
                leadF.setChecked(true);
                leadA.setChecked(false);
                leadB.setChecked(false);
                break;
            case 2:
                leadStandard.setChecked(false);
                leadF.setChecked(false);
                leadA.setChecked(true);
                leadB.setChecked(false);
                break;
            case 3:
                leadStandard.setChecked(false);
                leadF.setChecked(false);
                leadA.setChecked(false);
                leadB.setChecked(true);
                break;
            default:
                leadStandard.setChecked(true);
                leadF.setChecked(false);
                leadA.setChecked(false);
                leadB.setChecked(false);
                break;
        }

        waveLengthDisplay = (TextView) findViewById(R.id.display_wave_length);
        // Shows the loaded value directly, because setProgress below runs before the listener is
        // attached and cannot update this text.
        waveLengthDisplay.setText("" + waveLength);
        SeekBar seekBarWaveLength = (SeekBar) findViewById(R.id.seekBar_display_wave_length);
        // the seek bar starts at a wave length of 3
        int val = waveLength - 3;
        // Example: the default 6 gives progress 3, and a later drag to progress 5 stores 8.
        seekBarWaveLength.setProgress(val);
        seekBarWaveLength.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {      // 在进度条改变时执行
                // fromUser is ignored, so programmatic progress changes also update both the text
                // and the field.
                waveLengthDisplay.setText("" + (progress + 3));
                waveLength = progress + 3;
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {           // 在触碰拖动条时执行

            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {            // 在停止拖动条时执行

            }
        });
        // The title comes from the action_settings string.
        ActionBar actionBar = getSupportActionBar();
        // With no action bar, neither the title nor the Up arrow is set.
        if (actionBar != null) {
            String titleName = SettingsActivity.this.getResources().getString(R.string.action_settings);
            actionBar.setTitle(titleName);
            // Passing the same flag as value and mask turns on only the Up arrow and leaves other
            // display options as they were. That arrow arrives as the android.R.id.home item
            // handled in onOptionsItemSelected.
            actionBar.setDisplayOptions(ActionBar.DISPLAY_HOME_AS_UP, ActionBar.DISPLAY_HOME_AS_UP);
        }

    }

    /**
     * Handles a device choice returned for request code 1. The returned name must equal the
     * xmf_name resource string, and only a MAC that differs from the current one replaces the
     * field and the on-screen text. Other request codes and cancelled results are ignored, and a
     * new MAC is stored only when Home/Up runs.
     */
    @Override
    public final void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (resultCode == Activity.RESULT_OK && requestCode == 1) {
            Bundle bundle = data.getExtras();
            String name = bundle.getString("name");
            // equals is called on the resource string, so a missing name counts as a mismatch and
            // shows the invalid notice.
            if (SettingsActivity.this.getResources().getString(R.string.xmf_name).equals(name)) {
                String macGet = bundle.getString("mac");
                // An equal MAC only triggers a notice, so picking the device that is already set
                // changes nothing.
                if (macAddress.equals(macGet)) {
                    Toast.makeText(SettingsActivity.this.getWindow().getContext(), SettingsActivity.this.getResources()
                            .getString(R.string.notice_same_xiaomifeng), Toast.LENGTH_LONG).show();
                } else {
                    macAddress = macGet;
                    TextView textViewMacAddress = (TextView) findViewById(R.id.mac_address);
                    textViewMacAddress.setText(macAddress);
                    Toast.makeText(SettingsActivity.this.getWindow().getContext(), SettingsActivity.this.getResources()
                            .getString(R.string.notice_new_xiaomifeng), Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(SettingsActivity.this.getWindow().getContext(), SettingsActivity.this.getResources()
                        .getString(R.string.notice_invalid_xiaomifeng), Toast.LENGTH_LONG).show();

            }
        }
    }

    @Override
    public final boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.menu_settings, menu);
        return true;
    }

    @Override
    public final boolean onOptionsItemSelected(MenuItem item) {
        // Handle action bar item clicks here; Home/Up saves the settings and returns them.
        int id = item.getItemId();
        if (id == android.R.id.home) {
            // Every field is written, including the MAC and wave length that are also sent in the
            // result, so the stored file and the caller see the same values.
            SharedPreferences sp = SettingsActivity.this.getSharedPreferences(prefFileName, MODE_PRIVATE);
            SharedPreferences.Editor editor = sp.edit();
            editor.putString(macAddressKey, macAddress);
            editor.putString(userNameKey, userName);
            editor.putInt(waveLengthKey, waveLength);
            editor.putBoolean(filterBaselineKey, filterBaseline);
            editor.putBoolean(filterMuscleKey, filterMuscle);
            editor.putBoolean(filterAcKey, filterAc);
            editor.putBoolean(heartBeatBpmKey, heartBeatBpm);
            editor.putBoolean(heartBeatMsKey, heartBeatMs);
            editor.putBoolean(heartBeatSKey, heartBeatS);
            editor.putBoolean(autoPhotoKey, autoPhoto);
            editor.putBoolean(hardwareTipKey, hardwareTip);
            editor.putBoolean(hrvSdnnKey, hrvSdnn);
            editor.putBoolean(hrvRmssdKey, hrvRmssd);
            editor.putBoolean(hrvPnn50Key, hrvPnn50);
            editor.putBoolean(hrvPoincareKey, hrvPoincare);
            editor.putBoolean(autoPhotoInterfereCheckKey, autoPhotoInterfereCheck);

            editor.putInt(userAgeKey, userAge);
            editor.putInt(userGenderKey, userGender);
            editor.putInt(leadModelKey, leadModel);
            editor.putBoolean(usageTipsKey, usageTips);
            // apply updates the in-memory preferences at once and writes to disk in the
            // background, so finishing right afterward does not wait on storage.
            editor.apply();

            Intent intent = new Intent();
            // The result extras reuse the preference keys as extra names, so a receiver reads them
            // by those same key strings.
            intent.putExtra(SettingsActivity.this.macAddressKey, SettingsActivity.this.macAddress);
            intent.putExtra(SettingsActivity.this.waveLengthKey, SettingsActivity.this.waveLength);
            // The result is set before finish, so it reaches the caller when this screen closes.
            SettingsActivity.this.setResult(Activity.RESULT_OK, intent);
            SettingsActivity.this.finish();
            return false;
        } else if (id == R.id.menu_help) {
            // Help opens HelpActivity and leaves this screen and its unsaved fields in place.
            Intent intent = new Intent();
            intent.setClass(SettingsActivity.this, HelpActivity.class);
            SettingsActivity.this.startActivity(intent);
            return true;
        }
        // Any other item goes to the default handling.
        return super.onOptionsItemSelected(item);
    }

    /**
     * Reports permission outcomes by request code: 2 for Bluetooth scan, 3 for location, 1 for
     * plain Bluetooth and 5 for Bluetooth connect. Each outcome is judged only by the first grant
     * result. An empty result array, as after an interrupted request, counts as not granted. Codes
     * 1 and 5 only show a toast, while 2 and 3 also log.
     */
    @Override
    public final void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        if (requestCode == 2) {
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                // The SDK check only chooses the message text: BLUETOOTH_SCAN on API 31 and above,
                // or the older pair below. The outcome itself comes from grantResults.
                if (Build.VERSION.SDK_INT >= 31) {
                    Toast.makeText(SettingsActivity.this.getWindow().getContext(), "BLUETOOTH_SCAN granted", Toast.LENGTH_SHORT).show();
                    this.logMessage("BLUETOOTH_SCAN granted");
                } else {
                    Toast.makeText(SettingsActivity.this.getWindow().getContext(), "BLUETOOTH BLUETOOTH_ADMIN granted", Toast.LENGTH_SHORT).show();
                    this.logMessage("BLUETOOTH BLUETOOTH_ADMIN granted");
                }
            } else {
                if (Build.VERSION.SDK_INT >= 31) {
                    Toast.makeText(SettingsActivity.this.getWindow().getContext(), "BLUETOOTH_SCAN not granted", Toast.LENGTH_SHORT).show();
                    this.logMessage("BLUETOOTH_SCAN not granted");
                } else {
                    Toast.makeText(SettingsActivity.this.getWindow().getContext(), "BLUETOOTH BLUETOOTH_ADMIN not granted", Toast.LENGTH_SHORT).show();
                    this.logMessage("BLUETOOTH BLUETOOTH_ADMIN not granted");
                }
            }
        }
        if (requestCode == 3) {
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                Toast.makeText(SettingsActivity.this.getWindow().getContext(), "Location for scan granted", Toast.LENGTH_SHORT).show();
                this.logMessage("Location for scan granted");
            } else {
                Toast.makeText(SettingsActivity.this.getWindow().getContext(), "Location for scan not granted", Toast.LENGTH_SHORT).show();
                this.logMessage("Location for scan not granted");
            }

        }

        // Request code 1 here is separate from request code 1 in onActivityResult, because
        // permission results and activity results arrive through different callbacks.
        if (requestCode == 1) {
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                Toast.makeText(SettingsActivity.this.getWindow().getContext(), "BLUETOOTH granted", Toast.LENGTH_SHORT).show();
            } else {
                Toast.makeText(SettingsActivity.this.getWindow().getContext(), "BLUETOOTH not granted", Toast.LENGTH_SHORT).show();
            }
        }

        if (requestCode == 5) {
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                Toast.makeText(SettingsActivity.this.getWindow().getContext(), "BLUETOOTH_CONNECT granted", Toast.LENGTH_SHORT).show();
            } else {
                Toast.makeText(SettingsActivity.this.getWindow().getContext(), "BLUETOOTH_CONNECT not granted", Toast.LENGTH_SHORT).show();
            }
        }

    }


    /**
     * Returns whether the connect-time Bluetooth permission is held: BLUETOOTH_CONNECT on API 31
     * and above, plain BLUETOOTH below. Unlike the other checks, it logs nothing.
     */
    public final boolean checkBluetoothConnectPermission() {
        boolean retStatus = false;
        if (Build.VERSION.SDK_INT >= 31) {
            int isBlutoothConnectGranted = ActivityCompat.checkSelfPermission(SettingsActivity.this, Manifest.permission.BLUETOOTH_CONNECT);
            retStatus = isBlutoothConnectGranted == PackageManager.PERMISSION_GRANTED;
        } else {
            int isBlutoothGranted = ActivityCompat.checkSelfPermission(SettingsActivity.this, Manifest.permission.BLUETOOTH);
            retStatus = isBlutoothGranted == PackageManager.PERMISSION_GRANTED;
        }
        return retStatus;
    }


    /**
     * Returns whether scanning is permitted. On API 31 and above, BLUETOOTH_SCAN alone decides;
     * below that, both BLUETOOTH and BLUETOOTH_ADMIN must be granted, so holding only one gives
     * false. Every outcome is logged.
     */
    public final boolean checkBluetoothScanPermission() {
        boolean retStatus = true;
        if (Build.VERSION.SDK_INT >= 31) {
            int isBlutoothScanGranted = ActivityCompat.checkSelfPermission(SettingsActivity.this, Manifest.permission.BLUETOOTH_SCAN);
            retStatus = isBlutoothScanGranted == PackageManager.PERMISSION_GRANTED;
            if (retStatus) {
                this.logMessage("BLUETOOTH_SCAN Permission Granted");
            } else {
                this.logMessage("BLUETOOTH_SCAN Permission not Granted");
            }
        } else if (ActivityCompat.checkSelfPermission(SettingsActivity.this, Manifest.permission.BLUETOOTH) ==
                PackageManager.PERMISSION_GRANTED && ActivityCompat.checkSelfPermission(SettingsActivity.this, Manifest.permission.BLUETOOTH_ADMIN) ==
                PackageManager.PERMISSION_GRANTED) {
            retStatus = true;
            this.logMessage("BLUETOOTH and BLUETOOTH_ADMIN for Scan Granted");
        } else {
            this.logMessage("BLUETOOTH and BLUETOOTH_ADMIN for Scan not Granted");
            retStatus = false;
        }
        return retStatus;
    }

    /**
     * Returns true only when both fine and coarse location are granted, so a user who allowed only
     * approximate location gets false. The result is logged either way, and the check does not
     * branch on SDK level.
     */
    public final boolean checkLocationPermission() {
        boolean retStatus = true;
        boolean isFineLocPermGranted = ActivityCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED;
        boolean isCoarseLocPermGranted = ActivityCompat.checkSelfPermission(this, Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED;
        if (isFineLocPermGranted && isCoarseLocPermGranted) {
            retStatus = true;
            this.logMessage("Location Permission granted");
        } else {
            this.logMessage("Location Permission not granted");
            retStatus = false;
        }
        return retStatus;
    }

    /**
     * Writes every message at error level under the tag hwlog, including grant notices, so
     * filtering logcat by that tag shows all of them.
     */
    public final void logMessage(final String message) {
        Log.e("hwlog", message);
    }
}
