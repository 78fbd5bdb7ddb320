/*
 * Loads list-row thumbnails in the background: each request shows a shared loading bitmap at once,
 * then a new thread reads the PNG file cache or downloads the image and caches it, and posts the
 * result to a Handler. The Handler applies the bitmap only if the request is still the latest
 * recorded for that ImageView in a weak map. The constructor picks the cache directory that the
 * loader threads, expireMedia and clearCache all share.
 */
package com.drabetor.utils;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Environment;
import android.os.Handler;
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

public class ListViewMediaManager {
	
	/**
	 * External app cache path when storage is mounted, otherwise the internal cache dir; files are
	 * named c_<type>_<id>.png.
	 */
	private File mCacheDir;
	// the latest request made for each view; only its bitmap is put on the view
	private WeakHashMap<ImageView, DownloadTypeClass> mLatest=new WeakHashMap<ImageView, DownloadTypeClass>();

	/**
	 * One request: type and id form the cache key, mParams holds the full URL for type 9, mSize is
	 * the pixel size sent for type 1, and mBitmap is written by the worker thread and read by the
	 * Handler.
	 */
	private class DownloadTypeClass {
		public int mId;
		public Bitmap mBitmap;
		public int mType;
		public ImageView mImageView;
		public int mSize;
		public String mParams;
		
		public DownloadTypeClass( int inId, int inType, String param, ImageView iv, int size) {
			mId=inId;
			mBitmap=null;
			mType=inType;
			mImageView=iv;
			mSize=size;
			mParams=param;
		}
	}
	
	/**
	 * Static, so it is decoded once and shared by every manager instance.
	 */
	private static Bitmap mDefaultLoadingImage=null;
	
	private class DownloadThread extends Thread {
		private DownloadTypeClass mDownload;
		private Handler mHandler;
		
		public DownloadThread( DownloadTypeClass inDownload, Handler inHandler) {
			mDownload=inDownload;
			mHandler=inHandler;
		}
		
		@Override
		public void run() {
			String url="";
			Message msg = new Message();
			
			mDownload.mBitmap=checkCache("c_"+String.valueOf(mDownload.mType)+"_"+String.valueOf(mDownload.mId));
			if (mDownload.mBitmap!=null) {
				msg.obj=mDownload;
				mHandler.sendMessage(msg);
			} else {
				// type 1: tag image by id, type 9: image from a given URL
				if (mDownload.mType==1) {
					url="https://api.imagehost.example/v2/tags/image?id="+String.valueOf(mDownload.mId)+"&s="+String.valueOf(mDownload.mSize)+"&t=0";
				} else
				if (mDownload.mType==9) {
					url=mDownload.mParams;
				}
				
				// Only type 1 URLs carry the token, an MD5 of device token, "1" and device id.
				if (mDownload.mType==1)
					url+="&token="+CommonRoutines.getMd5Hash(ConfigClass.app.deviceToken+"1"+ConfigClass.app.deviceID);	
				mDownload.mBitmap=downloadImage(url);
				if (mDownload.mBitmap!=null) {
					// A failed cache write is only logged; the bitmap is still delivered.
					try {
						File f = new File(mCacheDir, "c_"+String.valueOf(mDownload.mType)+"_"+String.valueOf(mDownload.mId)+".png");
				        FileOutputStream out = new FileOutputStream(f);
				        try {
							mDownload.mBitmap.compress(Bitmap.CompressFormat.PNG, 95, out);
					        out.flush();
				        } finally {
					        out.close();
				        }
					} catch (Exception e) {
						e.printStackTrace();
					}
					msg.obj=mDownload;
					mHandler.sendMessage(msg);
				}
			}
		}
	}
	
	/**
	 * A Handler built without a Looper binds to the thread running the constructor, so the manager
	 * must be created on a Looper thread, normally the UI thread, for setImageBitmap to run there.
	 */
	private Handler mDownloadHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
        	DownloadTypeClass result= (DownloadTypeClass) msg.obj;
        	// A recycled list row shows only its latest request, so a bitmap meant for an earlier
        	// item that arrives later is dropped.
        	if (result.mBitmap!=null && mLatest.get(result.mImageView)==result)
        		result.mImageView.setImageBitmap(result.mBitmap);
        }
    };
	
	public ListViewMediaManager(Context context) {
		if (mDefaultLoadingImage==null)
			mDefaultLoadingImage = BitmapFactory.decodeResource(context.getResources(), R.drawable.loading_ar);
		
		String state = Environment.getExternalStorageState();
		
		if(Environment.MEDIA_MOUNTED.equals(state)) {
			String cacheDir=Environment.getExternalStorageDirectory()+"/"+"Android"+"/data/"+context.getPackageName()+"/cache/";
            mCacheDir=new File(cacheDir);
            if(!mCacheDir.exists())
            	mCacheDir.mkdirs();
        } else
            mCacheDir=context.getCacheDir();
		
	}
	/**
	 * The window is 4*24*60*60*1000 = 345,600,000 ms; files last modified earlier are deleted, and
	 * listFiles returning null (missing or unreadable dir) skips the loop.
	 */
	public void expireMedia() {
		long nowTime=System.currentTimeMillis();
		long expireTime=nowTime-4*24*60*60*1000;
		File[] files = mCacheDir.listFiles();
		if(files!=null)
		for(File f:files)
			if(f.lastModified()<expireTime)
				f.delete();		
	}
	public void clearCache() {
		File[] files = mCacheDir.listFiles();
		if(files!=null)
		for(File f:files)
			f.delete();
		
	}
	public void clearQueue() {
			
	}
	public void clearBitmapCache() {
		System.gc();
	}

	/**
	 * Size is 102 times the screen scale, truncated: a scale of 1.5 gives 153. The request is
	 * registered in the map before the thread starts, so its result cannot arrive unregistered.
	 */
	public void loadImage(int inId, ImageView iv) {	
		iv.setImageBitmap(mDefaultLoadingImage);
		DownloadTypeClass download=new DownloadTypeClass(inId, 1, null, iv, (int) (102*ConfigClass.screenScale));
		mLatest.put(iv, download);
		DownloadThread thread = new DownloadThread(download, mDownloadHandler);
		thread.start();
	}
	
	/**
	 * The id is used only for the cache key, so two URLs given the same id share one cached file.
	 */
	public void loadImageURL(int inId, String URL, ImageView iv) {	
		iv.setImageBitmap(mDefaultLoadingImage);
		DownloadTypeClass download=new DownloadTypeClass(inId, 9, URL, iv, (int) (102*ConfigClass.screenScale));
		mLatest.put(iv, download);
		DownloadThread thread = new DownloadThread(download, mDownloadHandler);
		thread.start();
	}

	/**
	 * Returns null when the file is absent or cannot be decoded.
	 */
	private Bitmap checkCache( String key) {
		Bitmap result=null;
        File f=new File(mCacheDir, key+".png");
        if(f.exists())
            try {
                result=BitmapFactory.decodeFile(f.getPath());
            } catch (Exception e) {
            	e.printStackTrace();
                result=null;
            }

	    return result;
		
	}	

	/**
	 * Any exception yields null; the finally block disconnects in every case.
	 */
	private Bitmap downloadImage(String url) {
		Bitmap result=null;
		HttpURLConnection conn=null;
        try {
            URL uri=new URL(url);
            conn= (HttpURLConnection) uri.openConnection();
            conn.setUseCaches(true);
            conn.connect();
            result=BitmapFactory.decodeStream(conn.getInputStream());
            conn.getInputStream().close();
            conn.disconnect();
        } catch (Exception e) {
        	result=null;
        } finally {
        	if (conn!=null) conn.disconnect();
        }
		return result;
	}

}
