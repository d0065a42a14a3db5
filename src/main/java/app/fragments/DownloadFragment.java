/*
 * Lets the user paste a post link, fetches its media description through ApiClient.getMediaInfo,
 * lists the renditions in a RecyclerView and hands the chosen one to the system DownloadManager.
 * The "contentType" argument sets isVideo, which picks loadVideoPost or loadImagePost, the
 * adapter's row style, which rows need the premium flag and the file extension. Both loaders
 * refill the items list the adapter shows. An item click copies the row's shortcode and URL into
 * fileId and downloadUrl, which enqueueDownload then reads. When storage permission is missing,
 * onRequestPermissionsResult calls enqueueDownload again once it is granted.
 */
package app.fragments;

import android.Manifest;
import android.app.DownloadManager;
import android.content.Context;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import model.MediaItem;

import com.fenvevik.xreport.MainActivity;

import cz.msebera.android.httpclient.Header;

import java.util.ArrayList;
import java.util.Objects;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import res.ViewIds;
import res.LayoutIds;
import res.StringIds;

import api.ApiClient;

import utils.MediaItemComparator;
import helpers.MessageDialog;
import prefs.PrefKeys;
import prefs.Prefs;

import app.adapter.VideoQualityAdapter;

import listeners.RecyclerItemTouchListener;

/**
 * A simple {@link Fragment} subclass. Use the {@link DownloadFragment#newInstance} factory method
 * to create an instance of this fragment.
 */
public class DownloadFragment extends Fragment {

    /**
     * View references bound in onCreateView; the loaders and the click handler switch progressBar,
     * resultsLayout and placeholderLayout between the loading, results and placeholder states.
     */
    private ImageView previewImage;
    private ProgressBar progressBar;
    private LinearLayout resultsLayout;
    private RelativeLayout placeholderLayout;

    /**
     * Rows for the last fetched post. Both loaders clear and refill it, and item clicks index into
     * it with the clicked position.
     */
    private ArrayList<MediaItem> items;
    private VideoQualityAdapter listAdapter;
    private ApiClient api;

    /**
     * URL that enqueueDownload hands to DownloadManager. Item clicks overwrite it with the chosen
     * row's URL, and the graphql branch of both loaders sets it from "video_url". It keeps its
     * value after the click, so a later permission grant downloads the same file.
     */
    private String downloadUrl = "";
    /**
     * Shortcode of the chosen row; enqueueDownload builds the saved file name from it.
     */
    private String fileId = "";

    /**
     * Must be set from the arguments before the adapter is built in onCreateView: the adapter
     * receives this boolean by value, so a later change would not reach it.
     */
    private boolean isVideo = false;

    /**
     * Package-private, unlike the other views; both the search action and the download button read
     * it.
     */
    EditText urlInput;

    public DownloadFragment() {
        // Required empty public constructor
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // attachToRoot is false because the fragment manager attaches the returned view itself.
        View view = inflater.inflate(LayoutIds.fragment_download, container, false);

        // A new list on every onCreateView, so a recreated view starts with no rows.
        items = new ArrayList<>();
        api = ApiClient.getInstance(requireContext());

        View menuBtn = view.findViewById(ViewIds.menu_button);
        urlInput = view.findViewById(ViewIds.url_input);
        previewImage = view.findViewById(ViewIds.preview_image);
        progressBar = view.findViewById(ViewIds.progress_bar);
        TextView pageTitle = view.findViewById(ViewIds.page_title);
        TextView downloadBtn = view.findViewById(ViewIds.download_button);
        resultsLayout = view.findViewById(ViewIds.results_layout);
        placeholderLayout = view.findViewById(ViewIds.placeholder_layout);

        Bundle bundle = getArguments();

        // "mediaDown" selects image mode and any other non-null value selects video mode. With no
        // arguments or no "contentType" key, isVideo keeps its false default and the image title
        // is shown.
        if (bundle != null && bundle.getString("contentType") != null) {
            switch (Objects.requireNonNull(bundle.getString("contentType"))) {
                case "mediaDown":
                    isVideo = false;
                    pageTitle.setText(requireContext().getResources().getString(StringIds.media_download_title));
                    break;
                default:
                    isVideo = true;
                    pageTitle.setText(requireContext().getResources().getString(StringIds.video_download_title));
                    break;
            }
        } else {
            pageTitle.setText(requireContext().getResources().getString(StringIds.media_download_title));
        }

        // The keyboard's search action runs the same validation and load as the download button
        // but leaves the text in the field. Other editor actions return false, so the system
        // handles them.
        urlInput.setOnEditorActionListener((textView, i, keyEvent) -> {
            if(i == EditorInfo.IME_ACTION_SEARCH){
                String inputUrl = urlInput.getText().toString();

                if(inputUrl.contains("?")) {
                    inputUrl = inputUrl.substring(0, inputUrl.indexOf("?"));
                }

                if (!inputUrl.startsWith("https://") || !inputUrl.contains("instagram.com")) {
                    urlInput.setError(requireContext().getResources().getString(StringIds.invalid_url));
                } else {
                    // The placeholder is hidden and the spinner shown until the loader's callback
                    // brings in results or restores the placeholder.
                    placeholderLayout.setVisibility(View.GONE);
                    progressBar.setVisibility(View.VISIBLE);

                    if(isVideo) {
                        loadVideoPost(requireContext(), inputUrl);
                    } else {
                        loadImagePost(requireContext(), inputUrl);
                    }
                }

                return true;
            }

            return false;
        });

        // Same checks as the search action. This path also clears the field once the link passes;
        // the text was already read into inputUrl.
        downloadBtn.setOnClickListener(v -> {
            String inputUrl = urlInput.getText().toString();

            if(inputUrl.contains("?")) {
                inputUrl = inputUrl.substring(0, inputUrl.indexOf("?"));
            }

            if (!inputUrl.startsWith("https://") || !inputUrl.contains("instagram.com")) {
                urlInput.setError(requireContext().getResources().getString(StringIds.invalid_url));
            } else {
                urlInput.getText().clear();
                placeholderLayout.setVisibility(View.GONE);
                progressBar.setVisibility(View.VISIBLE);

                if(isVideo) {
                    loadVideoPost(requireContext(), inputUrl);
                } else {
                    loadImagePost(requireContext(), inputUrl);
                }
            }
        });

        // The cast requires the host activity to be MainActivity.
        menuBtn.setOnClickListener(v -> ((MainActivity)requireContext()).showHomeScreen());

        RecyclerView listView = view.findViewById(ViewIds.quality_list);

        // Built after isVideo is settled above, so it renders rows for the right mode.
        listAdapter = new VideoQualityAdapter(requireContext(), items, isVideo);

        RecyclerView.LayoutManager layoutManager = new LinearLayoutManager(requireContext(), RecyclerView.VERTICAL, false);
        listView.setLayoutManager(layoutManager);
        listView.setHasFixedSize(true);
        listView.setAdapter(listAdapter);
        // Clicks reach this code as positions through the touch listener. A download that goes
        // ahead hides the results, shows the placeholder and queues exactly one request.
        listView.addOnItemTouchListener(new RecyclerItemTouchListener(requireContext(), listView, new RecyclerItemTouchListener.ItemClickCallback() {
            @Override
            public void onItemClick(View view, int position) {
                // The first entries can only be downloaded with the premium flag set
                if(isVideo) {
                    // In video mode only position 0 is gated. For example, a click on position 2
                    // downloads at once, while position 0 downloads only when IS_PREMIUM is true
                    // and otherwise opens the upgrade prompt.
                    if (position != 0) {
                        resultsLayout.setVisibility(View.GONE);
                        placeholderLayout.setVisibility(View.VISIBLE);
                        progressBar.setVisibility(View.GONE);

                        // fileId and the URL must be set before enqueueDownload, which reads both
                        // fields instead of taking parameters.
                        fileId = items.get(position).getShortcode();

                        if(isVideo) {
                            setDownloadUrl(items.get(position).getDownloadUrl());
                        } else {
                            setDownloadUrl(items.get(position).getImageUrl());
                        }

                        enqueueDownload(requireContext());
                    } else {
                        // IS_PREMIUM defaults to false when it was never stored, so an unset
                        // preference leads to the upgrade prompt.
                        if (Prefs.getInstance(requireContext()).getBoolean(PrefKeys.IS_PREMIUM, false)) {
                            resultsLayout.setVisibility(View.GONE);
                            placeholderLayout.setVisibility(View.VISIBLE);
                            progressBar.setVisibility(View.GONE);

                            fileId = items.get(position).getShortcode();

                            if(isVideo) {
                                setDownloadUrl(items.get(position).getDownloadUrl());
                            } else {
                                setDownloadUrl(items.get(position).getImageUrl());
                            }

                            enqueueDownload(requireContext());
                        } else {
                            showDownloadPagePrompt(requireContext());
                        }
                    }
                } else {
                    // In image mode positions 0 and 1 are both gated; position 2 or later
                    // downloads directly.
                    if(position != 0 && position != 1) {
                        resultsLayout.setVisibility(View.GONE);
                        placeholderLayout.setVisibility(View.VISIBLE);
                        progressBar.setVisibility(View.GONE);

                        fileId = items.get(position).getShortcode();

                        if(isVideo) {
                            setDownloadUrl(items.get(position).getDownloadUrl());
                        } else {
                            // In image mode the row's image URL becomes downloadUrl, since
                            // loadImagePost gives each row an empty download URL.
                            setDownloadUrl(items.get(position).getImageUrl());
                        }

                        enqueueDownload(requireContext());
                    } else {
                        if (Prefs.getInstance(requireContext()).getBoolean(PrefKeys.IS_PREMIUM, false)) {
                            resultsLayout.setVisibility(View.GONE);
                            placeholderLayout.setVisibility(View.VISIBLE);
                            progressBar.setVisibility(View.GONE);

                            fileId = items.get(position).getShortcode();

                            if(isVideo) {
                                setDownloadUrl(items.get(position).getDownloadUrl());
                            } else {
                                setDownloadUrl(items.get(position).getImageUrl());
                            }

                            enqueueDownload(requireContext());
                        } else {
                            showDownloadPagePrompt(requireContext());
                        }
                    }
                }

            }

            @Override
            public void onLongItemClick(View v, int position) {

            }
        }));

        return view;
    }

    /**
     * Stores the content type under "contentType", the key onCreateView reads. A fragment
     * recreated by the system gets its arguments back but not constructor parameters, so the mode
     * goes through the Bundle.
     */
    public static DownloadFragment newInstance(String contentType) {
        DownloadFragment fragment = new DownloadFragment();

        Bundle args = new Bundle();
        // The value is stored as a Serializable but is still a String, so bundle.getString in
        // onCreateView returns it.
        args.putSerializable("contentType", contentType);
        fragment.setArguments(args);

        return fragment;
    }

    /**
     * Handles two response shapes. Without an "items" key, graphql.shortcode_media supplies only
     * the preview picture and, when present, the field downloadUrl, and no rows are added. With
     * "items", each entry of the first item's image_versions2.candidates becomes one row holding
     * the candidate's URL, width, height and the post code.
     */
    private void loadImagePost(Context activityContext, String url) {
        api.getMediaInfo(url, new ApiClient.JsonResponseHandler() {
            @Override
            public void onSuccess(JSONObject responseObject, Header[] headers) {
                // Each lookup lists only its own post's rows.
                items.clear();
                try {
                    if (!responseObject.has("items")) {
                        JSONObject graphqlObject = responseObject.getJSONObject("graphql");
                        JSONObject mediaObject = graphqlObject.getJSONObject("shortcode_media");
                        String previewUrl = mediaObject.getString("display_url");

                        // When present, "video_url" overwrites the field downloadUrl.
                        if (mediaObject.has("video_url")) {
                            downloadUrl = mediaObject.getString("video_url");
                        }

                        // Glide is called only for URLs starting with "https"; otherwise the
                        // preview keeps its previous image.
                        if(previewUrl.startsWith("https")) {
                            com.bumptech.glide.Glide.with(activityContext).load(previewUrl).into(previewImage);
                        }
                    } else {
                        // Only the first element of "items" is read. getJSONObject(0) on an empty
                        // array throws JSONException, which the catch below handles.
                        JSONObject mediaObject = responseObject.getJSONArray("items").getJSONObject(0);
                        JSONArray urlArray = mediaObject.getJSONObject("image_versions2").getJSONArray("candidates");
                        String thumbnailUrl = "";
                        String fileName = "";

                        // The post code is read from the parent object on every pass, so all rows
                        // share one shortcode.
                        for(int i = 0; i < urlArray.length(); i++) {
                            JSONObject urlObject = urlArray.getJSONObject(i);

                            MediaItem item = new MediaItem();

                            fileName = mediaObject.getString("code");
                            int width = urlObject.getInt("width");
                            int height = urlObject.getInt("height");
                            thumbnailUrl = urlObject.getString("url");
                            String previewUrl = thumbnailUrl;
                            // This local shadows the field of the same name, so the loop leaves
                            // the field unchanged.
                            String downloadUrl = "";

                            item.setImageUrl(previewUrl);
                            item.setDownloadUrl(downloadUrl);
                            item.setShortcode(fileName);
                            item.setWidth(width);
                            item.setHeight(height);

                            items.add(item);
                        }

                        // After the loop thumbnailUrl holds the last candidate's URL, so the
                        // preview shows the final entry. With zero candidates it stays "" and no
                        // load starts.
                        if(thumbnailUrl.startsWith("https")) {
                            com.bumptech.glide.Glide.with(activityContext).load(thumbnailUrl).into(previewImage);
                        }

                        if(items.size() == 0) {
                            progressBar.setVisibility(View.GONE);
                            resultsLayout.setVisibility(View.GONE);
                            placeholderLayout.setVisibility(View.VISIBLE);
                            Toast.makeText(activityContext, activityContext.getResources().getString(StringIds.no_media_found), Toast.LENGTH_SHORT).show();
                        } else {
                            // Rows are put in MediaItemComparator order before display, and click
                            // positions index into this sorted list.
                            items.sort(new MediaItemComparator());
                        }
                    }

                    // Both response shapes end here: the adapter is told the list changed, and the
                    // results panel replaces the spinner and the placeholder.
                    listAdapter.notifyDataSetChanged();
                    progressBar.setVisibility(View.GONE);
                    placeholderLayout.setVisibility(View.GONE);
                    resultsLayout.setVisibility(View.VISIBLE);
                } catch (JSONException jsonException) {
                    // A missing key or wrong type anywhere above ends here, with the parser's
                    // message appended to the parse_error text.
                    progressBar.setVisibility(View.GONE);
                    resultsLayout.setVisibility(View.GONE);
                    placeholderLayout.setVisibility(View.VISIBLE);
                    Toast.makeText(activityContext, activityContext.getResources().getString(StringIds.parse_error) + " " + jsonException.getMessage(), Toast.LENGTH_LONG).show();
                }
            }

            @Override
            public void onFailure(int statusCode, Throwable throwable, JSONObject responseObject) {
                // On a network or HTTP failure, statusCode and the error are not read; the
                // placeholder comes back and a toast shows request_failed.
                progressBar.setVisibility(View.GONE);
                resultsLayout.setVisibility(View.GONE);
                placeholderLayout.setVisibility(View.VISIBLE);
                Toast.makeText(activityContext, activityContext.getResources().getString(StringIds.request_failed), Toast.LENGTH_SHORT).show();
            }
        });
    }

    /**
     * Video counterpart of loadImagePost with the same two response shapes. Rows come from the
     * first item's "video_versions", each holding that version's URL, width, height and the post
     * code, and every row shares one thumbnail.
     */
    private void loadVideoPost(Context activityContext, String url) {
        api.getMediaInfo(url, new ApiClient.JsonResponseHandler() {
            @Override
            public void onSuccess(JSONObject responseObject, Header[] headers) {
                // Each lookup lists only its own post's rows.
                items.clear();
                try {
                    if (!responseObject.has("items")) {
                        JSONObject graphqlObject = responseObject.getJSONObject("graphql");
                        JSONObject mediaObject = graphqlObject.getJSONObject("shortcode_media");
                        String previewUrl = mediaObject.getString("display_url");

                        if (mediaObject.has("video_url")) {
                            downloadUrl = mediaObject.getString("video_url");
                        }

                        if(previewUrl.startsWith("https")) {
                            com.bumptech.glide.Glide.with(activityContext).load(previewUrl).into(previewImage);
                        }
                    } else {
                        JSONObject mediaObject = responseObject.getJSONArray("items").getJSONObject(0);
                        // The thumbnail is taken from the first image candidate; an item without
                        // candidates throws here before any row is built.
                        String thumbnailUrl = mediaObject.getJSONObject("image_versions2").getJSONArray("candidates").getJSONObject(0).getString("url");
                        JSONArray urlArray = mediaObject.getJSONArray("video_versions");
                        String fileName = "";

                        for(int i = 0; i < urlArray.length(); i++) {
                            JSONObject urlObject = urlArray.getJSONObject(i);

                            MediaItem item = new MediaItem();

                            fileName = mediaObject.getString("code");
                            int width = urlObject.getInt("width");
                            int height = urlObject.getInt("height");
                            String previewUrl = thumbnailUrl;
                            // A local variable, not the field; it becomes the row's download URL,
                            // which an item click later copies into the field.
                            String downloadUrl = urlObject.getString("url");

                            item.setImageUrl(previewUrl);
                            item.setDownloadUrl(downloadUrl);
                            item.setShortcode(fileName);
                            item.setWidth(width);
                            item.setHeight(height);

                            items.add(item);
                        }

                        if(thumbnailUrl.startsWith("https")) {
                            com.bumptech.glide.Glide.with(activityContext).load(thumbnailUrl).into(previewImage);
                        }

                        if(items.size() == 0) {
                            progressBar.setVisibility(View.GONE);
                            resultsLayout.setVisibility(View.GONE);
                            placeholderLayout.setVisibility(View.VISIBLE);
                            Toast.makeText(activityContext, activityContext.getResources().getString(StringIds.no_media_found), Toast.LENGTH_SHORT).show();
                        } else {
                            items.sort(new MediaItemComparator());

                        }
                    }

                    listAdapter.notifyDataSetChanged();
                    progressBar.setVisibility(View.GONE);
                    placeholderLayout.setVisibility(View.GONE);
                    resultsLayout.setVisibility(View.VISIBLE);
                } catch (JSONException jsonException) {
                    // Unlike loadImagePost, a parse failure here shows no_media_found without the
                    // parser's message.
                    progressBar.setVisibility(View.GONE);
                    resultsLayout.setVisibility(View.GONE);
                    placeholderLayout.setVisibility(View.VISIBLE);
                    Toast.makeText(activityContext, activityContext.getResources().getString(StringIds.no_media_found), Toast.LENGTH_SHORT).show();
                }
            }

            @Override
            public void onFailure(int statusCode, Throwable throwable, JSONObject responseObject) {
                progressBar.setVisibility(View.GONE);
                resultsLayout.setVisibility(View.GONE);
                placeholderLayout.setVisibility(View.VISIBLE);
                Toast.makeText(activityContext, activityContext.getResources().getString(StringIds.request_failed), Toast.LENGTH_SHORT).show();
            }
        });
    }

    /**
     * The click handler sets the field through this method, and enqueueDownload reads it
     * afterwards.
     */
    private void setDownloadUrl(String downloadUrl) {
        this.downloadUrl = downloadUrl;
    }

    /**
     * Saves downloadUrl to the public Downloads folder as app_name, "_", fileId and ".mp4" in
     * video mode or ".jpeg" otherwise; with app name "X" and fileId "ABC" in video mode the file
     * is "X_ABC.mp4". When permission is missing, nothing is queued: checkStoragePermission has
     * already started the request, and onRequestPermissionsResult calls this method again after a
     * grant.
     */
    private void enqueueDownload(Context context) {

        if (checkStoragePermission(context)) {

            String fileName = "";

            if(isVideo) {
                fileName = context.getResources().getString(StringIds.app_name) + "_" + fileId + ".mp4";
            } else {
                fileName = context.getResources().getString(StringIds.app_name) + "_" + fileId + ".jpeg";
            }

            String finalName = fileName;

            DownloadManager downloadManager = (DownloadManager) getActivity().getSystemService(Context.DOWNLOAD_SERVICE);
            Uri downloadUri = Uri.parse(downloadUrl);
            DownloadManager.Request request = new DownloadManager.Request(downloadUri);

            request.allowScanningByMediaScanner();
            request.setNotificationVisibility(DownloadManager.Request.VISIBILITY_VISIBLE);
            // Wi-Fi and mobile networks are allowed and roaming is excluded. The notification
            // title is the file name.
            request.setAllowedNetworkTypes(DownloadManager.Request.NETWORK_WIFI | DownloadManager.Request.NETWORK_MOBILE)
                    .setAllowedOverRoaming(false)
                    .setTitle(finalName)
                    .setDestinationInExternalPublicDir(Environment.DIRECTORY_DOWNLOADS, finalName);
            // This second call replaces the VISIBLE setting above, so the notification stays after
            // the download completes.
            request.setNotificationVisibility(DownloadManager.Request.VISIBILITY_VISIBLE_NOTIFY_COMPLETED);

            // The id returned by enqueue is not kept, so this fragment does not follow the
            // download's progress.
            downloadManager.enqueue(request);

            Toast.makeText(requireContext(), requireContext().getResources().getString(StringIds.download_started), Toast.LENGTH_SHORT).show();
        } else {
            // This branch only logs to standard output; the user already sees the rationale dialog
            // or the system prompt started by checkStoragePermission.
            System.out.println("Permission Fail");
        }

    }

    /**
     * 123 is the request code of every requestPermissions call in this class. A grant re-runs
     * enqueueDownload while fileId and downloadUrl still hold the last chosen row. A denial asks
     * again through requestWriteStoragePermission.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            case 123: {
                // An empty grantResults array, which an interrupted request gives, counts as a
                // denial.
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    enqueueDownload(requireContext());
                } else {
                    requestWriteStoragePermission(requireContext());
                }
            }
        }
    }

    /**
     * Shown for gated rows when IS_PREMIUM is false. Upgrade closes the dialog and asks
     * MainActivity to open the "DownloadPage" feature; cancel only closes it.
     */
    public void showDownloadPagePrompt(Context context) {
        final MessageDialog messageDialog = new MessageDialog(context, false);
        messageDialog.setDialogTitle(context.getResources().getString(StringIds.app_name));
        messageDialog.setMessageText(context.getResources().getString(StringIds.premium_required));
        messageDialog.setPositiveText(context.getResources().getString(StringIds.upgrade));
        messageDialog.setNegativeText(context.getResources().getString(StringIds.cancel));
        messageDialog.setOnPositiveClick(dialog -> openDownloadPage(messageDialog, dialog));
        messageDialog.setOnNegativeClick(dialog -> dismissDialog(messageDialog, dialog));
        messageDialog.show();
    }

    /**
     * Dismisses the dialog before switching screens. The host must be MainActivity for the cast.
     */
    private void openDownloadPage(MessageDialog messageDialog, MessageDialog dialog) {
        messageDialog.dismiss();
        ((MainActivity) requireContext()).openPremiumFeature("DownloadPage");
    }

    private static void dismissDialog(MessageDialog messageDialog, MessageDialog dialog) {
        messageDialog.dismiss();
    }

    /**
     * Called after a denial. When a rationale should be shown, a dialog explains it and its grant
     * button requests again; otherwise the system prompt is requested at once. Either path returns
     * to onRequestPermissionsResult with code 123.
     */
    public void requestWriteStoragePermission(Context context) {

        // shouldShowRequestPermissionRationale is false on the first request and after the user
        // chose not to be asked again, and true after a plain denial.
        if (ActivityCompat.shouldShowRequestPermissionRationale(Objects.requireNonNull(getActivity()), Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
            final MessageDialog messageDialog = new MessageDialog(context, false);
            messageDialog.setDialogTitle(context.getResources().getString(StringIds.app_name));
            messageDialog.setMessageText(context.getResources().getString(StringIds.storage_permission_rationale));
            messageDialog.setPositiveText(context.getResources().getString(StringIds.grant));
            messageDialog.setOnPositiveClick(dialog -> requestStoragePermission(messageDialog, dialog));
            messageDialog.show();

        } else {
            requestPermissions(new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                    123);
        }
    }

    /**
     * Cancels the rationale dialog before the system prompt appears, then requests with the shared
     * code 123.
     */
    private void requestStoragePermission(MessageDialog messageDialog, MessageDialog dialog) {
        messageDialog.cancel();
        requestPermissions(new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                123);
    }

    /**
     * Returns true when the download can proceed: on API levels above 29 it always does, and
     * otherwise only when WRITE_EXTERNAL_STORAGE is already granted. By the time it returns false
     * it has started either a rationale dialog or a permission request, so callers just stop and
     * wait for onRequestPermissionsResult.
     */
    public boolean checkStoragePermission(Context context) {
        boolean flag = true;
        // Writing to shared storage needs the permission only up to API 29
        if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.Q)
            if (ContextCompat.checkSelfPermission(Objects.requireNonNull(getActivity()), Manifest.permission.WRITE_EXTERNAL_STORAGE)
                    != PackageManager.PERMISSION_GRANTED) {

                if (ActivityCompat.shouldShowRequestPermissionRationale(getActivity(), Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                    final MessageDialog messageDialog = new MessageDialog(context, false);
                    messageDialog.setDialogTitle(context.getResources().getString(StringIds.app_name));
                    messageDialog.setMessageText(context.getResources().getString(StringIds.storage_permission_rationale));
                    messageDialog.setPositiveText(context.getResources().getString(StringIds.grant));
                    messageDialog.setOnPositiveClick(dialog -> requestStoragePermissionRetry(messageDialog, dialog));
                    messageDialog.show();

                } else {
                    // The fragment's own request delivers its result to onRequestPermissionsResult
                    // above, as the dialogs' requests do.
                    requestPermissions(new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, 123);
                }
                // The result is false even when only the rationale dialog is shown; the actual
                // request follows when its grant button is tapped.
                flag = false;
            } else {
                flag = true;
            }

        return flag;
    }

    /**
     * Used by the rationale dialog from checkStoragePermission. It cancels the dialog and requests
     * with code 123, so the result reaches onRequestPermissionsResult.
     */
    private void requestStoragePermissionRetry(MessageDialog messageDialog, MessageDialog dialog) {
        messageDialog.cancel();
        requestPermissions(new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                123);
    }
}
