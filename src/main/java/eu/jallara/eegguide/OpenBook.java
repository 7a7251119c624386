package eu.jallara.eegguide;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.MailTo;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.GestureDetector;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.TranslateAnimation;
import android.webkit.JsResult;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.RelativeLayout;
import android.widget.TextView;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class OpenBook extends Activity {

    /**
     * Worked out once, when the class loads, from the external storage root; nothing in this class
     * reads it.
     */
    public static String str_sdcard = Environment.getExternalStorageDirectory().getAbsolutePath();
    public static String LOG_TAG = "OpenBook";
    /**
     * Static, so it outlives a single activity; onCreate resets it to false so each new reader
     * starts with the bars counted as hidden. It is true while the top toolbar and bottom navbar
     * are on screen.
     */
    private static boolean _TOOLBARS = false;

    private WebView mWebView;
    public String str_font_file_name = "";
    public String str_index_file_name = "";
    public String str_book_name = "";
    public String str_book_type = "";
    public long long_local_book_font_size = 0;

    public DbAdapter mDbHelper;
    private Context this_context = null;

    /**
     * Filled once in onCreate from the book's spacerc.gif, then passed to every decodeAES call,
     * including later link clicks in MyWebViewClient.
     */
    private String str_AES_key = "";
    private String str_previous_url = "";

    /**
     * Stays true until the first link goes through shouldOverrideUrlLoading, so while the book's
     * first index page is shown getScroll stores only the scroll and not the page URL.
     */
    private boolean bool_skip_index = true;

    private boolean blocked = false;

    // Handler to operate resultsets
    private Handler handler = new Handler() {
        // JSInterface methods run on the WebView's JavaScript thread, so they post Messages here
        // and the views are changed on the main thread.
        @Override
        public void handleMessage(Message msgs) {
            DisplayResult(msgs);
        }
    };

    /**
     * Picks the action from msgs.arg1, the tag that the matching JSInterface method sets: 10018
     * sets the chapter title, 10038 and 10039 show or hide the next and previous buttons, and
     * 10031 deletes the named file. Any error is only logged.
     */
    public void DisplayResult(Message msgs) {
        try {
            UtilsCstatus obj_cstatus = new UtilsCstatus(OpenBook.this);

            if (msgs.arg1 == 10018) {
                Bundle msg_bundle = msgs.getData();
                TextView current_title = (TextView) findViewById(R.id.current_title);
                current_title.setText(msg_bundle.getString("title"));
            }

            if (msgs.arg1 == 10038) {
                Bundle msg_bundle = msgs.getData();

                Button btn_next = (Button) findViewById(R.id.next);
                // Only the exact string "1" shows the button; any other value the page sends, such
                // as "0", removes it from the layout with GONE.
                if (msg_bundle.getString("next").equals("1")) {
                    btn_next.setVisibility(View.VISIBLE);
                } else {
                    btn_next.setVisibility(View.GONE);
                }
            }

            if (msgs.arg1 == 10039) {
                Bundle msg_bundle = msgs.getData();

                Button btn_prev = (Button) findViewById(R.id.prev);
                if (msg_bundle.getString("prev").equals("1")) {
                    btn_prev.setVisibility(View.VISIBLE);
                } else {
                    btn_prev.setVisibility(View.GONE);
                }
            }

            if (msgs.arg1 == 10031) {
                Bundle msg_bundle = msgs.getData();
                String file_name = msg_bundle.getString("file_name");

                obj_cstatus.delete_file(file_name);
            }
        } catch (Exception e) {
            // A missing bundle key makes getString return null and equals throw, so a malformed
            // message ends here without touching the views.
            Log.d(LOG_TAG, "Error: " + e.getMessage());
        }
    }

    // Add js callbacks
    @SuppressLint("JavascriptInterface")
    public void onCreate(Bundle savedInstance) {
        // The WebView, its bridge, its touch handling and the toolbar buttons are set up before
        // the book record is read, because the load further down needs a ready WebView and a
        // WebViewClient.
        super.onCreate(savedInstance);

        _TOOLBARS = false;

        Log.d(LOG_TAG, "onCreate This: " + str_index_file_name + " TOOLBARS: " + _TOOLBARS);

        setContentView(R.layout.reader);
        mWebView = (WebView) findViewById(R.id.book_reader);
        mWebView.setScrollBarStyle(WebView.SCROLLBARS_INSIDE_OVERLAY);

        WebSettings webSettings = mWebView.getSettings();
        // Form data and passwords are not kept, and JavaScript is turned on because the reader
        // drives the page through javascript: URLs and the page calls back through "androidJS".
        webSettings.setSavePassword(false);
        webSettings.setSaveFormData(false);
        webSettings.setJavaScriptEnabled(true);

        webSettings.setSupportZoom(false);

        // Page scripts reach the JSInterface methods as androidJS.isNext(...),
        // androidJS.getScroll(...) and so on.
        mWebView.addJavascriptInterface(new JSInterface(), "androidJS");

        final MyWebChromeClient obj_MyWebChromeClient = new MyWebChromeClient();
        mWebView.setWebChromeClient(obj_MyWebChromeClient);
        // Clears the WebView cache, including files on disk, so earlier pages are not reused when
        // a book is reopened.
        mWebView.clearCache(true);

        // Only double taps are acted on; both the double-tap handler and onTouch return false so
        // the WebView still gets the touches for scrolling and links.
        final GestureDetector gestureDetector = new GestureDetector(OpenBook.this, new GestureDetector.SimpleOnGestureListener() {
            public boolean onDoubleTap(MotionEvent e) {
                Log.d(LOG_TAG, "Double Tap event");

                // A blocked page takes the double tap itself, for example while the eegviewer
                // command is active.
                if (blocked) {
                    mWebView.loadUrl("javascript:blockEventAndroid()");
                } else {
                    show_hide_reader_toolbars();
                }
                return false;
            }
        });

        gestureDetector.setIsLongpressEnabled(true);

        mWebView.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                return gestureDetector.onTouchEvent(event);
            }
        });

        String str_last_read_url = "";
        int int_last_read_scroll = 0;
        // Stays -1 only when the intent has no extras; if there are extras without "book_id",
        // getInt gives 0 instead.
        int int_book_id = -1;

        setup_toolbars();
        this_context = this;

        try {
            Bundle extras = getIntent().getExtras();
            if (extras != null) {
                try {
                    int_book_id = extras.getInt("book_id");
                } catch (Exception e) {
                    Log.e(LOG_TAG, "Error: " + e.getMessage());
                }
            }

            open_db();
            UtilsCstatus obj_cstatus = new UtilsCstatus(mDbHelper, this_context);
            Cursor record = mDbHelper.fetchBookId(int_book_id);

            if (record.moveToNext()) {
                str_book_name = record.getString(record.getColumnIndexOrThrow("book_name"));

                str_last_read_url = record.getString(record.getColumnIndexOrThrow("book_last_read_url"));
                // Stored URLs may end in "_decoded"; removing it gives back the path of the
                // original chapter file, which is what the decoding code reads.
                str_last_read_url = str_last_read_url.replace("_decoded", "");

                int_last_read_scroll = record.getInt(record.getColumnIndexOrThrow("book_last_read_scroll"));
                str_book_type = record.getString(record.getColumnIndexOrThrow("book_type"));
                long_local_book_font_size = record.getLong(record.getColumnIndexOrThrow("book_size"));

                // Default font size 20, allowed range 14..32
                if (long_local_book_font_size == 0) {
                    long_local_book_font_size = 20;
                } else {
                    // Worked values: a stored 0 becomes 20, 10 becomes 14, 40 becomes 32, and 18
                    // stays 18.
                    if (long_local_book_font_size < 14) {
                        long_local_book_font_size = 14;
                    } else if (long_local_book_font_size > 32) {
                        long_local_book_font_size = 32;
                    }
                }

                // Each book lives in a folder named after book_name under BOOKS_FOLDER, with
                // index.html at its root and shared files in common/.
                str_index_file_name = obj_cstatus.BOOKS_FOLDER + "/" + str_book_name + "/index.html";
                str_font_file_name = obj_cstatus.BOOKS_FOLDER + "/" + str_book_name + "/common/font.css";

                // A book that is not of type "1_localbook" and has no index file cannot be read,
                // so the cursor and database are closed and the activity ends before anything is
                // loaded.
                if (!obj_cstatus.file_exists(str_index_file_name) && str_book_type.compareTo("1_localbook") != 0) {
                    Log.d(LOG_TAG, "INDEX FILE5: " + str_index_file_name + " Does not exists!");

                    record.close();
                    close_db();

                    finish();
                    return;
                }
            }

            record.close();
            close_db();

            String str_spacerc_file = obj_cstatus.BOOKS_FOLDER + "/" + str_book_name + "/common/spacerc.gif";

            // An empty or missing key file still gives whatever getKeyFromXOREDFile returns, and
            // the later decodeAES calls use that value.
            str_AES_key = obj_cstatus.getKeyFromXOREDFile(str_spacerc_file); // Get Key from spacerc

            Log.d(LOG_TAG, "str_AES_key loaded");

            // The two branches differ in the third MyWebViewClient argument, which turns on the
            // stored font size for local books, and in where str_previous_url is saved: for local
            // books only when the key file exists, for the others always.
            if (str_book_type.compareTo("1_localbook") == 0) {

                //Build the url to load (if last read url isn't set go to index)
                String str_used_url;

                if (
                 str_last_read_url.compareTo("") != 0 &&
                 str_last_read_url.contains("html")
                ) {
                    str_used_url = str_last_read_url;
                } else {
                    str_used_url = "file:///" + str_index_file_name;
                }

                final String str_used_url_final = str_used_url;
                final int int_last_read_scroll_final = int_last_read_scroll;

                String str_coded_html_file_name = str_used_url_final.replace("file:///", "");

                str_spacerc_file = obj_cstatus.BOOKS_FOLDER + "/" + str_book_name + "/common/spacerc.gif";

                // The client must be set before loading, so the first onPageFinished can compare
                // against this URL and restore the saved scroll.
                mWebView.setWebViewClient(new MyWebViewClient(str_used_url_final, int_last_read_scroll_final, true));

                if (obj_cstatus.file_exists(str_spacerc_file)) {
                    // Matches chapter URLs ending in digits, a slash, digits and ".html", for
                    // example ".../Name/12/3.html" but not ".../Name/index.html"; only such pages
                    // become the gotoback target.
                    Pattern my_pattern = Pattern.compile(".+[0-9]+\\/[0-9]+\\.html$");
                    Matcher my_url_matcher = my_pattern.matcher(str_used_url_final);

                    if (my_url_matcher.matches()) {
                        str_previous_url = str_used_url_final;
                        Log.d(LOG_TAG, "Save Prev1: " + str_previous_url);
                    }

                    // The URL is passed as the base URL, so relative links and images in the
                    // decoded HTML resolve next to the original file; an empty result loads
                    // nothing and the WebView stays blank.
                    String str_html = obj_cstatus.decodeAES(str_coded_html_file_name, str_AES_key, "add8f7776df0be3f6bb7440945238b1d");

                    String mime = "text/html";
                    String encoding = "utf-8";
                    String str_base_url = "file:///" + obj_cstatus.BOOKS_FOLDER + "/" + str_book_name + "/index.html";

                    if (str_html.compareTo("") != 0) {
                        mWebView.loadDataWithBaseURL(str_used_url_final, str_html, mime, encoding, str_base_url);
                    }
                } else {
                    Log.d(LOG_TAG, "OpenDECODED: " + str_used_url_final);
                    mWebView.loadUrl(str_used_url_final);
                }

            } else {

                //Build the url to load (if last read url isn't set go to index)
                String str_used_url;

                if (
                 str_last_read_url.compareTo("") != 0 &&
                 str_last_read_url.contains("html")
                ) {
                    str_used_url = str_last_read_url;
                } else {
                    str_used_url = "file:///" + str_index_file_name;
                }

                final String str_used_url_final = str_used_url;
                final int int_last_read_scroll_final = int_last_read_scroll;

                // Unlike the local branch, a chapter URL is saved as the gotoback target even when
                // the book has no key file.
                Pattern my_pattern = Pattern.compile(".+[0-9]+\\/[0-9]+\\.html$");
                Matcher my_url_matcher = my_pattern.matcher(str_used_url_final);

                if (my_url_matcher.matches()) {
                    str_previous_url = str_used_url_final;
                    Log.d(LOG_TAG, "Save Prev0: " + str_previous_url);
                }

                String str_coded_html_file_name = str_used_url_final.replace("file:///", "");

                str_spacerc_file = obj_cstatus.BOOKS_FOLDER + "/" + str_book_name + "/common/spacerc.gif";

                // Passing false means onPageFinished does not push the stored font size; these
                // books keep their size in common/font.css.
                mWebView.setWebViewClient(new MyWebViewClient(str_used_url_final, int_last_read_scroll_final, false));

                // With a key file the page is read and decoded here; without one the WebView loads
                // the file URL itself.
                if (obj_cstatus.file_exists(str_spacerc_file)) {
                    my_pattern = Pattern.compile(".+[0-9]+\\/[0-9]+\\.html$");
                    my_url_matcher = my_pattern.matcher(str_used_url_final);

                    if (my_url_matcher.matches()) {
                        str_previous_url = str_used_url_final;
                        Log.d(LOG_TAG, "Save Prev2: " + str_previous_url);
                    }

                    String str_html = obj_cstatus.decodeAES(str_coded_html_file_name, str_AES_key, "add8f7776df0be3f6bb7440945238b1d");

                    String mime = "text/html";
                    String encoding = "utf-8";
                    String str_base_url = "file:///" + obj_cstatus.BOOKS_FOLDER + "/" + str_book_name + "/index.html";

                    if (str_html.compareTo("") != 0) {
                        mWebView.loadDataWithBaseURL(str_used_url_final, str_html, mime, encoding, str_base_url);
                    }
                } else {
                    Log.d(LOG_TAG, "OpenDECODED: " + str_used_url_final);
                    mWebView.loadUrl(str_used_url_final);
                }
            }
        } catch (Exception e) {
            // A missing database column, a null saved URL or a decoding error all end here,
            // leaving the activity open with whatever was loaded so far.
            Log.e(LOG_TAG, "ERROR ON: fetchBookId" + e.getMessage());
        }
    }

    @Override
    protected void onStop() {
        Log.d(LOG_TAG, "ONSTOP");

        // Call JSinterface:getScroll
        Log.d(LOG_TAG, "Save page & scrolling position");
        // Asks the page for its scroll position; the page answers through JSInterface.getScroll,
        // which writes the page and position to the database.
        mWebView.loadUrl("javascript:getScrollAndroid()");

        super.onStop();
    }

    /**
     * Binds the six bar buttons; prev and next only call the page's prev() and next() scripts, and
     * the page then reports the new state back through isPrev and isNext.
     */
    void setup_toolbars() {
        Button btn_library = (Button) findViewById(R.id.btn_library);
        btn_library.setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                show_library();
            }
        });

        Button btn_index = (Button) findViewById(R.id.btn_index);
        btn_index.setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                show_index();
            }
        });

        Button btn_font_smaller = (Button) findViewById(R.id.btn_font_smaller);
        btn_font_smaller.setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                make_fonts_smaller();
            }
        });

        Button btn_font_bigger = (Button) findViewById(R.id.btn_font_bigger);
        btn_font_bigger.setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                make_fonts_bigger();
            }
        });

        Button btn_prev = (Button) findViewById(R.id.prev);
        btn_prev.setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                Log.i(LOG_TAG, "Go to previous page");
                mWebView.loadUrl("javascript:prev()");
            }
        });

        Button btn_next = (Button) findViewById(R.id.next);
        btn_next.setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                Log.i(LOG_TAG, "Go to next page");
                mWebView.loadUrl("javascript:next()");
            }
        });
    }

    void show_hide_reader_toolbars() {
        // A TranslateAnimation only moves the drawing, so each end listener clears the animation
        // and sets the matching margin so the bar stays where the animation left it.
        final RelativeLayout toolbar = (RelativeLayout) findViewById(R.id.book_toolbar);
        final RelativeLayout navbar = (RelativeLayout) findViewById(R.id.book_navbar);

        try {
            Animation toolbarAnimation;
            Animation navbarAnimation;

            // Bars shown: the toolbar slides up and the navbar down by 52dip, and both end with a
            // -52dip margin that keeps them off screen. With density 1.5, dipsToPixels(52) is 78.
            if (_TOOLBARS) {
                toolbarAnimation = new TranslateAnimation(0, 0, 0, dipsToPixels(-52));
                navbarAnimation = new TranslateAnimation(0, 0, 0, dipsToPixels(52));

                toolbarAnimation.setDuration(200);
                navbarAnimation.setDuration(200);

                toolbarAnimation.setAnimationListener(new Animation.AnimationListener() {

                    public void onAnimationEnd(Animation animation) {
                        toolbar.clearAnimation();
                        ViewGroup.MarginLayoutParams layoutParamsToolbar = (ViewGroup.MarginLayoutParams) toolbar.getLayoutParams();
                        layoutParamsToolbar.topMargin = dipsToPixels(-52);
                        toolbar.requestLayout();
                    }

                    public void onAnimationRepeat(Animation animation) {
                        // Ignore
                    }

                    public void onAnimationStart(Animation animation) {
                        // Ignore
                    }

                });

                navbarAnimation.setAnimationListener(new Animation.AnimationListener() {

                    public void onAnimationEnd(Animation animation) {
                        navbar.clearAnimation();
                        ViewGroup.MarginLayoutParams layoutParamsNavbar = (ViewGroup.MarginLayoutParams) navbar.getLayoutParams();
                        layoutParamsNavbar.bottomMargin = dipsToPixels(-52);
                        navbar.requestLayout();
                    }

                    public void onAnimationRepeat(Animation animation) {
                        // Ignore
                    }

                    public void onAnimationStart(Animation animation) {
                        // Ignore
                    }

                });
            } else {
                // Bars hidden: both slide back by 52dip and their margins return to 0, which
                // brings them fully into view.
                toolbarAnimation = new TranslateAnimation(0, 0, 0, dipsToPixels(52));
                navbarAnimation = new TranslateAnimation(0, 0, 0, dipsToPixels(-52));

                toolbarAnimation.setDuration(200);
                navbarAnimation.setDuration(200);

                toolbarAnimation.setAnimationListener(new Animation.AnimationListener() {

                    public void onAnimationEnd(Animation animation) {
                        toolbar.clearAnimation();

                        ViewGroup.MarginLayoutParams layoutParamsToolbar = (ViewGroup.MarginLayoutParams) toolbar.getLayoutParams();
                        layoutParamsToolbar.topMargin = 0;
                        toolbar.requestLayout();
                    }

                    public void onAnimationRepeat(Animation animation) {
                        // Ignore
                    }

                    public void onAnimationStart(Animation animation) {
                        // Ignore
                    }

                });

                navbarAnimation.setAnimationListener(new Animation.AnimationListener() {

                    public void onAnimationEnd(Animation animation) {
                        navbar.clearAnimation();

                        ViewGroup.MarginLayoutParams layoutParamsNavbar = (ViewGroup.MarginLayoutParams) navbar.getLayoutParams();
                        layoutParamsNavbar.bottomMargin = 0;
                        navbar.requestLayout();
                    }

                    public void onAnimationRepeat(Animation animation) {
                        // Ignore
                    }

                    public void onAnimationStart(Animation animation) {
                        // Ignore
                    }

                });
            }

            // The flag flips before the 200 ms animations run, so a second toggle during an
            // animation already takes the opposite direction.
            _TOOLBARS = !_TOOLBARS;

            toolbar.startAnimation(toolbarAnimation);
            navbar.startAnimation(navbarAnimation);
        } catch (Exception e1) {
            Log.e(LOG_TAG, "Error showing toolbars");
        }
    }

    @Override
    public void onResume() {
        super.onResume();

        Log.d(LOG_TAG, "Resume This: " + str_index_file_name);
    }

    // Capture back button and call specific
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Menu toggles the bars; Back finishes the reader and then also goes to the default
        // handling, since both cases fall through to super.
        Log.d(LOG_TAG, "onKeyDown");

        if (keyCode == KeyEvent.KEYCODE_MENU) {
            show_hide_reader_toolbars();
        }

        if (keyCode == KeyEvent.KEYCODE_BACK) {
            show_library();
        }

        return super.onKeyDown(keyCode, event);
    }

    void show_library() {
        try {
            // onStop will be called automatically
            finish();
        } catch (Exception e) {
            Log.e(LOG_TAG, "ERROR On show library: " + e.getMessage());
        }
    }

    /**
     * Does nothing when the current URL is already the book's index under BOOKS_FOLDER or the same
     * book's index under android_asset.
     */
    void show_index() {
        Log.i(LOG_TAG, "Go to INDEX page");

        // Display the index file...it may have been clicked and not loaded as relative position
        if (
         !mWebView.getUrl().contains(str_index_file_name) &&
         !mWebView.getUrl().contains("file:///android_asset/" + str_book_name + "/index.html")
        ) {
            // Runs in the page so the path resolves against the current chapter; from
            // ".../Name/12/3.html" it goes to ".../Name/12/index.html", one folder up from the
            // chapter file.
            mWebView.loadUrl("javascript:location.replace('../index.html')");
        }
    }

    /**
     * Local books keep their size in the database, and other books rewrite common/font.css; in
     * both cases the page is then told to shrink its text.
     */
    void make_fonts_smaller() {
        UtilsCstatus obj_cstatus = new UtilsCstatus(OpenBook.this);

        if (str_book_type.compareTo("1_localbook") == 0) {
            open_db();

            // Steps by 2 and never goes below 14, so 15 becomes 14 and 14 stays 14; the new value
            // is also what onPageFinished sends to the next page.
            long_local_book_font_size = long_local_book_font_size - 2;

            if (long_local_book_font_size < 14) {
                long_local_book_font_size = 14;
            }

            mDbHelper.update_book_font(str_book_name, long_local_book_font_size);
            close_db();
        } else {
            try {
                if (obj_cstatus.file_exists(str_font_file_name)) {

                    String str_font_size = "";
                    String str_new_font_size = "";
                    int int_font = 0;

                    BufferedReader in = new BufferedReader(new FileReader(str_font_file_name));

                    // Reads until end of file and concatenates every digit of every line in order,
                    // so "body {font-size: 18px;}" gives "18".
                    while (true) {
                        String str_buffer;

                        if ((str_buffer = in.readLine()) != null) {
                            for (int i = 0; i < str_buffer.length(); i++) {
                                if (
                                 str_buffer.charAt(i) == '0' ||
                                 str_buffer.charAt(i) == '1' ||
                                 str_buffer.charAt(i) == '2' ||
                                 str_buffer.charAt(i) == '3' ||
                                 str_buffer.charAt(i) == '4' ||
                                 str_buffer.charAt(i) == '5' ||
                                 str_buffer.charAt(i) == '6' ||
                                 str_buffer.charAt(i) == '7' ||
                                 str_buffer.charAt(i) == '8' ||
                                 str_buffer.charAt(i) == '9'
                                ) {
                                    str_font_size = str_font_size + str_buffer.charAt(i);
                                }
                            }
                        } else {
                            break;
                        }
                    }

                    try {
                        // With no digits the string is empty and parseInt throws, so
                        // str_new_font_size stays empty and the file is not rewritten; 18 would
                        // become 16, and 15 would become 14.
                        int_font = Integer.parseInt(str_font_size);
                        int_font = int_font - 2;

                        if (int_font < 14) {
                            int_font = 14;
                        }

                        str_new_font_size = "body {font-size: " + int_font + "px;}";

                    } catch (NumberFormatException e) {
                        Log.e(LOG_TAG, "GETTING KO on number: " + e.getMessage() + " buff: " + null);
                    }

                    in.close();

                    // The whole file is replaced by this one rule, so any other CSS it held is
                    // dropped.
                    if (str_new_font_size.compareTo("") != 0) {
                        try {
                            BufferedWriter out = new BufferedWriter(new FileWriter(str_font_file_name));
                            out.write(str_new_font_size);
                            out.close();
                        } catch (IOException e) {
                            Log.e(LOG_TAG, "ERROR_update_play_position1  " + e.getMessage());
                        } catch (Exception e) {
                            Log.e(LOG_TAG, "ERROR_update_play_position2  " + e.getMessage());
                        }
                    }

                    Log.d(LOG_TAG, "Font Number is: " + int_font);

                }
            } catch (FileNotFoundException e) {
                Log.e(LOG_TAG, "GETTING KO on number: " + e.getMessage());
            } catch (Exception e) {
                Log.e(LOG_TAG, "GETTING KO on number: " + e.getMessage());
            }
        }

        // Sent in every case, even when the CSS file is missing or was not changed.
        mWebView.loadUrl("javascript:changeFontSize('decrease')");

    }

    /**
     * Does the same as make_fonts_smaller in the other direction: +2 per call, with 32 as the
     * largest size.
     */
    void make_fonts_bigger() {
        UtilsCstatus obj_cstatus = new UtilsCstatus(OpenBook.this);

        if (str_book_type.compareTo("1_localbook") == 0) {
            open_db();

            long_local_book_font_size = long_local_book_font_size + 2;

            if (long_local_book_font_size > 32) {
                long_local_book_font_size = 32;
            }

            mDbHelper.update_book_font(str_book_name, long_local_book_font_size);
            close_db();
        } else {
            try {
                if (obj_cstatus.file_exists(str_font_file_name)) {

                    String str_font_size = "";
                    String str_new_font_size = "";
                    int int_font = 0;

                    BufferedReader in = new BufferedReader(new FileReader(str_font_file_name));

                    while (true) {
                        String str_buffer;

                        if ((str_buffer = in.readLine()) != null) {
                            for (int i = 0; i < str_buffer.length(); i++) {
                                if (
                                 str_buffer.charAt(i) == '0' ||
                                 str_buffer.charAt(i) == '1' ||
                                 str_buffer.charAt(i) == '2' ||
                                 str_buffer.charAt(i) == '3' ||
                                 str_buffer.charAt(i) == '4' ||
                                 str_buffer.charAt(i) == '5' ||
                                 str_buffer.charAt(i) == '6' ||
                                 str_buffer.charAt(i) == '7' ||
                                 str_buffer.charAt(i) == '8' ||
                                 str_buffer.charAt(i) == '9'
                                ) {
                                    str_font_size = str_font_size + str_buffer.charAt(i);
                                }
                            }
                        } else {
                            break;
                        }
                    }

                    try {
                        // For example, "31" becomes 33 and is then capped at 32, and "20" becomes
                        // 22.
                        int_font = Integer.parseInt(str_font_size);
                        int_font = int_font + 2;

                        if (int_font > 32) {
                            int_font = 32;
                        }

                        str_new_font_size = "body {font-size: " + int_font + "px;}";

                    } catch (NumberFormatException e) {
                        Log.e(LOG_TAG, "GETTING KO on number: " + e.getMessage() + " buff: " + null);
                    }

                    in.close();

                    if (str_new_font_size.compareTo("") != 0) {
                        try {
                            BufferedWriter out = new BufferedWriter(new FileWriter(str_font_file_name));
                            out.write(str_new_font_size);
                            out.close();
                        } catch (IOException e) {
                            Log.e(LOG_TAG, "ERROR_update_play_position1  " + e.getMessage());
                        } catch (Exception e) {
                            Log.e(LOG_TAG, "ERROR_update_play_position2  " + e.getMessage());
                        }
                    }

                    Log.d(LOG_TAG, "Font Number is: " + int_font);

                }
            } catch (FileNotFoundException e) {
                Log.e(LOG_TAG, "GETTING KO on number: " + e.getMessage());
            } catch (Exception e) {
                Log.e(LOG_TAG, "GETTING KO on number: " + e.getMessage());
            }
        }

        // Sent in every case, like the decrease call in make_fonts_smaller.
        mWebView.loadUrl("javascript:changeFontSize('increase')");

    }

    /**
     * Each call builds a new DbAdapter in mDbHelper, so every open_db needs its own close_db;
     * callers pair them around each short piece of database work.
     */
    public void open_db() {
        mDbHelper = new DbAdapter(this);
        mDbHelper.open();
    }

    /**
     * Close errors are only logged, so a failed close never stops the caller.
     */
    public void close_db() {
        // Close DB
        try {
            mDbHelper.close();
        } catch (Exception e) {
            Log.e(LOG_TAG, "ERROR close DB: " + e.getMessage());
        }
    }

    /**
     * Builds an ACTION_SEND for mail apps from the parts of a mailto: link; address and cc are
     * each wrapped in a one-element array.
     */
    public static Intent newEmailIntent(Context context, String address, String subject, String body, String cc) {
        Intent intent = new Intent(Intent.ACTION_SEND);

        intent.putExtra(Intent.EXTRA_EMAIL, new String[] {address});
        intent.putExtra(Intent.EXTRA_TEXT, body);
        intent.putExtra(Intent.EXTRA_SUBJECT, subject);
        intent.putExtra(Intent.EXTRA_CC, new String[] {cc});
        intent.setType("message/rfc822");

        return intent;
    }

    /**
     * Opens the Register screen and closes the reader, so Back from there does not come back to
     * this book.
     */
    void show_register() {
        Intent i = new Intent(this, Register.class);
        startActivity(i);
        finish();
    }

    /**
     * Rounds to the nearest pixel: 52 dips at density 2.0 gives 104.5, which becomes 104, and -52
     * gives -103.5, which becomes -103.
     */
    private int dipsToPixels(int dips) {
        float scale = getResources().getDisplayMetrics().density;
        int pixels = (int) (dips * scale + 0.5f);
        return pixels;
    }

    /**
     * Methods the page calls as androidJS; they run off the UI thread, so those that change views
     * go through the handler, while getBlocked and getScroll work directly.
     */
    public class JSInterface {

        /**
         * Tag 10038 tells DisplayResult to show the next button for "1" and hide it otherwise;
         * isPrev does the same for the previous button with 10039.
         */
        public void isNext(String isNext) {
            Message msgs = new Message();
                msgs.arg1 = 10038;
                Bundle bundle_next = new Bundle();
                    bundle_next.putString("next", isNext);

                msgs.setData(bundle_next);
            handler.sendMessage(msgs);
        }

        public void isPrev(String isPrev) {
            Message msgs = new Message();
                msgs.arg1 = 10039;
                Bundle bundle_prev = new Bundle();
                    bundle_prev.putString("prev", isPrev);

                msgs.setData(bundle_prev);
            handler.sendMessage(msgs);
        }

        public void getCurrentTitle(String title) {
            Message msgs = new Message();
                msgs.arg1 = 10018;
                Bundle bundle_title = new Bundle();
                    bundle_title.putString("title", title);

                msgs.setData(bundle_title);
            handler.sendMessage(msgs);
        }

        /**
         * Any value other than "1", including "0", clears the flag.
         */
        public void getBlocked(String block) {
            blocked = block.equals("1");

            Log.i(LOG_TAG, "BLOCKED: " + block + ", " + blocked);
        }

        /**
         * Called by the page after onStop asks for getScrollAndroid(); the position arrives as the
         * string the page sends and is stored with the current URL.
         */
        public void getScroll(String position) {
            Log.i(LOG_TAG, "URL: " + mWebView.getUrl() + ", Current scroll position: " + position);

            try {
                open_db();

                // Before the first link click, an index page saves only the scroll, so the last
                // chapter read stays as the reopen target.
                if (bool_skip_index && mWebView.getUrl().contains("index.html")) {
                    mDbHelper.save_just_scroll(str_book_name, position);
                } else {
                    mDbHelper.save_readed_page(str_book_name, mWebView.getUrl(), position);
                }

                close_db();
            } catch (Exception e) {
                Log.e(LOG_TAG, "ERROR: " + e.getMessage());
            }
        }

        /**
         * Only logs the value the page sends.
         */
        public void href(String title) {
            Log.i(LOG_TAG, "Current href: " + title);
        }

    }

    /**
     * The page uses alert() to ask for a video: the alert text is a path relative to the book.
     */
    final class MyWebChromeClient extends WebChromeClient {
        @Override
        public boolean onJsAlert(WebView view, String url, String str_alert_result, JsResult result) {
            UtilsCstatus obj_cstatus = new UtilsCstatus(this_context);
            // Every ".." in the text is replaced by the book name, so "../video/a.mp4" in book
            // "Name" becomes BOOKS_FOLDER + "/Name/video/a.mp4".
            String str_video_path = obj_cstatus.BOOKS_FOLDER + "/" + str_alert_result.replace("..", str_book_name);

            Log.d(LOG_TAG, "on JS: " + url + " str_video_path: " + str_video_path);

            // A missing file opens nothing.
            if (obj_cstatus.file_exists(str_video_path)) {
                Intent i = new Intent(this_context, VideoPlayer.class);
                i.putExtra("video_path", str_video_path);
                startActivity(i);
            }

            // Answered whether or not the video exists, so the page script goes on.
            result.confirm();

            return true;
        }
    }

    /**
     * Keeps the URL and scroll the reader was opened with, so only that first page gets the saved
     * scroll back.
     */
    final class MyWebViewClient extends WebViewClient {

        public String str_used_url_final = "";
        public int int_last_read_scroll_final = 0;
        public boolean local = false;

        /**
         * isLocal is true only for "1_localbook" books and makes each finished page get the stored
         * font size.
         */
        public MyWebViewClient(String url, int last_scroll, boolean isLocal) {
            str_used_url_final = url;
            int_last_read_scroll_final = last_scroll;
            local = isLocal;
        }

        @Override
        public void onPageFinished(WebView view, String url) {
            try {
                // Each call asks the page to report back through JSInterface: the title, then next
                // and previous, which end in DisplayResult through the handler.
                view.loadUrl("javascript:getTitleAndroid()");
                view.loadUrl("javascript:isThereNextAndroid()");
                view.loadUrl("javascript:isTherePrevAndroid()");

                if (local) {
                    // Set fontsize
                    view.loadUrl("javascript:changeFontSize('" + long_local_book_font_size + "px')");
                }

                // Set scrolling position
                if (str_used_url_final.compareTo(url) == 0) {
                    // Don't reset scrolling position on chapter changer
                    Log.e(LOG_TAG, "SCROLL: " + int_last_read_scroll_final);

                    // Any other page, such as a newly opened chapter, starts at the top with
                    // scroll 0.
                    view.loadUrl("javascript:setScrollPosition('" + int_last_read_scroll_final + "')");
                } else {
                    view.loadUrl("javascript:setScrollPosition('0')");
                }
            } catch (Exception e) {
                Log.e(LOG_TAG, "Can't load chapter title");
            }
        }

        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url) {
            // Any navigation ends the index-only saving in getScroll and lifts a double-tap block.
            bool_skip_index = false;
            blocked = false;

            // The checks below run in order, and the first one that returns decides the result;
            // true means the WebView must not load the URL itself.
            UtilsCstatus obj_cstatus = new UtilsCstatus(mDbHelper, this_context);

            // Any URL starting with "http", but the sign-up link below, is handed to another app
            // and never loaded here.
            if(url.startsWith("http") && !url.contains("http://eegsignup")) {
                // Web links open in another app through ACTION_VIEW and never replace the book
                // page.
                Intent i = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
                startActivity(i);

                return true;
            }

            Log.d(LOG_TAG, "shouldOverrideUrlLoading: " + url);

            // Records chapter URLs of the form "digits/digits.html" before any command rewriting,
            // so gotoback can return to them.
            Pattern my_pattern = Pattern.compile(".+[0-9]+\\/[0-9]+\\.html$");
            Matcher my_url_matcher = my_pattern.matcher(url);

            if (my_url_matcher.matches()) {
                str_previous_url = url;
                Log.d(LOG_TAG, "Save Prev22: " + str_previous_url);
            }

            // Default behaviour catch new index (closing the book) and make unclickable
            if (url.endsWith("eeg_data/index.html")) {
                // Rewritten so it falls through to the gotoback branch below; it no longer ends in
                // "html", so the decode step skips it.
                url = "eeg://gotoback";
            }

            // Try open mail client
            if (url.startsWith("mailto:")) {
                // MailTo splits the link into to, subject, body and cc for the mail intent.
                MailTo mt = MailTo.parse(url);
                Intent i = newEmailIntent(this_context, mt.getTo(), mt.getSubject(), mt.getBody(), mt.getCc());
                startActivity(i);

                return true;
            }

            // Make sure is local and open it
            String str_coded_html_file_name = url.replace("file:///", "");

            // Only existing .html files are decoded here; files that decode to nothing fall
            // through to the command checks and, failing those, to the WebView's own loading.
            if (str_coded_html_file_name.endsWith("html") && obj_cstatus.file_exists(str_coded_html_file_name)) {
                my_pattern = Pattern.compile(".+[0-9]+\\/[0-9]+\\.html$");
                my_url_matcher = my_pattern.matcher(url);

                if (my_url_matcher.matches()) {
                    str_previous_url = url;
                    Log.d(LOG_TAG, "Save Prev3: " + str_previous_url);
                } else {
                    Log.d(LOG_TAG, "Save Prev3!: " + url);
                }

                // Uses the key loaded in onCreate; the decoded page gets its own URL as base and
                // history URL so its relative links keep working.
                String str_html = obj_cstatus.decodeAES(str_coded_html_file_name, str_AES_key, "add8f7776df0be3f6bb7440945238b1d");

                String mime = "text/html";
                String encoding = "utf-8";
                String str_base_url = "file:///" + obj_cstatus.BOOKS_FOLDER + "/" + str_book_name + "/index.html";

                Log.d(LOG_TAG, "BASEURL2: " + str_base_url + " str_html: " + url);

                if (str_html.compareTo("") != 0) {
                    // Returning true after this stops the WebView from loading the encrypted file
                    // on top of the decoded page.
                    mWebView.loadDataWithBaseURL(url, str_html, mime, encoding, url);

                    // Handled here, so the WebView doesn't load the encrypted file over it.
                    return true;
                }
            }

            // The page opens its viewer: the bars are hidden if shown, and double taps go to the
            // page until the next link or a getBlocked("0").
            if (url.contains("eeg://eegviewer")) {
                Log.d(LOG_TAG, "shouldOverrideUrlLoading: eegviewer (disable doubletap) " + url);

                // Test for toolbars and hide
                if (_TOOLBARS) {
                    show_hide_reader_toolbars();
                }

                // Set after the bar toggle, which itself does not read this flag.
                blocked = true;

                return true;
            }

            if (url.contains("eeg://gotoback")) {
                // Reload the last saved chapter page
                if (str_previous_url.compareTo("") == 0) {
                    // Before any chapter link was seen, the page the reader opened with becomes
                    // the target.
                    str_previous_url = str_used_url_final;
                    Log.d(LOG_TAG, "Save Prev23: " + str_previous_url);
                }

                str_coded_html_file_name = str_previous_url.replace("file:///", "");

                String str_html = obj_cstatus.decodeAES(str_coded_html_file_name, str_AES_key, "add8f7776df0be3f6bb7440945238b1d");
                String mime = "text/html";
                String encoding = "utf-8";

                // Both branches load the decoded text with the chapter URL as base; only the log
                // differs when decoding gave an empty page.
                if (str_html.compareTo("") != 0) {
                    Log.d(LOG_TAG, "shouldOverrideUrlLoading: gotoback1: " + str_previous_url);

                    mWebView.loadDataWithBaseURL(str_previous_url, str_html, mime, encoding, str_previous_url);
                } else {
                    Log.d(LOG_TAG, "shouldOverrideUrlLoading: gotoback2: " + str_previous_url);

                    mWebView.loadDataWithBaseURL(str_previous_url, str_html, mime, encoding, str_previous_url);
                }

                return true;
            }

            // The sign-up URL is exempt from the web-link check above, so it gets here and opens
            // the Register screen instead of a browser.
            if (url.contains("http://eegsignup")) {
                Log.d(LOG_TAG, "shouldOverrideUrlLoading: eegsignup " + url);

                my_pattern = Pattern.compile(".+[0-9]+\\/[0-9]+\\.html$");
                my_url_matcher = my_pattern.matcher(url);

                if (my_url_matcher.matches()) {
                    str_previous_url = url;
                    Log.d(LOG_TAG, "Save Prev4: " + str_previous_url);
                }

                // show_register also finishes this activity, so the reader closes.
                show_register();

                return true;
            }

            Log.d(LOG_TAG, "shouldOverrideUrlLoading: " + url);

            // Anything not handled above, such as a local file that does not end in "html", is
            // loaded by the WebView as normal.
            return false;
        }
    }
}
