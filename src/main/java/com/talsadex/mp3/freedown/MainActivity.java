/*
 * Runs a music search screen. A search box with web-fetched autocomplete suggestions submits a
 * keyword to a query URL built by Util. The JSON reply is parsed with Gson into items that carry
 * ID3 data, and the list shows each one with play and download buttons. A search either starts
 * fresh, with offset 0, a cleared list, a loading HUD and an interstitial ad when the search count
 * is a multiple of three, or advances the offset by ten as the list scrolls. One shared
 * MediaPlayer streams the tapped item, and each Item's status field drives both the player calls
 * in clickItem and the button look in getView. Downloads go to ServiceControl as a service intent
 * after a storage permission check and a filename dialog, while sign-in through SignOAuth runs on
 * create, on resume and after failed searches.
 */
package com.talsadex.mp3.freedown;

import android.Manifest;
import android.annotation.SuppressLint;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.os.Environment;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.LinearInterpolator;
import android.view.animation.RotateAnimation;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.webkit.WebView;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.AutoCompleteTextView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Filter;
import android.widget.Filterable;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.InterstitialAd;
import com.google.gson.Gson;
import com.talsadex.mp3.freedown.library.AndHUD;
import com.talsadex.mp3.freedown.library.Dispatch;
import com.talsadex.mp3.freedown.library.L;
import com.talsadex.mp3.freedown.library.ViewHolder;
import com.talsadex.mp3.freedown.model.Item;
import com.talsadex.mp3.freedown.model.ItemList;

import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLEncoder;
import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.List;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;
import org.xmlpull.v1.XmlPullParserFactory;

import shome.ad.sdk.webview.Shome;
import shome.ad.sdk.webview.ShomeListener;
import shome.ad.sdk.webview.ShomeShowStatus;

public class MainActivity extends AppCompatActivity {
    /**
     * Playback states stored in each Item through setIsPlaying. clickItem compares against them to
     * choose pause, resume or a fresh stream, and getView picks the play button's look the same
     * way.
     */
    private static int SOUND_STATUS_STOP = 0;
    private static int SOUND_STATUS_PLAYING = 1;
    private static int SOUND_STATUS_PAUSE = 2;
    /**
     * Backing list shared by reference with mAdapter. search clears it for a new query, appends
     * parsed items to it, then notifies the adapter.
     */
    private List<Item> mSoundItems = new ArrayList<>();

    /**
     * Last submitted keyword, read again by pull-to-refresh and by load-more. While it is empty,
     * refresh only warns and load-more does nothing.
     */
    private String mKeyword = "";
    private SwipeRefreshLayout mSwipeLayout;
    private ListView mListView;
    private MediaPlayer mMediaPlayer;
    private SearchResultAdapter mAdapter;

    private Drawable mClearIcon;
    private Drawable mSearchIcon;
    private InterstitialAd mInterstitialAd;
    private TextView mMsgView;
    private WebView oauthView;
    /**
     * Counts editor-triggered searches. search shows the interstitial when this is a multiple of
     * three, e.g. on the 3rd and 6th search. Refresh does not raise it, so refreshing after the
     * 3rd search meets the same count again.
     */
    private int searchCount;
    /**
     * Paging offset sent with the query. It is reset to 0 for a new search and raised by 10 per
     * appended page, so the third page asks from offset 20.
     */
    private int mOffset;

    /**
     * Request code matched in onRequestPermissionsResult.
     */
    private final int GET_WRITE_EXTERNAL_STORAGE = 1;
    /**
     * Set by a granted check or by the grant callback. On API 23 and up, onDownloadClick refuses
     * downloads while it is false.
     */
    private boolean permissionGranted = false;
    private ResultReceiver mResultReceiver;

    /**
     * Builds the interstitial with its ad unit id and starts loading it at once. search shows it
     * later only if isLoaded reports true.
     */
    private void AcrossADSetting() {
        AdRequest adRequest = new AdRequest.Builder().build(); //Across ADMob

        mInterstitialAd = new InterstitialAd(this); //Across
        mInterstitialAd.setAdUnitId(getString(R.string.interstitial_search_ad));
        mInterstitialAd.loadAd(adRequest);

        mInterstitialAd.setAdListener(new AdListener() {
            @Override
            public void onAdClosed() {
                super.onAdClosed();
                // Requests a fresh ad after each close, because a shown interstitial cannot be
                // shown again. Without this, only the first qualifying search could show an ad.
                mInterstitialAd.loadAd(new AdRequest.Builder().build());
            }
        });
    }

    /**
     * Installs the toolbar as the action bar with a custom layout that holds the search box. It
     * then wires the box's suggestion adapter, editor action, suggestion pick, search button,
     * touch and text listeners.
     */
    private void SettingActionBar() {
        try {
            Toolbar toolbar = (Toolbar)findViewById(R.id.toolbar);
            // Zero padding and zero content insets let the custom action bar view span the whole
            // toolbar width.
            toolbar.setPadding(0, 0, 0, 0);
            toolbar.setContentInsetsAbsolute(0, 0);

            setSupportActionBar(toolbar);

            getSupportActionBar().setDisplayShowTitleEnabled(false);
            getSupportActionBar().setDisplayShowCustomEnabled(true);
            getSupportActionBar().setDisplayShowHomeEnabled(false);
            getSupportActionBar().setCustomView(R.layout.actionbar);
        }
        catch (NullPointerException e){
            e.printStackTrace();
        }

        // The search box lives in the custom view set above, so it can only be found after
        // setCustomView.
        final AutoCompleteTextView searchTextView = (AutoCompleteTextView) getSupportActionBar().getCustomView().findViewById(R.id.search);

        List<String> items = new ArrayList<>();
        // Starts empty; the adapter's filter fills this list from the suggestion service as the
        // user types.
        SearchAdapter autoAdapter = new SearchAdapter(this, R.layout.dropdown_item, items);

        searchTextView.setAdapter(autoAdapter);
        // Filtering, and with it a suggestion fetch, starts from the first typed character.
        searchTextView.setThreshold(1);

        searchTextView.setOnEditorActionListener(new AutoCompleteEditorActionListener(this, searchTextView));

        searchTextView.setOnItemClickListener(new AutoCompleteItemClickListener(searchTextView));

        getSupportActionBar().getCustomView().findViewById(R.id.search_enter).setOnClickListener(new AutoCompleteClickListener(this, searchTextView));

        // Bounds are set by hand because setCompoundDrawables draws each drawable with whatever
        // bounds it already has.
        mClearIcon = ContextCompat.getDrawable(this, R.drawable.btn_clear_selector);
        mSearchIcon = ContextCompat.getDrawable(this, R.drawable.ico_search);

        mClearIcon.setBounds(0, 0, mClearIcon.getIntrinsicWidth(), mClearIcon.getIntrinsicHeight());
        mSearchIcon.setBounds(0, 0, mSearchIcon.getIntrinsicWidth(), mSearchIcon.getIntrinsicHeight());

        searchTextView.setOnTouchListener(new AutoCompleteTouchListener(this, searchTextView));

        searchTextView.addTextChangedListener(new TextWatcher() {
            public void afterTextChanged(Editable s) {
            }

            public void beforeTextChanged(CharSequence s, int start,
                                          int count, int after) {
            }

            // The search icon always stays on the left. The clear icon fills the right slot only
            // while the box holds text, and onSearchTouch relies on that slot being null when the
            // box is empty.
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                searchTextView.setCompoundDrawables(mSearchIcon, null,
                        searchTextView.getText().toString().equals("") ? null : mClearIcon, null);
            }
        });
    }

    /**
     * Treats any of the listed IME actions, or an Enter key-down event, as a submit. It counts the
     * search, hides the keyboard, stores the text as mKeyword and runs a fresh search. Returning
     * true consumes the action; any other action returns false so the text view handles it
     * normally.
     */
    boolean onSearchEditorAction(AutoCompleteTextView searchTextView, TextView v, int actionId, KeyEvent event) {
        if (actionId == EditorInfo.IME_ACTION_SEARCH ||
                actionId == EditorInfo.IME_ACTION_DONE ||
                actionId == EditorInfo.IME_ACTION_GO ||
                actionId == EditorInfo.IME_ACTION_NEXT ||
                actionId == EditorInfo.IME_ACTION_SEND ||
                (event != null && event.getAction() == KeyEvent.ACTION_DOWN && event.getKeyCode() == KeyEvent.KEYCODE_ENTER)) {
            searchCount++;
            HideKeyboard(v);
            mKeyword = searchTextView.getText().toString();
            search(mKeyword, false);
            searchTextView.dismissDropDown();
            return true;
        }
        return false;
    }

    /**
     * Copies the tapped suggestion into the box and fires IME_ACTION_SEARCH on it. That reaches
     * the editor action listener set in SettingActionBar, so a picked suggestion is searched the
     * same way as typed text.
     */
    static void onSuggestionClick(AutoCompleteTextView searchTextView, AdapterView<?> parent, View view, int pos, long id) {
        if (parent.getAdapter() != null) {
            String temp = (String) parent.getAdapter().getItem(pos);
            searchTextView.setText(temp);
            searchTextView.onEditorAction(EditorInfo.IME_ACTION_SEARCH);
        }
    }

    /**
     * Empty text gets a toast instead of a search. Otherwise the button reuses the editor action
     * path, so counting, keyboard hiding and searching stay in one place.
     */
    void onSearchButtonClick(AutoCompleteTextView searchTextView, View v) {
        if (searchTextView.getText().length() != 0) {
            searchTextView.onEditorAction(EditorInfo.IME_ACTION_SEARCH);
        } else { //예외 처리
            Toast.makeText(MainActivity.this, getString(R.string.alert_search), Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Clears the text when a finger lifts over the right-hand clear icon. The hit zone starts at
     * the width minus the right padding minus the icon width: for a 600px box with 20px padding
     * and a 48px icon, any x above 532 clears.
     */
    boolean onSearchTouch(AutoCompleteTextView searchTextView, View v, MotionEvent event) {
        // No right drawable means the box is empty and no clear icon is showing.
        if (searchTextView.getCompoundDrawables()[2] == null) {
            return false;
        }
        if (event.getAction() != MotionEvent.ACTION_UP) {
            return false;
        }

        if (event.getX() > searchTextView.getWidth() - searchTextView.getPaddingRight() - mClearIcon
                .getIntrinsicWidth()) {
            searchTextView.setText("");
        }
        // Returns false after performClick, so the text view still gets the event for focus and
        // cursor placement.
        v.performClick();
        return false;
    }

    /**
     * Dismisses the shared loading HUD when the loading dialog is cancelled. An
     * IllegalArgumentException from the dismiss is printed and ignored.
     */
    static void onLoadingCancel(DialogInterface di) {
        try {
            if (AndHUD.shared() != null) {
                AndHUD.shared().dismiss();
            }
        } catch (IllegalArgumentException e) {
            e.printStackTrace();
        }
    }

    /**
     * Pull-to-refresh reruns the stored keyword as a new search from offset 0. With no keyword, no
     * request is made that could stop the spinner, so it is stopped here at once.
     */
    void onSearchRefresh() {
        if(!mKeyword.isEmpty()){
            search(mKeyword, false);
        }
        else{
            mSwipeLayout.setRefreshing(false);
            Toast.makeText(MainActivity.this, getString(R.string.alert_search), Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Row taps share the play button's toggle logic through clickItem.
     */
    void onListItemClick(AdapterView<?> parent, View view, int position, long id) {
        mAdapter.clickItem(position);
    }

    /**
     * Runs one page of the query for keyword. isAppend false starts over: HUD, offset 0, a reset
     * paging listener, an empty list and possibly an interstitial. isAppend true keeps the current
     * rows and asks for the next offset. onComplete parses the reply, appends it to mSoundItems,
     * stops the refresh spinner, shows the no-results view when the list is empty and dismisses
     * the HUD.
     */
    private void search(final String keyword, boolean isAppend) {
        // Moves focus from the search box to the list.
        mListView.requestFocus();

        // Hides the no-results message left from an earlier empty search and puts back its default
        // text.
        if(mMsgView.isShown()){
            mMsgView.setVisibility(View.INVISIBLE);
            mMsgView.setText(R.string.no_results);
        }

        if(!isAppend){
            AndHUD.shared().show(MainActivity.this, getString(R.string.msg_loading), 3, 0, null, true, new CancelListener());

            // The offset and the endless listener are reset together with the list, so paging
            // restarts at 0 for the new keyword.
            mOffset = 0;
            mEndlessScrollListener.reset();
            mSoundItems.clear();
            mAdapter.notifyDataSetChanged();

            // When searchCount is 3, 6, 9 and so on, the interstitial shows, but only if it has
            // finished loading; otherwise this search shows no ad.
            if (searchCount % 3 == 0) {// 영상 노출
                if (mInterstitialAd.isLoaded()) {
                    L.i("search 3 tried");
                    mInterstitialAd.show();
                }
            }
        }else{
            // Append mode only advances the offset; the rows already shown stay and new ones are
            // added after them. Starting from 0, the next pages request 10, 20 and 30.
            mOffset += 10;
        }

        String requestUrl = "";

        try {
            requestUrl	= Util.generate4sharedQueryUrl(this, keyword, mOffset);

        } catch (UnsupportedEncodingException e) {
        }

        // Final copy so the anonymous Dispatch can capture it.
        final String requestURL = requestUrl;

        new Dispatch<String>() {
            @Override
            public String onWork() throws IOException {
                return SearchModule.performApiCall(MainActivity.this, requestURL);
            }
            @Override
            public void onComplete(String result) throws IOException {
                // Keeps only results that carry ID3 data, and each kept item gets a thumbnail URL
                // built from its id. The batch is appended only when something survived, so an
                // empty page leaves the list and adapter untouched.
                List<Item> tmpItems = new ArrayList<>();
                try {
                    if (result != null) {
                        try {
                            Gson gson = new Gson();
                            ItemList itemList = gson.fromJson(result, ItemList.class);
                            List<Item> items = itemList.getFiles();

                            for(Item item : items){
                                if(item.getId3() != null){
                                    item.getId3().setImageUrl(
                                            Util.generate4sharedThumbnails(MainActivity.this, item.getId())
                                    );

                                    tmpItems.add(item);
                                }
                            }

                            if(!tmpItems.isEmpty()){
                                mSoundItems.addAll(tmpItems);
                                mAdapter.notifyDataSetChanged();
                            }
                        }
                        catch (NullPointerException e){
                            // A reply without a file list throws NullPointerException in the loop
                            // above. It is handled as a failed query: sign-in is retried and the
                            // user is told the search failed.
                            SignOAuth.getGoogleOAuth(MainActivity.this, oauthView); //인증 재시도 및 에러 처리
                            Toast.makeText(MainActivity.this, getString(R.string.alert_cant_search), Toast.LENGTH_SHORT).show();
                        }
                    } else {
                        // A null result is handled the same way as an unusable reply.
                        SignOAuth.getGoogleOAuth(MainActivity.this, oauthView); //인증 재시도
                        Toast.makeText(MainActivity.this, getString(R.string.alert_cant_search), Toast.LENGTH_SHORT).show();
                    }

                    // Stops the pull-to-refresh spinner whether the query worked or failed.
                    if(mSwipeLayout.isRefreshing()){
                        mSwipeLayout.setRefreshing(false);
                    }

                    // An empty list after the reply shows the no-results view. In append mode the
                    // earlier rows keep the list non-empty, so a blank extra page shows no
                    // message.
                    if(mSoundItems.size() == 0){
                        mMsgView.setVisibility(View.VISIBLE);
                    }

                    // Dismissed on this path for append searches too, even though they never
                    // showed the HUD.
                    AndHUD.shared().dismiss();

                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        };
    }

    /**
     * Creates a new player for music streaming with error, buffering and completion callbacks. It
     * runs at start-up, and again from clickItem after completion has released the previous
     * player.
     */
    private void settingMediaPlayer() {
        mMediaPlayer = new MediaPlayer();
        mMediaPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);
        mMediaPlayer.setOnErrorListener(new ErrorListener(this));
        mMediaPlayer.setOnBufferingUpdateListener(new BufferingUpdateListener());
        mMediaPlayer.setOnCompletionListener(new CompletionListener(this));
    }

    /**
     * Stops and resets the player so it can take a new data source, then tells the user. Returning
     * true marks the error as handled, so MediaPlayer does not go on to call the completion
     * listener.
     */
    boolean onPlayerError(MediaPlayer mp, int what, int extra) {
        mp.stop();
        mp.reset();

        Toast.makeText(MainActivity.this, getString(R.string.alert_retried), Toast.LENGTH_SHORT).show();
        return true;
    }

    static void onPlayerBufferingUpdate(MediaPlayer mp, int percent) {
    }

    /**
     * Releases the player once a track ends and nulls the field. The next clickItem sees null,
     * builds a new player and treats the tapped item as stopped. onDestroy and onPause check for
     * null for this reason.
     */
    void onPlayerCompletion(MediaPlayer mp) {
        mMediaPlayer.release();
        mMediaPlayer = null;
    }

    /**
     * Hides the soft keyboard for the window that holds v. A NullPointerException along the way is
     * printed and ignored.
     */
    public void HideKeyboard(View v) {
        try {
            InputMethodManager imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
            imm.hideSoftInputFromWindow(v.getWindowToken(), 0);
        }
        catch (NullPointerException e){
            e.printStackTrace();
        }
    }

    /**
     * Dropdown adapter for the search box. Its filter fetches suggestions from Google's public
     * completion service instead of filtering a local list.
     */
    public class SearchAdapter extends ArrayAdapter<String> implements Filterable {
        /**
         * One filter instance is returned by every getFilter call.
         */
        private Filter filter = new KNoFilter();

        /**
         * The same list object passed to the ArrayAdapter superclass, so clearing and refilling it
         * changes what the dropdown shows.
         */
        private List<String> items;

        private SearchAdapter(Context context, int textResId, List<String> objs) {
            super(context, textResId, objs);
            this.items = objs;
        }

        @Override
        @NonNull
        public Filter getFilter() {
            return filter;
        }

        private class KNoFilter extends Filter {
            /**
             * Builds the suggestion URL from the UTF-8-encoded query and starts a fetch whose
             * onComplete replaces items. The result returned here is items as it stands right now;
             * the dropdown is refreshed again when onComplete calls notifyDataSetChanged. Null
             * input returns empty results.
             */
            @Override
            protected FilterResults performFiltering(CharSequence cs) {
                FilterResults result = new FilterResults();

                if (cs == null) {
                    return result;
                }

                String query = cs.toString();

                if (query == null) {
                    return result;
                }

                String encodedQuery = query;
                try {
                    // If encoding throws, the raw query text is sent unchanged.
                    encodedQuery = URLEncoder.encode(encodedQuery, "utf-8");
                } catch (UnsupportedEncodingException e) {
                    e.printStackTrace();
                }
                // Asks for XML output, in which each suggestion arrives as a suggestion element
                // with a data attribute.
                final String url = "http://google.com/complete/search?output=toolbar&q=" + encodedQuery + "&ie=utf8&oe=utf8";

                new Dispatch<List<String>>() {
                    @Override
                    public List<String> onWork() throws IOException {
                        List<String> tmpData = new ArrayList<>();

                        URL xmlUrl;
                        InputStream response = null;
                        String dataTitle = "";
                        String eleTitle = "";
                        int eventType;

                        try {
                            xmlUrl = new URL(url);
                            response = xmlUrl.openStream();

                            //XMLPULLPARSER
                            XmlPullParserFactory factory = XmlPullParserFactory.newInstance();
                            factory.setNamespaceAware(true);
                            XmlPullParser xpp = factory.newPullParser();

                            xpp.setInput(response, "utf-8");
                            eventType = xpp.getEventType();
                            // Walks the pull events up to END_DOCUMENT, adding the data attribute
                            // of every suggestion start tag in document order and skipping all
                            // other tags. A malformed URL, parse error or I/O error is printed,
                            // and the suggestions gathered so far are still returned.
                            while (eventType != XmlPullParser.END_DOCUMENT)
                            {
                                if(eventType == XmlPullParser.START_TAG){
                                    eleTitle = xpp.getName();

                                    if (eleTitle.equals("suggestion"))
                                    {
                                        dataTitle = xpp.getAttributeValue(null, "data");

                                        tmpData.add(dataTitle);
                                    }
                                }
                                eventType = xpp.next();
                            }

                            response.close();
                        } catch (MalformedURLException e) {
                            e.printStackTrace();
                        } catch (XmlPullParserException e) {
                            e.printStackTrace();
                        } catch (IOException e) {
                            e.printStackTrace();
                        } finally {
                            if (response != null) {
                                response.close();
                            }
                        }

                        return tmpData;
                    }
                    @Override
                    public void onComplete(final List<String> newData) throws IOException {
                        // Replaces the old suggestions with the new ones in place and redraws the
                        // dropdown.
                        items.clear();
                        items.addAll(newData);
                        notifyDataSetChanged();
                    }
                };

                result.values = items;
                result.count = items.size();

                return result;
            }

            /**
             * Only redraws; the fetch has already changed the list in place.
             */
            @Override
            protected void publishResults(CharSequence cs, FilterResults result) {
                notifyDataSetChanged();
            }
        }
    }

    /**
     * Load-more hook for list scrolling that fetches the next offset for the current keyword. It
     * is skipped when there is no keyword or a pull-to-refresh is running, so a page is not
     * appended to a list that is being rebuilt.
     */
    public EndlessScrollListener mEndlessScrollListener = new EndlessScrollListener() {
        @Override
        public void onLoadMore(int page, int totalItemsCount) {
            L.i("Load more : " + mKeyword);
            if(!mKeyword.isEmpty() && !mSwipeLayout.isRefreshing()){
                search(mKeyword, true);
            }
        }
    };

    /**
     * List adapter over mSoundItems. It drives playback on the shared mMediaPlayer from row taps,
     * draws each row from its Item's status, and opens the filename dialog that queues downloads.
     */
    public class SearchResultAdapter extends ArrayAdapter<Item> {

        private int resourceId = 0;
        private Context mContext;
        private List<Item> itemList;
        /**
         * Play button that is spinning while a stream prepares. Its animation is cleared when
         * another row starts loading.
         */
        private View mLastPlay;
        /**
         * Item that last started playing. It is set back to stopped when a different item finishes
         * preparing, so only one row shows as playing.
         */
        private Item mLastItem;

        private SearchResultAdapter(Context context, int resource, List<Item> objects, ListView listView) {
            super(context, resource, objects);
            mContext = context;
            resourceId = resource;
            itemList = objects;
            // Assigns the activity's mListView field, which getItemViewIfVisible reads.
            mListView = listView;
        }

        /**
         * Toggles playback for the row at position. A stopped item gets a new stream: the player
         * is reset, given the media path and prepared asynchronously while the button spins. A
         * playing item is paused, a paused one is resumed, and the row is redrawn. Returns false
         * only when the row is off screen, and true otherwise, even when the item has no id.
         */
        private boolean clickItem(final int position) {
            final View playView = getItemViewIfVisible(position);
            if (playView == null) //현재 리스트에 아이템이 없는경우 방어로직
                return false;
            final View play = playView.findViewById(R.id.play);
            final Item item = itemList.get(position);

            // Without an id no stream URL can be built, so taps on such an item change nothing.
            if (item.getId() != null) {
                if (mMediaPlayer == null) { // 재생 완료로 해제된 경우 새로 세팅
                    settingMediaPlayer();
                    item.setIsPlaying(SOUND_STATUS_STOP);
                }
                // Tapping a different row while one plays also lands here, since only the tapped
                // item's own status is checked. reset stops the old stream before the new source
                // is set.
                if (item.getIsPlaying() == SOUND_STATUS_STOP) {
                    String audiodownUrl		= Util.generate4sharedDlUrl(MainActivity.this, item.getId());
                    try {
                        mMediaPlayer.reset();
                        // The download URL is turned into a playable path by
                        // SignOAuth.getMediaPath before it reaches setDataSource.
                        String path = SignOAuth.getMediaPath(audiodownUrl, mContext);
                        L.i("path : " + path);
                        mMediaPlayer.setDataSource(path);

                        // Stops the spin on the previous row's button in case it was still
                        // loading.
                        if (null != mLastPlay)
                            mLastPlay.clearAnimation();

                        mLastPlay = play;

                        // Spins the play button about its own centre, one full turn every 500 ms,
                        // until the stream is prepared.
                        RotateAnimation rotate = new RotateAnimation(0, 360, Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, 0.5f);
                        rotate.setDuration(500);
                        rotate.setRepeatCount(Animation.INFINITE);
                        rotate.setInterpolator(new LinearInterpolator());
                        play.startAnimation(rotate);

                        // The prepared listener is attached again for each track so it carries
                        // this row's button and item. prepareAsync returns at once, and playback
                        // starts in that callback.
                        mMediaPlayer.setOnPreparedListener(new SearchResultPreparedListener(this, play, item));
                        mMediaPlayer.prepareAsync();
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                } else if (item.getIsPlaying() == SOUND_STATUS_PLAYING) {
                    mMediaPlayer.pause();

                    item.setIsPlaying(SOUND_STATUS_PAUSE);
                    notifyDataSetChanged();
                } else if (item.getIsPlaying() == SOUND_STATUS_PAUSE) {
                    mMediaPlayer.start();

                    item.setIsPlaying(SOUND_STATUS_PLAYING);
                    notifyDataSetChanged();
                }
            }
            return true;
        }

        void onPlayClick(int position, View v) {
            clickItem(position);
        }

        /**
         * Checks storage permission, then shows a dialog prefilled with a sanitized filename and
         * text naming the download folder. The cancel and download buttons get listener objects
         * built with the dialog, and the download button's listener also gets the item and the
         * filename field.
         */
        void onDownloadClick(Item item, View v) {
            // On API 23 and up this can only start a permission request when access is not yet
            // held. permissionGranted stays false until the callback, so the first tap is refused
            // with a toast and the user must tap again after allowing.
            checkWritePermission();
            if (android.os.Build.VERSION.SDK_INT >= 23) { //6.0 permission
                if (permissionGranted == false) {
                    Toast.makeText(MainActivity.this, "권한을 허용해야 사용가능합니다.", Toast.LENGTH_SHORT).show();
                    return;
                }
            }

            if (item.getId() != null) {
                View layout = LayoutInflater.from(MainActivity.this).inflate(R.layout.layout_down, null);

                // Folder path shown in the dialog text, built by Util from the public Downloads
                // directory name.
                String defaultDirectoryName = Util.ExternalFilePath(Environment.DIRECTORY_DOWNLOADS);
                TextView mTvDesc    = (TextView) layout.findViewById(R.id.tvDesc);
                mTvDesc.setText(getString(R.string.check_filename_info, defaultDirectoryName));

                AlertDialog.Builder builder = new AlertDialog.Builder(MainActivity.this);
                builder.setCancelable(true)
                        .setView(layout);
                final AlertDialog dlg = builder.create();
                dlg.show();

                // Prefills the editable filename with the item's name after Util.sanitizeFilename,
                // and places the cursor at its end.
                String mFileName    = Util.sanitizeFilename(item.getName());

                final EditText mEtFileName  = (EditText) layout.findViewById(R.id.file_name);
                mEtFileName.setText(mFileName);
                mEtFileName.setSelection(mEtFileName.length());

                final Button cancel    = (Button) layout.findViewById(R.id.cancel);
                cancel.setOnClickListener(new SearchResultDialogButtonListener(this, dlg));

                final Button down    = (Button) layout.findViewById(R.id.download);
                down.setOnClickListener(new SearchResultDialogClickListener(this, dlg, item, mEtFileName));

                down.setOnTouchListener(new SearchResultTouchListener(down));
            }
        }

        /**
         * Hides the keyboard opened for the filename field, then closes the dialog.
         */
        void onDownloadDialogCancel(AlertDialog dlg, View v) {
            HideKeyboard(v);
            dlg.dismiss();
        }

        /**
         * Closes the dialog and builds a DownloadItem from the item id, the filename as typed, and
         * a download URL for that id. ID3 fields are copied only when the item has them, and the
         * result is handed to downloadFile.
         */
        void onDownloadDialogConfirm(AlertDialog dlg, Item item, EditText mEtFileName, View v) {
            HideKeyboard(v);
            dlg.dismiss();

            DownloadItem downloadItem = new DownloadItem();
            downloadItem.setId(item.getId());
            downloadItem.setFilename(mEtFileName.getText().toString());
            downloadItem.setDownloadUrl(Util.generate4sharedDlUrl(mContext, item.getId()));
            if(item.getId3() != null){ //id3 정보 삽입
                downloadItem.setImageUrl(item.getId3().getImageUrl());
                downloadItem.setArtist(item.getId3().getArtist());
                downloadItem.setAlbum(item.getId3().getAlbum());
                downloadItem.setGenre(item.getId3().getGenre());
                downloadItem.setTrack(item.getId3().getTrack());
                downloadItem.setYear(item.getId3().getYear());
            }

            downloadFile(downloadItem);
        }

        /**
         * Shows white text while pressed and returns it to the idle color on lift or move.
         * Returning false leaves the event to the button, so its click listener still fires.
         */
        static boolean onDownloadButtonTouch(Button down, View v, MotionEvent event) {
            switch (event.getAction()) {
                case MotionEvent.ACTION_DOWN:
                    down.setTextColor(Color.WHITE);
                    break;

                case MotionEvent.ACTION_UP:
                    down.setTextColor(Color.argb(255, 30, 187, 210));
                    break;

                case MotionEvent.ACTION_MOVE:
                    down.setTextColor(Color.argb(255, 30, 187, 210));
                    break;
            }
            return false;
        }

        /**
         * Runs once the stream is ready: it stops the spinner, starts playback, marks the previous
         * item stopped and this one playing, then redraws. The previous item is cleared before
         * this one is set, so replaying the same item still ends up marked as playing.
         */
        void onPlayerPrepared(View play, Item item, MediaPlayer mp) {
            play.clearAnimation();
            mp.start();
            if (mLastItem != null) {
                mLastItem.setIsPlaying(SOUND_STATUS_STOP);
            }
            item.setIsPlaying(SOUND_STATUS_PLAYING);

            mLastItem = item;
            notifyDataSetChanged();
        }

        /**
         * Queues the download by starting ServiceControl with the URL and the DownloadItem as
         * intent extras, then confirms with a toast.
         */
        private void downloadFile(DownloadItem mDownloadItem) {
            Intent intent = new Intent(MainActivity.this, ServiceControl.class);
            intent.putExtra("REQUEST_URL", mDownloadItem.getDownloadUrl());
            intent.putExtra("downloadItem", mDownloadItem);
            startService(intent);

            Toast.makeText(MainActivity.this, R.string.download_add_msg, Toast.LENGTH_SHORT).show();
        }

        /**
         * Maps an adapter position to its on-screen row view, or returns null when that row is
         * scrolled out of view. With first visible position 5 and 8 children, rows 5 to 12 are on
         * screen and position 7 is child 2.
         */
        private View getItemViewIfVisible(final int position) {
            final int firstListItemPosition = mListView.getFirstVisiblePosition();
            final int lastListItemPosition = firstListItemPosition + mListView.getChildCount() - 1;

            if (position < firstListItemPosition || position > lastListItemPosition) {
                return null;
            } else {
                final int childIndex = position - mListView.getFirstVisiblePosition();
                return mListView.getChildAt(childIndex);
            }
        }

        /**
         * Reuses convertView when one is given and fills it from the Item at position. Listeners
         * are rebuilt on every bind because a recycled view may have served another row. An
         * out-of-range position is printed, and the view is returned unfilled.
         */
        @NonNull
        @Override
        public View getView(final int position, @Nullable View convertView, @NonNull ViewGroup parent) {
            if (null == convertView) {
                LayoutInflater inflater = LayoutInflater.from(mContext);
                convertView = inflater.inflate(resourceId, parent, false);
            }
            TextView listItemName = (TextView) ViewHolder.get(convertView, R.id.listItemId);
            TextView duration = (TextView) ViewHolder.get(convertView, R.id.duration);
            TextView size = (TextView) ViewHolder.get(convertView, R.id.size);

            Button play = (Button) ViewHolder.get(convertView, R.id.play);
            Button download = (Button) ViewHolder.get(convertView, R.id.download);

            try {
                final Item item     = itemList.get(position);

                String displaySize = "";
                String displayTime = "";
                double tmpSize = 0;
                // Converts the byte size to megabytes with up to two decimals. 3,500,000 bytes is
                // 3.3378 MB and shows as 3.34MB; 5,242,880 bytes shows as 5MB.
                tmpSize = item.getSize().intValue() / (double) 1048576;
                DecimalFormat dec = new DecimalFormat("#.##");
                displaySize = dec.format(tmpSize) + "MB";

                try{
                    int tmpTime = 0;
                    if(item.getId3() != null){
                        L.i("file id3 : " + item.getId3());
                        // The ID3 length is in milliseconds and is shown as minutes:seconds;
                        // 215000 becomes 215 seconds and shows as 3:35. A missing length throws
                        // NullPointerException and leaves the time blank.
                        tmpTime = item.getId3().getLength().intValue() / 1000;
                        displayTime = (tmpTime / 60) + ":" + (tmpTime % 60);
                    }
                    L.i("duration : " + displayTime);
                }
                catch (NullPointerException e){
                    displayTime = "";
                }

                listItemName.setText(item.getName());
                duration.setText(displayTime);
                size.setText(displaySize);

                play.setOnClickListener(new SearchResultPositionButtonListener(position, this));

                download.setOnClickListener(new SearchResultClickListener(this, item));

                // Stopped and paused both draw the idle play look; only playing draws the pause
                // look.
                if (item.getIsPlaying() == SOUND_STATUS_STOP) {
                    play.setBackgroundResource(R.drawable.btn_play_bg);
                    play.setText(R.string.play);
                    play.setTextColor(Color.parseColor("#999999"));
                } else if (item.getIsPlaying() == SOUND_STATUS_PLAYING) {
                    play.setBackgroundResource(R.drawable.btn_play_bg_);
                    play.setText(R.string.pause);
                    play.setTextColor(Color.parseColor("#ffffff"));
                } else if (item.getIsPlaying() == SOUND_STATUS_PAUSE) {
                    play.setBackgroundResource(R.drawable.btn_play_bg);
                    play.setText(R.string.play);
                    play.setTextColor(Color.parseColor("#999999"));
                }
            }
            catch (IndexOutOfBoundsException e){
                e.printStackTrace();
            }

            return convertView;
        }
    }

    /**
     * On API 23 and up, records access already held or asks the user for it, with the answer
     * arriving in onRequestPermissionsResult. Below 23 it does nothing, and onDownloadClick does
     * not consult permissionGranted there.
     */
    public void checkWritePermission() {
        if (android.os.Build.VERSION.SDK_INT >= 23) {
            int permissionCheck = checkSelfPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE);
            if (permissionCheck == PackageManager.PERMISSION_GRANTED)
                permissionGranted = true;
            else
                ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, GET_WRITE_EXTERNAL_STORAGE);
        }
    }

    /**
     * Time until which a second back press exits; 0 means no press is pending.
     */
    private long mBackPressedTime = 0;
    @Override
    public void onBackPressed() {

        // A first press, or one after the window has lapsed, opens a two-second window and shows a
        // hint instead of leaving. A press within those 2000 ms finishes the activity.
        if ( System.currentTimeMillis() > mBackPressedTime ) {
            mBackPressedTime = System.currentTimeMillis() + 2000;
            Toast.makeText(this, R.string.exit_msg, Toast.LENGTH_SHORT).show();
            return;
        }

        if ( System.currentTimeMillis() <= mBackPressedTime ) {
            super.onBackPressed();
        }
    }

    @SuppressLint("NewApi")
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);

        oauthView   = (WebView) findViewById(R.id.webview);

        // Sign-in and download failures come back as broadcasts with the query_result action.
        mResultReceiver = new ResultReceiver();
        // Registered before the first sign-in call so its results can be received; unregistered in
        // onDestroy.
        registerReceiver(mResultReceiver, new IntentFilter(Constants.QUERY_RESULT));
        searchCount = 0;

        // Sign-in runs here and again in onResume, so a fresh launch triggers it twice.
        SignOAuth.getGoogleOAuth(MainActivity.this, oauthView);

        AcrossADSetting(); //Across 광고 세팅
        SettingActionBar(); //액션바 세팅
        checkWritePermission(); //외부 권한 허용 처리
        settingMediaPlayer(); //mediaplayer 세팅

        // search reads mSwipeLayout, mListView, mAdapter and mMsgView, which are ready only after
        // the lines from here on.
        mSwipeLayout = (SwipeRefreshLayout) findViewById(R.id.swipeLayout);
        mSwipeLayout.setOnRefreshListener(new RefreshListener(this));

        mListView = (ListView) findViewById(R.id.list_view);
        // The adapter shares mSoundItems by reference, so search updates the list just by changing
        // it and notifying.
        mAdapter = new SearchResultAdapter(MainActivity.this, R.layout.music_item, mSoundItems, mListView);
        mListView.setAdapter(mAdapter);
        mListView.setOnItemClickListener(new ItemClickListener(this));
        // The same EndlessScrollListener instance that search resets for each new keyword.
        mListView.setOnScrollListener(mEndlessScrollListener);

        mMsgView = (TextView) findViewById(R.id.msg_view); //결과가 없는경우 뷰

        // Shome SDK Setting
        Shome shome = Shome.attach(this);
        // attach may return null, in which case the SDK is skipped. Otherwise it gets an app id
        // and a listener whose callbacks do nothing, then starts loading.
        if (shome != null) {
            shome.setAppId("YOUR_SHOME_APP_ID");
            shome.setShomeListener(new ShomeListener() {
                @Override
                public void onShowStatusChanged(ShomeShowStatus status) { }

                @Override
                public void onLoadStarted() { }

                @Override
                public void onLoadFinished() { }

                @Override
                public void onLoadError(int error, String msg) { }
            });
            shome.load();
        }

        Util.updateCheck(this);
    }

    /**
     * Turns query_result broadcasts into toasts. OAUTH_ERROR and time_out each show a message; any
     * other value, or a missing extra, is ignored.
     */
    public class ResultReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String ret = intent.getStringExtra("query_result");
            if(ret != null){
                if(ret.equals("OAUTH_ERROR"))
                    Toast.makeText(context, getString(R.string.alert_oauth_failed), Toast.LENGTH_SHORT).show();
                else if(ret.equals("time_out"))
                    Toast.makeText(context, getString(R.string.alert_time_out), Toast.LENGTH_SHORT).show();
            }
        }
    }

    /**
     * Stops and releases the player only if completion has not already released it. Then it
     * unregisters the receiver registered in onCreate.
     */
    @Override
    public void onDestroy() {
        if (mMediaPlayer != null) {
            mMediaPlayer.stop();
            mMediaPlayer.release();
            mMediaPlayer = null;
        }
        unregisterReceiver(mResultReceiver);
        super.onDestroy();
    }

    /**
     * Pauses only a stream that is actually playing, and keeps the player for later use.
     */
    @Override
    public void onPause() {
        if (mMediaPlayer != null && mMediaPlayer.isPlaying()) {
            mMediaPlayer.pause();
        }
        super.onPause();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           @NonNull String[] permissions, @NonNull int[] grantResults) {
        switch (requestCode) {
            case GET_WRITE_EXTERNAL_STORAGE:
                // Empty grantResults, as when the request is cancelled, count as denied.
                if(grantResults.length>0&&grantResults[0] == PackageManager.PERMISSION_GRANTED){
                    permissionGranted = true;
                    Toast.makeText(this, getString(R.string.alert_permission_granted), Toast.LENGTH_SHORT).show();
                }else{
                    permissionGranted = false;
                    Toast.makeText(this, getString(R.string.alert_permission_denied), Toast.LENGTH_SHORT).show();
                }
                break;
        }
    }

    /**
     * Retries sign-in each time the activity comes back to the foreground.
     */
    @Override
    protected void onResume() {
        super.onResume();

        SignOAuth.getGoogleOAuth(MainActivity.this, oauthView); //인증 재시도
    }
}
