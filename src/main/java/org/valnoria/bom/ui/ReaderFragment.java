/*
 * Shows a list of book nodes as the pages of a ViewPager, each page a web view filled with HTML
 * that is built from the database on a background task. The starting page and scroll position come
 * from the launching intent, from saved instance state or from shared preferences, and are kept in
 * fields that BookLoader resolves into a pager position once the node list has loaded. Each page's
 * ReaderWebViewClient waits until the page has both finished loading and drawn a new picture. It
 * then applies pending one-shot work: search highlighting, scrolling to a referenced verse, or
 * restoring a saved scroll fraction. Page changes update the title, the saved position and the
 * audio played through MediaManager, and links tapped on the reference pages jump to other
 * chapters while remembering how to return.
 */
package org.valnoria.bom.ui;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.Picture;
import android.graphics.PorterDuff;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Parcelable;
import android.preference.PreferenceManager;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ProgressBar;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.viewpager.widget.PagerAdapter;
import androidx.viewpager.widget.ViewPager;

import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.commons.lang3.StringUtils;
import org.valnoria.bom.App;
import org.valnoria.bom.Preferences;
import org.valnoria.bom.R;
import org.valnoria.bom.ReaderInterface;
import org.valnoria.bom.domain.BookNode;
import org.valnoria.bom.domain.BookNodeDataList;
import org.valnoria.bom.domain.LanguageData;
import org.valnoria.bom.domain.MLDatabase;
import org.valnoria.bom.ui.widgets.ReaderWebView;
import org.valnoria.bom.util.AsyncUtil;
import org.valnoria.bom.util.LanguageUtil;
import org.valnoria.bom.util.MediaManager;

/**
 * Serves as the pager's page-change listener and as the listener handed to every ReaderWebView, so
 * taps on a page and page switches both call back into this fragment.
 */
public class ReaderFragment extends Fragment implements ViewPager.OnPageChangeListener, ReaderInterface
{

   /**
    * When true, audio for the newly selected page starts right away instead
    * of after a delay.
    */
   private boolean playAudioImmediately = false;
   
   /**
    * Number that corresponds to the content language.
    */
   private Integer languageId;
   
   /**
    * Font size given to each page's web view when the page is created; onActivityCreated reads it
    * from preferences and viewOptionsSaved replaces it when the setting changes.
    */
   private int textSize = Preferences.DEFAULT_TEXT_SIZE;
   
   private static final String TAG = App.Companion.createTag(ReaderFragment.class);
   
   /**
    * Marks the displayed node index as not set.
    */
   private static final int NOT_SET = -1;
   
   /**
    * Set in onPause and cleared in onResume; playNext and playPrev use it to step
    * displayedNodeIndex directly instead of paging the hidden ViewPager.
    */
   private boolean isPaused = false;
   
   /**
    * The Android ViewPager that pages between chapters.
    */
   private ViewPager viewPager;
   
   /**
    * Created in onCreateView but only attached to the pager in BookLoader.onPostExecute, after the
    * node list is loaded.
    */
   private ReaderPagerAdapter pagerAdapter;
   
   /**
    * Set once in onCreateView and not cleared anywhere in this class.
    */
   private boolean viewCreated = false;
   
   /**
    * Index of the currently displayed node; 0 based so that it correlates to
    * the list indexes.
    */
   private int displayedNodeIndex = NOT_SET;
   
   /**
    * Uri of the node to show once the book list has loaded.
    */
   private String chapterNodeUri = null;
   
   /**
    * Handles database interactivity and fetching chapter details.
    */
   private MLDatabase mlDatabase;
   
   /**
    * Scroll position to restore once the page has loaded, as a fraction of the
    * content height.
    */
   private float scrollPercent = 0;
   
   /**
    * True when the activity was started with a specific node uri.
    */
   private boolean launchedWithNodeIntent = false;
   
   /**
    * Prefix removed from tapped link URLs to turn them into node uris.
    */
   public static final String FILE_URL = "file://";
   /**
    * Pages whose links shouldOverrideUrlLoading follows, together with REF_GUIDE_URI below.
    */
   private static final String INTRODUCTION_URI = "/scriptures/bofm/introduction";
   private static final String EXPLANATION_URI = "/scriptures/bofm/explanation";
   private static final String ILLUSTRATIONS_URI = "/scriptures/bofm/illustrations";
   /**
    * A stripped link must start with this prefix to be treated as a chapter reference.
    */
   private static final String BOFM_URI = "/scriptures/bofm/";
   private static final String REF_GUIDE_URI = "/scriptures/bofm/reference";
   
   /**
    * Block uri from a search launch; doPostLoad scrolls to it once, then clears it.
    */
   private String searchUri = null;
   /**
    * Search words highlighted once in the first page that finishes loading as the current page,
    * then cleared.
    */
   private String[] searchKeywords = null;
   /**
    * Full uri of a link tapped on a reference page, including its verse part; doPostLoad scrolls
    * to it with highlighting once the target chapter loads.
    */
   private String referenceUri = null;
   /**
    * Uri of the reference page a link was followed from; returnToRefGuide navigates back to it.
    */
   private String refGuideUri = null;
   /**
    * Scroll fraction of the reference page when the link was tapped, restored by returnToRefGuide.
    */
   private float refGuideScrollPercent = 0f;
   
   /**
    * Position sources are applied in order: the intent's node uri or else the stored preferences,
    * then saved instance state for the index and scroll, then the node of any playing audio.
    */
   @Override
   public void onActivityCreated(Bundle savedInstanceState)
   {
      super.onActivityCreated(savedInstanceState);
      
      textSize = Preferences.getDefaultTextSizeFromPrefs(getActivity());
      
      Intent intent = getActivity().getIntent();
      // An intent launch is treated as a one-off visit: the position is then not read from or
      // written to preferences, and audio is not torn down in onDestroy.
      launchedWithNodeIntent = intent.hasExtra("NodeUri");
      if (launchedWithNodeIntent) {
         String nodeUri = intent.getStringExtra("NodeUri");
         
         if (nodeUri != null) {
            chapterNodeUri = nodeUri;
            
            // set when the reader is launched from search results
            searchUri = intent.getStringExtra("BlockUri");
            searchKeywords = intent.getStringArrayExtra("KeyWords");
            
            if (searchUri != null && searchKeywords != null && searchKeywords.length > 0) {
               Log.d(TAG, "From Search: " + searchKeywords[0] + " " + searchUri);
            }
         }
         
      } else {
         // restore the last viewed node index and scroll position
         SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getActivity());
         // Only an index and scroll fraction are restored here; BookLoader turns the index into a
         // page and doPostLoad applies the fraction.
         displayedNodeIndex = prefs.getInt("NodeIndex", displayedNodeIndex);
      
         scrollPercent = prefs.getFloat("ScrollPercent", scrollPercent);
      }
      if (savedInstanceState != null) {
         // Saved state overrides the preference values; a missing key gives NOT_SET, which
         // BookLoader then treats as the first page.
         displayedNodeIndex = savedInstanceState.getInt("NodeIndex", NOT_SET);
         
         // A missing key yields 0, which doPostLoad treats as no scroll to restore.
         scrollPercent = savedInstanceState.getFloat("ScrollPercent");
         
         if (savedInstanceState.containsKey("RefGuideUri")) {
            refGuideUri = savedInstanceState.getString("RefGuideUri");
         }
         if (savedInstanceState.containsKey("RefGuideOffset")) {
            refGuideScrollPercent = savedInstanceState.getFloat("RefGuideOffset");
         }
         if (savedInstanceState.containsKey("ReferenceUri")) {
            referenceUri = savedInstanceState.getString("ReferenceUri");
         }
      }
      
      // When audio is already playing, an intent launch pauses it; otherwise the playing node's
      // uri becomes the page to show once the list loads.
      if (MediaManager.isPlayingAudio()) {
         MediaManager mediaManager = MediaManager.getInstance(getActivity());

         // pause when launched for a specific node, otherwise show the node that is playing
         if (launchedWithNodeIntent)
            mediaManager.pause();
         else {
            BookNode node = mediaManager.getCurrentNode();
            if (node != null)
               chapterNodeUri = node.getUri();
         }
         mediaManager.updateAudioMenuButton();
      }
      
      // Assumes the host is a ReaderActivity; registers this fragment and the activity's audio
      // menu item with MediaManager.
      ReaderActivity activity = (ReaderActivity)getActivity();
      MediaManager mediaManager = MediaManager.getInstance(activity);
      mediaManager.setReader(this, activity.getAudioMenuItem());
   }
   
   @Override
   public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
   {
      // Inflated without a parent; the framework attaches the returned view to the fragment's
      // container.
      ViewGroup rootView = (ViewGroup)inflater.inflate(R.layout.reader_fragment, null);

      pagerAdapter = new ReaderPagerAdapter();
      viewPager = (ViewPager)rootView.findViewById(R.id.pager);
      // Page changes are delivered to onPageSelected.
      viewPager.setOnPageChangeListener(this);
      viewCreated = true;
      
      // Must be assigned before BookLoader starts, because its onPreExecute calls toggleProgress,
      // which posts to this handler.
      handler = new Handler();

      AsyncUtil.executeAsync(new BookLoader());
      
      return rootView;
   }
   
   public boolean isViewCreated()
   {
      return viewCreated;
   }
   
   private boolean isPlayingAudio()
   {
      return MediaManager.isPlayingAudio();
   }
   
   /**
    * Dropping the reference makes BookLoader fetch the database from App again before reloading
    * the list and rebuilding every page.
    */
   public void refreshView()
   {
      // reload the book list from a fresh database reference
      clearMlDatabase();
      
      AsyncUtil.executeAsync(new BookLoader());
      
   }
   
   /**
    * Audio is left alone after an intent launch, where onActivityCreated only paused it.
    */
   @Override
   public void onDestroy()
   {
      super.onDestroy();
      
      if (!launchedWithNodeIntent) {
         MediaManager.destroyIfNotPlaying();
      }
   }
   
   /**
    * Save the current reading position.
    */
   @Override
   public void onPause()
   {
      // Writes the same keys onActivityCreated reads; skipped for intent launches so a one-off
      // jump does not replace the normal reading position.
      super.onPause();
      
      if (!launchedWithNodeIntent) {
         SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getActivity());
         SharedPreferences.Editor prefsEditor = prefs.edit();
         prefsEditor.putInt("NodeIndex", displayedNodeIndex);
         prefsEditor.putFloat("ScrollPercent", getScrollPercent());
         prefsEditor.apply();
      }
      isPaused = true;
   }
   
   @Override
   public void onResume()
   {
      super.onResume();
      
      isPaused = false;
      FragmentActivity activity = getActivity();
      if (activity != null && activity instanceof ReaderActivity) {
         ReaderActivity readerActivity = (ReaderActivity)activity;
         MediaManager.getInstance(readerActivity).setReader(this, readerActivity.getAudioMenuItem());
      }
   }
   
   public boolean isPaused()
   {
      return isPaused;
   }
   
   /**
    * Store the current viewpager page position so that we can restore the viewing position after a screen rotation.
    */
   @Override
   public void onSaveInstanceState(Bundle outState)
   {
      // The reference-guide values are written only when set; when they are absent,
      // onActivityCreated keeps their defaults of null and 0.
      super.onSaveInstanceState(outState);
      
      outState.putString("NodeUri", chapterNodeUri);
      outState.putInt("NodeIndex", displayedNodeIndex);
      outState.putFloat("ScrollPercent", getScrollPercent());
      if (refGuideUri != null) {
         outState.putString("RefGuideUri", refGuideUri);
      }
      if (refGuideScrollPercent > 0) {
         outState.putFloat("RefGuideOffset", refGuideScrollPercent);
      }
      if (referenceUri != null) {
         outState.putString("ReferenceUri", referenceUri);
      }
   }
   
   /**
    * Scroll offset divided by content height, e.g. scrollY 600 over a height of 3000 gives 0.2,
    * which doPostLoad turns back into 0.2 × 3000 = 600. A missing view or zero height returns 0,
    * avoiding a division by zero.
    */
   private float getScrollPercent()
   {
      
      float percent = 0;
      WebView currentView = getCurrentView();
      if (currentView != null && currentView.getContentHeight() > 0) {
         percent = (float)currentView.getScrollY() / currentView.getContentHeight();
      }
      return percent;
   }
   
   /**
    * Fetches the shared database from App on first use; when the fragment has no activity it does
    * nothing and leaves the field null. It shares the fragment's lock with every other method that
    * touches mlDatabase.
    */
   private synchronized void ensureMlDatabase()
   {
      if (mlDatabase == null && getActivity() != null) {
         mlDatabase = ((App)getActivity().getApplicationContext()).getMlDatabase();
      }
   }
   
   private synchronized void clearMlDatabase()
   {
      mlDatabase = null;
   }
   
   /**
    * False both before the database is fetched and when it reports itself invalid.
    */
   private synchronized boolean databaseIsValid()
   {
      return mlDatabase != null && mlDatabase.isValid();
   }
   
   /**
    * Loads the node list off the main thread: onPreExecute shows the progress bar, doInBackground
    * resolves the language and reloads the list, and onPostExecute attaches the adapter and
    * selects the page.
    */
   private class BookLoader extends AsyncTask<Object, Void, Void>
   {
      
      /**
       * True when the preferred language differs from the one last loaded (including the first
       * load, when languageId is null); the activity's drawer adapter is then rebuilt.
       */
      private boolean forceNavRefresh = false;
      
      @Override
      public void onPreExecute()
      {
         toggleProgress(true);
      }
      
      @Override
      protected Void doInBackground(Object... params)
      {
         ensureMlDatabase();
         
         if (databaseIsValid()) {
            Integer id = LanguageUtil.getPreferredLanguageId(getActivity());
            if (languageId == null || !languageId.equals(id)) {
               languageId = id;
               forceNavRefresh = true;
            }
            
            BookNodeDataList dataList = BookNodeDataList.getInstance(getActivity());
            List<BookNode> list = dataList.getList();
            // Captures the uri of the remembered index before the list is reloaded, so
            // onPostExecute can find the same node by uri in the reloaded map.
            if (chapterNodeUri == null && displayedNodeIndex != NOT_SET && displayedNodeIndex < list.size()) {
               // remember the uri of the previously displayed node
               BookNode node = list.get(displayedNodeIndex);
               if (node != null) {
                  chapterNodeUri = node.getUri();
               }
            }
            
            dataList.loadList();
         }
         return null;
      }
      
      @Override
      public void onPostExecute(Void result)
      {
         // Runs even when the database was invalid, in which case the pager shows whatever the
         // data list already holds.
         Map<String, Integer> uriMap = BookNodeDataList.getInstance(getActivity()).getMap();
         
         // Because getItemPosition returns POSITION_NONE, this notification makes the pager
         // discard and rebuild every existing page.
         viewPager.setAdapter(pagerAdapter);
         pagerAdapter.notifyDataSetChanged();
         
         // With nothing restored, the reader opens on the first node.
         if (displayedNodeIndex == NOT_SET) {
            displayedNodeIndex = 0;
         }

         if (chapterNodeUri != null) {
            Integer index = uriMap.get(chapterNodeUri);
            
            // The scroll fraction is reset only when the uri points to a different page; for
            // example, index 5 at 0.4 with a uri mapping to 5 keeps 0.4, but a uri mapping to 9
            // moves to 9 at the top.
            if (index != null && displayedNodeIndex != index) {
               scrollPercent = 0;
               displayedNodeIndex = index;
            }
            
            // Cleared so the requested node is applied once and later reloads keep the current
            // page.
            chapterNodeUri = null;
         }
         
         // Jumps without animation; setTitleForPosition then records the index, saves it to
         // preferences and sets the title.
         viewPager.setCurrentItem(displayedNodeIndex, false);
         setTitleForPosition(displayedNodeIndex);

         FragmentActivity activity = getActivity();
         if (activity instanceof ReaderActivity) {
            ((ReaderActivity)activity).setupDrawerAdapter(forceNavRefresh);
         }
      }
      
   }
   
   /**
    * @return BookNode object at the current ViewPager position, or null
    */
   public BookNode getCurrentNode()
   {
      
      // Uses the pager's current item, not displayedNodeIndex, and returns null when the list has
      // no entry at that position, such as when it is empty. The pager must already exist.
      BookNode currentNode = null;
      List<BookNode> list = BookNodeDataList.getInstance(getActivity()).getList();
      int position = viewPager.getCurrentItem();
      if (list.size() > position) {
         currentNode = list.get(position);
      }
      return currentNode;
   }
   
   /**
    * Relies on the page view holding focus; instantiateItem requests focus for every new web view.
    * Returns null when the pager is missing or the focused child is not a ReaderWebView.
    */
   private ReaderWebView getCurrentView()
   {
      ReaderWebView view = null;
      if (viewPager != null) {
         View focusedChild = viewPager.getFocusedChild();
         if (focusedChild instanceof ReaderWebView) {
            view = (ReaderWebView)focusedChild;
         }
      }

      return view;
   }
   
   /**
    * Single tap listener.
    */
   private Runnable singleTap = new Runnable()
   {
      @Override
      public void run()
      {
         MediaManager mediaManager = MediaManager.getInstance(getActivity());

         if (mediaManager != null) {
            if (mediaManager.isPlaying()) {
               mediaManager.showMediaController();
            }
         }
      }
   };
   
   /**
    * Shows the media controller shortly after a tap while audio is playing.
    */
   @Override
   public void onSingleTap()
   {
      // Delayed by 300 ms so that shouldOverrideUrlLoading can cancel it when the tap turns out to
      // be a followed link.
      handler.postDelayed(singleTap, 300);
   }
   
   /**
    * Toggle the progress bar.
    */
   private void toggleProgress(final boolean on)
   {
      // Skipped once the fragment has lost its activity; otherwise the change is posted to the
      // handler instead of being applied directly.
      if (getActivity() == null || isDetached()) {
         return;
      }

      handler.post(new ToggleProgressRunnable(on));
   }
   
   /**
    * Hides the progress bar when it is tapped.
    */
   private void progressTapped()
   {
      // Lets the user dismiss the spinner by tapping it.
      toggleProgress(false);
   }
   
   /**
    * Shows or hides the loading spinner on the handler's thread, after checking that the
    * fragment's view still exists.
    */
   private class ToggleProgressRunnable implements Runnable
   {
      private final boolean show;
      
      public ToggleProgressRunnable(boolean show)
      {
         this.show = show;
      }
      
      @Override
      public void run()
      {
         // The view may have been destroyed between posting and running.
         if (getView() == null) {
            return;
         }

         ProgressBar progress = (ProgressBar)getView().findViewById(R.id.loadProgress);
         
         int primaryColor;
         // The theme-aware getColor overload exists only from API 23.
         if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            primaryColor = getResources().getColor(R.color.primary, getActivity().getTheme());
         } else {
            primaryColor = getResources().getColor(R.color.primary);
         }
         progress.getIndeterminateDrawable().setColorFilter(primaryColor, PorterDuff.Mode.SRC_ATOP);
         
         int value = show ? View.VISIBLE : View.GONE;
         // Visibility changes only when it differs. The click listener is attached each time the
         // spinner is shown, so a tap on it calls progressTapped and hides it.
         if (progress.getVisibility() != value) {
            progress.setVisibility(value);
            
            if (show) {
               progress.setOnClickListener(new View.OnClickListener()
               {
                  
                  @Override
                  public void onClick(View v)
                  {
                     progressTapped();
                  }
               });
            }
         }
      }
   }
   
   /**
    * One page per node in the data list; each page is a freshly inflated web view whose HTML is
    * filled in by a PageLoader. The adapter keeps no state of its own.
    */
   private class ReaderPagerAdapter extends PagerAdapter
   {
      
      @SuppressLint("SetJavaScriptEnabled")
      @Override
      public Object instantiateItem(ViewGroup collection, int position)
      {
         
         // inflate the page layout holding the web view
         LayoutInflater inflater = (LayoutInflater)getActivity().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
         View rootView = inflater.inflate(R.layout.web_view_fragment, null);
         
         ReaderWebView webView = (ReaderWebView)rootView.findViewById(R.id.webview);
         // Routes taps on the page to onSingleTap.
         webView.setListener(ReaderFragment.this);
         webView.getSettings().setJavaScriptEnabled(true);
         
         WebSettings settings = webView.getSettings();
         settings.setJavaScriptEnabled(true);
         settings.setBuiltInZoomControls(false);
         settings.setSupportZoom(false);
         // Later size changes reach existing pages only through viewOptionsSaved.
         settings.setDefaultFontSize(textSize);
         
         final String font = "Palatino-Roman";
         // The font families are set only when the serif family is not already this font.
         if (!font.equals(settings.getSerifFontFamily())) {
            settings.setStandardFontFamily(font);
            settings.setSerifFontFamily(font);
            settings.setSansSerifFontFamily("HelveticaNeue");
         }
         // getCurrentView finds the current page through the pager's focused child, which depends
         // on this focus request.
         webView.requestFocusFromTouch();
         
         webView.setKeepScreenOn(true);
         
         // One object serves as both the client and the picture listener, so its flags see both
         // the page-finished and new-picture events for this page.
         ReaderWebViewClient webClient = new ReaderWebViewClient();
         webView.setWebViewClient(webClient);
         webView.setPictureListener(webClient);
         
         // Parameters are passed in the order PageLoader expects: the web view first, then the
         // position.
         AsyncUtil.executeAsync(new PageLoader(), webView, position);
         
         collection.addView(rootView, 0);
         return rootView;
      }
      
      @Override
      public void destroyItem(ViewGroup collection, int position, Object view)
      {
         collection.removeView((View)view);
      }
      
      @Override
      public int getCount()
      {
         // Reads the list size on each call, so a reload followed by notifyDataSetChanged changes
         // the page count.
         return BookNodeDataList.getInstance(getActivity()).getList().size();
      }
      
      @Override
      public boolean isViewFromObject(View view, Object object)
      {
         // The inflated root view is itself the page key returned by instantiateItem.
         return view == object;
      }
      
      @Override
      public void finishUpdate(ViewGroup container)
      {
      }
      
      @Override
      public void restoreState(Parcelable state, ClassLoader loader)
      {
      }
      
      /**
       * No pager state is saved here; the page position is restored from displayedNodeIndex
       * instead.
       */
      @Override
      public Parcelable saveState()
      {
         return null;
      }
      
      @Override
      public void startUpdate(ViewGroup container)
      {
      }
      
      @Override
      public int getItemPosition(Object object)
      {
         // Every page counts as changed, so each data-set change recreates all pages with current
         // content.
         return POSITION_NONE;
      }
   }
   
   /**
    * Load the page data asynchronously.
    */
   private class PageLoader extends AsyncTask<Object, Object, Void>
   {
      
      /**
       * Set in doInBackground and read in onPostExecute; AsyncTask makes fields written in the
       * background visible to onPostExecute.
       */
      private WebView webView = null;
      private String content = null;
      
      @Override
      protected Void doInBackground(Object... params)
      {

         // The first parameter is the web view and the second the position.
         webView = (WebView)params[0];
         int position = (Integer)params[1];
         BookNodeDataList dataList = BookNodeDataList.getInstance(getActivity());
         // A position beyond a list that shrank in the meantime leaves content null, so
         // onPostExecute loads nothing.
         if (position < dataList.getList().size()) {
            BookNode node = dataList.getList().get(position);
            // An unknown node id makes getHtmlText throw on this background thread.
            content = getHtmlText(node.getId());
         }
         
         return null;
      }
      
      @Override
      protected void onPostExecute(Void v)
      {
         super.onPostExecute(v);
         
         if (webView != null && content != null) {
            // The assets base lets relative references in the page, such as the script tag,
            // resolve against the app's asset folder.
            webView.loadDataWithBaseURL(ReaderFragment.BASE_URL, content, ReaderFragment.PAGE_MIME_TYPE, ReaderFragment.PAGE_ENCODING, null);
         }
      }
      
   }
   
   public static final String BASE_URL = "file:///android_asset/";
   public static final String PAGE_MIME_TYPE = "text/html";
   public static final String PAGE_ENCODING = "utf-8";
   
   /**
    * Synchronized with ensureMlDatabase and clearMlDatabase because it runs on PageLoader's
    * background thread. A missing node throws IllegalStateException on that thread.
    */
   private synchronized String getHtmlText(Integer id)
   {
      // Builds a complete XHTML page: the document header, the language attribute, the asset
      // stylesheets, any custom CSS from the database, an overrides stylesheet, fixed body
      // attributes, the script, and finally the node's stored content.
      ensureMlDatabase();
      
      BookNode node = mlDatabase.queryBookNode(id);
      if (node == null) {
         throw new IllegalStateException("No content was found for book node id: " + id);
      }
      
      StringBuilder html = new StringBuilder();
      
      // Uses the three-letter language code; the attribute is left out when no language data is
      // found.
      LanguageData langData = LanguageUtil.getLanguage(getContext(), (LanguageUtil.getPreferredLanguageId(getContext())));
      String lang = "";
      if (langData != null) {
         lang = " lang=\"" + langData.getCodeThree() + "\"";
      }
      html.append("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n")
          .append("<!DOCTYPE html PUBLIC \"-//W3C//DTD XHTML Basic 1.1//EN\"\n")
          .append("    \"http://www.w3.org/TR/xhtml-basic/xhtml-basic11.dtd\">")
          .append("\n<html").append(lang).append(">\n<head>\n");
      
      html.append("<title>").append("Book Of Mormon").append("</title>");
      
      html.append("\n<meta charset=\"UTF-8\">");
      html.append("\n<meta name=\"viewport\" content=\"initial-scale=1.0,maximum-scale=1.0\"/>");
      
      html.append("\n<link rel=\"stylesheet\" type=\"text/css\" href=\"file:///android_asset/style_base.css\"/>");
      html.append("\n<link rel=\"stylesheet\" type=\"text/css\" href=\"file:///android_asset/style_screenPresentation.css\"/>");
      html.append("\n<link rel=\"stylesheet\" type=\"text/css\" href=\"file:///android_asset/style_androidCustom.css\"/>");
      html.append("\n<link rel=\"stylesheet\" type=\"text/css\" href=\"file:///android_asset/style_androidSerif.css\"/>");
      
      // Custom CSS is placed after the base sheets and before the overrides sheet, so the
      // overrides come last in the cascade.
      String customCss = mlDatabase.getCustomCss();
      if (!StringUtils.isEmpty(customCss)) {
         // Wrapped in a CDATA section so that the CSS text does not break the XHTML markup.
         html.append("\n<style type=\"text/css\">\n/*<![CDATA[*/").append(customCss).append("/*]]>*/\n</style>\n");
      }
      
      html.append("\n<link rel=\"stylesheet\" type=\"text/css\" href=\"file:///android_asset/style_androidOverrides.css\"/>");
      
      String scheme = "default";
      
      // The body attributes are fixed here: the default scheme, visible page numbers and
      // summaries, and hidden footnotes.
      html.append("\n</head><body scheme=\"").append(scheme)
          .append("\" ");
      html.append("page-numbers=\"visible\" summaries=\"visible\" footnotes=\"").append("hidden")
          .append("\">");
      
      // The script's relative src resolves against BASE_URL.
      html.append("<script type=\"text/javascript\" src=\"ldssa.js\" ></script>")
          .append("</head><body onload=\"").append("").append("\">");
      
      String copy = mlDatabase.queryContent(node.getId());
      // Falls back to the node title when the database has no content, or only an empty string,
      // for the node.
      if (copy == null || copy.length() == 0) {
         copy = node.getTitle();
      }
      html.append(copy)
          .append("</body></html>");

      return html.toString();
   }
   
   /**
    * Updates the title and saved position, then reschedules audio for the new page before running
    * the view's post-load work.
    */
   @Override
   public void onPageSelected(int position)
   {
      List<BookNode> list = BookNodeDataList.getInstance(getActivity()).getList();

      if (list.size() > position) {
         setTitleForPosition(position);

         // Cancels any pending delayed play, so swiping past several pages only plays audio for
         // the page the user stops on.
         handler.removeCallbacks(playAudioAfterPageSelected);
         if (isPlayingAudio()) {
            // playNext and playPrev set this flag so that their page change plays at once; a
            // manual swipe while audio plays waits one second instead.
            if (playAudioImmediately) {
               playAudioForNode(getCurrentNode(), false);
            } else {
               handler.postDelayed(playAudioAfterPageSelected, 1000);
            }
         } else {
            // Clears a stale flag left over from playNext or playPrev when no audio is playing.
            playAudioImmediately = false;
         }
         
         ReaderWebView readerWebView = getCurrentView();
         if (readerWebView != null) {
            readerWebView.doPostLoad();
         }
      }
   }
   
   /**
    * Checks again when it fires that audio is still playing, and plays the node at the pager's
    * current position at that moment.
    */
   private Runnable playAudioAfterPageSelected = new Runnable()
   {
      
      @Override
      public void run()
      {
         if (isPlayingAudio()) {
            playAudioForNode(getCurrentNode(), false);
         }
      }
   };

   /**
    * Created in onCreateView; toggleProgress, onSingleTap and onPageSelected post to it, so they
    * need the view to have been created first.
    */
   private Handler handler;
   
   /**
    * One per page. Tracks the load of its web view so that the post-load work runs only after both
    * onPageFinished and onNewPicture; onPageStarted resets the flags for each new load.
    */
   public class ReaderWebViewClient extends WebViewClient implements WebView.PictureListener
   {
      private boolean pageFinished = false;
      private boolean newPicture = false;
      private boolean didPostLoadWork = false;
      
      /**
       * Start of the current load, used only for the timing log message.
       */
      private long startTime = 0;
      
      /*
       * Links inside the reference guide, introduction, explanation and
       * illustrations pages open the referenced chapter; all other loads are blocked.
       */
      @Override
      public boolean shouldOverrideUrlLoading(WebView view, String url)
      {
         List<BookNode> list = BookNodeDataList.getInstance(getActivity()).getList();
         
         // Uses displayedNodeIndex, which setTitleForPosition keeps in step with the selected
         // page, to tell whether the current page is a reference page.
         if (displayedNodeIndex >= 0 && displayedNodeIndex < list.size()) {
            BookNode node = list.get(displayedNodeIndex);
            String currentUri = node.getUri();
            
            if (currentUri != null) {
               if (currentUri.equals(REF_GUIDE_URI) || currentUri.equals(INTRODUCTION_URI) || currentUri.equals(EXPLANATION_URI) || currentUri.equals(ILLUSTRATIONS_URI)) {
                  String uri = url.replace(FILE_URL, "");
                  if (uri.startsWith(BOFM_URI)) {
                     Log.d(TAG, "Link tapped: " + uri);
                     String nodeUri = uri;
                     if (uri.contains(".")) {
                        // The first '.' ends the node path, as in requestScrollToUri.
                        nodeUri = uri.substring(0, uri.indexOf("."));
                     }
                     BookNode refNode = getNodeForUri(nodeUri);
                     if (refNode != null) {
                        // Stops the delayed tap handler so that following a link does not also
                        // open the media controller.
                        handler.removeCallbacks(singleTap);
                        // Records the return point and the full link uri before navigating;
                        // doPostLoad uses the link uri to scroll the target page.
                        refGuideUri = node.getUri();
                        refGuideScrollPercent = getScrollPercent();
                        referenceUri = uri;
                        
                        // Passing true keeps the fields just set, which would otherwise be
                        // cleared.
                        displayChapterForNodeUri(refNode.getUri(), true);
                     }
                  }
               }
            }
         }
         return true;
      }
      
      @Override
      public void onNewPicture(WebView view, Picture picture)
      {
         // Marks that content has been drawn, then tries the post-load work, which runs only if
         // the page has also finished.
         setNewPicture(true);
         
         doPostLoad(view, false);
      }
      
      @Override
      public void onReceivedError(WebView view, int errorCode, String description, String failingUrl)
      {
         super.onReceivedError(view, errorCode, description, failingUrl);
         
         Log.e(TAG, "ERROR" + errorCode + ": WebView " + view + " " + description + " (" + failingUrl + ")");
      }
      
      @Override
      public void onPageFinished(WebView view, String url)
      {
         super.onPageFinished(view, url);
         
         // Marks the load finished, then tries the post-load work, which runs only if a picture
         // has also been drawn.
         setPageFinished(true);
         
         doPostLoad(view, false);
      }
      
      @Override
      public void onPageStarted(WebView view, String url, Bitmap favicon)
      {
         super.onPageStarted(view, url, favicon);
         
         // Resets all flags so each new load does its post-load work once.
         startTime = System.currentTimeMillis();
         setNewPicture(false);
         setPageFinished(false);
         setDidPostLoadWork(false);
      }
      
      /**
       * Runs only once both flags are set. Passing force skips only the done check. The done flag
       * is set before the current-view check, so a page that finishes off-screen does not retry on
       * later picture events unless force is passed.
       */
      public void doPostLoad(final WebView view, boolean force)
      {
         if (force || !didPostLoadWork()) {
            if (!isPageFinished()) {
               return;
            }
            
            if (!isNewPicture()) {
               return;
            }
            
            setDidPostLoadWork(true);
            if (view.equals(getCurrentView())) {
               toggleProgress(false);
               
               Log.d(TAG, "WebView Finished Loading: " + (System.currentTimeMillis() - startTime) + "ms");
               
               togglePlayButtonForNode(getCurrentNode());
               
               if (searchKeywords != null) {
                  view.loadUrl("javascript:highlightKeywords(\"" + escapeJsString(StringUtils.join(searchKeywords, "||")) + "\", \"||\")");
                  searchKeywords = null;
               }
               
               // Only one scroll runs: a reference link (with highlighting) first, then a search
               // block, then a restored fraction, e.g. 0.25 × 4000 scrolls to 1000. Each value is
               // cleared after use.
               if (referenceUri != null) {
                  requestScrollToUri(referenceUri, view, true);
                  referenceUri = null;
               } else if (searchUri != null) {
                  requestScrollToUri(searchUri, view, false);
                  searchUri = null;
               } else if (scrollPercent > 0) {
                  view.scrollTo(0, (int)(scrollPercent * view.getContentHeight()));
                  scrollPercent = 0;
               }
            }
         }
      }
      
      /**
       * The flags are read and written under the client's own lock.
       */
      private synchronized boolean isPageFinished()
      {
         return pageFinished;
      }
      
      private synchronized void setPageFinished(boolean pageFinished)
      {
         this.pageFinished = pageFinished;
      }
      
      private synchronized boolean isNewPicture()
      {
         return newPicture;
      }
      
      private synchronized void setNewPicture(boolean newPicture)
      {
         this.newPicture = newPicture;
      }
      
      private synchronized boolean didPostLoadWork()
      {
         return didPostLoadWork;
      }
      
      private synchronized void setDidPostLoadWork(boolean didPostLoadWork)
      {
         this.didPostLoadWork = didPostLoadWork;
      }
      
   }
   
   /**
    * Queries the database directly rather than the list's uri map; it shares the fragment lock
    * with the other database methods.
    */
   private synchronized BookNode getNodeForUri(String uri)
   {
      return mlDatabase.queryBookNodeByUri(uri);
   }
   
   /**
    * Makes pos the displayed index and, except after an intent launch, saves it to preferences
    * with the current view's scroll fraction. It then sets the activity title and the audio button
    * when pos is within the list.
    */
   private void setTitleForPosition(int pos)
   {
      displayedNodeIndex = pos;
      
      FragmentActivity activity = getActivity();
      // remember the position unless launched for a specific node
      if (!launchedWithNodeIntent && activity != null) {
         SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(activity);
         SharedPreferences.Editor prefsEditor = prefs.edit();
         prefsEditor.putInt("NodeIndex", displayedNodeIndex);
         prefsEditor.putFloat("ScrollPercent", getScrollPercent());
         prefsEditor.apply();
      }
      
      //set title
      List<BookNode> list = BookNodeDataList.getInstance(getActivity()).getList();
      if (list.size() > pos) {
         BookNode node = list.get(pos);
         if (getActivity() != null) {
            getActivity().setTitle(node.getTitle());
         }
         
         togglePlayButtonForNode(node);
      }
   }
   
   /**
    * Shows the audio menu item only when the node has audio and nothing is playing.
    * @param node
    */
   public void togglePlayButtonForNode(BookNode node)
   {
      // Leaves the menu item alone while audio plays. Otherwise the item is visible only for a
      // node with a non-empty audio URL, so node must not be null.
      if (!MediaManager.isPlayingAudio() && getActivity() != null) {
         MediaManager mediaManager = MediaManager.getInstance(getActivity());
         MenuItem audioMenuItem = mediaManager.getAudioMenuItem();
         if (audioMenuItem != null) {
            audioMenuItem.setVisible(node.getAudioUrl() != null && node.getAudioUrl().length() > 0);
         }
      }
   }
   
   /**
    * Does nothing for a uri missing from the list map. Otherwise it shows the spinner, which
    * doPostLoad hides once the page has loaded, and jumps without animation. With false, the
    * return-to-guide state is cleared.
    */
   public void displayChapterForNodeUri(String uri, boolean preserveReferenceState)
   {
      
      BookNodeDataList dataList = BookNodeDataList.getInstance(getActivity());
      Map<String, Integer> map = dataList.getMap();
      Integer index = map.get(uri);
      
      if (index != null) {
         
         toggleProgress(true);
         viewPager.setCurrentItem(index, false);
         
         if (!preserveReferenceState) {
            refGuideUri = null;
            refGuideScrollPercent = 0f;
            referenceUri = null;
         }
      }
   }
   
   /**
    * Sets scrollPercent so doPostLoad restores the guide's old position after it reloads; returns
    * false when no guide page was recorded.
    */
   public boolean returnToRefGuide()
   {
      if (refGuideUri != null) {
         scrollPercent = refGuideScrollPercent;
         displayChapterForNodeUri(refGuideUri, false);
         return true;
      }
      return false;
   }
   
   /**
    * Converts a uri with a verse part into a scroll call. For example,
    * /scriptures/bofm/x/3.4-6,9#p4 splits at its first dot and is trimmed at #, giving 4-6,9. The
    * range expands to 4, 5, 6, then 9, so the call scrolls to /scriptures/bofm/x/3.4 and, when
    * highlighting, passes "4,5,6,9".
    */
   private void requestScrollToUri(String uri, WebView webView, boolean highlightTarget)
   {
      if (webView == null) {
         webView = getCurrentView();
      }
      if (webView == null) {
         return;
      }
      
      String scrollUri = uri;
      // A limit of 2 splits only at the first dot, keeping any later dots in the query part.
      String[] uriSplit = uri.split("\\.", 2);
      Set<String> queryKeys = new LinkedHashSet<String>();
      String[] queryArray = null;
      String[] keys = null;
      
      if (uriSplit.length > 1) {
         String query = uriSplit[1];
         int hashMarkIndex = query.indexOf("#");
         //trim fragment
         if (hashMarkIndex > 0) {
            query = query.substring(0, hashMarkIndex);
         }
         keys = query.split("\\.|,");
         if (keys.length > 0) {
            for (String key : keys) {
               // A range whose bounds do not both parse to positive numbers adds nothing, and a
               // reversed range such as 6-4 skips the loop. The LinkedHashSet drops duplicates
               // while keeping first-seen order.
               String[] range = key.split("-");
               if (range.length > 1) {
                  int start = 0;
                  int end = 0;
                  try {
                     start = Integer.parseInt(range[0]);
                     end = Integer.parseInt(range[1]);
                  } catch (Exception e) {
                     Log.d(TAG, "Possible bad uri: " + uri);
                     Log.w(TAG, e.getMessage());
                  }
                  if (start > 0 && end > 0) {
                     while (start <= end) {
                        queryKeys.add(String.valueOf(start));
                        start++;
                     }
                  }
               } else {
                  queryKeys.add(key);
               }
            }
         }
         if (queryKeys.size() > 0) {
            queryArray = new String[queryKeys.size()];
            queryKeys.toArray(queryArray);
            
            // Scrolls to the first listed verse.
            scrollUri = uriSplit[0] + "." + queryArray[0];
         }
      }
      
      String jsCall;
      if (keys != null && highlightTarget) {
         String keyStr = StringUtils.join(queryArray, ",");
         jsCall = "javascript:scrollToElementUri('" + escapeJsString(scrollUri) + "', '" + escapeJsString(keyStr) + "')";
      } else {
         jsCall = "javascript:scrollToElementUri('" + escapeJsString(scrollUri) + "')";
      }
      webView.loadUrl(jsCall);
   }
   
   /**
    * Encodes a value for use inside a quoted JavaScript string literal.
    */
   private static String escapeJsString(String value)
   {
      String text = String.valueOf(value);
      StringBuilder sb = new StringBuilder(text.length());
      for (int i = 0; i < text.length(); i++) {
         char c = text.charAt(i);
         if ((c >= 'a' && c <= 'z') || (c >= 'A' && c <= 'Z') || (c >= '0' && c <= '9')) {
            sb.append(c);
         } else {
            String hex = Integer.toHexString(c);
            sb.append("\\u");
            for (int p = hex.length(); p < 4; p++) {
               sb.append('0');
            }
            sb.append(hex);
         }
      }
      return sb.toString();
   }
   
   /**
    * Update the textsize of all visible WebViews whenever we change text sizes.
    */
   public void viewOptionsSaved()
   {
      // Only pages currently attached to the pager are updated; pages created later take textSize
      // in instantiateItem.
      SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getActivity());
      int size = prefs.getInt("font_size", textSize);
      if (textSize != size) {
         //font size updated update all viewpager webviews
         textSize = size;
         synchronized (viewPager) {
            for (int i = 0; i < viewPager.getChildCount(); i++) {
               View root = viewPager.getChildAt(i);
               WebView view = (WebView)root.findViewById(R.id.webview);
               if (view != null) {
                  view.getSettings().setDefaultFontSize(textSize);
               }
            }
         }
      }
   }
   
   /**
    * Pauses the audio if it is playing, otherwise plays the audio for the current node.
    * @param autoPlay
    */
   public void audioSelected(boolean autoPlay)
   {

      // Toggles playback: pausing lets the menu button reappear for the current node; otherwise
      // the current node's audio is played.
      MediaManager mediaManager = MediaManager.getInstance(getActivity());
      if (mediaManager.isPlaying()) {
         mediaManager.pause();
         togglePlayButtonForNode(getCurrentNode());
      } else {
         playAudioForNode(getCurrentNode(), autoPlay);
      }
   }
   
   private void playAudioForNode(BookNode currentNode, boolean autoPlay)
   {
      // Clears the one-shot flag that playNext and playPrev set; a null node plays nothing.
      playAudioImmediately = false;
      if (currentNode != null) {
         String audioUrl = currentNode.getAudioUrl();
         MediaManager.getInstance(getActivity()).playAudio(currentNode, audioUrl, autoPlay);
      }
   }
   
   public void playNext()
   {
      
      // In the background the index advances and the next node's audio plays without paging, so
      // the pages change only when the user is looking. For example, with 10 nodes at index 9 the
      // notification is cancelled instead.
      if (isPaused) {
         List<BookNode> list = BookNodeDataList.getInstance(getActivity()).getList();
         if (list.size() > 0 && displayedNodeIndex + 1 < list.size()) {
            displayedNodeIndex++;
            if (displayedNodeIndex < list.size()) {
               BookNode node = list.get(displayedNodeIndex);
               
               playAudioForNode(node, false);
               
               return;
            }
         }
         MediaManager.getInstance(getActivity()).cancelNotification();
      } else {
         // When visible, the pager animates to the next page, and onPageSelected plays it at once
         // because of the flag.
         int position = viewPager.getCurrentItem() + 1;
         if (position < pagerAdapter.getCount()) {
            playAudioImmediately = true;
            viewPager.setCurrentItem(position, true);
         }
      }
   }
   
   public void playPrev()
   {
      // Mirrors playNext: at index 0 in the background the notification is cancelled, and when
      // visible the pager moves back one page.
      if (isPaused) {
         List<BookNode> list = BookNodeDataList.getInstance(getActivity()).getList();
         if (list.size() > 0 && displayedNodeIndex - 1 >= 0) {
            displayedNodeIndex = displayedNodeIndex - 1;
            if (displayedNodeIndex < list.size()) {
               BookNode node = list.get(displayedNodeIndex);
               
               playAudioForNode(node, false);
               return;
            }
         }
         MediaManager.getInstance(getActivity()).cancelNotification();
      } else {
         int position = viewPager.getCurrentItem() - 1;
         if (position >= 0) {
            playAudioImmediately = true;
            viewPager.setCurrentItem(position, true);
         }
      }
   }
   
   @Override
   public void onPageScrollStateChanged(int state)
   {
      
   }
   
   @Override
   public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels)
   {
   }
   
}
