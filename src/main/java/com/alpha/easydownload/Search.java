/*
 * Runs a media search screen. Typing in the search box triggers title lookups that offer a single
 * suggestion, and the Search button or a picked suggestion starts a web search for directory
 * listings of video or audio files. LoadOperation runs that web search off the UI thread and
 * starts one UrlParserOperation per result page. Each parser scrapes file links, probes their
 * sizes with HEAD requests and pushes hits into downloadUrls, the list behind DownloadAdapter. The
 * shared counter count tracks running parsers, and the one that brings it to zero ends the search
 * through stopPb, while isStopped and the tasks list let Stop, Back and onStop halt work in
 * progress. A tapped result offers a download, a hand-off to another app or a copied link, and a
 * menu entry loads a server-side list of latest downloads instead.
 */
package com.alpha.easydownload;

import android.app.Dialog;
import android.content.ActivityNotFoundException;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.SearchView;
import android.text.TextUtils;
import android.util.AndroidRuntimeException;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.JavascriptInterface;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.RadioButton;
import android.widget.TextView;
import android.widget.Toast;

import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;
import com.github.ybq.android.spinkit.SpinKitView;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;

import java.io.FileNotFoundException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicInteger;

import org.json.JSONArray;
import org.json.JSONObject;
import org.jsoup.Jsoup;
import org.jsoup.nodes.Document;
import org.jsoup.nodes.Element;
import org.jsoup.select.Elements;

public class Search extends AppCompatActivity implements SearchView.OnQueryTextListener, AdapterView.OnItemClickListener, View.OnClickListener {
    /**
     * The spinner, result list, adapter and Stop button are set only when changeSearchView
     * inflates the results layout, and they are null before the first search.
     */
    SpinKitView pb;
    ListView listView;
    DownloadAdapter downloadAdapter;
    Button bStop;
    /**
     * Last search text as passed to searchNew. It is the reference for sorting, matching and the
     * saved-download report, and setSearchMainView puts it back into the search box.
     */
    String query=null;
    /**
     * Results shown in the list. The adapter wraps this same list, so it is changed on the UI
     * thread and followed by notifyDataSetChanged.
     */
    ArrayList<Download> downloadUrls = new ArrayList<>();
    /**
     * Number of UrlParserOperation tasks started and not yet finished. The one that brings it to
     * zero ends the search.
     */
    AtomicInteger count = new AtomicInteger();
    boolean isMovie = true;
    /**
     * Results requested per web search page, taken from the 5/10/15 radio buttons by searchNew.
     */
    int length = 5;
    public static final String USERAGENT = "Mozilla/5.0 (Macintosh; Intel Mac OS X 10_14_0) AppleWebKit/537.36 (KHTML, like Gecko) Chrome/69.0.3497.100 Safari/537.36";
    AdView adView;
    Dialog dialog;
    WebView browser;
    SearchView.SearchAutoComplete searchAutoComplete;
    /**
     * isStopped is checked by background parsers between steps, so Stop, Back or leaving the
     * screen ends their work. isHistory marks the latest-downloads view, where downloads are not
     * reported back through sendUrl.
     */
    boolean isStopped = false, isHistory = false;
    private MenuItem latest;
    /**
     * Each parser and loader task adds itself here on construction so that cancelTasks can reach
     * it. The copy-on-write list lets tasks register from other threads while it is being
     * iterated.
     */
    List<AsyncTask> tasks = new CopyOnWriteArrayList<>();
    /**
     * autoEdit is set while the code itself edits the search text, so onQueryTextChange ignores
     * those edits. isTV and numSeasons come from the last successful title lookup.
     */
    boolean autoEdit = false, isTV = false;
    int numSeasons = 1;
    /**
     * Last title sent to the lookup, so the same text is not requested twice in a row.
     */
    String lastSearch = "";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setSearchMainView();
        // The version request runs asynchronously and only stores its reply for later needUpdate
        // checks.
        updateVersion();
    }

    /**
     * Inflates the search form and rebinds its views. It runs again whenever a search ends empty
     * or is abandoned, so the previous query and the music choice are put back into the form.
     */
    void setSearchMainView()
    {
        setContentView(R.layout.activity_search);
        Button bSearch = findViewById(R.id.butSearch);
        bSearch.setOnClickListener(this);
        SearchView searchView = findViewById(R.id.search);
        searchView.setOnQueryTextListener(this);
        // Expands the search view so the text field is open without tapping the icon first.
        searchView.onActionViewExpanded();
        if (!TextUtils.isEmpty(query)) {
            searchView.setQuery(query, false);
            if (!isMovie) {
                RadioButton radioButton = findViewById(R.id.radioMusic);
                radioButton.setChecked(true);
            }
        }

        // Inner text field of the SearchView, used to set the suggestion text, append the season
        // tag and show the dropdown.
        searchAutoComplete = searchView.findViewById(R.id.search_src_text);
        // Picking a suggestion replaces the text with the suggestion plus a trailing space. For a
        // series, the season picker comes first. Otherwise the search starts right away. A pending
        // update blocks it, as on the Search button.
        searchAutoComplete.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                String suggestion = (String) parent.getItemAtPosition(position);
                autoEdit = true;
                searchAutoComplete.setText(suggestion +" ");

                searchAutoComplete.setSelection(searchAutoComplete.getText().length());
                autoEdit = false;
                if(!TextUtils.isEmpty(getSearchText())) {
                    if(needUpdate()){
                        showUpdateRequest();
                        return;
                    }
                    if(isTV)
                    showSeasonSelect();
                    else
                    searchNew(getSearchText().toLowerCase());
                }

            }
        });
        setTitle("New Search");
        loadAd();
    }
    /**
     * Looks up the typed title at Util.URL_OMDB with spaces turned into '+', e.g. "the matrix" ->
     * "the+matrix". Music mode and a repeat of the last looked-up title send nothing. Volley
     * delivers the reply on the UI thread, and any parse error there is logged, so a bad reply
     * only means no suggestion appears.
     */
    public void checkOmdb(String title) {
        if(isMusic()){
            return;
        }
        if(title.equals(lastSearch)){
            return;
        }
        lastSearch = title;
        String toCheck = title.trim().replaceAll(" ","+");
         Log.i("checkOmdb",toCheck);
        StringRequest mStringRequest = new StringRequest(Request.Method.GET, Util.URL_OMDB+toCheck,
                new Response.Listener<String>() {
                    @Override
                    public void onResponse(String response) {
                        if (response != null) {
                        try {
                            showOmdb(response);
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                        }

                    }
                }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                Log.e("Volley", "Network Error: " + error.getMessage());
            }
        });
        App.getInstance().addToRequestQueue(mStringRequest,"checkOmdb");
    }

    /**
     * Parses the lookup JSON and, when Response is true, shows one suggestion in the dropdown. A
     * movie gets its year appended, e.g. Title "Alien" and Year "1979" give "Alien 1979". A series
     * sets isTV and numSeasons from totalSeasons. A reply with Response false changes nothing, so
     * isTV keeps the value from the previous match.
     */
    void showOmdb(String response) throws Exception {
        JSONObject jsonObject = new JSONObject(response);
          String name = null;
        boolean success = jsonObject.getBoolean("Response");
        if(success)
        {
            name = jsonObject.getString("Title");
            String type = jsonObject.getString("Type");
            if(type.equals("movie")){
               name = name + " "+jsonObject.getString("Year");
            }
            isTV = jsonObject.getString("Type").equals("series");
            if(isTV){numSeasons = jsonObject.getInt("totalSeasons");}

            String[] suggestions = {name};
            searchAutoComplete.setAdapter(new ArrayAdapter<>(Search.this,
                    android.R.layout.simple_dropdown_item_1line, suggestions));
            searchAutoComplete.showDropDown();
            Log.i("Volley", "Response: " + name);
        }
    }

    /**
     * Lists one entry per season, e.g. numSeasons 3 gives "Season 1" to "Season 3". The chosen
     * index goes to setSeason, which starts the search, and dismissing the dialog starts nothing.
     */
    void showSeasonSelect(){
        String[] seasons = new String[numSeasons];
        for (int i = 0; i < seasons.length; i++) {
            seasons[i] = "Season " + (i + 1);
        }

        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setItems(seasons, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                // The 'which' argument contains the index position
                // of the selected item
                setSeason(which);
            }
        });
        builder.show();
    }

    /**
     * Turns the zero-based choice into an episode tag and appends it, e.g. index 1 -> "s02e01", so
     * "Title " becomes "Title s02e01". autoEdit keeps the append from triggering another lookup.
     * The search then uses the filtered, lowercased text.
     */
    void setSeason(int sNumber){
        autoEdit = true;
        String season = seasonFromInt(sNumber+1);
        searchAutoComplete.append(season);
        autoEdit = false;
        searchNew(getSearchText().toLowerCase());
    }
    /**
     * Pads single-digit seasons to two digits, e.g. 9 -> "s09e01" and 10 -> "s10e01". The episode
     * part is always 01.
     */
    String seasonFromInt(int n){
        return n>9 ? "s"+n+"e01" : "s0"+n+"e01";
    }
    /**
     * Loads the banner ad, with the two devices named in string resources registered to get test
     * ads.
     */
    void loadAd(){
        adView = findViewById(R.id.adView);
        AdRequest adRequest = new AdRequest.Builder().addTestDevice(getString(R.string.test_device)).addTestDevice(getString(R.string.test_device1)).build();
        adView.loadAd(adRequest);
    }
    /**
     * Reads the radio button at call time, so a lookup made after switching to music is skipped.
     */
    boolean isMusic(){
        RadioButton radioButton = findViewById(R.id.radioMusic);
        return radioButton.isChecked();
    }
    @Override
    public boolean onQueryTextChange(String newText) {
        if (autoEdit || TextUtils.isEmpty(newText))
        {
            return true;
        }
        if(canSearch(newText)) {
            if(!TextUtils.isEmpty(newText))
            checkOmdb(newText.trim());
        }
        return true;
    }
    /**
     * True after a typed space or when the trimmed length is a multiple of three. For example,
     * "abc" and "ab " qualify, while "ab" and "abcd" do not.
     */
    boolean canSearch(String s){
        if(s.endsWith(" ")){
            return true;
        }
        else
        {
            String t = s.trim();

         return t.length()% 3 == 0;
        }
    }
    @Override
    public boolean onQueryTextSubmit(String query) {
        return true;
    }

    @Override
    public void onResume() {
        super.onResume();
        // adView is bound in loadAd, and the ad is paused and resumed together with the activity.
        if (adView != null) {
            adView.resume();
        }
    }
    @Override
    public void onPause() {
        if (adView != null) {
            adView.pause();
        }
        super.onPause();
    }
    /**
     * Switches to the results layout with the spinner visible and a fresh adapter over
     * downloadUrls. Item clicks are not wired here; stopPb enables them once the search ends.
     */
    void changeSearchView()
    {
        setContentView(R.layout.activity_search_list);
        pb = findViewById(R.id.pb);
        pb.setVisibility(View.VISIBLE);
        listView = findViewById(R.id.list_view);
        downloadAdapter = new DownloadAdapter(this, downloadUrls);
        listView.setAdapter(downloadAdapter);
        bStop = findViewById(R.id.butStop);
        bStop.setOnClickListener(this);

    }
    /**
     * Fetches the version marker from Util.URL_VERSION and hands it to saveVersion for later
     * needUpdate checks. A failed request leaves the stored value as it was.
     */
    public void updateVersion() {
        StringRequest mStringRequest = new StringRequest(Request.Method.GET, Util.URL_VERSION,
                new Response.Listener<String>() {
                    @Override
                    public void onResponse(String response) {
                        if(response!=null)
                        {
                            saveVersion(response);
                        }
                        Log.d("Volley", "Version Response: " + response);
                    }
                }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                Log.e("Volley", "Network Error: " + error.getMessage());
            }
        });
        App.getInstance().addToRequestQueue(mStringRequest);
    }
    void saveVersion(String s)
    {
        // Only replies of at most two characters are stored, so a longer body never overwrites the
        // saved marker.
        if(s.length()>2) return;
        SharedPreferences pref = getPreferences(MODE_PRIVATE);
        pref.edit().putString("version",s).commit();

    }
    /**
     * Any stored marker other than "3" asks for an update. Nothing stored, or "3", lets searches
     * run, while "4" blocks them. The Search button and a picked suggestion check this before
     * searching.
     */
    boolean needUpdate()
    {
        try{
            SharedPreferences pref = getPreferences(MODE_PRIVATE);
            return !pref.getString("version","3").equals("3");
        }
        catch (Exception e){
            e.printStackTrace();
            return false;
        }
    }
    /**
     * The prompt cannot be cancelled by tapping outside it. Yes opens the store page and Cancel
     * only closes it, and the search does not start in either case.
     */
    void showUpdateRequest()
    {
        DialogInterface.OnClickListener dialogClickListener = new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                switch (which){
                    case DialogInterface.BUTTON_POSITIVE:
                        openUpdate();
                        break;

                    case DialogInterface.BUTTON_NEGATIVE:
                        break;
                }
            }
        };

        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setMessage("You need to update the app to use search function,update now ?").setPositiveButton("Yes", dialogClickListener).setCancelable(false)
                .setNegativeButton("Cancel", dialogClickListener).show();
    }
    /**
     * Opens this package's store page through a market: URI, and shows a toast when no app can
     * handle it.
     */
    void openUpdate(){

        final String appName = getPackageName();
        Uri uri = Uri.parse("market://details?id=" + appName);
        Intent goToMarket = new Intent(Intent.ACTION_VIEW, uri);
        try {
            startActivity(goToMarket);
        } catch (ActivityNotFoundException e) {
            Toast.makeText(this, "Unable to find market app", Toast.LENGTH_LONG).show();
        }

    }
    /**
     * Runs on LoadOperation's background thread. Builds a web search URL for index-of listings of
     * the chosen file types plus the query, limited to length results, e.g. ending
     * "&num=10&hl=en". Each parsed result page gets its own UrlParserOperation, and the return
     * value is how many were started. No pages, or an exception, hands over to search2 with looser
     * wording, passing along the first error.
     */
    int search(String query) throws Exception {
        String movieQ = "intitle:index.of? (mp4|mkv|avi) ";
        String musicQ = "intitle:index.of? (mp3|wav) ";
        String moreQ =  URLEncoder.encode(isMovie?movieQ + query:musicQ + query, "UTF-8");
        moreQ = moreQ.replace(" ","%20");
        moreQ = Util.URL_G+ moreQ +"&num="+length+"&hl=en";
        Log.i("Search query", moreQ);
        try {
            String html = GoogleCrawler.getSearchContent(moreQ);
            Log.i("Search Page", html);
            List<String> pages = GoogleCrawler.parseLinks(html);
            for (int i = 0; i < pages.size(); i++) {
                new UrlParserOperation().execute(pages.get(i));
            }
            if (pages.isEmpty()) return search2(query,null);
            return pages.size();
        }catch (Exception e)
        {
            e.printStackTrace();
            return search2(query,e);
        }
    }

    /**
     * Same steps as search with a looser query text. If this attempt also finds nothing or fails,
     * it rethrows the error from search when there was one, and otherwise a plain Exception or its
     * own error. LoadOperation therefore sees the first failure, e.g. a FileNotFoundException from
     * the first attempt.
     */
    int search2(String query, Exception prevError) throws Exception {
        String movieQ = "intitle index of (mp4|mkv|avi) ";
        String musicQ = "intitle index of (mp3|wav) ";
        String moreQ =  URLEncoder.encode(isMovie?movieQ + query:musicQ + query, "UTF-8");
        moreQ = moreQ.replace(" ","%20");
        moreQ = Util.URL_G+ moreQ +"&num="+length+"&hl=en";
        Log.i("Search2 query", moreQ);

        try {
            String html = GoogleCrawler.getSearchContent(moreQ);
            Log.i("Search2 Page", html);
            List<String> pages = GoogleCrawler.parseLinks(html);
            for (int i = 0; i < pages.size(); i++) {
                new UrlParserOperation().execute(pages.get(i));
            }
            if (pages.isEmpty()) throw prevError == null?new Exception() : prevError;
            return pages.size();
        }
        catch (Exception e){
            throw prevError == null? e : prevError;
        }
    }
    /**
     * Receives page HTML from the verification WebView under the name HTMLOUT. Once a loaded page
     * yields result links, each link starts a parser and the dialog closes. A page without links
     * leaves the dialog open for the user.
     */
    public class MyJavaScriptInterface {
        @JavascriptInterface
        public void processHTML(String html) {
            // process the html as needed by the app
            Log.i("HTML",html);
            try {
            List<String> list = GoogleCrawler.parseLinks(html);
            if(list.size()>0)
            {
                for (int i = 0; i < list.size(); i++) {
                    new UrlParserOperation().execute(list.get(i));
                }
                dialog.dismiss();
            }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }
    /**
     * Shows the dialog's progress bar while a page loads, keeps every navigation inside the
     * WebView, and after each page has the page pass its HTML to MyJavaScriptInterface.
     */
    public class HelloWebViewClient extends WebViewClient {
        ProgressBar pb;
        public HelloWebViewClient(ProgressBar pb)
        {
            this.pb = pb;
        }
        @Override
        public void onPageStarted(WebView view, String url, Bitmap favicon) {
            pb.setVisibility(View.VISIBLE);
            super.onPageStarted(view, url, favicon);
        }

        @Override
        public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
            // Loading the URL here and returning true keeps the pages that follow the check inside
            // this WebView, where their HTML can be read.
            view.loadUrl(request.getUrl().toString());
            return true;
        }
        @Override
        public void onPageFinished(WebView view, String url) {
            pb.setVisibility(View.INVISIBLE);
            // Sends the page through the HTMLOUT bridge, with the innerHTML wrapped in head tags
            // before parseLinks sees it. It runs after every finished page, so the results page is
            // caught whenever it arrives.
            browser.loadUrl("javascript:window.HTMLOUT.processHTML('<head>'+document.getElementsByTagName('html')[0].innerHTML+'</head>');");
            super.onPageFinished(view, url);
        }
    }

    /**
     * Opens a dialog whose WebView loads the URL from the failed search, with the desktop user
     * agent, JavaScript on and the HTMLOUT bridge. The user passes the check by hand, and the
     * results page is then parsed as usual.
     */
    void openVerify(String url){
        dialog = new Dialog(this);
        dialog.setContentView(R.layout.custom_dialog);
        dialog.setTitle("Google Verification");
        dialog.setCancelable(true);
        final ProgressBar pb = dialog.findViewById(R.id.progressBar);
        browser = dialog.findViewById(R.id.webView);
        browser.getSettings().setUserAgentString(USERAGENT);
        browser.getSettings().setJavaScriptEnabled(true);
        browser.addJavascriptInterface(new MyJavaScriptInterface(), "HTMLOUT");
        browser.setWebViewClient(new HelloWebViewClient(pb));
        browser.loadUrl(url);

        dialog.show();
    }

    /**
     * Ends a search or a latest load. isStopped halts background loops, the latest-downloads menu
     * entry is enabled again and running tasks are cancelled. With no results the search form
     * returns; otherwise the spinner and Stop button hide and list items become tappable.
     */
    void stopPb(){
        isStopped = true;
        latest.setEnabled(true);
        if (downloadUrls.isEmpty()) {
            setSearchMainView();
        }
        else{
            pb.setVisibility(View.INVISIBLE);
            bStop.setVisibility(View.INVISIBLE);
            listView.setOnItemClickListener(this);
            Util.distance.clear();
        }
        cancelTasks();
    }
    /**
     * cancel(true) also interrupts running background work. Errors are logged, so the list is
     * still cleared afterwards.
     */
    void cancelTasks(){
        try {
            for (AsyncTask task : tasks) {
                task.cancel(true);
            }
        }
        catch (Exception e){
            e.printStackTrace();
        }
        tasks.clear();

    }
    @Override
    public void onBackPressed() {
        super.onBackPressed();
        // Cancelling after super stops any parsers still running once the screen is left.
        cancelTasks();
    }

    /**
     * Orders entries by the similarity of the file name, minus its extension, to query, highest
     * first, since rhs is scored before lhs. For example, "matrix.mkv" is compared as "matrix".
     * Names from the parsers pass the extension check, so each contains a '.'.
     */
    void sortList(ArrayList<Download> result){
        // sort downloads by similarity to query
        Collections.sort(result, new Comparator<Download>() {
            @Override
            public int compare(Download lhs, Download rhs) {
                String lhsName = lhs.name.substring(0, lhs.name.lastIndexOf('.'));
                String rhsName = rhs.name.substring(0, rhs.name.lastIndexOf('.'));
                return Double.compare(Util.similarity(rhsName,query), Util.similarity(lhsName,query));
            }
        });
    }
    /**
     * Called from a parser's background thread. The batch is copied and the caller's list is
     * emptied at once, so the parser keeps collecting while the UI thread adds, resorts and
     * redraws the copy.
     */
    void refresh(final ArrayList<Download> urlFound)
    {
        final ArrayList<Download> toAdd = new ArrayList<>();
        toAdd.addAll(urlFound);
        urlFound.clear();
       runOnUiThread(new Runnable() {
           @Override
           public void run() {
               downloadUrls.addAll(toAdd);
               sortList(downloadUrls);
               downloadAdapter.notifyDataSetChanged();
           }
       });

    }
    /**
     * Runs on the UI thread from a parser's onPostExecute, after its leftover hits were added.
     */
    void sortAndRefresh(){
        sortList(downloadUrls);
        downloadAdapter.notifyDataSetChanged();
    }
    /**
     * Scrapes one result page. It collects matching file links, keeps the 20 closest to the query,
     * probes each with a HEAD request and streams the ones that answer into downloadUrls.
     */
    private class UrlParserOperation extends AsyncTask<String, Void, Void> {

        ArrayList<Download> urlToCheck = new ArrayList<>();
        ArrayList<Download> urlFound = new ArrayList<>();
        /**
         * Registering on construction lets cancelTasks reach the task before it has run.
         */
        public UrlParserOperation(){tasks.add(this);}
        @Override
        protected void onPreExecute(){
            // Counted before the background work starts, so count covers every parser that was
            // executed and has not finished.
            count.addAndGet(1);
        }

        protected Void doInBackground(String... arg0) {
            try {
                // Checked before fetching, so a stopped search makes no further page requests.
                if(isStopped)
                return null;
                Log.i("Parsing ", arg0[0]);
                // Fetches and parses the page with a 3000 ms timeout. A failure lands in the outer
                // catch and ends this parser with what it has found so far.
                Document document = Jsoup.parse(new URL(arg0[0]), 3000);
                Elements links = document.select("a[href]");
                for (Element link : links) {
                    // abs:href resolves relative links against the page URL, e.g. "a.mp3" on
                    // ".../dir/" gives ".../dir/a.mp3".
                    String downloadLink = link.attr("abs:href");
                    // Name is the decoded last path segment: ".../My%20Song.mp3" -> "My Song.mp3".
                    // A segment that can't be decoded, such as one with a stray '%', skips only
                    // that link.
                    String name;
                    try {
                        name = URLDecoder.decode(downloadLink.substring(downloadLink.lastIndexOf("/") + 1), "UTF-8");
                    } catch (IllegalArgumentException e) {
                        continue;
                    }
                    // Keeps links with the right extension for the current mode whose name
                    // Util.isMatch accepts against the query.
                    if(isValidLink(name) && Util.isMatch(query,name))
                    urlToCheck.add(new Download(name,downloadLink,"",0L));
                }
                // Sorting first means the 20 kept are the closest matches, and only they get a
                // HEAD request.
                sortList(urlToCheck);
                if(urlToCheck.size()>20){
                    urlToCheck.subList(20,urlToCheck.size()).clear();
                }
                for (Download aUrlToCheck : urlToCheck) {
                    if(isStopped)
                        return null;
                    // -1 means the probe failed or the size is unknown, and such links are
                    // dropped.
                    int fileSize = tryGetFileSize(aUrlToCheck.url);
                    Log.i("Size  " + fileSize, aUrlToCheck.url);
                    if (fileSize != -1) {
                        urlFound.add(new Download(aUrlToCheck.name, aUrlToCheck.url, Util.convertByteCount(fileSize,true),fileSize));
                        // Every second hit is pushed to the list at once, so results appear while
                        // the rest are still probed. refresh empties urlFound, which leaves at
                        // most one hit for onPostExecute.
                        if(urlFound.size()>=2)
                        {
                            refresh(urlFound);
                            Log.i("Bg Refreshed  ",""+urlFound.size());
                        }
                    }
                }



            } catch (Exception e) {
                e.printStackTrace();
            }

            return null;
        }

        /**
         * Adds any leftover hit, then decrements the counter. The last parser to finish calls
         * stopPb and, if nothing was found, shows the form with a toast.
         */
        protected void onPostExecute(Void result) {
            if (!urlFound.isEmpty()) {
                downloadUrls.addAll(urlFound);
                sortAndRefresh();
            }
            if(count.decrementAndGet()==0){
                stopPb();
                if (downloadUrls.isEmpty()) {
                    setSearchMainView();
                    Toast.makeText(Search.this, "No Results Found!", Toast.LENGTH_SHORT).show();
                }
            }
        }
    }
    /**
     * Shows the bundled tips page in a WebView inside a dialog with a single dismiss button.
     */
    void showTips(){
        AlertDialog.Builder builder = new AlertDialog.Builder(Search.this);
        WebView webView = new WebView(this);
        webView.loadUrl("file:///android_asset/tips.html");
        builder.setView(webView);
        builder.setPositiveButton("Got it!",null);
        AlertDialog dialog = builder.show();
        TextView textView = dialog.findViewById(android.R.id.message);
        textView.setGravity(Gravity.CENTER);
        dialog.show();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.menu_search, menu);
        // Kept so searches can disable the latest-downloads entry while they run and stopPb can
        // enable it again.
        latest = menu.findItem(R.id.list);
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Handle action bar item clicks here. The action bar will
        // automatically handle clicks on the Home/Up button, so long
        // as you specify a parent activity in AndroidManifest.xml.
        switch (item.getItemId()) {
            case R.id.list:
                showLatestDownloads();
                return true;
            case R.id.tips:
                // An AndroidRuntimeException while showing the tips is swallowed, and the screen
                // stays as it is.
                try {
                    showTips();
                } catch (AndroidRuntimeException e){
                }
                return true;
            case R.id.policy:
                startActivity(new Intent(this,Policy.class));
                return true;
            default:
                return super.onOptionsItemSelected(item);

        }
    }

    /**
     * Switches to history mode, which suppresses sendUrl, after cancelling running tasks. It shows
     * the results layout and starts loading the server list. Clearing the list after execute still
     * comes before the results, because onPostExecute runs later on this UI thread.
     */
    void showLatestDownloads(){
        cancelTasks();
        isHistory = true;
        isStopped = false;
        setTitle("Latest Downloads");
        changeSearchView();
        new LatestLoadOperation().execute();
        downloadUrls.clear();
        downloadAdapter.notifyDataSetChanged();
        latest.setEnabled(false);
        Log.i("Latest Click","jajajaj");

    }
    /**
     * Fetches the latest list in the background. With results and no stop, they fill the list and
     * stopPb finishes. Otherwise the form returns, with a toast unless the user stopped the load.
     */
    private class LatestLoadOperation extends AsyncTask<Void, Void, String> {

        ArrayList<Download> urlFound = new ArrayList<>();
        public LatestLoadOperation(){tasks.add(this);}
        @Override
        protected void onPreExecute(){
        }

        protected String doInBackground(Void... arg0) {
            try {
                urlFound.addAll(searchLatest());
            } catch (Exception e) {
                e.printStackTrace();
            }
            return null;
        }

        protected void onPostExecute(String result) {
            if (!urlFound.isEmpty() && !isStopped) {
                downloadUrls.addAll(urlFound);
                downloadAdapter.notifyDataSetChanged();
                stopPb();
            } else {
                setSearchMainView();
                if (!isStopped){
                    Toast.makeText(Search.this, "Latest Downloads List Not Available!", Toast.LENGTH_LONG).show();
                }
            }

        }
    }
     /**
      * Reads JSON with an error flag and a downloads array of url and size. Each name is the
      * decoded last path segment, e.g. ".../Some%20File.mkv" -> "Some File.mkv". Any failure is
      * logged and the entries read so far are returned, so a bad item cuts the list short rather
      * than emptying it.
      */
     List<Download> searchLatest() {
        List<Download> list =new ArrayList<>();
        try {
            String page = GoogleCrawler.getSearchContent(Util.URL_SEARCH);
            JSONObject jsonObject = new JSONObject(page);
            boolean error = jsonObject.getBoolean("error");
            if(!error){
                JSONArray downloads = jsonObject.getJSONArray("downloads");
                for (int i = 0; i < downloads.length(); i++) {
                    JSONObject object = downloads.getJSONObject(i);
                    String downloadUrl = object.getString("url");
                    String lastSegment = downloadUrl.substring(downloadUrl.lastIndexOf("/") + 1);
                    String name = URLDecoder.decode(lastSegment, "UTF-8");
                    long size = object.getLong("size");
                    list.add(new Download(name,downloadUrl, Util.convertByteCount(size,true),size));
                }
            }
        }
        catch (Exception e){
            e.printStackTrace();
        }
         return list;
    }


    /**
     * One result row: display name, link, size text for the list, and the byte count used by
     * canFitFile and sendUrl.
     */
    public class Download {
        public String name;
        public String url;
        public String size;
        long sizeBytes;
        public Download(String name, String url, String size,long sizeBytes)
        {
            this.name = name;
            this.url = url;
            this.size = size;
            this.sizeBytes = sizeBytes;
        }
    }

    /**
     * Layout id 0 goes unused because getView inflates search_item itself and reuses convertView
     * when one is given.
     */
    public class DownloadAdapter extends ArrayAdapter<Download> {

        public DownloadAdapter(Context context, ArrayList<Download> downloads) {
            super(context, 0, downloads);
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            Download download = getItem(position);
            if (convertView == null) {
                convertView = LayoutInflater.from(getContext()).inflate(R.layout.search_item, parent, false);
            }
            TextView tvName = convertView.findViewById(R.id.tvName);
            TextView tvSize = convertView.findViewById(R.id.tvSize);
            tvName.setText(download.name);
            tvSize.setText(download.size);
            return convertView;
        }
    }
    /**
     * Runs search in the background and handles only failure; results reach the list through the
     * parsers it starts. A FileNotFoundException's message is taken as the URL of a verification
     * page and opened with openVerify. Any other failure, or zero pages, returns to the form with
     * a toast.
     */
    private class LoadOperation extends AsyncTask<String, Void, Void> {
        boolean isError = false;
        String timeOutUrl = null;
        public LoadOperation(){tasks.add(this);}
        @Override
        protected void onPreExecute(){
            // pb exists here because searchNew calls changeSearchView before executing this task.
            pb.setVisibility(View.VISIBLE);
        }

        protected Void doInBackground(String... arg0) {
            try {
                int count = search(arg0[0]);
                isError = count<=0;
            } catch (Exception e) {
                if(e instanceof  FileNotFoundException){
                    timeOutUrl = e.getMessage();
                }
                isError = true;
                e.printStackTrace();
            }
            return null;
        }

        protected void onPostExecute(Void result) {
            if(isError) {
                if(TextUtils.isEmpty(timeOutUrl))
                {
                    setSearchMainView();
                    Toast.makeText(Search.this, "No results found!", Toast.LENGTH_LONG).show();
                }
                else
                {
                    Toast.makeText(Search.this, "Complete Google verification to continue!", Toast.LENGTH_LONG).show();
                    openVerify(timeOutUrl);
                }

            }

        }
    }
    /**
     * Rejects names that carry '&' or '?', raw or percent-encoded, past the first character, e.g.
     * "song.mp3?dl=1". It then checks the extension for the current mode.
     */
    boolean isValidLink(String s){
        if(s.indexOf('&')>0 || s.indexOf("%26")>0){
            return false;
        }
        if(s.indexOf('?')>0 || s.indexOf("%3F")>0){
            return false;
        }
        return isMovie?isMovie(s) : isMusic(s);
    }
    /**
     * Case-insensitive extension check, so "Clip.MKV" passes.
     */
    boolean isMovie(String s)
    {
        if(TextUtils.isEmpty(s)) return false;
        String c = s.toLowerCase();
        return (c.endsWith(".mkv") || c.endsWith(".avi") || c.endsWith(".mp4"));
    }
    /**
     * Accepts .mp3 and .wav in any letter case.
     */
    boolean isMusic(String s)
    {
        if(TextUtils.isEmpty(s)) return false;
        String c = s.toLowerCase();
        return (c.endsWith(".mp3") || c.endsWith(".wav"));
    }

    void copy(String copiedText)
    {
        ClipboardManager clipboard = (ClipboardManager) getSystemService(CLIPBOARD_SERVICE);
        ClipData clip = ClipData.newPlainText("text", copiedText);
        clipboard.setPrimaryClip(clip);
        Toast.makeText(this,"Link Copied!",Toast.LENGTH_SHORT).show();
    }
    /**
     * Hands the link to whatever app handles viewing it, and the system picks or asks.
     */
    void downloadTp(String url){
        Intent intent = new Intent(Intent.ACTION_VIEW);
        intent.setData(Uri.parse(url));
        startActivity(intent);
    }
    /**
     * Starts only if free external storage exceeds the file's byte count. The view intent is
     * limited to this app's own package, and if nothing there handles it nothing opens. Outside
     * history mode the link is then reported through sendUrl.
     */
    void download(Download download){
        if(canFitFile(download.sizeBytes)){
            Intent intent = new Intent(Intent.ACTION_VIEW);
            intent.setPackage("com.alpha.easydownload");
            intent.setData(Uri.parse(download.url));
            try {
                startActivity(intent);
            } catch (ActivityNotFoundException e) {
                //ignore
            }
            if(!isHistory)
            sendUrl(download);
        }
        else{
            showErrorDialog();
        }


    }
    /**
     * Reports the chosen link, its byte size and the search query to Util.URL_SAVE as form
     * parameters of a PUT. Replies and errors are only logged.
     */
    void sendUrl(final Download d)
    {
        StringRequest mStringRequest = new StringRequest(Request.Method.PUT, Util.URL_SAVE,
                new Response.Listener<String>() {
                    @Override
                    public void onResponse(String response) {
                        Log.d("Volley", "Save Response: " + response.toString());
                    }
                }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                Log.e("Volley", "Network Error: " + error.getMessage());
            }
        }) {
            @Override
            protected Map<String, String> getParams() {
                Map<String, String> params = new HashMap<String, String>();
                params.put("url", d.url);
                params.put("size", ""+d.sizeBytes);
                params.put("query", query);
                return params;
            }

        };
        App.getInstance().addToRequestQueue(mStringRequest);
    }
    void showErrorDialog(){
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setMessage("Phone don't have enough free space to download this file!");
        builder.setPositiveButton("OK",null);
        builder.show();
    }
    /**
     * The comparison is strict, so a file exactly as large as the free space is refused.
     */
    boolean canFitFile(long size){
        return Util.getAvailableExternalMemorySize()>size;
    }
    /**
     * The tapped entry is matched by its label, so the strings in items and the checks below must
     * stay identical.
     */
    void showUrlActions(final Download d){
        final String[] items = {"Download","Download Using Third Party App","Copy Download Link"};
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setItems(items, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                // The 'which' argument contains the index position
                // of the selected item
                String str = items[which];
                if(str.equals("Download")){
                    download(d);
                }

                else if(str.equals("Download Using Third Party App")){
                    downloadTp(d.url);
                }
                else if(str.equals("Copy Download Link")){
                    copy(d.url);
                }

            }
        });
        builder.show();
    }

/**
 * Logs the HEAD-reported size of a fixed link, or -1 when none could be read.
 */
void testSize(){
    int size  = tryGetFileSize("http://www.isweatmusic.com/songs/Tracks/ISWEAT007/Ring%20My%20Bell.mp3");
    if(size!=-1){
        Log.i("size loaded ","http://www.isweatmusic.com/songs/Tracks/ISWEAT007/Ring%20My%20Bell.mp3 "+size);
    }
    else{
        Log.i("size load error ","http://www.isweatmusic.com/songs/Tracks/ISWEAT007/Ring%20My%20Bell.mp3 "+size);
    }
}


    /**
     * Sends a HEAD request with the desktop user agent, and identity encoding asks for the raw
     * file length rather than a compressed one. getContentLength gives -1 when the length is
     * missing or exceeds int range, and any error also gives -1, so such files are dropped. The
     * connection is disconnected in every case.
     */
    private int tryGetFileSize(String url)
    {
        HttpURLConnection conn = null;
        try {
            conn = (HttpURLConnection) new URL(url).openConnection();
            conn.setRequestMethod("HEAD");
            conn.setRequestProperty("User-Agent",USERAGENT);
            conn.setRequestProperty("Accept-Encoding", "identity");
            conn.getInputStream();
            return conn.getContentLength();
        } catch (Exception e) {
            e.printStackTrace();
            return -1;
        } finally {

            if(conn!=null) conn.disconnect();
        }
    }

   @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        Download download = downloadUrls.get(position);
        showUrlActions(download);
        Log.i("Onclick ",download.url);
    }

    @Override
    protected void onStop() {
        super.onStop();
        isStopped = true;
        Util.distance.clear();
    }
    /**
     * Removes the type words anywhere, even inside other words, then drops each char that is not a
     * letter, digit or whitespace. For example, "ring my bell mp3!" -> "ring my bell ", and
     * "aviator" -> "tor".
     */
    String filterQuery(String query){
        String stripped = query.replaceAll("mp3", "");
        stripped = stripped.replaceAll("movie", "");
        stripped = stripped.replaceAll("music", "");
        stripped = stripped.replaceAll("song", "");
        stripped = stripped.replaceAll("mp4", "");
        stripped = stripped.replaceAll("mkv", "");
        stripped = stripped.replaceAll("avi", "");
        String filtered ="";
        for (char c:stripped.toCharArray()) {
            if(Character.isLetterOrDigit(c) || Character.isWhitespace(c)){
                filtered = filtered+c;
            }
        }
        Log.i("filteres",filtered);


        return filtered;
    }
    /**
     * Returns null for an empty box, otherwise the lowercased text after filterQuery. That can be
     * empty, e.g. "mp3" -> "", which callers reject with isEmpty.
     */
    String getSearchText(){
            SearchView searchView = findViewById(R.id.search);
            if(TextUtils.isEmpty(searchView.getQuery())){
                return null;
            }
            return filterQuery(searchView.getQuery().toString().toLowerCase());

    }
    /**
     * 5 or 10 from their radio buttons, and 15 when neither is checked.
     */
    int getLength(){
        if(((RadioButton)findViewById(R.id.radio5)).isChecked()){
            return 5;
        }
        if(((RadioButton)findViewById(R.id.radio10)).isChecked()){
            return 10;
        }
        return 15;
    }
    /**
     * Resets state for a new search, reading the file type and result count while the form is
     * still the content view, before changeSearchView replaces it. query is set before
     * LoadOperation starts because the parsers match and sort against it. The latest-downloads
     * entry stays disabled until stopPb.
     */
    void searchNew(String s){
        Util.distance.clear();
        isMovie = ((RadioButton)findViewById(R.id.radioMovies)).isChecked();
        length = getLength();
        isStopped = false;
        isHistory=false;
        setTitle(s);
        count.set(0);
        changeSearchView();
        query = s;
        downloadUrls.clear();
        downloadAdapter.notifyDataSetChanged();
        latest.setEnabled(false);
        Log.i("Search",query);
        tasks.clear();
        new LoadOperation().execute(query);
    }
    @Override
    public void onClick(View v) {
        // The Search button checks for a pending update first and ignores text that filters down
        // to nothing; the Stop button ends the running search through stopPb.
        if(v.getId() == R.id.butSearch)
        {
            if(needUpdate()){
                showUpdateRequest();
                return;
            }
            if(!TextUtils.isEmpty(getSearchText())) {
                searchNew(getSearchText());
            }
        }

        else if(v.getId() == R.id.butStop)
        {
            stopPb();
        }

    }
}
