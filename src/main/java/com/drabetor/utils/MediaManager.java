package com.drabetor.utils;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.widget.ImageView;

import com.drabetor.tagwhat.CommonRoutines;
import com.drabetor.tagwhat.ConfigClass;
import com.drabetor.tagwhat.R;

import java.io.File;
import java.io.FileOutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.WeakHashMap;

/**
 * Loads images from a disk cache of key.png files or else from the network, with one new thread
 * per uncached request. Results reach views and the listener on the main thread.
 */
public class MediaManager {
	
	// type 5: the static map; its result goes to the OnImageReadyListener instead of a view
	private static final int TYPE_MAP=5;
	
	private File mCacheDir;
	private OnImageReadyListener mImageReadyListener=null;
	// the latest request made for each view; only its image is put on the view
	private WeakHashMap<ImageView, DownloadTypeClass> mLatest=new WeakHashMap<ImageView, DownloadTypeClass>();

	public interface OnImageReadyListener {
		void OnImageReady(int type, int id, Bitmap image, ImageView imageView, Boolean recycle);
	}

	private class DownloadTypeClass {
		public int mId;
		public Bitmap mBitmap;
		public int mType;
		public ImageView mImageView;
		public String mUrl;
		public String mKey;
		
		public DownloadTypeClass( int inId, int inType, String url, String key, ImageView iv) {
			mId=inId;
			mBitmap=null;
			mType=inType;
			mImageView=iv;
			mUrl=url;
			mKey=key;
		}
	}
	
	/**
	 * Static, so it is decoded once and shared by every instance.
	 */
	private static Bitmap mDefaultLoadingImage=null;
	
	private class DownloadThread extends Thread {
		private DownloadTypeClass mDownload;
		
		public DownloadThread( DownloadTypeClass inDownload) {
			mDownload=inDownload;
		}
		
		@Override
		public void run() {
			// Runs off the main thread: first the download, then the cache write.
			mDownload.mBitmap=downloadImage(mDownload.mUrl);
			// On a failed download no message is sent, so the view keeps the loading image.
			if (mDownload.mBitmap!=null) {
				try {
					File f = new File(mCacheDir, mDownload.mKey+".png");
			        FileOutputStream out = new FileOutputStream(f);
					// PNG is lossless, so the quality value 95 has no effect.
					mDownload.mBitmap.compress(Bitmap.CompressFormat.PNG, 95, out);
			        out.flush();
			        out.close();
				} catch (Exception e) {
					e.printStackTrace();
				}
				Message msg = new Message();
				msg.obj=mDownload;
				mDownloadHandler.sendMessage(msg);
			}
		}
	}
	
	/**
	 * Runs on the main thread, so views and the listener are only touched there.
	 */
	private Handler mDownloadHandler = new Handler(Looper.getMainLooper()) {
        @Override
        public void handleMessage(Message msg) {
        	DownloadTypeClass result= (DownloadTypeClass) msg.obj;
        	// Map results have no view, so they skip the mLatest check and always reach the
        	// listener.
        	if (result.mType==TYPE_MAP) {
        		if (mImageReadyListener!=null)
        			mImageReadyListener.OnImageReady(result.mType, result.mId, result.mBitmap, null, false);
        	} else if (mLatest.get(result.mImageView)==result)
        		result.mImageView.setImageBitmap(result.mBitmap);
        }
    };
	
	public MediaManager(Context context) {
		// Only the first instance decodes it; later instances reuse the static bitmap.
		if (mDefaultLoadingImage==null)
			mDefaultLoadingImage = BitmapFactory.decodeResource(context.getResources(), R.drawable.loading_ar);
		
		// Same cache folder as ListViewMediaManager, so one clearCache empties both.
		String state = Environment.getExternalStorageState();
		
		if(Environment.MEDIA_MOUNTED.equals(state)) {
			// For example Android/data/ followed by the package name and /cache/, under external
			// storage.
			String cacheDir=Environment.getExternalStorageDirectory()+"/"+"Android"+"/data/"+context.getPackageName()+"/cache/";
            mCacheDir=new File(cacheDir);
            if(!mCacheDir.exists())
            	mCacheDir.mkdirs();
        } else
            mCacheDir=context.getCacheDir();
	}
	
	public void setImageReadyListener(OnImageReadyListener listener) {
		mImageReadyListener=listener;
	}
	
	public void clearCache() {
		// listFiles returns null when the folder is missing or unreadable, and then nothing is
		// deleted. Otherwise every file in the folder is removed.
		File[] files = mCacheDir.listFiles();
		if(files!=null)
		for(File f:files)
			f.delete();
	}

	/**
	 * Tag image by image id. type 2: list thumbnail, 3: detail image, 10: channel icon (the
	 * channel's c_image id); the size asked for follows how big the view shows it.
	 */
	public Bitmap loadImage(int inId, int type, ImageView iv) {
		// Sizes are scaled to pixels. A thumbnail of 102 at screenScale 1.5 asks for 153.
		int size=102;
		if (type==3)
			size=320;
		else if (type==10)
			size=56;
		String url="https://api.imagehost.example/v2/tags/image?id="+String.valueOf(inId)+"&s="+String.valueOf((int) (size*ConfigClass.screenScale))+"&t=0"
				+"&token="+CommonRoutines.getMd5Hash(ConfigClass.app.deviceToken+"1"+ConfigClass.app.deviceID);
		// The key holds the type, so the same id at different sizes is cached separately.
		return queueImage(new DownloadTypeClass(inId, type, url, "c_"+String.valueOf(type)+"_"+String.valueOf(inId), iv));
	}
	
	// type 9: image from a given URL, keyed by the tag id as in ListViewMediaManager
	public Bitmap loadImageURL(int inId, String url, ImageView iv) {
		return queueImage(new DownloadTypeClass(inId, 9, url, "c_9_"+String.valueOf(inId), iv));
	}
	
	// An image from a URL with no id to key it by: the URL's hash is the key.
	public Bitmap loadImageURLNoID(String url, ImageView iv) {
		// The id 0 only fills the field; the key comes from the URL alone.
		return queueImage(new DownloadTypeClass(0, 9, url, "c_u_"+CommonRoutines.getMd5Hash(url), iv));
	}
	
	/**
	 * The map frames the given markers itself, so only its size goes with them.
	 */
	public void queueMap(String markers) {
		// The size is 300x150 scaled, which gives 600x300 at screenScale 2. markers is appended as
		// given, so it must begin with "&".
		String url="http://maps.googleapis.com/maps/api/staticmap?size="+String.valueOf((int) (300*ConfigClass.screenScale))+"x"+String.valueOf((int) (150*ConfigClass.screenScale))+"&sensor=false"+markers;
		DownloadTypeClass download=new DownloadTypeClass(0, TYPE_MAP, url, "c_"+String.valueOf(TYPE_MAP)+"_"+CommonRoutines.getMd5Hash(markers), null);
		download.mBitmap=checkCache(download.mKey);
		// A cached map still goes through the handler. The listener is therefore always called on
		// the main thread and only after queueMap returns.
		if (download.mBitmap!=null) {
			Message msg = new Message();
			msg.obj=download;
			mDownloadHandler.sendMessage(msg);
		} else
			new DownloadThread(download).start();
	}

	/**
	 * A cached image is put on the view and returned at once; otherwise the view shows the
	 * loading image until the download arrives.
	 */
	private Bitmap queueImage(DownloadTypeClass download) {
		Bitmap result=checkCache(download.mKey);
		// Recorded before the download starts, so even a fast result finds itself as the latest.
		// It also supersedes any earlier request for this view.
		mLatest.put(download.mImageView, download);
		if (result==null) {
			result=mDefaultLoadingImage;
			new DownloadThread(download).start();
		}
		// iv must not be null. The loading image stays until the handler replaces it, and the
		// image shown now is what gets returned.
		download.mImageView.setImageBitmap(result);
		return result;
	}

	private Bitmap checkCache( String key) {
		Bitmap result=null;
        File f=new File(mCacheDir, key+".png");
        // A missing file gives null, and an undecodable file also yields null from decodeFile.
        if(f.exists())
            try {
                result=BitmapFactory.decodeFile(f.getPath());
            } catch (Exception e) {
            	e.printStackTrace();
                result=null;
            }

	    return result;
	}	

	private Bitmap downloadImage(String url) {
		Bitmap result=null;
        try {
            URL uri=new URL(url);
            HttpURLConnection conn= (HttpURLConnection) uri.openConnection();
            conn.connect();
            // decodeStream gives null for data that is not an image. Any exception also gives
            // null, and there is no retry.
            result=BitmapFactory.decodeStream(conn.getInputStream());
            conn.getInputStream().close();
            conn.disconnect();
        } catch (Exception e) {
        	result=null;
        }
		return result;
	}

}
