/*
 * Builds the form for adding or editing a site to download offline, then saves the site and its
 * daily download times and schedules one alarm per time. onCreate first takes defaults from shared
 * preferences, then fills the form from the stored site (edit), from URL and title extras, or from
 * shared text. The time rows in the table layout are read and written by getTimes, setTimes and
 * addTime. TextValidator watchers check the URL, name and first time field, and
 * createNewDownloadTimer checks them again before writing through the DaoSession.
 */
package at.tbd.offlinebrowser;

import android.app.Dialog;
import android.app.DialogFragment;
import android.app.TimePickerDialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v7.app.AppCompatActivity;
import android.text.format.DateFormat;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.NumberPicker;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TimePicker;

import at.tbd.offlinebrowser.models.DaoSession;
import at.tbd.offlinebrowser.models.OffSiteApplication;
import at.tbd.offlinebrowser.models.Site;
import at.tbd.offlinebrowser.models.SiteDlTime;
import at.tbd.offlinebrowser.models.SiteDlTimeDao;

import java.util.Calendar;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Set;
import java.util.regex.Pattern;

public class NewWebsiteActivity extends AppCompatActivity {

    /**
     * Attached to the URL and name fields in setValidation; createNewDownloadTimer rereads them
     * before saving.
     */
    private TextValidator urlValidator;
    private TextValidator nameValidator;
    /**
     * Holds only the layout's own time field; rows added by addTime are not in this list.
     */
    private final LinkedList<TextValidator> timeValidators = new LinkedList<>();

    /**
     * -1 means a new site; otherwise the id of the site being edited, which makes the save
     * overwrite that row.
     */
    private long mUpdateId = -1L;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_new_website);

        SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(this);

        String url = "";
        String name = "";

        int depth = 1;
        // The depth preference is stored as a string; a value that does not parse leaves the
        // default of 1.
        try {
            depth = Integer.parseInt(sp.getString(getString(R.string.pref_depth_key), "1"));
        } catch (NumberFormatException ignored) {
        }
        // Preferred download time in milliseconds, used only when no stored times were loaded (see
        // the empty check below).
        long milis = sp.getLong(getString(R.string.pref_key_time), System.currentTimeMillis());
        boolean wifiOnly = sp.getBoolean(getString(R.string.pref_key_wifi_only), false);
        boolean downloadPictures = sp.getBoolean(getString(R.string.pref_key_download_pictures), false);

        List<String> timeStrings = new LinkedList<>();

        Bundle extras = getIntent().getExtras();
        if (extras.containsKey(getString(R.string.UPDATE_EXTRA_ID))) {
            DaoSession daoSession = ((OffSiteApplication) getApplicationContext()).GetDaoSession();

            String id = extras.getString(getString(R.string.UPDATE_EXTRA_ID));
            mUpdateId = Long.valueOf(id);


            Site s = daoSession.getSiteDao().load(mUpdateId);
            url = s.getUrl();
            wifiOnly = s.getWifi_only();
            downloadPictures = s.getDownload_pictures();
            name = s.getName();
            depth = s.getDepth();

            List<SiteDlTime> timesList = daoSession.getSiteDlTimeDao().queryBuilder().where(SiteDlTimeDao.Properties.FkSiteId.eq(s.getId())).list();

            // Adds one row fewer than the stored times, so that together with the existing time
            // field there is one field per time; e.g. 3 stored times add 2 rows.
            for (int i = 0; i < timesList.size() - 1; i++) {
                addTime(null);
            }

            // Times are formatted with the same time_layout string the picker writes, so they pass
            // the time regex and split on ':' when saved.
            for (SiteDlTime siteDlTime : timesList) {
                timeStrings.add(getString(R.string.time_layout, siteDlTime.getHour(), siteDlTime.getMinutes()));
            }
        } else if (extras.containsKey(getString(R.string.URL_EXTRA))) {
            url = extras.getString(getString(R.string.URL_EXTRA));
            name = extras.getString(getString(R.string.TITLE_EXTRA));
        } else if (extras.containsKey(Intent.EXTRA_TEXT)) {
            url = extras.getString(Intent.EXTRA_TEXT);
        }

        EditText urlText = (EditText) findViewById(R.id.new_website_url);
        urlText.setText(url);

        EditText nameText = (EditText) findViewById(R.id.new_website_name);
        nameText.setText(name);

        EditText timeText = (EditText) findViewById(R.id.new_website_time);
        // Not focusable, so the keyboard cannot type into it; only a picked time changes its text.
        timeText.setFocusable(false);
        timeText.setClickable(false);
        // With no stored times, the one field shows the hour and minute of the preferred time.
        if (timeStrings.size() == 0) {
            Calendar calendar = Calendar.getInstance();
            calendar.setTimeInMillis(milis);
            timeStrings.add(getString(R.string.time_layout, calendar.get(Calendar.HOUR_OF_DAY), calendar.get(Calendar.MINUTE)));
        }
        setTimes(timeStrings);

        CheckBox wifiOnlyBox = (CheckBox) findViewById(R.id.new_website_wifi_only);
        wifiOnlyBox.setChecked(wifiOnly);

        CheckBox downloadPicturesBox = (CheckBox) findViewById(R.id.new_website_download_pictures);
        downloadPicturesBox.setChecked(downloadPictures);

        NumberPicker depthPicker = (NumberPicker) findViewById(R.id.depthPicker);
        depthPicker.setMinValue(1);
        depthPicker.setMaxValue(9);
        depthPicker.setWrapSelectorWheel(true);
        depthPicker.setValue(depth);
        // Mirrors the picker, and the listener keeps it current, so createNewDownloadTimer reads
        // the depth from this field.
        depthValue = depth;
        depthPicker.setOnValueChangedListener(new NumberPicker.OnValueChangeListener() {
            @Override
            public void onValueChange(NumberPicker picker, int oldVal, int newVal) {
                depthValue = newVal;
            }
        });


        setValidation();
    }

    /**
     * Each validator returns an empty string for valid text or an error message; as a TextWatcher
     * it shows the message while the user edits.
     */
    private void setValidation() {
        urlValidator = new TextValidator(((EditText) findViewById(R.id.new_website_url))) {
            @Override
            public String validate(String text) {
                return !UrlUtils.isValidUrl(text) ? getString(R.string.new_website_url_invalid) : "";
            }
        };

        ((EditText) findViewById(R.id.new_website_url)).addTextChangedListener(urlValidator);

        nameValidator = new TextValidator(((EditText) findViewById(R.id.new_website_name))) {
            @Override
            public String validate(String text) {
                // Pattern.matches needs the whole text to match and '.' excludes line breaks, so
                // an empty name or one with a newline is rejected.
                String nameRegex = "^.+$";
                return !Pattern.matches(nameRegex, text) ? getString(R.string.new_website_name_invalid) : "";
            }
        };

        ((EditText) findViewById(R.id.new_website_name)).addTextChangedListener(nameValidator);

        TextValidator timeValidator = new TextValidator(((EditText) findViewById(R.id.new_website_time))) {
            @Override
            public String validate(String text) {
                // Hour 0-23 with an optional leading zero, minutes always two digits: "7:05" and
                // "07:05" pass, "24:00" and "7:5" fail.
                String timeRegex = "^([0-9]|0[0-9]|1[0-9]|2[0-3]):[0-5][0-9]$";
                return !Pattern.matches(timeRegex, text) ? getString(R.string.new_website_time_invalid) : "";
            }
        };
        timeValidators.add(timeValidator);

        ((EditText) findViewById(R.id.new_website_time)).addTextChangedListener(timeValidator);
    }

    public static class TimePickerFragment extends DialogFragment
            implements TimePickerDialog.OnTimeSetListener {

        /**
         * Must be set through setEditText before the user picks a time, since onTimeSet writes
         * into it.
         */
        private EditText mEditText;

        public void setEditText(EditText v) {
            mEditText = v;
        }

        @Override
        public Dialog onCreateDialog(Bundle savedInstanceState) {

            // The dialog opens at the current clock time, not at the time already in the field.
            final Calendar c = Calendar.getInstance();
            int hour = c.get(Calendar.HOUR_OF_DAY);
            int minute = c.get(Calendar.MINUTE);

            return new TimePickerDialog(getActivity(), this, hour, minute,
                    DateFormat.is24HourFormat(getActivity()));
        }

        @Override
        public void onTimeSet(TimePicker view, int hourOfDay, int minute) {

            mEditText.setText(getString(R.string.time_layout, hourOfDay, minute));
        }
    }

    public void showTimePickerDialog(View v) {
        TimePickerFragment newFragment = new TimePickerFragment();
        newFragment.setEditText((EditText) v);
        newFragment.show(getFragmentManager(), "timePicker");
    }


    /**
     * Runs every check without stopping at the first failure, so every invalid field shows its
     * error at once. Nothing is saved unless all pass.
     */
    public void createNewDownloadTimer(View view) {
        boolean isValid = true;

        if (!urlValidator.isValid()) {
            urlValidator.getTextView().setError(getString(R.string.new_website_url_invalid));
            isValid = false;
        }

        for (TextValidator validator : timeValidators) {
            if (!validator.isValid()) {
                validator.getTextView().setError(getString(R.string.new_website_time_invalid));
                isValid = false;
            }
        }

        if (!nameValidator.isValid()) {
            nameValidator.getTextView().setError(getString(R.string.new_website_name_invalid));
            isValid = false;
        }

        if (isValid) {
            String url = ((EditText) findViewById(R.id.new_website_url)).getText().toString();
            url = UrlUtils.prependHttp(url);
            String name = ((EditText) findViewById(R.id.new_website_name)).getText().toString();

            int depth = depthValue;

            boolean wifiOnly = ((CheckBox) findViewById(R.id.new_website_wifi_only)).isChecked();
            boolean downloadPictures = ((CheckBox) findViewById(R.id.new_website_download_pictures)).isChecked();

            DaoSession mDaoSession = ((OffSiteApplication) getApplicationContext()).GetDaoSession();

            Site site = new Site();
            // Is update?
            if (mUpdateId != -1) {
                // Reusing the id makes insertOrReplace overwrite the existing site instead of
                // adding a new one.
                site.setId(mUpdateId);

                // Alarms are cancelled by time id, so this must run before the old time rows are
                // deleted and their ids are lost.
                for (SiteDlTime oldTime : mDaoSession.getSiteDlTimeDao().queryBuilder().where(SiteDlTimeDao.Properties.FkSiteId.eq(mUpdateId)).list())
                    DownloadAlarm.cancelAlarm(this, oldTime.getId());
                mDaoSession.getSiteDlTimeDao().queryBuilder().where(SiteDlTimeDao.Properties.FkSiteId.eq(mUpdateId)).buildDelete().executeDeleteWithoutDetachingEntities();
            }
            site.setDepth(depth);
            site.setDownload_pictures(downloadPictures);
            site.setWifi_only(wifiOnly);
            site.setName(name);
            site.setUrl(url);
            // Zero marks the site as never downloaded, both for a new site and after an edit.
            site.setLast_download(0L);

            mDaoSession.insertOrReplace(site);

            // Times are deduplicated by getTimes, so two rows with the same text produce only one
            // stored time and one alarm.
            for (String time : getTimes()) {
                String[] parts = time.split(":");
                int hour = Integer.parseInt(parts[0]);
                int min = Integer.parseInt(parts[1]);

                SiteDlTime dlTime = new SiteDlTime();
                dlTime.setHour(hour);
                dlTime.setMinutes(min);
                dlTime.setSite(site);

                // The insert gives dlTime the id that setAlarm uses below to tell this site's
                // alarms apart.
                mDaoSession.insertOrReplace(dlTime);

                DownloadAlarm.setAlarm(NewWebsiteActivity.this, dlTime.getId(), hour, min, 0, true);
            }

            Intent intent = new Intent(getApplicationContext(), MainActivity.class);
            startActivity(intent);
        }
    }

    /**
     * Collects the text of every EditText found in the table's rows. The HashSet drops duplicate
     * strings and leaves their order unspecified.
     */
    private String[] getTimes() {
        Set<String> hashset = new HashSet<>();

        TableLayout table = ((TableLayout) findViewById(R.id.new_website_table_layout));
        int rowCount = table.getChildCount();
        for (int i = 0; i < rowCount; i++) {
            View rowView = table.getChildAt(i);
            if (rowView instanceof TableRow) {
                int colCount = ((TableRow) rowView).getChildCount();
                for (int j = 0; j < colCount; j++) {
                    View colView = ((TableRow) rowView).getChildAt(j);
                    if (colView instanceof EditText) {
                        String time = ((EditText) colView).getText().toString();
                        hashset.add(time);
                    }
                }
            }
        }

        return hashset.toArray(new String[hashset.size()]);
    }

    /**
     * Writes timesList.get(i) into the EditText of table child i, so the list needs an entry for
     * each row index holding a time field.
     */
    private void setTimes(List<String> timesList) {
        TableLayout table = ((TableLayout) findViewById(R.id.new_website_table_layout));
        int rowCount = table.getChildCount();
        for (int i = 0; i < rowCount; i++) {
            View rowView = table.getChildAt(i);
            if (rowView instanceof TableRow) {
                int colCount = ((TableRow) rowView).getChildCount();
                for (int j = 0; j < colCount; j++) {
                    View colView = ((TableRow) rowView).getChildAt(j);
                    if (colView instanceof EditText) {
                        ((EditText) colView).setText(timesList.get(i));
                    }
                }
            }
        }
    }

    /**
     * Starts MainActivity without saving anything from the form.
     */
    public void returnToMain(View view) {
        Intent intent = new Intent(getApplicationContext(), MainActivity.class);
        startActivity(intent);
    }

    // Adds a table row with a time field and a button that removes the row again
    public void addTime(View view) {
        // The new field shows the preferred time by default and is not added to timeValidators.
        EditText timeText = new EditText(this);
        timeText.setLayoutParams(new TableRow.LayoutParams(
                TableRow.LayoutParams.MATCH_PARENT, TableRow.LayoutParams.WRAP_CONTENT, 0.85f));
        timeText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showTimePickerDialog(v);
            }
        });
        timeText.setFocusable(false);
        timeText.setClickable(false);
        SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(this);
        Calendar calendar = Calendar.getInstance();
        calendar.setTimeInMillis(sp.getLong(getString(R.string.pref_key_time), System.currentTimeMillis()));
        timeText.setText(getString(R.string.time_layout, calendar.get(Calendar.HOUR_OF_DAY), calendar.get(Calendar.MINUTE)));

        ImageButton button = new ImageButton(this);
        button.setLayoutParams(new TableRow.LayoutParams(
                TableRow.LayoutParams.MATCH_PARENT, TableRow.LayoutParams.WRAP_CONTENT));
        button.setImageResource(R.mipmap.ic_remove);
        button.setBackground(null);
        button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The button's parent is its own row and the row's parent is the table, so each
                // button removes only the row it sits in.
                ViewGroup row = (ViewGroup) v.getParent();
                ViewGroup table = (ViewGroup) row.getParent();
                table.removeView(row);
            }
        });

        TableLayout table = ((TableLayout) findViewById(R.id.new_website_table_layout));
        TableRow row = new TableRow(this);
        row.addView(timeText);
        row.addView(button);
        row.setLayoutParams(new TableLayout.LayoutParams(
                TableLayout.LayoutParams.MATCH_PARENT, TableLayout.LayoutParams.WRAP_CONTENT));
        table.addView(row);
    }

    /**
     * Set in onCreate and by the depth picker's listener; read when the site is saved.
     */
    private int depthValue;
}
