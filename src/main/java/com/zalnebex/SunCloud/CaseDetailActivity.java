/*
 * Shows one case's details and image thumbnails. The case comes in through the launching Intent,
 * and the screen then refreshes it from the server in two chained POST requests: the case first,
 * then its thumbnails. Each response arrives in onHttpAsyncPostExecute, which hands it to a
 * handler based on the shared requestKey field. The first handler starts the second request. Each
 * stage is retried once and then shows an error. Tapping a thumbnail opens a full-screen
 * ViewPager. A push-notification broadcast, or returning to the screen, reloads everything when
 * ShareManager's needRefreshCaseDetail flag is set. On leaving, the caller gets the edited case
 * back only if the server changed it.
 */
package com.zalnebex.SunCloud;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Configuration;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.view.ViewPager;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.app.AppCompatActivity;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.GridView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.zalnebex.SunCloud.entity.Case;
import com.zalnebex.SunCloud.entity.CaseImageThumbnail;
import com.zalnebex.SunCloud.utility.Common;
import com.zalnebex.SunCloud.utility.HttpAsyncPostExecuteDelegate;
import com.zalnebex.SunCloud.utility.HttpAsyncRequest;
import com.zalnebex.SunCloud.utility.ImageCache;
import com.zalnebex.SunCloud.utility.ImageGridViewAdapter;
import com.zalnebex.SunCloud.utility.ImageViewPagerAdapter;
import com.zalnebex.SunCloud.utility.ZoomOutPageTransformer;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONStringer;

/**
 * Acts as the HTTP callback for its own requests and supplies the disk-backed ImageCache to
 * ImageDetailFragment pages through getImageCache.
 */
public class CaseDetailActivity extends AppCompatActivity
		implements
		HttpAsyncPostExecuteDelegate,
		// for image caching
		ImageDetailFragment.ImageCacheSupply{
    /////////////////////////////////////////////////////////////
	// Constants
	/////////////////////////////////////////////////////////////
	private static final String TAG = "CaseDetailActivity";

	/**
	 * Each key is used twice: requestGetCase and requestCaseImageThumbnails format it into the
	 * request path (e.g. "/GetCase"), and the same value stored in requestKey tells
	 * onHttpAsyncPostExecute which handler gets the response.
	 */
	private static final String REQUEST_KEY_GET_CASE = "GetCase";
	private static final String REQUEST_KEY_GET_THUMBS = "GetImageThumbnails";
	private static final String DISK_CACHE_SUBDIR = "images";
	
	/**
	 * The only property in both request bodies, so both requests identify the case by its ID
	 * alone.
	 */
	private static final String POST_KEY_CASE_ID = "caseID"; 
	
	/**
	 * Result code sent to the caller when the server returned different case fields; the updated
	 * case travels under "KEY_DETAIL_CASE", the same extra name onCreate reads.
	 */
	public static final int RESULT_PARENT_UPDATE = 11;
	
	/////////////////////////////////////////////////////////////
	// UI objects
	/////////////////////////////////////////////////////////////
	private SwipeRefreshLayout swipeRefreshLayout;
	private ProgressBar progressBar;
	private TextView messageTextView;
	
	private GridView caseImagesGridView;
	private ViewPager caseImagesViewPager;
	private TextView pagerIndicatorText;
	private ImageGridViewAdapter imageGridAdapter;
	private ImageViewPagerAdapter imagePagerAdapter;
	
	private TextView statusText;
	private TextView patientNameText;
	private TextView dateReceivedText;
	private TextView shipDateText;

	/////////////////////////////////////////////////////////////
	// Members
	/////////////////////////////////////////////////////////////
	// server response
	private String requestKey;
	
	// background status indicators
	private boolean isCaseUpdated = false;
	
	// data
	private Case theCase = null;
	/**
	 * Stays null until a thumbnail response is parsed, and loadImageThumbnails sets it back to
	 * null before each thumbnail request; the grid and pager adapters are built from whatever list
	 * is current when they are created.
	 */
	private List<CaseImageThumbnail> imageThumbList = null;
	
	/**
	 * Only ever 0 or 1. It is reset before each stage, so the case request and the thumbnail
	 * request each get one retry of their own.
	 */
	private int retryCount = 0;
	
	// AsyncTask
	private HttpAsyncRequest runningAsyncTask = null;

	// Flag of self alive
	private boolean isSelfAlive = false;

	// BroadcastReceiver
	private BroadcastReceiver pushNotificationEventBroadcastReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {        	
        	// Extract data included in the Intent
        	String caseId = intent.getExtras().getString("case_id");
        	
        	// While the full-screen pager is open, the refresh waits. The shared flag stays set
        	// and is picked up when the pager is closed or the activity resumes. Without a case
        	// (no pager) there is nothing to refresh.
        	if (caseImagesViewPager != null && caseImagesViewPager.getVisibility() != View.VISIBLE) {
        		// theCase is non-null here because the pager is only bound when onCreate received
        		// a case; notifications for other case IDs are ignored.
        		if (caseId != null && theCase.getCaseID().equals(caseId)) {
        			// refresh again
        			refreshAfterPushNotificationReceived();
        		}
        	}
        }
    };
    
    // Image cache
	private ImageCache mImageCache;
	
    /////////////////////////////////////////////////////////////
	// Override methods
    /////////////////////////////////////////////////////////////
	@Override
	public void onHttpAsyncPostExecute(String result) {
		// clear runningAsyncTask object 
		if (runningAsyncTask != null)
			runningAsyncTask = null;
  		
  		// Drops responses that arrive before onCreate finished or after onDestroy, so nothing
  		// touches views of a dead or half-built activity.
  		if (isSelfAlive) {
			// handle 1st request result 
	  		if (requestKey.equals(REQUEST_KEY_GET_CASE)) {
	  			handleGetCase(result);
	  		} else if (requestKey.equals(REQUEST_KEY_GET_THUMBS)) {
	  			// handle 2nd request result
	  			handleGetImageThumbnails(result);
	  		}
		}
	} // onHttpAsyncPostExecute()

	@Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.case_detail);
        
        // get input data
        Intent intent = getIntent();
        if (intent != null) {
        	// Reads the case the caller passed in; everything below depends on it being present.
        	theCase = intent.getParcelableExtra("KEY_DETAIL_CASE");
        }
        
        // With no case, no views, listeners, cache or requests are set up and isSelfAlive stays
        // false, so later callbacks and lifecycle methods must tolerate null view fields.
        if (theCase != null) {
        	// Init image cache
        	ImageCache.ImageCacheParams imageCacheParams = new ImageCache.ImageCacheParams(this, DISK_CACHE_SUBDIR);       	
        	// default cache setting (memory cache disabled)
        	imageCacheParams.memoryCacheEnabled = false;
        	// Memory caching is turned off just above, so the cache works from disk only; the disk
        	// part is opened on a background task by initDiskCache, and flushed on pause and
        	// closed on destroy.
        	mImageCache = ImageCache.getInstance(getSupportFragmentManager(), imageCacheParams);
        	initDiskCache();

        	// init UI objects
        	swipeRefreshLayout = (SwipeRefreshLayout) findViewById(R.id.case_detail_swipe_refresh_layout);
            progressBar = (ProgressBar) findViewById(R.id.case_detail_progress_bar);
            messageTextView = (TextView) findViewById(R.id.detail_message_text_view);
            caseImagesGridView = (GridView) findViewById(R.id.case_images_grid_view);
            caseImagesViewPager = (ViewPager) findViewById(R.id.case_images_view_pager);
            pagerIndicatorText = (TextView) findViewById(R.id.case_images_pager_indicator_text);
            
            statusText = (TextView) findViewById(R.id.detail_status_text_view);
            patientNameText = (TextView) findViewById(R.id.detail_patient_name_text_view);
            dateReceivedText = (TextView) findViewById(R.id.detail_date_received_text_view);
            shipDateText = (TextView) findViewById(R.id.detail_ship_date_text_view);

            // init actionBar
            if (getSupportActionBar() != null) {
            	getSupportActionBar().setTitle(theCase.getCaseNumber());
            }
            
            // setting UI content
            statusText.setText(theCase.getStatus());
            patientNameText.setText(String.format("%s %s", theCase.getPatientFirst(), theCase.getPatientLast()));
            dateReceivedText.setText(theCase.getReadableDateInWithFullFormat(this, true));
            shipDateText.setText(theCase.getReadableShipDateWithFullFormat(this, true));

            // setup init values in ImageGridView
            caseImagesGridView.setColumnWidth(318);
            
            // setup transformer animation
            if (Common.hasHoneycomb()) {
            	caseImagesViewPager.setPageTransformer(true, new ZoomOutPageTransformer());
            }
            
            // setup event listeners
            caseImagesGridView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
				@Override
				public void onItemClick(AdapterView<?> parent, View v,
						int position, long id) {
					// create image pager adapter & assign it to pager
					if (imagePagerAdapter == null) {
						// Created lazily on the first tap from the current list.
						// loadImageThumbnails nulls it, so the first tap after a reload builds a
						// new adapter over the new list.
						imagePagerAdapter = new ImageViewPagerAdapter(getSupportFragmentManager(), imageThumbList);
						caseImagesViewPager.setAdapter(imagePagerAdapter);					
					}
					
					showImagesViewPager(position);
				}
            });
            caseImagesViewPager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
				@Override
				public void onPageScrolled(int position, float positionOffset,
						int positionOffsetPixels) {
				}

				@Override
				public void onPageSelected(int position) {
					// Swiping only updates the current item and the "n/total" indicator, because
					// the pager is already visible when pages change.
					showImagesViewPager(position);
				}

				@Override
				public void onPageScrollStateChanged(int state) {
				}         	
            });
            
            // setup SwipeRefreshLayout 
            swipeRefreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
                @Override
                public void onRefresh() {
                    // Fetching data from server
                	requestCaseWithProgressIndicator(false);
                }
            });
                        
            // reset flag
            ShareManager.getInstance().needRefreshCaseDetail = false;
            
            // request data
            requestCaseWithProgressIndicator(true);
            
            isSelfAlive = true;
        }
	} // onCreate()
	
	@Override
	public void onBackPressed() {
		// check whether the image viewpager is shown (there is none without a case)
		if (caseImagesViewPager != null && caseImagesViewPager.getVisibility() == View.VISIBLE) {
			// Back first closes the full-screen pager instead of leaving. A push refresh that
			// waited while the pager was open runs now.
			hideImagesViewPager();
			
			// check need to refresh data UI or not
			refreshAfterPushNotificationReceived();
		} else {
			// Must run before super.onBackPressed so the result is set before the activity
			// finishes.
			setResultOnBack();
			
	    	super.onBackPressed();
		}
	}
	
	@Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.menu_case_detail, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Handle action bar item clicks here.
        int id = item.getItemId();

        if (id == android.R.id.home) {    	
        	// The Up button always leaves the screen, even while the pager is open, and returns
        	// the same result as Back.
        	setResultOnBack();
			
        	super.onBackPressed();
			
	        return true;
        }

        return super.onOptionsItemSelected(item);
    }
    
    @Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
	}
    
    @Override
    public void onResume() {
        // The receiver is only registered between onResume and onPause, so broadcasts sent while
        // the screen is in the background are not received. The shared flag is checked on resume
        // instead.
        super.onResume();
        
        // Register to receive message for push notification coming
        LocalBroadcastManager.getInstance(this).registerReceiver(pushNotificationEventBroadcastReceiver,
                new IntentFilter("KEY_PUSH_NOTIFICATION_EVENT"));
        
        // The pager is null when no case was passed in onCreate, and then nothing is refreshed.
        if (caseImagesViewPager != null && 
        	caseImagesViewPager.getVisibility() != View.VISIBLE) {
        	// check need to refresh data UI or not
        	refreshAfterPushNotificationReceived();
        }
    }
    
    @Override
    protected void onPause() {
        // Unregister while the activity is paused
    	LocalBroadcastManager.getInstance(this).unregisterReceiver(pushNotificationEventBroadcastReceiver);
        
        super.onPause();
        
        // Runs after super.onPause on a background task, writing pending cache entries to disk
        // whenever the screen leaves the foreground.
        flushDiskCache();
    }
    
    @Override
	public void onStop() {
		super.onStop();
	}
    
    @Override
	public void onDestroy() {
		// unset flag
		isSelfAlive = false;
		
		// stop work
		cancelCurrentRunningAsyncTask();
		
		super.onDestroy();

		// CloseDiskCacheTask also nulls mImageCache, so getImageCache returns null once it has
		// run.
		closeDiskCache();

		if (imageThumbList != null) {
			imageThumbList = null;
		}
	}
	
	//////////////////////////////////////////////////////////////////////////////
	// Private methods
    //////////////////////////////////////////////////////////////////////////////
    private void showProgressIndicator() {
		// Brought to front so the bar draws over the grid and message views.
		if (progressBar.getVisibility() != View.VISIBLE) {
			progressBar.setVisibility(View.VISIBLE);
			progressBar.bringToFront();
		}
	}
	
	private void hideProgressIndicator() {
		if (progressBar.getVisibility() == View.VISIBLE) {
			progressBar.setVisibility(View.GONE);
		}
	}
	
	private void showActionBar() {
		if (getSupportActionBar() != null) {
			getSupportActionBar().show();
		}
	}
	
	private void hideActionBar() {
		if (getSupportActionBar() != null) {
			getSupportActionBar().hide();
		}
	}
	
	/**
	 * Used both for the first tap and for each page change. Only the first call hides the action
	 * bar and shows the pager and indicator.
	 */
	private void showImagesViewPager(int itemPosition) {
		// set current selected Item
		caseImagesViewPager.setCurrentItem(itemPosition);
		
		if (caseImagesViewPager.getVisibility() != View.VISIBLE) {
			hideActionBar();
			caseImagesViewPager.setVisibility(View.VISIBLE);
			caseImagesViewPager.bringToFront();
			
			pagerIndicatorText.setVisibility(View.VISIBLE);
			pagerIndicatorText.bringToFront();
		}
		
		if (imageThumbList != null && imageThumbList.size() > 1) {
			// Position is zero-based, so position 2 of 7 images shows "3/7". With one or no image
			// the indicator text is cleared.
			pagerIndicatorText.setText(String.format("%d/%d", itemPosition + 1, imageThumbList.size()));
		} else {
			pagerIndicatorText.setText(null);
		}
	}
	
	private void hideImagesViewPager() {
		if (caseImagesViewPager.getVisibility() == View.VISIBLE) {
			// Made INVISIBLE rather than GONE, and onResume and the receiver test for "not
			// VISIBLE", which covers both states.
			caseImagesViewPager.setVisibility(View.INVISIBLE);
			pagerIndicatorText.setVisibility(View.INVISIBLE);
			
			showActionBar();
		}
	}
	
	private void stopSwipeRefreshing() {
		if (swipeRefreshLayout.isRefreshing()) {
			swipeRefreshLayout.setRefreshing(false);
		}
	}
	
	private void showRetryMessageText() {
		hideProgressIndicator();
		stopSwipeRefreshing();
		
    	messageTextView.setText(getResources().getString(R.string.msg_swipe_down_retry));
    	messageTextView.setVisibility(View.VISIBLE);
    }
	
	private void showNoImageMessageText() {
		hideProgressIndicator();
		stopSwipeRefreshing();
		
    	messageTextView.setText(getResources().getString(R.string.msg_case_detail_no_image));
    	messageTextView.setVisibility(View.VISIBLE);
    }
    
    private void hideMessageText() {
    	if (messageTextView.getVisibility() == View.VISIBLE) {
    		messageTextView.setVisibility(View.GONE);
    	}
    }
    
    private void showFailedDialog() {
    	String title = getResources().getString(R.string.msg_title_case_detail_error);
		String message = getResources().getString(R.string.msg_error_and_swipe_down_retry);
		String buttonText = getResources().getString(R.string.ok);

		Common.showOneButtonDialog(this, title, message, buttonText);
    }
    
    /**
     * Clears the grid so the old thumbnails do not stay next to the error, then shows both the
     * inline retry text and a dialog.
     */
    private void showFailedAlert() {
    	hideProgressIndicator();
    	stopSwipeRefreshing();
    	
        // clear old result
    	caseImagesGridView.setAdapter(null);

        // shows retry message text
    	showRetryMessageText();
        
    	// pop-up error dialog
    	showFailedDialog();
    }
    
    /**
     * For case ID "A1" this returns {"caseID":"A1"}. If JSONStringer throws, the method returns
     * null and that null is sent as the body.
     */
    private String makeRequestCaseJson(String caseID) {
		String jsonString = null;
	    
	    JSONStringer jStringer = null;
		try {
			jStringer = new JSONStringer()
				.object()
				.key(POST_KEY_CASE_ID).value(caseID)
				.endObject();
		} catch (JSONException e1) {} // should not happen
		if (jStringer != null) {
			jsonString = jStringer.toString();
		}
	    
	    return jsonString;
	}
      
    /**
     * Entry point for every full reload, used by first load, pull-to-refresh and push refresh. It
     * cancels any request still in flight, and keeps the grid disabled until the thumbnail stage
     * finishes.
     */
    private void requestCaseWithProgressIndicator(boolean showProgressIndicator) {    	
        // config UIs
    	cancelCurrentRunningAsyncTask();
    	caseImagesGridView.setEnabled(false);
    	hideMessageText();
    	if (showProgressIndicator)
    		showProgressIndicator();
        
        retryCount = 0;
        requestGetCase();
    }

	/**
	 * Clears the list and both adapters before asking again, so a stale adapter is never shown
	 * next to a new list.
	 */
	private void loadImageThumbnails() {
		// clear old cache data
		imageThumbList = null;
		// clear grid adapter
        imageGridAdapter = null;
        caseImagesGridView.setAdapter(null);
        // clear view pager adapter
        imagePagerAdapter = null;
        caseImagesViewPager.setAdapter(null);
           
        retryCount = 0;
        requestCaseImageThumbnails();
	}
    	
    private void requestGetCase() {
    	requestKey = REQUEST_KEY_GET_CASE;
    	
    	// A null task means the request was never started, and no callback will come for it.
    	runningAsyncTask = Common.sendHttpPostRequest(String.format("/%s", requestKey), this,
																makeRequestCaseJson(theCase.getCaseID()));
    	
    	if (runningAsyncTask == null) {
    		// create task failed
    		showFailedAlert();
    	}
    }
	
	/**
	 * Checks again that this is still the current request, because requestKey may have moved on to
	 * the thumbnail stage.
	 */
	private void handleGetCase(String requestResponse) {
		// double-check still in this request
		if (!requestKey.equals(REQUEST_KEY_GET_CASE) || !isSelfAlive)
			return;
    	
    	boolean isRequestFailed = false;
    	
    	// check response data
    	if (requestResponse == null ||
    		requestResponse.length() == 0) {
    		isRequestFailed = true;
    	}
		
    	if (!isRequestFailed) {
    		try {
    			JSONObject resultJsonObj = new JSONObject(requestResponse);
    			
				String requestResultKey = "GetCaseResult";
				
				// A reply without "GetCaseResult" (missing or JSON null) fails at once with no
				// retry. Badly formed JSON goes through the retry path below.
				if (!resultJsonObj.isNull(requestResultKey))
				{
					JSONObject jsonObj = resultJsonObj.getJSONObject(requestResultKey);
					
					// parse data
					String caseNumber = (jsonObj.isNull(Case.properties.CaseNumber.toString())) ? "" : jsonObj.getString(Case.properties.CaseNumber.toString());
					String status = (jsonObj.isNull(Case.properties.Status.toString())) ? "" : jsonObj.getString(Case.properties.Status.toString());
					String patientFirst = (jsonObj.isNull(Case.properties.PatientFirst.toString())) ? "" : jsonObj.getString(Case.properties.PatientFirst.toString());
					String patientLast = (jsonObj.isNull(Case.properties.PatientLast.toString())) ? "" : jsonObj.getString(Case.properties.PatientLast.toString());
					long dateIn = (jsonObj.isNull(Case.properties.DateIn.toString())) ? 0 : jsonObj.getLong(Case.properties.DateIn.toString());
					long shipDate = (jsonObj.isNull(Case.properties.ShipDate.toString())) ? 0 : jsonObj.getLong(Case.properties.ShipDate.toString());
					
					// check whether any data changed
					if (!theCase.getCaseNumber().equals(caseNumber) ||
						!theCase.getStatus().equals(status) ||
						!theCase.getPatientFirst().equals(patientFirst) ||
						!theCase.getPatientLast().equals(patientLast) ||
						theCase.getDateIn() != dateIn ||
						theCase.getShipDate() != shipDate) {
						isCaseUpdated = true;
						
						// assign value
						theCase.setCaseNumber(caseNumber);
						theCase.setStatus(status);
						theCase.setPatientFirst(patientFirst);
						theCase.setPatientLast(patientLast);
						theCase.setDateIn(dateIn);
						theCase.setShipDate(shipDate);

			            // update actionBar
			            if (getSupportActionBar() != null) {
			            	getSupportActionBar().setTitle(theCase.getCaseNumber());
			            }
			            
			            // setting UI content
			            statusText.setText(theCase.getStatus());
			            patientNameText.setText(String.format("%s %s", theCase.getPatientFirst(), theCase.getPatientLast()));
			            dateReceivedText.setText(theCase.getReadableDateInWithFullFormat(this, true));
			            shipDateText.setText(theCase.getReadableShipDateWithFullFormat(this, true));
					}
										
					// start 2nd request
					loadImageThumbnails();
				}
				else
				{
					// no JSON field with key as requestResultKey
					showFailedAlert();
				}
    		} catch (JSONException e) {		
    			isRequestFailed = true;
    		}
    	} // if (!isRequestFailed)
    	
    	if (isRequestFailed && isSelfAlive) {
    		// retry to request again
   			if (retryCount < 1) {
   				Common.threadSleep(1500);
    			requestGetCase();
    			
   				++retryCount;
   			} else {
   				showFailedAlert();
   			}
    	}
	}
	
	private void requestCaseImageThumbnails() {
    	requestKey = REQUEST_KEY_GET_THUMBS;
    	
    	runningAsyncTask = Common.sendHttpPostRequest(String.format("/%s", requestKey), this,
																makeRequestCaseJson(theCase.getCaseID()));
    	
    	if (runningAsyncTask == null) {
    		// create task failed
    		showFailedAlert();
    	}
    }
	
	/**
	 * Works like handleGetCase, but an empty or missing result is not an error: it shows the
	 * no-image message instead.
	 */
	private void handleGetImageThumbnails(String requestResponse) {
		// double-check still in this request
		if (!requestKey.equals(REQUEST_KEY_GET_THUMBS) || !isSelfAlive)
			return;
    	
    	boolean isRequestFailed = false;
    	
    	// check response data
    	if (requestResponse == null ||
    		requestResponse.length() == 0) {
    		isRequestFailed = true;
    	}
			
    	if (!isRequestFailed) {
    		try {
    			JSONObject resultJsonObj = new JSONObject(requestResponse);
    			
				String requestResultKey = "GetImageThumbnailsResult";
				
				if (!resultJsonObj.isNull(requestResultKey))
				{					
					// reset data list
					imageThumbList = new ArrayList<>();
					
					// start filling new data
					JSONArray jsonArray = resultJsonObj.getJSONArray(requestResultKey);
					
					for (int i = 0; i < jsonArray.length(); ++i) {
						JSONObject jsonObj = (JSONObject) jsonArray.opt(i);
					
						// parse data
						String imagePath = (jsonObj.isNull(CaseImageThumbnail.properties.Path.toString())) ? "" : jsonObj.getString(CaseImageThumbnail.properties.Path.toString());
						String imageBase64 = (jsonObj.isNull("Base64")) ? "" : jsonObj.getString("Base64");
						
						// check data
						if (!imagePath.isEmpty() &&
							!imageBase64.isEmpty()) {
							CaseImageThumbnail thumb = new CaseImageThumbnail(imagePath, Common.base64toBitmap(imageBase64));
							imageThumbList.add(thumb);
						}
					} // for each image (path, base64)
					
					// completed, hide progress indicator
					hideProgressIndicator();
					stopSwipeRefreshing();
					
					// The grid adapter is created only when at least one thumbnail was parsed, and
					// it shares imageThumbList with any later pager adapter.
					if (imageThumbList.size() > 0) {
						// create grid adapter & assign it to gridview
						imageGridAdapter = new ImageGridViewAdapter(this, imageThumbList);
						caseImagesGridView.setAdapter(imageGridAdapter);
					} else {
						// no image messages
						showNoImageMessageText();
					}
				}
				else
				{
					// no JSON field with key as requestResultKey
					// shows no image messages
					showNoImageMessageText();
				}
				// re-enable gridView 
	            caseImagesGridView.setEnabled(true);
    		} catch (JSONException e) {
    			isRequestFailed = true;
    		}
    	} // if (!isRequestFailed)
    	
    	if (isRequestFailed && isSelfAlive) {
    		// retry to request again
   			if (retryCount < 1) {
   				Common.threadSleep(1500);
    			requestCaseImageThumbnails();
    			
   				++retryCount;
   			} else {
   				showFailedAlert();
   			}
    	}
	}
	//////////////////////////////////////////////////////////
	// ImageCacheSupply
	//////////////////////////////////////////////////////////
	@Override
	public ImageCache getImageCache() {
		// ImageDetailFragment pages get their cache here. The value is null when no case was
		// passed, or once CloseDiskCacheTask has run.
		return mImageCache;
	}
	
	//////////////////////////////////////////////////////////
	// Private methods for controlling image cache
	//////////////////////////////////////////////////////////
	private void initDiskCache() {
		// The three cache tasks are started in lifecycle order: create, then each pause, then
		// destroy.
		new InitDiskCacheTask().execute();
	}
	
	private void flushDiskCache() {
		new FlushDiskCacheTask().execute();
	}
	
	private void closeDiskCache() {
		new CloseDiskCacheTask().execute();
	}
	
	//////////////////////////////////////////////////////////
	// Member class AsyncTasks for handling image cache
	//////////////////////////////////////////////////////////
	public class InitDiskCacheTask extends AsyncTask<Void, Void, Void> {
	    @Override
	    protected Void doInBackground(Void... params) {
	        if (mImageCache != null) {
	        	mImageCache.initDiskCache();
	        }
	        return null;
	    }
	}

	public class FlushDiskCacheTask extends AsyncTask<Void, Void, Void> {
	    @Override
	    protected Void doInBackground(Void... params) {
	        if (mImageCache != null) {
	        	mImageCache.flush();
	        }
	        return null;
	    }
	}

	public class CloseDiskCacheTask extends AsyncTask<Void, Void, Void> {
        @Override
        protected Void doInBackground(Void... params) {
            if (mImageCache != null) {
            	mImageCache.close();
            	// Nulled after close, so a flush task that runs later skips the closed cache
            	// through its null check.
            	mImageCache = null;
            }
            return null;
        }
    }
	
	private void cancelCurrentRunningAsyncTask() {
		if (runningAsyncTask != null) {
			// Cancelling with interruption stops a request the screen has replaced or abandoned;
			// onHttpAsyncPostExecute also ignores late results once isSelfAlive is false.
			runningAsyncTask.cancel(true);
		}
	}
	
	private void setResultOnBack() {
		// determine result by case is updated or not
		if (isCaseUpdated) {
			Intent intent = new Intent();
			intent.putExtra("KEY_DETAIL_CASE", theCase);
			setResult(RESULT_PARENT_UPDATE, intent);
		} else {
			setResult(RESULT_OK);
		}
	}
	
	private void refreshAfterPushNotificationReceived() {
		// Does nothing unless the flag is set. The flag is cleared after the reload starts, so one
		// push causes only one refresh.
		if (ShareManager.getInstance().needRefreshCaseDetail) {
			requestCaseWithProgressIndicator(true);
			
			// reset flag
			ShareManager.getInstance().needRefreshCaseDetail = false;
		}		
	}
}
