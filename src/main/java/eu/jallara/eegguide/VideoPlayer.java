/*
 * Plays one video whose path arrives as the "video_path" extra of the launching intent, with a
 * MediaController so the user can pause and seek. Everything happens in onCreate: the path is
 * read, the layout is inflated, the controller is attached to the VideoView and playback starts.
 * The back key closes the activity directly; the remaining lifecycle overrides only log or defer
 * to Activity.
 */
package eu.jallara.eegguide;

import android.app.Activity;
import android.content.res.Configuration;
import android.os.Bundle;
import android.util.Log;
import android.view.KeyEvent;
import android.widget.MediaController;
import android.widget.VideoView;

public class VideoPlayer extends Activity{
	// path to video
	private String str_video_path="";
	
	public String LOG_TAG="VideoPlayer";
	@Override
	public void onCreate(Bundle icicle) {
	   super.onCreate(icicle);
       Log.d(LOG_TAG, "Start: VideoPlayer");

       // With no extras at all the path is reset to an empty string. When extras exist but lack
       // the key, getString returns null, and that value is passed on to setVideoPath.
       Bundle extras = getIntent().getExtras();
       try {
           if (extras != null) {
        	   str_video_path = extras.getString("video_path");
           }
           else{
        	   str_video_path = "";
           }
       } catch (Exception e) {
    	   Log.e(LOG_TAG, "ERROR getting path: "+e.getMessage());
       }

       
	   setContentView(R.layout.videoview);
	   
	   // Be able to control video
	   MediaController mediaController = new MediaController(this);        	   
	   VideoView mVideoView = (VideoView)findViewById(R.id.surface_view);
	   // Anchoring the controller to the VideoView places its playback bar over the video area and
	   // lets a touch show it.
	   mediaController.setAnchorView(mVideoView);
	   mVideoView.setMediaController(mediaController);
	
	   // Play video
	   mVideoView.setVideoPath(str_video_path);
	   mVideoView.start();
	   
	}   
    /**
     * Listen change in configuration, if needed  
     */
    @Override  
    public void onConfigurationChanged(Configuration newConfig) {  
        super.onConfigurationChanged(newConfig);
           Log.d(LOG_TAG, "CONFIGURATION CHANGED");
    }
	
    /*
     * (non-Javadoc)
     * @see android.app.Activity#onDestroy()
     */
    @Override
    protected void onDestroy() {
    	super.onDestroy();
           Log.d(LOG_TAG, "CLICK: BACK PRESSED. DESTROY III"); 
    }
	
    @Override
    protected void onPause() {
    	super.onPause();
    	
    }	
	
    @Override
    protected void onResume() {
    	super.onResume();
    }
	
    @Override
    protected void onStop() {
    	super.onStop();
    }	
    
   @Override
   public boolean onKeyDown(int keyCode, KeyEvent event) {
      boolean retCode = false;
      // Back finishes the activity and returns false, reporting the key as not consumed. Every
      // other key goes to the default Activity handling.
      if (keyCode == KeyEvent.KEYCODE_BACK) {
           Log.d(LOG_TAG, "Finish!");
           finish();   
      }
      else
      {
          retCode = super.onKeyDown(keyCode, event);
      }
      return retCode;
   }
   
}
