/*
 * Builds and sends a status post: a mood, a message of at most 200 characters with @friend
 * mentions and #hashtags, an optional photo and a destination. onCreate binds the views, many into
 * static fields that the static setMood and hideStatusList use without an instance. It starts a
 * cursor loader over the stored statuses, then either fills the form from a NewTimelineItem passed
 * as JSON or resets it. Typing '@' or '#' makes the mentions editor call onQueryReceived, whose
 * results go through onReceiveSuggestionsResult into displaySuggestions, and a tapped row becomes
 * a span in onItemClick. submitPost runs collectMentions to turn those spans into Mention and
 * HashTag lists, encodes the shown photo, and sends either a new post or an edit of editingItem.
 * Photos pass a permission check before the camera or gallery, and the destination arrives through
 * onNewIntent.
 */
package com.alrafen.alrafen.layout.post;

import android.Manifest;
import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.database.ContentObserver;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.provider.MediaStore;
import android.support.v4.app.ActivityCompat;
import android.support.v4.app.LoaderManager;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.Base64;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;
import com.google.gson.Gson;
import com.alrafen.alrafen.CameraActivity;
import com.alrafen.alrafen.PhotoPermissions;
import com.alrafen.alrafen.R;
import com.alrafen.alrafen.layout.AlrafenApplication;
import com.alrafen.alrafen.layout.main.MainActivity;
import com.alrafen.alrafen.layout.upload_photo.AddPhotoActivity;
import com.alrafen.alrafen.model.City;
import com.alrafen.alrafen.model.DestinationsResponse;
import com.alrafen.alrafen.model.HashTag;
import com.alrafen.alrafen.model.Mention;
import com.alrafen.alrafen.model.ProfileInfo;
import com.alrafen.alrafen.model.RestResponse;
import com.alrafen.alrafen.model.SearchTagsReponse;
import com.alrafen.alrafen.model.UserService;
import com.alrafen.alrafen.model.UserStatus;
import com.alrafen.alrafen.model.friend.Friends;
import com.alrafen.alrafen.model.friend.FriendsResponse;
import com.alrafen.alrafen.model.post.SendNewPost;
import com.alrafen.alrafen.model.timeline.NewTimelineItem;
import com.alrafen.alrafen.view.BaseActivity;
import com.alrafen.alrafen.view.CityAutoTextView;
import com.linkedin.android.spyglass.mentions.MentionSpan;
import com.linkedin.android.spyglass.suggestions.SuggestionsResult;
import com.linkedin.android.spyglass.suggestions.interfaces.SuggestionsResultListener;
import com.linkedin.android.spyglass.suggestions.interfaces.SuggestionsVisibilityManager;
import com.linkedin.android.spyglass.tokenization.QueryToken;
import com.linkedin.android.spyglass.tokenization.impl.WordTokenizer;
import com.linkedin.android.spyglass.tokenization.impl.WordTokenizerConfig;
import com.linkedin.android.spyglass.tokenization.interfaces.QueryTokenReceiver;
import com.linkedin.android.spyglass.ui.MentionsEditText;

import java.io.ByteArrayOutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import retrofit2.Call;
import retrofit2.Response;

import android.support.v7.app.AlertDialog;
import android.support.v4.content.Loader;
import android.support.v4.content.ContextCompat;
import unnamed.HashTagAdapter;
import unnamed.ImageUtils;
import unnamed.MentionFriendAdapter;
import unnamed.NotificationStore;
import unnamed.RetrofitCallback;
import unnamed.SocialStateAdapter;
import android.support.v4.content.CursorLoader;
import unnamed.AuthenticatedApiClient;
import unnamed.UserStatusContract;

/**
 * Serves as its own loader callback for the status cursor and its own click listener for the
 * suggestion list. It is also the query receiver and the suggestion-visibility manager that the
 * mentions library calls for messageEditText.
 */
public class PostActivity extends BaseActivity implements LoaderManager.LoaderCallbacks, AdapterView.OnItemClickListener, SuggestionsResultListener, SuggestionsVisibilityManager, QueryTokenReceiver {

    /**
     * The character limit for the message. afterTextChanged shows maxChars minus the current
     * length, so 180 typed characters show 20 and 205 show -5. Any negative remainder disables the
     * post button.
     */
    private final int maxChars = 200;
    /**
     * Static, so the static setMood can set it; it is the value submitPost sends. resetLayout sets
     * it back to the default "16", which matches "Going" in the layout and in applyEditingItem.
     */
    public static String moodCode = "16";
    /**
     * These views are static so the static setMood and hideStatusList can reach them. Each
     * onCreate overwrites them, so they point at the views of the PostActivity created most
     * recently.
     */
    public static RelativeLayout backgroundLayout;
    public static RelativeLayout postButtonsContainer;
    /**
     * Assigned in loadStatuses rather than in onCreate, so it stays unset until the first status
     * cursor has been delivered.
     */
    public static ListView socialStatesList;
    /**
     * Rebuilt from scratch on every cursor delivery, leaving out the rows whose id is 14 to 18.
     */
    private ArrayList<UserStatus> statuses;
    /**
     * Registered in onCreate on the status URI and its descendants, and unregistered in onDestroy.
     */
    private ContentObserver statusObserver;
    public static TextView selectStateTextView;
    public static TextView moodTextView;
    public static ImageView chevronView;
    public static MentionsEditText messageEditText;
    public static ImageView closePhotoButton;
    public static RelativeLayout planPhotoContainer;
    public static ImageView postPhoto;
    public static TextView imHereTextView;
    public static ImageView planPhotoButton;
    public static TextView makePlanTextView;
    /**
     * 0 selects the default plan layout and 1 the "here" layout. It is static, so its value
     * carries over into the next PostActivity, where onResume chooses the layout from it.
     * openCamera also passes it to CameraActivity as PLAN_TYPE.
     */
    public static int planType = 0;
    RelativeLayout cityContainer;
    RelativeLayout whereContainer;
    CityAutoTextView cityAutoText;
    RelativeLayout planTypeSelector;
    public static ImageView locationButton;
    View searchResultsContainer;
    public static TextView cancelWhereTextView;
    public static TextView cancelCityTextView;
    public static ImageView clearWhereButton;
    public static ImageView clearCityButton;
    Tracker tracker;
    /**
     * Read only by onActivityResult for request code 2, and only when non-null.
     */
    public Uri photoUri;
    /**
     * submitPost overwrites it with the bitmap that postPhoto shows and encodes it for the
     * request. clearPhoto sets it back to null, so after that no photo is sent.
     */
    public Bitmap photoBitmap;
    TextView basicLocationTextView;
    TextView locationNameTextView;
    TextView locationAddressTextView;
    RelativeLayout locationBox;
    /**
     * Emptied and refilled by collectMentions right before each send. Every entry holds a profile
     * id and an [start, length] pair into the message text.
     */
    private ArrayList<Mention> mentions;
    public static ImageView keyboardButton;
    UserStatus selectedStatus;
    RelativeLayout messageContainer;
    /**
     * Filled from the DESTINATION_* extras in onNewIntent. destinationId goes into the request
     * body, while the name and address are only displayed.
     */
    String destinationName;
    String destinationAddress;
    String destinationId;
    /**
     * Refilled by collectMentions together with mentions. Each HashTag carries its start index and
     * length in the message.
     */
    private ArrayList<HashTag> hashTags;
    SharedPreferences prefs;
    /**
     * Read from prefs once, in onCreate. The pref is written after the first system prompt, but
     * these fields keep the value read at creation.
     */
    Boolean askedCamera;
    Boolean askedPhoto;
    /**
     * Non-null only when the intent carried PLAN_ITEM_DETAILS. It makes onCreate call
     * applyEditingItem instead of resetLayout, and makes submitPost call editPost with its id
     * instead of sendNewPost.
     */
    private NewTimelineItem editingItem;
    private ArrayAdapter<String> hashTagAdapter;
    private ScrollView scrollView;
    private LinearLayout suggestionsContainer;
    /**
     * Null until the first '@' query gets a successful reply, and cached after that, so later
     * queries filter it locally without a new request.
     */
    ArrayList<Friends> friends;
    /**
     * Both suggestion lists are wrapped by the adapters built in onCreate. They are cleared and
     * refilled in place, so the adapters keep pointing at the same lists.
     */
    private List<HashTag> hashTagSuggestions;
    private ListView mentionListView;
    private List<ProfileInfo> friendSuggestions;
    private ArrayAdapter<String> friendsAdapter;

    @Override
    public void onLoadFinished(Loader loader, Object data) {
        // The callbacks are declared raw, so the data arrives as Object. It is cast to the Cursor
        // that the CursorLoader from onCreateLoader delivers.
        loadStatuses(loader, (Cursor) data);
    }

    /**
     * Pairs with the registration in onCreate so the observer and the location updates do not
     * outlive the activity.
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();
        getContentResolver().unregisterContentObserver(statusObserver);
        AlrafenApplication.locationTracker.stopLocationUpdates();
    }

    @Override
    public void onStart() {
        super.onStart();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Location updates start here and are stopped in onDestroy.
        AlrafenApplication application = (AlrafenApplication) AlrafenApplication.getAppContext();
        AlrafenApplication.locationTracker.startLocationUpdates();
        tracker = application.getGoogleTracker();

        // The two asked-before flags decide what happens when a permission is missing: the first
        // time the system prompt is shown, after that the PhotoPermissions screen.
        prefs = getSharedPreferences("com.alrafen.alrafen", Context.MODE_PRIVATE);
        askedCamera = prefs.getBoolean("HAS_BEEN_ASKED_CAMERA", false);
        askedPhoto = prefs.getBoolean("HAS_BEEN_ASKED_PHOTO", false);

        super.onCreate(savedInstanceState);
        Intent i = getIntent();
        // With extras present, PLAN_ITEM_DETAILS is parsed as JSON. If the key is missing the
        // string is null, Gson returns null for it, and the screen acts as a new post.
        Bundle b = i.getExtras();
        if (b != null) {
            Gson gson = new Gson();
            String itemDetails = b.getString("PLAN_ITEM_DETAILS");
            editingItem = gson.fromJson(itemDetails, NewTimelineItem.class);
        }
        // The layout must be inflated before any of the findViewById calls below.
        setContentView(R.layout.activity_post);
        backgroundLayout = (RelativeLayout) findViewById(R.id.rlPostActivityBackground);
        // The dim background is shown only while the status list is open, and tapping it closes
        // the list.
        backgroundLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                hideStatusList();
            }
        });
        postButtonsContainer = (RelativeLayout) findViewById(R.id.rlPostButtonsContainer);
        selectStateTextView = (TextView) findViewById(R.id.tvSelectState);
        selectStateTextView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Toggles the mood list. The list view is found in loadStatuses, so this depends
                // on the first cursor having been loaded.
                if (socialStatesList.getVisibility() == View.VISIBLE) {
                    hideStatusList();
                }
                else {
                    showStatusList();
                }
            }
        });
        TextView close = (TextView) findViewById(R.id.tvClose);
        close.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Calls BaseActivity's back handling directly. The onBackPressed override below
                // only forwards to super, so the effect is the same.
                PostActivity.super.onBackPressed();
            }
        });
        cityAutoText = (CityAutoTextView) findViewById(R.id.city_id);
        searchResultsContainer = findViewById(R.id.search_results_container);
        logLocation();
        chevronView = (ImageView) findViewById(R.id.ivChevron);
        chevronView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (socialStatesList.getVisibility() == View.VISIBLE) {
                    hideStatusList();
                }
                else {
                    showStatusList();
                }
            }
        });
        planPhotoButton = (ImageView) findViewById(R.id.ivPlanPhoto);
        planPhotoButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                tracker.send(new HitBuilders.EventBuilder()
                    .setCategory("Post")
                    .setAction("Button Press")
                    .setLabel("Add Photo")
                    .build());
                showPhotoOptions();
            }
        });
        planPhotoContainer = (RelativeLayout) findViewById(R.id.rlPlanPhotoView);
        messageEditText = (MentionsEditText) findViewById(R.id.post_message);
        // The cursor stays hidden until the field is tapped, and the click listener below turns it
        // back on.
        messageEditText.setCursorVisible(false);
        closePhotoButton = (ImageView) findViewById(R.id.ivClosePhoto);
        closePhotoButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                clearPhoto();
            }
        });
        scrollView = (ScrollView) findViewById(R.id.post_sv);
        postPhoto = (ImageView) findViewById(R.id.ivPostPhoto);
        messageContainer = (RelativeLayout) findViewById(R.id.message_container);
        cityContainer = (RelativeLayout) findViewById(R.id.city_container);
        whereContainer = (RelativeLayout) findViewById(R.id.where_container);
        clearCityButton = (ImageView) findViewById(R.id.ivClearCity);
        clearWhereButton = (ImageView) findViewById(R.id.ivClearWhere);
        cancelCityTextView = (TextView) findViewById(R.id.tvCancelCity);
        cancelWhereTextView = (TextView) findViewById(R.id.tvCancelWhere);
        locationButton = (ImageView) findViewById(R.id.ivLocation);
        locationButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent cityIntent = new Intent(PostActivity.this, CityActivity.class);
                // Opens the destination picker with request code 3, which has no case in
                // onActivityResult. The destination fields are filled only in onNewIntent.
                startActivityForResult(cityIntent, 3);
            }
        });
        // Any change under the status URI calls initLoader for id 0 again. If loader 0 already
        // exists, LoaderManager reuses it instead of building a new one and, when it already holds
        // data, hands that data to onLoadFinished again.
        statusObserver = new ContentObserver(new Handler(Looper.getMainLooper())) {
            @Override
            public void onChange(boolean selfChange) {
                getSupportLoaderManager().initLoader(0, null, PostActivity.this);
            }
        };
        getContentResolver().registerContentObserver(UserStatusContract.statusUri, true, statusObserver);
        // Starts loader 0, which queries every status row newest first. The rows reach
        // loadStatuses through onLoadFinished.
        getSupportLoaderManager().initLoader(0, null, this);
        final TextView makePost = (TextView) findViewById(R.id.btn_post_new_status);
        // Stays disabled until the TextWatcher sees text that is non-empty and within maxChars.
        makePost.setEnabled(false);
        makePost.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                submitPost();
            }
        });

        moodTextView = (TextView) findViewById(R.id.textViewMood);

        // Both '@' and '#' start a query token, and one character is enough to trigger a query.
        // Tokens go to onQueryReceived, and this activity's SuggestionsVisibilityManager methods
        // show or hide the list.
        WordTokenizerConfig tokenizerConfig = new WordTokenizerConfig.Builder()
                .setExplicitChars("@#")
                .setThreshold(1)
                .build();

        messageEditText.setTokenizer(new WordTokenizer(tokenizerConfig));
        messageEditText.setQueryTokenReceiver(this);
        messageEditText.setSuggestionsVisibilityManager(this);
        messageEditText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Shows the cursor that onCreate hid, and closes the mood list if it is open so
                // the two do not overlap.
                messageEditText.setCursorVisible(true);
                if (socialStatesList.getVisibility() == View.VISIBLE) {
                    hideStatusList();
                }
            }
        });
        final TextView mCounterView = (TextView) this.findViewById(R.id.text_counter);
        mCounterView.setText(String.valueOf(maxChars));
        messageEditText.addTextChangedListener(new TextWatcher() {

            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
                // do nothing
            }
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // do nothing
            }
            public void afterTextChanged(Editable s) {
                int remaining = maxChars - s.length();
                mCounterView.setText(String.valueOf(remaining));
                // Three states, checked in order. An empty text disables posting. A negative
                // remainder turns the counter red and disables posting. Anything else restores the
                // counter colour and enables the purple button.
                if(s.length() == 0){
                    messageEditText.setActivated(false);
                    makePost.setEnabled(false);
                    makePost.setBackgroundColor(ContextCompat.getColor(PostActivity.this, R.color.light_gray));
                    makePost.setTextColor(ContextCompat.getColor(PostActivity.this, R.color.cool_grey));
                }
                else if(remaining < 0){
                    mCounterView.setTextColor(Color.RED);
                    makePost.setBackgroundColor(ContextCompat.getColor(PostActivity.this, R.color.light_gray));
                    makePost.setTextColor(ContextCompat.getColor(PostActivity.this, R.color.cool_grey));
                    makePost.setEnabled(false);
                }
                else{
                    mCounterView.setTextColor(ContextCompat.getColor(PostActivity.this, R.color.light_gray));
                    makePost.setAlpha(1);
                    makePost.setTextColor(ContextCompat.getColor(PostActivity.this, R.color.white));
                    makePost.setBackgroundColor(ContextCompat.getColor(PostActivity.this, R.color.purple));
                    makePost.setEnabled(true);
                }
                messageEditText.setActivated(true);
            }
        });
        // While the message has focus, the two plan-type labels are hidden and planTypeSelector
        // shrinks to wrap its content. hideKeyboard puts back its fixed height and shows the
        // labels again.
        messageEditText.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View view, boolean gotFocus) {
                if (!gotFocus) {
                    imHereTextView.setVisibility(View.VISIBLE);
                    makePlanTextView.setVisibility(View.VISIBLE);
                }
                else {
                    imHereTextView.setVisibility(View.GONE);
                    makePlanTextView.setVisibility(View.GONE);
                    planTypeSelector.getLayoutParams().height = RelativeLayout.LayoutParams.WRAP_CONTENT;
                }
            }
        });
        keyboardButton = (ImageView) findViewById(R.id.ivKeyboard);
        keyboardButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Moving focus to the keyboard button first fires the message's focus listener. It
                // also gives hideKeyboard a focused view to take the window token from, since
                // hideKeyboard does nothing without one.
                messageEditText.clearFocus();
                keyboardButton.requestFocus();
                hideKeyboard();
            }
        });
        imHereTextView = (TextView) findViewById(R.id.tvImHere);
        imHereTextView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Opens the camera in "here" mode (PLAN_TYPE 1) and switches this screen to the
                // here layout. That layout's view changes show up three seconds later.
                Intent intent = new Intent(PostActivity.this, CameraActivity.class);
                intent.putExtra("PLAN_TYPE", 1);
                startActivity(intent);
                switchToHereLayout();
            }
        });
        locationBox = (RelativeLayout) findViewById(R.id.rlLocationBox);
        makePlanTextView = (TextView) findViewById(R.id.tvMakePlan);
        makePlanTextView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                switchToDefaultLayout();
            }
        });
        suggestionsContainer = (LinearLayout) findViewById(R.id.suggestions_list_view);
        mentionListView = (ListView) findViewById(R.id.contact_mention_list);
        friendSuggestions = new ArrayList<>();
        hashTagSuggestions = new ArrayList<>();
        mentions = new ArrayList<>();
        hashTags = new ArrayList<>();
        // The adapters wrap friendSuggestions and hashTagSuggestions directly. mentionListView
        // starts with the friends adapter, and onReceiveSuggestionsResult swaps the adapter by
        // bucket.
        friendsAdapter = new MentionFriendAdapter<>(this, R.layout.row_mention_friend, friendSuggestions);
        hashTagAdapter = new HashTagAdapter<>(this, R.layout.row_suggest_tag, hashTagSuggestions);
        mentionListView.setAdapter(friendsAdapter);
        mentionListView.setOnItemClickListener(this);
        basicLocationTextView = (TextView) findViewById(R.id.tvBasicPlanLocation);
        // The one-line destination text stays hidden until onNewIntent or applyEditingItem fills
        // it.
        basicLocationTextView.setVisibility(View.GONE);
        locationNameTextView = (TextView) findViewById(R.id.locationBoxName);
        locationAddressTextView = (TextView) findViewById(R.id.locationBoxAddress);
        ImageView locationChevron = (ImageView) findViewById(R.id.ivLocationChevron);
        // Opens the same destination picker as locationButton, but with startActivity and no
        // request code.
        locationChevron.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent cityIntent = new Intent(PostActivity.this, CityActivity.class);
                startActivity(cityIntent);
            }
        });
        planTypeSelector = (RelativeLayout) findViewById(R.id.rlPlanTypeSelector);
        // Editing fills the form from the parsed item. Otherwise the form is reset to an empty
        // post with mood "16".
        if (editingItem != null) {
            applyEditingItem();
        }
        else {
            resetLayout();
        }
        hideKeyboard();
    }

    /**
     * Public and static, so it can be called without an instance. It writes to the static views of
     * the last PostActivity whose onCreate ran, and loads drawables through
     * MainActivity.instance. The 60 by 60 px bounds are needed because setCompoundDrawables,
     * unlike the WithIntrinsicBounds variant, draws nothing without bounds. A code outside 14 to
     * 16 still updates moodCode and the text but keeps the previous icon.
     */
    public static void setMood(String code, String moodName) {
        PostActivity.moodCode = code;
        selectStateTextView.setText(moodName);
        // Each of the three known codes loads its icon through MainActivity.instance, so that
        // activity's static instance must be set before setMood runs.
        switch (code) {
            case "14":
                Drawable upForAnything = MainActivity.instance.getResources().getDrawable(R.drawable.upforanythingicon);
                upForAnything.setBounds(0, 0, 60, 60);
                selectStateTextView.setCompoundDrawables(upForAnything, null, null, null);
                break;
            case "15":
                Drawable lookingTo = MainActivity.instance.getResources().getDrawable(R.drawable.lookingtoicon);
                lookingTo.setBounds(0, 0, 60, 60);
                selectStateTextView.setCompoundDrawables(lookingTo, null, null, null);
                break;
            case "16":
                Drawable going = MainActivity.instance.getResources().getDrawable(R.drawable.goingicon);
                going.setBounds(0, 0, 60, 60);
                selectStateTextView.setCompoundDrawables(going, null, null, null);
                break;
        }
        // The list is still unset before the first load, and setMood can run before then, for
        // example from applyEditingItem inside onCreate.
        if (socialStatesList != null) {
            hideStatusList();
        }
    }

    /**
     * Hides the photo and its close button and shows the add-photo button again. postPhoto no
     * longer has a drawable and photoBitmap is null, so submitPost sends a null photo.
     */
    public void clearPhoto() {
        photoBitmap = null;
        postPhoto.setImageDrawable(null);
        planPhotoContainer.setVisibility(View.GONE);
        postPhoto.setVisibility(View.GONE);
        closePhotoButton.setVisibility(View.GONE);
        planPhotoButton.setVisibility(View.VISIBLE);
    }

    public void logLocation() {
        if (MainActivity.lastLocation != null) {
            Log.d("LOCATION FOUND", MainActivity.lastLocation.getLatitude() + "," + MainActivity.lastLocation.getLongitude());
        }
    }

    /**
     * Shows a full-width bottom sheet with two actions. Each action checks its permission. If
     * granted, it runs openCamera or openGallery. If not granted and never asked, it shows the
     * system prompt (code 0 for camera, 1 for storage) and records that it asked. If asked before,
     * it opens PhotoPermissions. Either way the dialog is then dismissed.
     */
    public void showPhotoOptions() {
        final Dialog dialog = new Dialog(this, R.style.CustomTheme);
        dialog.setContentView(R.layout.actionsheet);
        // Copies the current window attributes so that only the width and height change: the full
        // screen width and the height of the content.
        WindowManager.LayoutParams wmlp = new WindowManager.LayoutParams();
        Window window = dialog.getWindow();
        wmlp.copyFrom(window.getAttributes());
        wmlp.width = WindowManager.LayoutParams.MATCH_PARENT;
        wmlp.height = WindowManager.LayoutParams.WRAP_CONTENT;
        window.setAttributes(wmlp);

        TextView takePhoto = (TextView) dialog.findViewById(R.id.tvTakePhoto);
        takePhoto.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                getAppComponent().trackEvent(getActivityTitle(),"Take Photo");
                tracker.send(new HitBuilders.EventBuilder()
                    .setCategory("Post")
                    .setAction("Button Press")
                    .setLabel("Take Photo")
                    .build());
                if (ContextCompat.checkSelfPermission(PostActivity.this, Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED) {
                    if (askedCamera) {
                        Intent intent = new Intent(PostActivity.this, PhotoPermissions.class);
                        intent.putExtra("ACCESS_TYPE", "camera");
                        startActivity(intent);
                    }
                    else {
                        // The result comes back in onRequestPermissionsResult case 0. The pref is
                        // written right away, but askedCamera keeps its value from onCreate.
                        ActivityCompat.requestPermissions(PostActivity.this, new String[]{android.Manifest.permission.CAMERA}, 0);
                        prefs.edit().putBoolean("HAS_BEEN_ASKED_CAMERA", true).apply();
                    }
                }
                else {
                    openCamera();
                }
                dialog.dismiss();

            }
        });

        TextView chooseFromLibrary = (TextView) dialog.findViewById(R.id.tvChooseFromLibrary);
        chooseFromLibrary.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                getAppComponent().trackEvent(getActivityTitle(), "Choose From Library");
                tracker.send(new HitBuilders.EventBuilder()
                    .setCategory("Post")
                    .setAction("Button Press")
                    .setLabel("Choose From Library")
                    .build());
                if (ContextCompat.checkSelfPermission(PostActivity.this, Manifest.permission.READ_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
                    if (askedPhoto) {
                        Intent intent = new Intent(PostActivity.this, PhotoPermissions.class);
                        intent.putExtra("ACCESS_TYPE", "photos");
                        startActivity(intent);
                    }
                    else {
                        // The result comes back in onRequestPermissionsResult case 1, which opens
                        // the gallery if the permission is granted.
                        ActivityCompat.requestPermissions(PostActivity.this, new String[]{Manifest.permission.READ_EXTERNAL_STORAGE}, 1);
                        prefs.edit().putBoolean("HAS_BEEN_ASKED_PHOTO", true).apply();
                    }
                }
                else {
                    openGallery();
                }
                dialog.dismiss();
            }
        });
        // The animation is set on the window attributes before show, and the gravity after it, so
        // the sheet slides up at the bottom of the screen.
        dialog.getWindow().getAttributes().windowAnimations = R.anim.slide_up;
        dialog.show();
        dialog.getWindow().setGravity(Gravity.BOTTOM);
    }

    @Override
    public String getActivityTitle() {
        return "android/Post";
    }

    @Override
    protected void onResume() {
        super.onResume();
        tracker.setScreenName("Post");
        tracker.send(new HitBuilders.ScreenViewBuilder().build());
        // planType is static, so a here layout chosen earlier, even in another PostActivity, is
        // restored here. Otherwise planTypeSelector is raised above its siblings before the
        // default layout is applied.
        if (planType == 1) {
            switchToHereLayout();
        }
        else {
            planTypeSelector.bringToFront();
            switchToDefaultLayout();
        }
    }

    @Override
    public void onStop() {
        super.onStop();
        // Clears the selected state of MainActivity's post button whenever this screen stops,
        // including when it only goes to the background.
        MainActivity.makePostButton.setSelected(false);
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // setIntent makes getIntent return the new extras. Without it getIntent would still return
        // the intent that first created the activity.
        setIntent(intent);
        Intent i = getIntent();
        // Only a non-empty DESTINATION_NAME updates the destination. In the default layout the
        // name and address are joined on one line, so "Cafe" and "Main St" show as "Cafe, Main
        // St". In the here layout they fill the two lines of the location box.
        if (!TextUtils.isEmpty(i.getStringExtra("DESTINATION_NAME"))) {
            destinationName = i.getStringExtra("DESTINATION_NAME");
            destinationAddress = i.getStringExtra("DESTINATION_ADDRESS");
            destinationId = i.getStringExtra("DESTINATION_ID");
            Log.d("DESTINATION NAME", destinationName);
            Log.d("DESTINATION_ADDRESS", destinationAddress);
            if (planType == 0) {
                locationBox.setVisibility(View.GONE);
                basicLocationTextView.setVisibility(View.VISIBLE);
                basicLocationTextView.setText(destinationName + ", " + destinationAddress);
                basicLocationTextView.setVisibility(View.VISIBLE);
            }
            else {
                basicLocationTextView.setVisibility(View.GONE);
                locationBox.setVisibility(View.VISIBLE);
                locationNameTextView.setText(destinationName);
                locationAddressTextView.setText(destinationAddress);
            }
            // Tints the location icon so that it shows a destination has been chosen.
            locationButton.setColorFilter(ContextCompat.getColor(this, R.color.uber_black));
        }
    }

    public void showSoftKeyboard(View view) {
        InputMethodManager imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
        view.requestFocus();
        imm.showSoftInput(view, 0);
    }

    /**
     * Does nothing when no view has focus. Otherwise it hides the soft keyboard and restores
     * planTypeSelector to the dimen_post_options height, converted to pixels and rounded. It also
     * shows again the buttons that the focus listener and showStatusList hid.
     */
    public void hideKeyboard() {
        if (this.getCurrentFocus() != null) {
            float planTypeSelectorHeight = getResources().getDimension(R.dimen.dimen_post_options);
            InputMethodManager inputMethodManager = (InputMethodManager) getSystemService(Activity.INPUT_METHOD_SERVICE);
            inputMethodManager.hideSoftInputFromWindow(this.getCurrentFocus().getWindowToken(), 0);
            planTypeSelector.getLayoutParams().height = Math.round(planTypeSelectorHeight);
            postButtonsContainer.setVisibility(View.VISIBLE);
            imHereTextView.setVisibility(View.VISIBLE);
            makePlanTextView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Static so setMood can call it. It undoes showStatusList: the chevron turns back to 0
     * degrees, the list and the dim background are hidden, and the post buttons come back.
     */
    public static void hideStatusList() {
        chevronView.animate().rotation(0).start();
        socialStatesList.startAnimation(AlrafenApplication.slideUpAnimation);
        socialStatesList.setVisibility(View.GONE);
        socialStatesList.setEnabled(false);
        socialStatesList.setClickable(false);
        backgroundLayout.setVisibility(View.GONE);
        postButtonsContainer.setVisibility(View.VISIBLE);
    }

    /**
     * Turns the chevron 180 degrees, hides the post buttons, and raises the list above its
     * siblings. The dim background fills the rest of the screen so that a tap outside the list
     * closes it.
     */
    public void showStatusList() {
        socialStatesList.setEnabled(true);
        socialStatesList.setClickable(true);
        chevronView.animate().rotation(180).start();
        postButtonsContainer.setVisibility(View.GONE);
        backgroundLayout.setVisibility(View.VISIBLE);
        backgroundLayout.setBackgroundColor(ContextCompat.getColor(this, R.color.mdtp_transparent_black));
        socialStatesList.bringToFront();
        socialStatesList.setVisibility(View.VISIBLE);
        socialStatesList.setEnabled(true);
        RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
        // Anchoring the dim layer below the list's id keeps it from covering the list rows it sits
        // behind.
        layoutParams.addRule(RelativeLayout.BELOW, socialStatesList.getId());
        backgroundLayout.setLayoutParams(layoutParams);
    }

    public void submitPost() {
        String encodedPhoto = null;
        ArrayList<String> locations = new ArrayList<>();
        ArrayList<String> cities = new ArrayList<>();
        // Must run before the SendNewPost objects below are built, because they read mentions and
        // hashTags.
        collectMentions();
        // The mood comes from the static moodCode and the label setMood last wrote. This object is
        // what NotificationStore records after a successful send.
        selectedStatus = new UserStatus(moodCode, selectStateTextView.getText().toString(), "", "", -1, -1);
        City c = null;
        if (c != null) {
            locations.add(c.getId());
        }
        String city = "";
        if (!TextUtils.isEmpty(city)) {
            cities.add(city);
        }
        // Looks up the same view as messageEditText again by id. The body is read before any
        // request is made.
        EditText message = (EditText) findViewById(R.id.post_message);
        String statusBody = message.getText().toString();
        message.getBackground().mutate().setColorFilter(ContextCompat.getColor(this, android.R.color.transparent), PorterDuff.Mode.SRC_ATOP);
        getAppComponent().trackEvent(getActivityTitle(),"Created New Post", "Chosen status:" + selectedStatus.getText());
        // The photo sent is whatever postPhoto shows, whether set elsewhere or loaded for editing.
        // The cast needs that drawable to be a BitmapDrawable.
        if (postPhoto.getDrawable() != null) {
            photoBitmap = ((BitmapDrawable) postPhoto.getDrawable()).getBitmap();
        }
        if (photoBitmap != null) {
            encodedPhoto = encodeBitmap(photoBitmap);
        }
        // With no editingItem the post is created with sendNewPost; otherwise editPost updates the
        // item by its id. On success both record the status, open MainActivity and finish. A
        // non-success response or a network failure shows the error toast and leaves the form as
        // it was.
        if (editingItem == null) {
            AuthenticatedApiClient.getApi().sendNewPost(new SendNewPost(moodCode, encodedPhoto, statusBody, destinationId, locations, cities, mentions, hashTags)).enqueue(new RetrofitCallback<RestResponse>() {
                @Override
                public void handleResponse(Response<RestResponse> response) {
                    super.handleResponse(response);
                    if (response.isSuccessful()) {
                        NotificationStore.getInstance().addStatus(selectedStatus);
                        Intent mainIntent = new Intent(PostActivity.this, MainActivity.class);
                        startActivity(mainIntent);
                        tracker.send(new HitBuilders.EventBuilder()
                            .setCategory("Post")
                            .setAction("Button Press")
                            .setLabel("Post : " + selectedStatus.getText())
                            .build());
                        finish();
                    }
                    else {
                        showPostError();
                    }
                }

                @Override
                public void onFailure(Call<RestResponse> call, Throwable t) {
                    super.onFailure(call, t);
                    showPostError();
                }
            });
        }
        else {
            AuthenticatedApiClient.getApi().editPost(editingItem.getId(), new SendNewPost(moodCode, encodedPhoto, statusBody, destinationId, locations, cities, mentions, hashTags)).enqueue(new RetrofitCallback<RestResponse>() {
                @Override
                public void handleResponse(Response<RestResponse> response) {
                    super.handleResponse(response);
                    if (response.isSuccessful()) {
                        NotificationStore.getInstance().addStatus(selectedStatus);
                        Intent mainIntent = new Intent(PostActivity.this, MainActivity.class);
                        startActivity(mainIntent);
                        tracker.send(new HitBuilders.EventBuilder()
                            .setCategory("Post")
                            .setAction("Button Press")
                            .setLabel("Post : " + selectedStatus.getText())
                            .build());
                        finish();
                    }
                    else {
                        showPostError();
                    }
                }

                @Override
                public void onFailure(Call<RestResponse> call, Throwable t) {
                    super.onFailure(call, t);
                    showPostError();
                }
            });
        }
    }

    public void showPostError() {
        // Shown when a create or edit request fails or the server answers with a non-success
        // status. The form keeps its content, so the user can try again.
        Toast.makeText(this, "Could not send post", Toast.LENGTH_LONG).show();
    }

    @Override
    public Loader<Cursor> onCreateLoader(int id, Bundle args) {
        // Queries all status rows with no selection, using UserStatus.PROJECTION, sorted by the id
        // column in descending order.
        return new CursorLoader(this, UserStatusContract.statusUri, UserStatus.PROJECTION, null, null, "id DESC");
    }

    /**
     * Reads the cursor into statuses and leaves out ids 14 to 18. For example, rows 20, 16 and 12
     * give a list of 20 and 12. An empty cursor is already after its last row, so the result is an
     * empty list.
     */
    public void loadStatuses(Loader<Cursor> loader, Cursor data) {
        statuses = new ArrayList<>();
        ArrayList<String> excludedMoods = new ArrayList<>();
        excludedMoods.add("14");
        excludedMoods.add("15");
        excludedMoods.add("16");
        excludedMoods.add("17");
        excludedMoods.add("18");
        data.moveToFirst();
        while (!data.isAfterLast()) {
            UserStatus status = UserStatusContract.fromCursor(data);
            if (!excludedMoods.contains(status.getId())) {
                statuses.add(status);
            }
            data.moveToNext();
        }
        // The list view and a new adapter are set on every load, so each reload replaces the
        // previous rows completely.
        socialStatesList = (ListView) findViewById(R.id.lvSocialStates);
        SocialStateAdapter socialStateAdapter = new SocialStateAdapter(PostActivity.this, R.layout.row_social_state, statuses, getResources());
        socialStatesList.setAdapter(socialStateAdapter);
    }

    @Override
    public void onLoaderReset(Loader loader) {
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {
        // Request codes: 0 is camera, from either photo menu. 1 is storage, for the gallery. 2 is
        // storage, asked by showPictureDialog before opening the camera. An empty grantResults, as
        // from an interrupted request, counts as a denial. Codes 0 and 1 then open
        // PhotoPermissions, and code 2 does nothing.
        switch (requestCode) {
            case 0:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    openCamera();
                }
                else {
                    // User refused to grant permission.
                    Intent intent = new Intent(this, PhotoPermissions.class);
                    intent.putExtra("ACCESS_TYPE", "camera");
                    startActivity(intent);
                }
                break;
            case 1:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    openGallery();
                }
                else {
                    // User refused to grant permission.
                    Intent intent = new Intent(this, PhotoPermissions.class);
                    intent.putExtra("ACCESS_TYPE", "photos");
                    startActivity(intent);
                }
                break;
            case 2:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    openCamera();
                }
                break;
        }
    }

    /**
     * A list-dialog version of showPhotoOptions. Here "Take Photo" with camera permission also
     * needs storage permission. If storage is missing it asks with code 2, and a grant there opens
     * the camera.
     */
    public void showPictureDialog() {
        AlertDialog.Builder builder = new AlertDialog.Builder(this, R.style.AppTheme_AlertDialog);
        builder.setTitle("Add a photo");
        final ArrayAdapter<String> arrayAdapter = new ArrayAdapter<String>(this, R.layout.list_item_purple_text) {
        };
        arrayAdapter.add("Take Photo");
        arrayAdapter.add("Choose from Library");
        builder.setAdapter(arrayAdapter, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                switch (which) {
                    case 0:
                        getAppComponent().trackEvent(getActivityTitle(),"Take Photo");
                        tracker.send(new HitBuilders.EventBuilder()
                            .setCategory("Post")
                            .setAction("Button Press")
                            .setLabel("Take Photo")
                            .build());
                        if (ContextCompat.checkSelfPermission(PostActivity.this, android.Manifest.permission.CAMERA)
                            != PackageManager.PERMISSION_GRANTED) {
                            if (askedCamera) {
                                Intent intent = new Intent(PostActivity.this, PhotoPermissions.class);
                                intent.putExtra("ACCESS_TYPE", "camera");
                                startActivity(intent);
                            }
                            else {
                                ActivityCompat.requestPermissions(PostActivity.this, new String[]{android.Manifest.permission.CAMERA}, 0);
                                prefs.edit().putBoolean("HAS_BEEN_ASKED_CAMERA", true).apply();
                            }
                        }
                        else {
                            // The camera is already allowed at this point, so only storage is
                            // checked. A refusal for code 2 opens no screen.
                            if (ContextCompat.checkSelfPermission(PostActivity.this, android.Manifest.permission.READ_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
                                ActivityCompat.requestPermissions(PostActivity.this, new String[]{Manifest.permission.READ_EXTERNAL_STORAGE}, 2);
                            }
                            else {
                                openCamera();
                            }
                        }
                        break;
                    case 1:
                        getAppComponent().trackEvent(getActivityTitle(), "Choose From Library");
                        tracker.send(new HitBuilders.EventBuilder()
                            .setCategory("Post")
                            .setAction("Button Press")
                            .setLabel("Choose From Library")
                            .build());
                        if (ContextCompat.checkSelfPermission(PostActivity.this, android.Manifest.permission.READ_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
                            if (askedPhoto) {
                                Intent intent = new Intent(PostActivity.this, PhotoPermissions.class);
                                intent.putExtra("ACCESS_TYPE", "photos");
                                startActivity(intent);
                            }
                            else {
                                ActivityCompat.requestPermissions(PostActivity.this, new String[]{Manifest.permission.READ_EXTERNAL_STORAGE}, 1);
                                prefs.edit().putBoolean("HAS_BEEN_ASKED_PHOTO", true).apply();
                            }
                        }
                        else {
                            openGallery();
                        }
                        break;
                }
            }
        });
        builder.show();
    }

    private void openGallery() {
        // Opens the system image picker on external storage. The chosen URI comes back in
        // onActivityResult with request code 1.
        Intent intent = new Intent(Intent.ACTION_PICK, MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
        intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        startActivityForResult(intent, 1);
    }

    private void openCamera() {
        Intent cameraIntent;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            cameraIntent = new Intent(this, CameraActivity.class);
        }
        else {
            cameraIntent = new Intent(this, CameraActivity.class);
        }
        // The current planType goes with the intent. The camera is started without a result, so
        // nothing comes back through onActivityResult.
        cameraIntent.putExtra("PLAN_TYPE", planType);
        startActivity(cameraIntent);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Results that were cancelled or not OK are ignored, so data is only read after a success.
        if (resultCode != Activity.RESULT_OK) {
            return;
        }
        // Code 1 takes the picked URI from the returned intent, and code 2 uses photoUri. Either
        // way the image goes to AddPhotoActivity instead of straight into postPhoto.
        switch (requestCode) {
            case 2:
                if (photoUri != null) {
                    openAddPhoto(photoUri);
                }
                break;
            case 1:
                Uri imageUri = data.getData();
                openAddPhoto(imageUri);
                break;
        }
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * Passes the URI as a string under PHOTO_URI and the full class name of this activity under
     * ACTIVITY.
     */
    private void openAddPhoto(Uri uri) {
        Intent intent = new Intent(this, AddPhotoActivity.class);
        intent.putExtra("PHOTO_URI", uri.toString());
        intent.putExtra("ACTIVITY", this.getComponentName().getClassName());
        startActivity(intent);
    }

    /**
     * Scales the bitmap to 500 by 500 with no filtering and without keeping the aspect ratio, so a
     * 1000 by 500 image becomes square. It then compresses it to JPEG at quality 100 and
     * Base64-encodes it. The line breaks that Base64.DEFAULT inserts are removed, and the result
     * is prefixed with "image/jpeg;base64,".
     */
    public String encodeBitmap(Bitmap source) {
        int size = 500;
        Bitmap bitmap = Bitmap.createScaledBitmap(source, size, size, false);

        String encodedBitmap = "";
        if (bitmap != null) {
            ByteArrayOutputStream baos = new ByteArrayOutputStream();
            bitmap.compress(Bitmap.CompressFormat.JPEG, 100, baos);
            byte[] b = baos.toByteArray();

            if (b != null) {
                encodedBitmap = Base64.encodeToString(b, Base64.DEFAULT)
                        .replace("\n", "")
                        .replace("\r", "")
                        .replace("\\s+", "");
            }
            encodedBitmap = "image/jpeg;base64," + encodedBitmap;
        }
        return encodedBitmap;
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        if (parent.getAdapter().equals(friendsAdapter)) {
            tracker.send(new HitBuilders.EventBuilder()
                .setCategory("Post")
                .setAction("List Item Selected")
                .setLabel("Mention A Friend")
                .build());
            messageEditText.insertMention(friendSuggestions.get(position));
            friendSuggestions.clear();
            friendsAdapter.clear();
        }
        if (parent.getAdapter().equals(hashTagAdapter)) {
            tracker.send(new HitBuilders.EventBuilder()
                .setCategory("Post")
                .setAction("List Item Selected")
                .setLabel("Added A Hashtag")
                .build());
            messageEditText.insertMention(hashTagSuggestions.get(position));
            hashTagSuggestions.clear();
            hashTagAdapter.clear();
        }
        mentionListView.setVisibility(View.GONE);
        messageEditText.requestFocus();
    }

    /**
     * Refills mentions and hashTags from the spans in messageEditText, so it must run before the
     * request body is built. Words containing "#" that are not yet spans are first turned into
     * HashTag spans with the first letter raised: "#beach" becomes "Beach".
     */
    private void collectMentions() {
        mentions.clear();
        hashTags.clear();
        // Splitting on single spaces keeps punctuation and newlines attached to a word. "#beach!"
        // is one piece and becomes the tag "Beach!".
        String[] splitBody = messageEditText.getText().toString().split(" ");
        for (String possibleTag : splitBody) {
            if (possibleTag.contains("#")) {
                ArrayList<String> hashTagStringList = new ArrayList<>();
                // The span texts are read again for every candidate word, so tags inserted earlier
                // in this loop are included in the check.
                List<MentionSpan> mentionSpansList = messageEditText.getMentionsText().getMentionSpans();
                for (MentionSpan tag : mentionSpansList) {
                    hashTagStringList.add(tag.getMention().getSuggestiblePrimaryText());
                }
                if (!hashTagStringList.contains(possibleTag)) {
                    String cleanedTag = possibleTag.replace("#", "");
                    // A lone "#" leaves nothing to capitalize
                    if (!cleanedTag.isEmpty()) {
                        messageEditText.insertMention(new HashTag(Character.toUpperCase(cleanedTag.charAt(0)) + cleanedTag.substring(1)));
                    }
                }
            }
        }
        List<MentionSpan> mentionSpansList = messageEditText.getMentionsText().getMentionSpans();
        for (MentionSpan mention : mentionSpansList) {
            // The type of the span decides the output: ProfileInfo spans become Mention entries
            // and HashTag spans become hashTags entries.
            if (mention.getMention().getClass().equals(ProfileInfo.class)) {
                ProfileInfo mentionProfile = (ProfileInfo) mention.getMention();
                // The start is the first position of the display text in the message, found with
                // indexOf, and the second value is its length. For "Hi Ann Lee" a span "Ann Lee"
                // gives start 3 and length 7.
                Integer[] requiredIndices = new Integer[]{messageEditText.getText().toString().indexOf(mention.getDisplayString()), mention.getDisplayString().length()};
                mentions.add(new Mention(mentionProfile.getProfileId(), requiredIndices));
            }
            if (mention.getMention().getClass().equals(HashTag.class)) {
                HashTag mentionHashTag = (HashTag) mention.getMention();
                // The same start and length are written onto the HashTag object from the span
                // itself, and that object is added to hashTags.
                mentionHashTag.setStartingIndex(messageEditText.getText().toString().indexOf(mention.getDisplayString()));
                mentionHashTag.setTagLength(mention.getDisplayString().length());
                hashTags.add(mentionHashTag);
            }
        }
    }

    @Override
    public List<String> onQueryReceived(final QueryToken queryToken) {
        List<String> buckets = null;
        if (queryToken.getExplicitChar() == '@') {
            buckets = Arrays.asList(new String[]{"friends"});
            // The friends request is made for the default profile of the signed-in user.
            String profileId = UserService.get().getDefaultProfile().getId();
            if (friends == null) {
                AuthenticatedApiClient.getApi().getFriends(profileId).enqueue(new RetrofitCallback<FriendsResponse>() {
                    @Override
                    public void handleResponse(Response<FriendsResponse> response) {
                        super.handleResponse(response);
                        if (response.isSuccessful()) {
                            // Caches the reply, filters it by this token, and reports the result.
                            // A later '@' token skips the request and filters the cache.
                            friends = response.body().getFriends();
                            filterFriends(queryToken);
                            SuggestionsResult searchResult = new SuggestionsResult(queryToken, friendSuggestions);
                            PostActivity.this.onReceiveSuggestionsResult(searchResult, "friends");
                        }
                    }
                });
            }
            else {
                // The cached list is filtered at once. The result is reported by the shared call
                // below, since no server reply is pending.
                filterFriends(queryToken);
            }
            SuggestionsResult searchResult = new SuggestionsResult(queryToken, friendSuggestions);
            PostActivity.this.onReceiveSuggestionsResult(searchResult, "friends");
        }
        else if (queryToken.getExplicitChar() == '#') {
            // Every '#' token sends a new search with the token text. There is no cache for tags,
            // unlike friends.
            AuthenticatedApiClient.getApi().searchTags(queryToken.getTokenString()).enqueue(new RetrofitCallback<SearchTagsReponse>() {
                @Override
                public void handleResponse(Response<SearchTagsReponse> response) {
                    super.handleResponse(response);
                    if (response.isSuccessful()) {
                        // Refills the list in place so the hashTagAdapter that wraps it sees the
                        // new tags. Null entries are skipped, so the list can be shorter than the
                        // reply.
                        hashTagSuggestions.clear();
                        if (response.body().getHashTags().size() > 0) {
                            for (int i = 0; i < response.body().getHashTags().size(); i++) {
                                if (response.body().getHashTags().get(i) != null) {
                                    hashTagSuggestions.add(new HashTag(response.body().getHashTags().get(i)));
                                }
                            }
                        }
                        hashTagAdapter.notifyDataSetChanged();
                        SuggestionsResult searchResult = new SuggestionsResult(queryToken, hashTagSuggestions);
                        PostActivity.this.onReceiveSuggestionsResult(searchResult, "hashtags");
                    }
                }
            });
            SuggestionsResult searchResult = new SuggestionsResult(queryToken, hashTagSuggestions);
            PostActivity.this.onReceiveSuggestionsResult(searchResult, "hashtags");
            buckets = Arrays.asList(new String[]{"hashtags"});
        }
        return buckets;
    }

    private void filterFriends(QueryToken queryToken) {
        friendSuggestions.clear();
        for (Friends f : friends) {
            if (f.getIsAccepted()) {
                if (f.getProfile().getProfileInfo().getFirstLast().toLowerCase().startsWith(queryToken.getTokenString().replace("@", "").toLowerCase())) {
                    friendSuggestions.add(f.getProfile().getProfileInfo());
                }
            }
        }
        // The list was changed in place, so the adapter has to be told to redraw.
        friendsAdapter.notifyDataSetChanged();
    }

    /**
     * The bucket name chooses which adapter backs mentionListView. The list is then shown only when
     * the result holds at least one suggestion.
     */
    @Override
    public void onReceiveSuggestionsResult(final SuggestionsResult result, final String bucket) {
        List<?> suggestions = result.getSuggestions();
        boolean display = suggestions != null && suggestions.size() > 0;
        if (bucket.equals("friends")) {
            mentionListView.setAdapter(friendsAdapter);
            friendsAdapter.notifyDataSetChanged();
        }
        if (bucket.equals("hashtags")) {
            mentionListView.setAdapter(hashTagAdapter);
            hashTagAdapter.notifyDataSetChanged();
        }
        displaySuggestions(display);
    }

    @Override
    public void displaySuggestions(final boolean display) {
        // Sizes the list from the measured height of the first row. Four or more rows cap it at
        // three rows. Otherwise it is the row count times the row height, so 2 rows of 120 px give
        // 240 px. display is true only for a non-empty result, and that result is the list the
        // chosen adapter wraps, so row 0 exists.
        if (display) {
            View item = mentionListView.getAdapter().getView(0, null, mentionListView);
            // Passing 0 for both specs means UNSPECIFIED, so the row reports its natural height
            // with no limit.
            item.measure(0, 0);
            mentionListView.setVisibility(View.VISIBLE);
            suggestionsContainer.setVisibility(View.VISIBLE);
            // Scrolls to the bottom so the suggestions below the message stay on screen.
            scrollView.fullScroll(ScrollView.FOCUS_DOWN);
            if (mentionListView.getAdapter().getCount() > 3) {
                final int listViewSize = item.getMeasuredHeight() * 3;
                LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, listViewSize);
                mentionListView.setLayoutParams(params);
            }
            else {
                int listViewSize = mentionListView.getAdapter().getCount();
                listViewSize *= item.getMeasuredHeight();
                LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, listViewSize);
                mentionListView.setLayoutParams(params);
            }
        }
        else {
            mentionListView.setVisibility(View.GONE);
            mentionListView.setVisibility(View.GONE);
        }
    }

    @Override
    public boolean isDisplayingSuggestions() {
        // As a side effect this makes the suggestions container visible. The answer depends only
        // on mentionListView.
        suggestionsContainer.setVisibility(View.VISIBLE);
        return (mentionListView.getVisibility() == View.VISIBLE);
    }

    public void switchToHereLayout() {
        // planType changes at once, but the view changes run 3000 ms later on the calling thread's
        // looper. The here layout puts the message at the bottom, lets the photo fill the space
        // between the toolbar and the message, and raises the location box.
        planType = 1;
        Handler layoutHandler = new Handler();
        layoutHandler.postDelayed(new Runnable() {
            @Override
            public void run() {
                imHereTextView.setCompoundDrawablesWithIntrinsicBounds(0, R.drawable.here_icon, 0, R.drawable.unread_message);
                makePlanTextView.setCompoundDrawablesWithIntrinsicBounds(0, R.drawable.basic_card, 0, 0);
                RelativeLayout.LayoutParams paramsMessageBox = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
                paramsMessageBox.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM, messageEditText.getId());
                messageEditText.setLayoutParams(paramsMessageBox);
                messageEditText.requestLayout();
                messageEditText.setHint("What are you doing?");
                RelativeLayout.LayoutParams paramsPhotoBox = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT);
                paramsPhotoBox.addRule(RelativeLayout.ABOVE, R.id.post_message);
                paramsPhotoBox.addRule(RelativeLayout.BELOW, R.id.toolbar);
                planPhotoContainer.setLayoutParams(paramsPhotoBox);
                planPhotoContainer.requestLayout();
                RelativeLayout.LayoutParams paramsPostPhoto = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT);
                postPhoto.setLayoutParams(paramsPostPhoto);
                postPhoto.requestLayout();
                locationBox.bringToFront();
            }
        }, 3000);
    }

    /**
     * Margins are raw pixels. While the photo is shown, the photo container sits between the
     * message and planTypeSelector, and the message sits below the toolbar.
     */
    public void switchToDefaultLayout() {
        planType = 0;
        locationBox.setVisibility(View.GONE);
        makePlanTextView.setCompoundDrawablesWithIntrinsicBounds(0, R.drawable.basic_card, 0, R.drawable.unread_message);
        imHereTextView.setCompoundDrawablesWithIntrinsicBounds(0, R.drawable.here_icon, 0, 0);
        RelativeLayout.LayoutParams basicParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
        basicParams.setMargins(10, 72, 10, 10);
        // The photo's visibility decides the layout. With no photo the message sits between the
        // toolbar and planTypeSelector. With a photo the message sits only below the toolbar.
        if (postPhoto.getVisibility() != View.GONE) {
            basicParams.addRule(RelativeLayout.ABOVE, R.id.rlPlanTypeSelector);
            basicParams.addRule(RelativeLayout.BELOW, R.id.post_message);
        }
        planPhotoContainer.setLayoutParams(basicParams);
        RelativeLayout.LayoutParams basicMessageParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
        if (postPhoto.getVisibility() == View.GONE) {
            basicMessageParams.addRule(RelativeLayout.ABOVE, R.id.rlPlanTypeSelector);
            basicMessageParams.addRule(RelativeLayout.BELOW, R.id.toolbar);
        }
        else {
            basicMessageParams.addRule(RelativeLayout.BELOW, R.id.toolbar);
        }
        messageEditText.setLayoutParams(basicMessageParams);
        messageEditText.setHint("What are you up to?");
        closePhotoButton.bringToFront();
        closePhotoButton.requestLayout();
        postPhoto.requestLayout();
        messageEditText.requestLayout();
    }

    /**
     * Empties the message and the photo and sets the default mood. The empty message also disables
     * the post button through the TextWatcher.
     */
    public void resetLayout() {
        planType = 0;
        moodCode = "16";
        // Setting empty text fires the TextWatcher, so the counter goes back to 200.
        messageEditText.setText("");
        postPhoto.setImageBitmap(null);
        locationBox.setVisibility(View.GONE);
        makePlanTextView.setCompoundDrawablesWithIntrinsicBounds(0, R.drawable.basic_card, 0, R.drawable.unread_message);
        imHereTextView.setCompoundDrawablesWithIntrinsicBounds(0, R.drawable.here_icon, 0, 0);
        RelativeLayout.LayoutParams basicPostParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
        basicPostParams.setMargins(10, 10, 10, 10);
        // The photo gets full width and wraps its height, with 10 px margins on all sides.
        postPhoto.setLayoutParams(basicPostParams);
        RelativeLayout.LayoutParams basicMessageParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
        if (postPhoto.getVisibility() == View.GONE) {
            basicMessageParams.addRule(RelativeLayout.BELOW, R.id.toolbar);
        }
        else {
            basicMessageParams.addRule(RelativeLayout.BELOW, R.id.toolbar);
        }
        messageEditText.setLayoutParams(basicMessageParams);
        messageEditText.setHint("What are you up to?");
        postPhoto.requestLayout();
        messageEditText.requestLayout();
    }

    /**
     * Fills the default layout from editingItem: its image, body and mood. If the item has a
     * destination, it is looked up on the server and shown once the reply arrives. Margins are raw
     * pixels.
     */
    public void applyEditingItem() {
        planType = 0;
        planPhotoContainer.setVisibility(View.VISIBLE);
        planPhotoContainer.bringToFront();
        postPhoto.setVisibility(View.VISIBLE);
        postPhoto.bringToFront();
        ImageUtils.loadImage(this, postPhoto, editingItem.getImage());
        closePhotoButton.setVisibility(View.VISIBLE);
        locationBox.setVisibility(View.GONE);
        // Edits postPhoto's existing params, so rules from the layout file stay in place and only
        // the margins change: 135 px at the top and 10 px elsewhere.
        RelativeLayout.LayoutParams postPhotoParams = (RelativeLayout.LayoutParams) postPhoto.getLayoutParams();
        postPhotoParams.setMargins(10, 135, 10, 10);
        postPhoto.setLayoutParams(postPhotoParams);
        RelativeLayout.LayoutParams basicMessageParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
        // postPhoto was made visible a few lines above, so here the message is placed above the
        // photo container and below the toolbar.
        if (postPhoto.getVisibility() == View.GONE) {
            basicMessageParams.addRule(RelativeLayout.ABOVE, R.id.rlPostButtonsContainer);
            basicMessageParams.addRule(RelativeLayout.BELOW, R.id.toolbar);
        }
        else {
            basicMessageParams.addRule(RelativeLayout.ABOVE, R.id.rlPlanPhotoView);
            basicMessageParams.addRule(RelativeLayout.BELOW, R.id.toolbar);
        }
        postPhoto.requestLayout();
        messageEditText.requestLayout();
        messageEditText.setLayoutParams(basicMessageParams);
        // Setting the body fires the TextWatcher, so the counter and the post button match the
        // edited text.
        messageEditText.setText(editingItem.getBody());
        if (editingItem.getDestination() != null) {
            AuthenticatedApiClient.getApi().searchDestination(editingItem.getDestination()).enqueue(new RetrofitCallback<DestinationsResponse>() {
                @Override
                public void handleResponse(Response<DestinationsResponse> response) {
                    super.handleResponse(response);
                    if (response.isSuccessful()) {
                        // The destination line appears only after a successful reply. Otherwise it
                        // stays hidden, as onCreate left it.
                        basicLocationTextView.setText(response.body().getName() + ", " + response.body().getAddress().getAddress());
                        basicLocationTextView.setVisibility(View.VISIBLE);
                    }
                }
            });
        }
        // Mood ids other than 14 to 16 fall back to 16, "Going", the same default resetLayout
        // uses. The switch runs on the numeric mood, and setMood takes it as a string.
        switch (editingItem.getMood()) {
            case 14:
                setMood("14", "Up For Anything");
                break;
            case 15:
                setMood("15", "Looking To");
                break;
            case 16:
                setMood("16", "Going");
                break;
            default:
                setMood("16", "Going");
                break;
        }
    }
}
