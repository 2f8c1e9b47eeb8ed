package com.zalnebex.SunCloud;

import android.graphics.Bitmap;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.zalnebex.SunCloud.entity.CaseImageThumbnail;
import com.zalnebex.SunCloud.utility.Common;
import com.zalnebex.SunCloud.utility.HttpAsyncPostExecuteDelegate;
import com.zalnebex.SunCloud.utility.HttpAsyncRequest;
import com.zalnebex.SunCloud.utility.ImageCache;

import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONStringer;

/**
 * One page of the full-screen image pager. It shows the thumbnail at once, then the full image,
 * from the activity's image cache when it is there, else from a GetImage request. When that fails
 * the thumbnail stays.
 */
public class ImageDetailFragment extends Fragment implements HttpAsyncPostExecuteDelegate
{
    private static final String TAG = "ImageDetailFragment";

    private static final String REQUEST_KEY_GET_IMAGE = "GetImage";
    private static final String POST_KEY_PATH = "path";

    private static final String ARG_KEY_IMAGE_PATH = "KEY_IMAGE_PATH";
    private static final String ARG_KEY_IMAGE_THUMBNAIL = "KEY_IMAGE_THUMBNAIL";

    /**
     * Implemented by the activity hosting the pager, which owns the cache of full images.
     */
    public interface ImageCacheSupply
    {
        ImageCache getImageCache();
    }

    private String imagePath = null;
    private ImageView imageView;

    private int retryCount = 0;

    private HttpAsyncRequest runningAsyncTask = null;

    private boolean isSelfAlive = false;

    public static ImageDetailFragment newInstance(CaseImageThumbnail thumbnail)
    {
        ImageDetailFragment fragment = new ImageDetailFragment();

        Bundle arguments = new Bundle();
        arguments.putString(ARG_KEY_IMAGE_PATH, thumbnail.getPath());
        arguments.putParcelable(ARG_KEY_IMAGE_THUMBNAIL, thumbnail.getBitmap());
        fragment.setArguments(arguments);

        return fragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        // Every page has a view with the same ID, so it is looked up in this page's own view.
        View view = inflater.inflate(R.layout.image_detail, container, false);
        imageView = (ImageView) view.findViewById(R.id.image_detail_image_view);
        return view;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState)
    {
        super.onActivityCreated(savedInstanceState);

        Bundle arguments = getArguments();
        if(arguments != null)
        {
            imagePath = arguments.getString(ARG_KEY_IMAGE_PATH);
            Bitmap thumbnail = arguments.getParcelable(ARG_KEY_IMAGE_THUMBNAIL);
            imageView.setImageBitmap(thumbnail);
        }

        if(imagePath != null)
        {
            isSelfAlive = true;

            ImageCache cache = ((ImageCacheSupply) getActivity()).getImageCache();
            Bitmap cachedImage = (cache == null) ? null : cache.getBitmapFromCache(imagePath);
            if(cachedImage != null)
            {
                imageView.setImageBitmap(cachedImage);
            }
            else
            {
                retryCount = 0;
                requestGetImage();
            }
        }
    }

    @Override
    public void onDestroy()
    {
        isSelfAlive = false;
        if(runningAsyncTask != null)
            runningAsyncTask.cancel(true);
        super.onDestroy();
    }

    @Override
    public void onHttpAsyncPostExecute(String resultString)
    {
        if(runningAsyncTask != null)
            runningAsyncTask = null;

        if(isSelfAlive)
            handleGetImage(resultString);
    }

    /**
     * Builds {"path": "..."}; returns null if the JSON cannot be built.
     */
    private String makeGetImageJson(String path)
    {
        String ret = null;

        try
        {
            JSONStringer json = new JSONStringer()
                    .object()
                    .key(POST_KEY_PATH).value(path)
                    .endObject();

            ret = json.toString();
        }
        catch(JSONException e)
        {
        }

        return ret;
    }

    private void requestGetImage()
    {
        String urlString = String.format("/%s", REQUEST_KEY_GET_IMAGE);
        // A null task (no request started) leaves the thumbnail shown.
        runningAsyncTask = Common.sendHttpPostRequest(urlString, this, makeGetImageJson(imagePath));
    }

    private void handleGetImage(String resultString)
    {
        boolean retry = false;

        if(resultString == null || resultString.length() == 0)
        {
            retry = true;
        }
        else
        {
            try
            {
                JSONObject jsonObject = new JSONObject(resultString);
                // "GetImageResult" holds the full image in Base64.
                String key = REQUEST_KEY_GET_IMAGE + "Result";
                if(!jsonObject.isNull(key))
                {
                    Bitmap image = Common.base64toBitmap(jsonObject.getString(key));
                    if(image != null)
                    {
                        imageView.setImageBitmap(image);

                        ImageCache cache = ((ImageCacheSupply) getActivity()).getImageCache();
                        if(cache != null)
                            cache.addBitmapToCache(imagePath, image);
                    }
                }
            }
            catch(JSONException e)
            {
                retry = true;
            }
        }

        // One retry after 1500 ms; after a second failure the thumbnail stays.
        if(retry && isSelfAlive && retryCount < 1)
        {
            Common.threadSleep(1500);
            requestGetImage();
            ++retryCount;
        }
    }
}
