/*
 * Shows the logged-in user's account details and lets them be edited and sent to the server.
 * onCreate copies the cached user from UserService into the form and enables every field; the
 * single menu item's title then acts as the screen's mode: it starts as "Close", any field gaining
 * focus or any picked value switches it to "Save", and selecting it either leaves for MainActivity
 * or runs saveChanges. A valid save queues a phone request, a profile-photo upload and an edit
 * request, then refreshUser reloads the server copy and posts it through NotificationStore. The
 * photo flow runs showPictureDialog, checkPermissions, the camera or gallery, onActivityResult and
 * finally EditPhotoDialogFragment, with request codes 1 and 2 shared by permissions and activity
 * results, and code 3 used for the city picker. editMenuItem exists only after
 * onCreateOptionsMenu, so showGenderDialog and city results need the menu to have been created
 * first.
 */
package com.alrafen.alrafen.layout.account_info;

import android.Manifest;
import android.app.Activity;
import android.app.FragmentManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Typeface;
import android.location.Criteria;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.support.v4.app.ActivityCompat;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;
import com.google.gson.Gson;
import com.alrafen.alrafen.R;
import com.alrafen.alrafen.layout.AlrafenApplication;
import com.alrafen.alrafen.layout.main.MainActivity;
import com.alrafen.alrafen.layout.main.MyMenuActivity;
import com.alrafen.alrafen.layout.profile.ProfilCityActivity;
import com.alrafen.alrafen.layout.upload_photo.EditPhotoDialogFragment;
import com.alrafen.alrafen.model.City;
import com.alrafen.alrafen.model.User;
import com.alrafen.alrafen.model.UserIDResponse;
import com.alrafen.alrafen.model.UserPhone;
import com.alrafen.alrafen.model.UserResponse;
import com.alrafen.alrafen.model.UserService;
import com.alrafen.alrafen.model.post.UserRegister;
import com.alrafen.alrafen.view.BaseActivity;
import com.alrafen.alrafen.view.PhoneNumberEdit;
import com.wdullaer.materialdatetimepicker.date.DatePickerDialog;

import java.io.IOException;
import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;
import java.util.regex.Pattern;

import retrofit2.Response;

import android.support.v7.app.AlertDialog;
import unnamed.AuthenticatedApiClient;
import android.support.v4.content.ContextCompat;
import unnamed.ImageUtils;
import unnamed.InputValidator;
import unnamed.NotificationStore;
import unnamed.RetrofitCallback;

public class AccountInfoActivity extends BaseActivity implements LocationListener, DatePickerDialog.OnDateSetListener {

    /**
     * Static, so the avatar view can be reached without an instance of this activity; each
     * onCreate reassigns it to the newest activity's view.
     */
    public static ImageView profileImage;
    LocationManager locationManager;
    /**
     * Camera output target for request 2. It is written to the instance state under "photoUri" and
     * read back in onCreate, so the camera result can still find the file if the activity is
     * recreated meanwhile.
     */
    public Uri photoUri;
    User user;
    /**
     * City chosen through ProfilCityActivity; null until a result for request 3 arrives. When set,
     * saveChanges sends its id instead of the user's stored city.
     */
    City city;
    EditText firstNameEdit;
    EditText lastNameEdit;
    EditText emailEdit;
    EditText passwordEdit;
    PhoneNumberEdit phoneEdit;
    LinearLayout birthdayLayout;
    LinearLayout locationLayout;
    LinearLayout genderLayout;
    RelativeLayout firstNameLayout;
    RelativeLayout lastNameLayout;
    RelativeLayout passwordLayout;
    RelativeLayout emailLayout;
    RelativeLayout phoneLayout;
    ImageView clearFirstNameButton;
    ImageView clearLastNameButton;
    ImageView clearEmailButton;
    ImageView clearPasswordButton;
    ImageView clearPhoneButton;
    ImageView locationIndicator;
    ImageView genderIndicator;
    TextView locationText;
    TextView genderText;
    TextView dobText;
    TextView firstNameLabel;
    TextView lastNameLabel;
    TextView fullNameText;
    TextView emailLabel;
    TextView passwordLabel;
    TextView phoneLabel;
    /**
     * Null until onCreateOptionsMenu runs. Its title, "Close" or "Save", is the state that
     * onOptionsItemSelected branches on.
     */
    MenuItem editMenuItem;
    /**
     * Fixed at creation time; saveChanges rejects any birthday after this moment.
     */
    Calendar birthdayCalendar = Calendar.getInstance();
    Boolean saveInProgress = false;
    Tracker tracker;
    View birthdayContainer;

    /**
     * Posts twice: first the cached user at once, so listeners repaint without waiting, then the
     * fetched user once it has been saved through UserService. A failed response leaves the cache
     * and the listeners as they were.
     */
    public static void refreshUser() {
        NotificationStore.getInstance().post(UserService.get());

        AuthenticatedApiClient.getApi().getUser(UserService.get().getId()).enqueue(new RetrofitCallback<UserResponse>() {
            @Override
            public void handleResponse(Response<UserResponse> response) {
                super.handleResponse(response);
                if (response.isSuccessful()) {
                    UserService.saveLoggedInUser(response.body().getUser());
                    NotificationStore.getInstance().post(UserService.get());
                }
            }
        });
    }


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_account_info);

        setupToolbar(R.drawable.ic_arrow_back_black);

        // The screen view is sent on every onCreate, so a recreated activity reports it again.
        AlrafenApplication application = (AlrafenApplication) AlrafenApplication.getAppContext();
        tracker = application.getGoogleTracker();
        tracker.setScreenName("Account Info");
        tracker.send(new HitBuilders.ScreenViewBuilder().build());

        // The cached user must be non-null and hold at least one profile, because the avatar load
        // below reads getProfiles().get(0).
        user = UserService.get();
        if (savedInstanceState != null) {
            photoUri = savedInstanceState.getParcelable("photoUri");
        }
        // Updates are registered here and removed in onDestroy, so the two calls stay paired over
        // the activity's life.
        locationManager = (LocationManager)getSystemService(Context.LOCATION_SERVICE);
        requestLocationUpdates();

        profileImage = (ImageView) findViewById(R.id.profile_image);
        firstNameEdit = (EditText) findViewById(R.id.profile_edit_first_name);
        lastNameEdit = (EditText) findViewById(R.id.profile_last_name);
        emailEdit = (EditText) findViewById(R.id.profile_email);
        passwordEdit =  (EditText) findViewById(R.id.profile_password);
        phoneEdit = (PhoneNumberEdit) findViewById(R.id.profile_phone_num);
        locationText = (TextView) findViewById(R.id.profile_location);
        dobText = (TextView) findViewById(R.id.profile_dob);
        genderText = (TextView) findViewById(R.id.profile_gender);
        locationIndicator = (ImageView) findViewById(R.id.location_indicator);
        genderIndicator = (ImageView) findViewById(R.id.gender_indicator);
        firstNameLabel = (TextView) findViewById(R.id.tvFirstName);
        lastNameLabel = (TextView) findViewById(R.id.tvLastName);
        fullNameText = (TextView) findViewById(R.id.first_lastname_tv);
        emailLabel = (TextView) findViewById(R.id.tvEmail);
        passwordLabel = (TextView) findViewById(R.id.tvPassword);
        phoneLabel = (TextView) findViewById(R.id.tvPhone_number);

        clearFirstNameButton = (ImageView) findViewById(R.id.ivCancelFirstName);
        clearLastNameButton = (ImageView) findViewById(R.id.ivCancelLastName);
        clearEmailButton = (ImageView) findViewById(R.id.ivCancelEmail);
        clearPasswordButton = (ImageView) findViewById(R.id.ivCancelPassword);
        clearPhoneButton = (ImageView) findViewById(R.id.ivCancelPhone);

        // These clear buttons are shown and hidden by the focus listeners installed in
        // onCreateOptionsMenu, so only the focused field's button is visible.
        clearFirstNameButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                firstNameEdit.setText("");
            }
        });

        clearLastNameButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                lastNameEdit.setText("");
            }
        });

        clearEmailButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                emailEdit.setText("");
            }
        });

        clearPasswordButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                passwordEdit.setText("");
            }
        });

        clearPhoneButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                phoneEdit.setText("");
            }
        });

        // A tap anywhere on a field's row moves focus to its EditText and puts the cursor after
        // the last character.
        firstNameLayout = (RelativeLayout) findViewById(R.id.firstname_field);
        firstNameLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                firstNameEdit.requestFocus();
                firstNameEdit.setSelection(firstNameEdit.getText().length());
            }
        });

        lastNameLayout = (RelativeLayout) findViewById(R.id.lastname_field);
        lastNameLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                lastNameEdit.requestFocus();
                lastNameEdit.setSelection(lastNameEdit.getText().length());
            }
        });

        emailLayout = (RelativeLayout) findViewById(R.id.email_field);
        emailLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                emailEdit.requestFocus();
                emailEdit.setSelection(emailEdit.getText().length());
            }
        });

        passwordLayout = (RelativeLayout) findViewById(R.id.password_field);
        passwordLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                passwordEdit.requestFocus();
                passwordEdit.setSelection(passwordEdit.getText().length());
            }
        });

        phoneLayout = (RelativeLayout) findViewById(R.id.profile_phone_field);
        phoneLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                phoneEdit.requestFocus();
                phoneEdit.setSelection(phoneEdit.getText().length());
            }
        });

        // Opens the city picker under request code 3; onActivityResult parses the returned city
        // and fills the location text.
        locationLayout = (LinearLayout) findViewById(R.id.location_field);
        locationLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                locationText.requestFocus();
                Intent intent = new Intent(AccountInfoActivity.this, ProfilCityActivity.class);
                startActivityForResult(intent, 3);
            }
        });

        genderLayout = (LinearLayout) findViewById(R.id.gender_field);
        genderLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                genderText.requestFocus();
            }
        });

        // Focusing the date text first makes its focus listener switch the menu title to "Save"
        // before the picker opens.
        birthdayLayout = (LinearLayout) findViewById(R.id.account_info_birthday_container);
        birthdayLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dobText.requestFocus();
                showDatePicker();
            }
        });

        // Runs the password rules on every edit, the placeholder text set below included.
        passwordEdit.addTextChangedListener(new PasswordWatcher());

        // A view holds only one focus listener, so this one is replaced by the listener set in
        // onCreateOptionsMenu once the menu exists.
        emailEdit.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                if (!hasFocus) {
                    if (!InputValidator.isValidEmail(emailEdit.getText().toString())) {
                    }
                }
            }
        });

        // Opens the gender dialog on focus unless an error is showing. It is also replaced in
        // onCreateOptionsMenu, after which only a click opens the dialog.
        genderText.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                if (hasFocus) {
                    if (genderText.getError() == null) {
                        hideKeyboard();
                        showGenderDialog();
                    }
                }
            }
        });

        // Clearing the error first means a field rejected by saveChanges can still be corrected by
        // tapping it.
        genderText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                genderText.setError(null);
                showGenderDialog();
            }
        });


        profileImage.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showPictureDialog();
            }
        });

        // The first profile supplies both the stored image and the gender passed along with it for
        // the placeholder.
        ImageUtils.loadAvatarOrGreyPlaceholder(this, profileImage,
                user.getProfiles().get(0).getProfileInfo().getProfileImage(),
                user.getProfiles().get(0).getProfileInfo().getGender());

        // The view mode set here is mostly undone by enableEditing at the end of onCreate; that
        // later call also makes the birthday container visible again even when it is hidden below
        // for an empty birthday.
        setViewMode();

        fullNameText.setText(String.format("%s %s", user.getFirstName(), user.getLastName()));
        firstNameEdit.setText(user.getFirstName());
        lastNameEdit.setText(user.getLastName());
        emailEdit.setText(user.getEmail());
        // Seven characters fill the password field, which has no stored value to show. If it is
        // left untouched, saveChanges validates this text but sends no password.
        passwordEdit.setText("aaaaaaa");
        phoneEdit.setText(user.getPhoneNum());

        // The stored city is only a hint; the text stays empty until a city is picked, and
        // saveChanges falls back to the stored city's id.
        if (user.getCity() != null) {
            if (!TextUtils.isEmpty(user.getCity().toString())) {
                locationText.setHint(user.getCity().toString());
            }
        }

        // The stored birthday must be in MM/dd/yyyy form for showDatePicker and saveChanges to
        // parse it; other text makes both skip their date handling.
        String birthday = user.getBirthdayFormatted();
        birthdayContainer = findViewById(R.id.account_info_birthday_container);
        if (TextUtils.isEmpty(birthday)) {
            birthdayContainer.setVisibility(View.GONE);
        } else {
            dobText.setText(birthday);
        }

        // With no stored gender the text stays empty, and saveChanges will then refuse to save
        // until one is chosen.
        if (user.getGender() != null) {
            genderText.setText(user.getGender());
        }

        enableEditing();
    }

    @Override
    public String getActivityTitle() {
        // Also serves as the analytics category passed to trackEvent in showPictureDialog.
        return "android/Account Info";
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Paired with the read in onCreate; without it a recreated activity would lose the camera
        // output path.
        outState.putParcelable("photoUri", photoUri);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Stops every update registered by requestLocationUpdates, whichever provider it used.
        locationManager.removeUpdates(this);
    }

    public void startClose(){
        finish();
    }

    /**
     * Receives a User from the notification stream and reloads the preview from photoUri.
     */
    public void onEvent(User user) {
        loadUserImage(user);
    }

    /**
     * Returns at once when no photo has been taken in this activity. The getBitmap call opens the
     * image through the content resolver; an IOException from it is only printed.
     */
    public void loadUserImage(User user) {
        if (photoUri == null) {
            return;
        }

        ImageUtils.loadResizedImage(this, profileImage, photoUri.toString());
        try {
            MediaStore.Images.Media.getBitmap(this.getContentResolver(), photoUri);
        } catch (IOException e) {
            System.out.println("Error " + e.getMessage());
        }
    }

    /**
     * Disables the inputs and the avatar, and swaps the two name rows for the single combined name
     * line.
     */
    public void setViewMode() {
        firstNameEdit.setEnabled(false);
        lastNameEdit.setEnabled(false);
        emailEdit.setEnabled(false);
        passwordEdit.setEnabled(false);
        phoneEdit.setEnabled(false);
        locationText.setEnabled(false);
        profileImage.setEnabled(false);

        firstNameLayout.setVisibility(View.GONE);
        lastNameLayout.setVisibility(View.GONE);
        fullNameText.setVisibility(View.VISIBLE);
    }

    /**
     * Picking an entry sets the gender text to the localised string of that entry, and that string
     * is what saveChanges sends. Setting the title here assumes the menu has already been created.
     */
    void showGenderDialog() {
        hideKeyboard();

        editMenuItem.setTitle("Save");

        AlertDialog.Builder builder = new AlertDialog.Builder(this, R.style.AppTheme_AlertDialog);
        builder.setTitle(getString(R.string.account_info_gender));

        // Overrides only the text colour of each row; the platform layout supplies everything
        // else.
        final ArrayAdapter<String> adapter = new ArrayAdapter<String>(this, android.R.layout.simple_list_item_1) {
            @Override
            public View getView(int position, View convertView, ViewGroup parent) {
                View view = super.getView(position, convertView, parent);
                TextView text = (TextView) view.findViewById(android.R.id.text1);
                text.setTextColor(ContextCompat.getColor(AccountInfoActivity.this, R.color.dark_gray));
                return view;
            }
        };

        adapter.add(getString(R.string.account_info_male));
        adapter.add(getString(R.string.account_info_female));

        builder.setAdapter(adapter, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                String selectedText = adapter.getItem(which);
                genderText.setText(selectedText);
                dialog.dismiss();
            }
        });

        builder.show();
    }

    /**
     * Clearing focus fires each focus listener with hasFocus false, which turns the labels back to
     * black and hides the clear buttons.
     */
    public void clearAllFocus() {
        firstNameEdit.clearFocus();
        lastNameEdit.clearFocus();
        emailEdit.clearFocus();
        passwordEdit.clearFocus();
        phoneEdit.clearFocus();
        locationText.clearFocus();
        dobText.clearFocus();
    }

    /**
     * Mirror of setViewMode: enables the inputs and the avatar, shows the separate name rows and
     * the birthday row, and hides the combined name. The location text turns italic with a light
     * grey hint to mark it as tappable.
     */
    public void enableEditing() {
        firstNameEdit.setEnabled(true);
        lastNameEdit.setEnabled(true);
        emailEdit.setEnabled(true);
        passwordEdit.setEnabled(true);
        phoneEdit.setEnabled(true);
        locationText.setEnabled(true);
        locationText.setHintTextColor(ContextCompat.getColor(this, R.color.light_gray));
        locationText.setTypeface(null, Typeface.ITALIC);

        firstNameLayout.setVisibility(View.VISIBLE);
        lastNameLayout.setVisibility(View.VISIBLE);
        birthdayContainer.setVisibility(View.VISIBLE);
        fullNameText.setVisibility(View.GONE);

        profileImage.setEnabled(true);
    }

    /**
     * The title starts as "Close"; any of the listeners below switches it to "Save" as soon as its
     * field gains focus. They replace the email and gender focus listeners set in onCreate.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.edit_account, menu);
        editMenuItem = menu.findItem(R.id.action_edit);
        editMenuItem.setTitle("Close");

        firstNameEdit.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                if (hasFocus) {
                    editMenuItem.setTitle("Save");
                    firstNameLabel.setTextColor(ContextCompat.getColor(AccountInfoActivity.this, R.color.purple));
                    clearFirstNameButton.setVisibility(View.VISIBLE);
                } else {
                    firstNameLabel.setTextColor(ContextCompat.getColor(AccountInfoActivity.this, R.color.black));
                    clearFirstNameButton.setVisibility(View.GONE);
                }
            }
        });

        lastNameEdit.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                if (hasFocus) {
                    editMenuItem.setTitle("Save");
                    lastNameLabel.setTextColor(ContextCompat.getColor(AccountInfoActivity.this, R.color.purple));
                    clearLastNameButton.setVisibility(View.VISIBLE);
                } else {
                    lastNameLabel.setTextColor(ContextCompat.getColor(AccountInfoActivity.this, R.color.black));
                    clearLastNameButton.setVisibility(View.GONE);
                }
            }
        });

        emailEdit.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                if (hasFocus) {
                    editMenuItem.setTitle("Save");
                    emailLabel.setTextColor(ContextCompat.getColor(AccountInfoActivity.this, R.color.purple));
                    clearEmailButton.setVisibility(View.VISIBLE);
                } else {
                    emailLabel.setTextColor(ContextCompat.getColor(AccountInfoActivity.this, R.color.black));
                    clearEmailButton.setVisibility(View.GONE);
                }
            }
        });

        passwordEdit.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                if (hasFocus) {
                    editMenuItem.setTitle("Save");
                    passwordLabel.setTextColor(ContextCompat.getColor(AccountInfoActivity.this, R.color.purple));
                    clearPasswordButton.setVisibility(View.VISIBLE);
                } else {
                    passwordLabel.setTextColor(ContextCompat.getColor(AccountInfoActivity.this, R.color.black));
                    clearPasswordButton.setVisibility(View.GONE);
                }
            }
        });

        phoneEdit.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                if (hasFocus) {
                    editMenuItem.setTitle("Save");
                    phoneLabel.setTextColor(ContextCompat.getColor(AccountInfoActivity.this, R.color.purple));
                    clearPhoneButton.setVisibility(View.VISIBLE);
                } else {
                    phoneLabel.setTextColor(ContextCompat.getColor(AccountInfoActivity.this, R.color.black));
                    clearPhoneButton.setVisibility(View.GONE);
                }
            }
        });

        // The location text keeps its purple colour after losing focus; only the indicator is
        // hidden again.
        locationText.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                if (hasFocus) {
                    editMenuItem.setTitle("Save");
                    locationText.setTextColor(ContextCompat.getColor(AccountInfoActivity.this, R.color.purple));
                    locationIndicator.setVisibility(View.VISIBLE);
                } else {
                    locationIndicator.setVisibility(View.GONE);
                }
            }
        });

        // The birthday text changes only the menu title; it has no label colour or clear button.
        dobText.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                if (hasFocus) {
                    editMenuItem.setTitle("Save");
                }
            }
        });

        // Focus turns the gender text purple and losing focus turns it black, while the indicator
        // is shown in both branches.
        genderText.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                if (hasFocus) {
                    editMenuItem.setTitle("Save");
                    genderText.setTextColor(ContextCompat.getColor(AccountInfoActivity.this, R.color.purple));
                    genderIndicator.setVisibility(View.VISIBLE);
                } else {
                    genderText.setTextColor(ContextCompat.getColor(AccountInfoActivity.this, R.color.black));
                    genderIndicator.setVisibility(View.VISIBLE);
                }
            }
        });

        return true;
    }

    /**
     * Entry 0 takes a photo under request code 2 and entry 1 picks from the gallery under code 1.
     * The same codes are used for the permission requests, so onRequestPermissionsResult can
     * resume the right action.
     */
    public void showPictureDialog() {
        AlertDialog.Builder builder = new AlertDialog.Builder(this, R.style.AppTheme_AlertDialog);
        builder.setTitle(getString(R.string.account_info_setphoto));

        final ArrayAdapter<String> adapter = new ArrayAdapter<String>(this, R.layout.list_item_purple_text) {
        };
        adapter.add(getString(R.string.account_info_takephoto));
        adapter.add(getString(R.string.account_info_choosephoto));

        builder.setAdapter(adapter, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                switch (which) {
                    case 0:
                        // When permissions had to be requested, onRequestPermissionsResult with
                        // code 2 calls takePhoto once the first result is granted.
                        if (checkPermissions(2)) {
                            getAppComponent().trackEvent(getActivityTitle(), getString(R.string.account_info_takephoto));
                            takePhoto();
                        }
                        break;
                    case 1:
                        if (checkPermissions(1)) {
                            getAppComponent().trackEvent(getActivityTitle(), getString(R.string.account_info_choosephoto));
                            pickImageFromGallery();
                        }
                        break;
                    default:
                        break;
                }
            }
        });

        builder.show();
    }

    /**
     * Result code 1 returns the chosen image as the intent's data URI, which onActivityResult
     * hands to the edit dialog.
     */
    private void pickImageFromGallery() {
        Intent chooserIntent = new Intent(Intent.ACTION_PICK,MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
        startActivityForResult(chooserIntent, 1);
    }

    /**
     * Returns with nothing started when no app handles image capture. The camera writes to the
     * EXTRA_OUTPUT file and returns no image data, so case 2 of onActivityResult reads photoUri
     * instead of the result intent.
     */
    private void takePhoto() {
        Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);

        if (intent.resolveActivity(this.getPackageManager()) == null)
            return;

        try {
            photoUri = Uri.fromFile(ImageUtils.createImageFile());
        } catch (IOException ex) {
            ex.printStackTrace();
        }

        if (photoUri == null)
            return;

        intent.putExtra(MediaStore.EXTRA_OUTPUT, photoUri);
        startActivityForResult(intent, 2);
    }

    /**
     * Only RESULT_OK is handled; a cancelled camera, gallery or city pick leaves everything
     * unchanged. Case 3 expects the city as a JSON string under the extra "City" and decodes it
     * with Gson; a picked city also switches the menu to "Save".
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (resultCode == Activity.RESULT_OK) {
            switch (requestCode) {
                case 1:
                    Uri selectedImage = data.getData();
                    showEditPhotoDialog(selectedImage);
                    break;
                case 2:
                    if (photoUri != null) {
                        showEditPhotoDialog(photoUri);
                    }
                    break;
                case 3:
                    String cityString = data.getStringExtra("City");
                    Gson gson = new Gson();
                    city = gson.fromJson(cityString, City.class);
                    locationText.setText(city.getFormattedName());
                    editMenuItem.setTitle("Save");
                    break;
            }
        }
    }

    /**
     * The dialog receives the image URI; saveChanges later uploads whatever it left in
     * EditPhotoDialogFragment.croppedBitmap.
     */
    private void showEditPhotoDialog(Uri selectedImage) {
        FragmentManager fragmentManager = getFragmentManager();
        EditPhotoDialogFragment photoDialogFragment = EditPhotoDialogFragment.newInstance(selectedImage);
        photoDialogFragment.show(fragmentManager, null);
    }

    //Location listener methods
    @Override
    public void onLocationChanged(Location location) {

    }

    /**
     * These callbacks and onLocationChanged have empty bodies, so updates from
     * requestLocationUpdates arrive and change nothing here.
     */
    @Override
    public void onStatusChanged(String provider, int status, Bundle extras) {

    }

    @Override
    public void onProviderEnabled(String provider) {

    }

    @Override
    public void onProviderDisabled(String provider) {

    }

    /**
     * Re-evaluates the password rules on each change; the four character-class checks run only
     * when the length rule holds.
     */
    class PasswordWatcher implements TextWatcher {

        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {

        }

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {
            boolean containsValidLength = false;
            boolean containsLowerCase = false;
            boolean containsUpperCase = false;
            boolean containsNumber = false;
            boolean containsSpecialChar = false;

            // Matches seven or more characters; because the dot does not match a line terminator,
            // text with a newline fails. For example, "Abc12!x" has exactly seven and passes.
            Pattern patternLength = Pattern.compile("^.{7,}$");

            Pattern patternLowercase = Pattern.compile("[a-z]");
            Pattern patternUppercase = Pattern.compile("[A-Z]");
            Pattern patternNumber = Pattern.compile("\\d");
            // Anything that is not a letter, digit, whitespace or colon counts as special, so
            // "Abc12!x" passes through the "!" while "abc:def 1" finds no special character.
            Pattern patternSpecial = Pattern.compile("[^a-zA-Z\\d\\s:]");

            if (patternLength.matcher(s).matches()) {
                containsValidLength = true;
                if (patternLowercase.matcher(s).find()) {
                    containsLowerCase = true;
                }
                if (patternUppercase.matcher(s).find()) {
                    containsUpperCase = true;
                }
                if (patternNumber.matcher(s).find()) {
                    containsNumber = true;
                }
                if (patternSpecial.matcher(s).find()) {
                    containsSpecialChar = true;
                }
            }
        }

        @Override
        public void afterTextChanged(Editable s) {

        }
    }

    /**
     * Opens on the shown birthday, or on today when there is none; no date after today.
     */
    public void showDatePicker() {
        // Starts at today; a parse failure, such as an empty or differently formatted text, is
        // printed and leaves the picker on today's date.
        Calendar currentCal = Calendar.getInstance();
        try {
            currentCal.setTime(new SimpleDateFormat("MM/dd/yyyy", Locale.getDefault()).parse(dobText.getText().toString()));
        } catch (ParseException e) {
            e.printStackTrace();
        }

        // Calendar.MONTH is passed unchanged and onDateSet writes the month straight back into
        // Calendar.MONTH, so both sides use the same zero-based month.
        DatePickerDialog dpd = DatePickerDialog.newInstance(this, currentCal.get(Calendar.YEAR), currentCal.get(Calendar.MONTH), currentCal.get(Calendar.DAY_OF_MONTH));
        dpd.setMaxDate(Calendar.getInstance());
        dpd.show(getFragmentManager(), "datePicker");
    }

    @Override
    public void onDateSet(DatePickerDialog datePickerDialog, int year, int month, int day) {
        Calendar calendar = Calendar.getInstance();
        calendar.set(Calendar.YEAR, year);
        calendar.set(Calendar.MONTH, month);
        calendar.set(Calendar.DAY_OF_MONTH, day);

        SimpleDateFormat dateFormat = new SimpleDateFormat("MM/dd/yyyy", Locale.US);
        dobText.setText(dateFormat.format(calendar.getTime()));
    }

    /**
     * With no focused view there is no window token to use, so the keyboard is left as it is.
     */
    void hideKeyboard() {
        InputMethodManager imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
        View view = getCurrentFocus();
        if (view != null) {
            imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
        }
    }

    /**
     * Each provider is registered only when its permission is granted, asking for an update at
     * most every 5000 ms and after 10 m of movement. If either call throws, the fallback asks for
     * the best enabled provider under fine accuracy with no time or distance limits.
     */
    public void requestLocationUpdates() {
        try {

            if (ActivityCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED) {
                locationManager.requestLocationUpdates(LocationManager.GPS_PROVIDER, 5000, 10, this);
            }
            if (ActivityCompat.checkSelfPermission(this, Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED) {
                locationManager.requestLocationUpdates(LocationManager.NETWORK_PROVIDER, 5000, 10, this);
            }

        } catch (Exception e) {
            Criteria criteria = new Criteria();
            criteria.setAccuracy(Criteria.ACCURACY_FINE);
            String providerName = locationManager.getBestProvider(criteria, true);
            if (ActivityCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED) {
                locationManager.requestLocationUpdates(providerName, 0, 0, this);
            }
            if (ActivityCompat.checkSelfPermission(this, Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED) {
                locationManager.requestLocationUpdates(providerName, 0, 0, this);
            }
        }
    }


    /**
     * Returns true when validation fails and false once the requests are queued. Fields are
     * checked from bottom to top and each failure overwrites focusView, so the topmost invalid
     * field gets focus: an empty first name together with a bad email puts focus on the first
     * name.
     */
    public boolean saveChanges() {
        View focusView = null;
        boolean cancel = false;
        hideKeyboard();
        firstNameEdit.setError(null);
        String firstNameText = firstNameEdit.getText().toString();
        lastNameEdit.setError(null);
        String lastNameText = lastNameEdit.getText().toString();
        emailEdit.setError(null);
        String emailText = emailEdit.getText().toString();
        genderText.setError(null);
        String genderValue = genderText.getText().toString();
        locationText.setError(null);
        // The location id comes from the city picked in this session, then from the stored city,
        // and is empty when neither exists.
        String locationId= "";
        if (city != null) {
            locationId= city.getId();
        } else if (user.getCity() != null) {
            locationId = user.getCity().getId();
        }
        dobText.setError(null);
        String dobValue = dobText.getText().toString();

        passwordEdit.setError(null);
        String passwordText = passwordEdit.getText().toString();

        if (TextUtils.isEmpty(genderValue)) {
            genderText.setError(getResources().getString(R.string.error_invalid_gender));
            cancel = true;
            focusView = genderText;
        }
        // A birthday that does not parse, such as empty text, skips this check and is still sent
        // as it stands. A parsed date later than birthdayCalendar, the activity's creation time,
        // is rejected.
        try {
            DateFormat format = new SimpleDateFormat("MM/dd/yyyy", Locale.getDefault());
            Date date = format.parse(dobValue);
            if (date.after(birthdayCalendar.getTime())) {
                cancel = true;
                dobText.setError(getResources().getString(R.string.error_invalid_age));
                focusView = dobText;
            }

        } catch (ParseException e) {
            e.printStackTrace();
        }

        if (TextUtils.isEmpty(passwordText) || !InputValidator.isValidPassword(passwordText)) {
            cancel = true;
            passwordEdit.setError(getResources().getString(R.string.password_requirements));
            focusView = passwordEdit;
        }

        if (emailEdit.getError() != null) {
            cancel = true;
            focusView = emailEdit;
        }

        if (TextUtils.isEmpty(emailText) || !InputValidator.isValidEmail(emailText)) {
            cancel = true;
            emailEdit.setError(getResources().getString(R.string.error_invalid_email));
            focusView = emailEdit;
        }

        if (TextUtils.isEmpty(lastNameText)) {
            lastNameEdit.setError(getResources().getString(R.string.error_invalid_generic));
            cancel = true;
            focusView = lastNameEdit;
        }

        if (TextUtils.isEmpty(firstNameText)) {
            firstNameEdit.setError(getResources().getString(R.string.error_invalid_generic));
            cancel = true;
            focusView = firstNameEdit;
        }

        // focusView is non-null here because every branch that sets cancel also sets it.
        if (cancel) {
            focusView.requestFocus();
        } else {
            // Change the user Information
            UserRegister userRegister = new UserRegister(
                    firstNameText,
                    lastNameText,
                    emailText,
                    locationId,
                    dobValue,
                    passwordText.equals("aaaaaaa") ? null : passwordText,
                    genderValue
            );

            // The photo goes up through the dialog's static bitmap, separately from the edit
            // request below.
            if (EditPhotoDialogFragment.croppedBitmap != null) {
                EditPhotoDialogFragment.uploadProfilePhoto();
            }

            // A changed phone number goes apart from the edit request too, on the same route.
            String phoneText = phoneEdit.getText().toString();
            // A missing stored number compares as empty text, so clearing an already empty field
            // sends no phone request.
            if (!phoneText.equals(user.getPhoneNum() == null ? "" : user.getPhoneNum())) {
                AuthenticatedApiClient.getApi().editPhone(user.getId(), new UserPhone(phoneText)).enqueue(new RetrofitCallback<UserIDResponse>());
            }

            // The caller sets the title back to "Close" as soon as this is queued, before any
            // response arrives. On success the combined name is rebuilt from the fields,
            // refreshUser fetches the server copy, and the form returns to view mode.
            AuthenticatedApiClient.getApi().editUser(user.getId(), userRegister).enqueue(new RetrofitCallback<UserIDResponse>() {
                @Override
                public void handleResponse(Response<UserIDResponse> response) {
                    super.handleResponse(response);

                    if (response.isSuccessful()) {
                        NotificationStore.getInstance().post(UserService.get());
                        fullNameText.setText(firstNameEdit.getText() + " "+ lastNameEdit.getText());
                        emailEdit.setText(emailEdit.getText());
                        phoneEdit.setText(phoneEdit.getText());
                        refreshUser();
                        setViewMode();
                    }
                }
            });
        }
        return cancel;
    }

    /**
     * Returns true only when every permission for the action is already granted. Otherwise it asks
     * for them and returns false, so the caller does nothing now and onRequestPermissionsResult
     * resumes the action.
     */
    private Boolean checkPermissions(int requestCode) {
        Boolean hasPermissions = false;
        if (requestCode == 2) {
            if (ContextCompat.checkSelfPermission(this, Manifest.permission.CAMERA) == PackageManager.PERMISSION_GRANTED
                    && ContextCompat.checkSelfPermission(this, Manifest.permission.READ_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED
                    && ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED) {
                hasPermissions = true;
            } else {
                // CAMERA is first, so it is the entry that onRequestPermissionsResult checks at
                // index 0 for code 2.
                ActivityCompat.requestPermissions(this, new String[]{
                        Manifest.permission.CAMERA,
                        Manifest.permission.WRITE_EXTERNAL_STORAGE,
                        Manifest.permission.READ_EXTERNAL_STORAGE}, 2);
            }
        } else {
            if (ContextCompat.checkSelfPermission(this, Manifest.permission.READ_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED
                    && ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED) {
                hasPermissions = true;
            } else {
                // For code 1 the entry at index 0 is WRITE_EXTERNAL_STORAGE, the only one
                // onRequestPermissionsResult checks.
                ActivityCompat.requestPermissions(this, new String[]{
                        Manifest.permission.WRITE_EXTERNAL_STORAGE,
                        Manifest.permission.READ_EXTERNAL_STORAGE
                }, 1);
            }
        }
        return hasPermissions;
    }

    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           String[] permissions,
                                           int[] grantResults) {
        // The platform delivers empty arrays when a permission request is interrupted, which the
        // length checks turn into doing nothing.
        switch (requestCode) {
            case 1: {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    pickImageFromGallery();
                }
                break;
            }
            case 2: {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    takePhoto();
                }
                break;
            }
        }
    }

    /**
     * In "Close" mode this opens MainActivity without finishing this activity. In "Save" mode a
     * false result from saveChanges means the requests were sent, so the title goes back to
     * "Close" and focus is cleared; a true result keeps "Save" with focus on the invalid field.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        // Handle item selection
        switch (item.getItemId()) {
            case R.id.action_edit:
                if (editMenuItem.getTitle().toString().equalsIgnoreCase("Close")) {
                    Intent intent = new Intent(this, MainActivity.class);
                    startActivity(intent);
                } else  {
                    if (!saveChanges()) {
                        editMenuItem.setTitle("Close");
                        clearAllFocus();
                    }
                }
                return true;
            default:
                return super.onOptionsItemSelected(item);
        }
    }

    /**
     * super is not called, so back does not finish this activity by itself. If a MyMenuActivity
     * already exists in the task, CLEAR_TOP finishes the activities above it, this one included.
     */
    @Override
    public void onBackPressed() {
        Intent intent = new Intent(AccountInfoActivity.this, MyMenuActivity.class);
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
        startActivity(intent);
    }
}
