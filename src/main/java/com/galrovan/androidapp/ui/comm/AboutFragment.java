/*
 * Shows a school's map image, phone number and address from the shared Cache.schoolInfo, and
 * refills them whenever an INTENT_ACTION_LOAD_SCHOOL_INFO broadcast arrives. The host activity is
 * captured in onAttach, which the fragment lifecycle runs before onCreate. That lets the receiver
 * be registered on it in onCreate and unregistered in onDestroy. Views are looked up in
 * onCreateView and filled by loadData, either from onViewCreated or from the receiver.
 */
package com.galrovan.androidapp.ui.comm;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.mobclick.android.MobclickAgent;
import com.nostra13.universalimageloader.core.assist.ImageLoadingListener;
import com.galrovan.androidapp.R;
import com.galrovan.androidapp.app.App;
import com.galrovan.androidapp.app.Cache;
import com.galrovan.androidapp.ui.view.imageviewer.activity.ImagePagerActivity;

public class AboutFragment extends ImageLoaderFragment {

	private TextView phone;
	private TextView fax;
	private TextView address;
	private ImageView imgMap;
	
	private AboutActivity context;
	
	private RefreshReceiver receiver = new RefreshReceiver();
	
	private ImageLoadingListener animateFirstListener = new AnimateFirstDisplayListener();

    @Override
    public void onCreate(Bundle savedInstanceState) {
    	// Assigned before the superclass onCreate runs, so the value is already in place during
    	// that call.
    	imageStyle = 0;
        super.onCreate(savedInstanceState);
        
        IntentFilter filterRefresh = new IntentFilter( "INTENT_ACTION_LOAD_SCHOOL_INFO");
		// This registration is paired with unregisterReceiver in onDestroy; the host cast in
		// onAttach is already set by now.
		context.registerReceiver(receiver, filterRefresh);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

		ViewGroup view = (ViewGroup) inflater.inflate( R.layout.about_fragment, null);

        initView(view);

        return view;
        
    }

	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);
		
		loadData();
	}
	
	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);		
		this.context = (AboutActivity) activity;
	}
	
    @Override
    public void onDestroy() {
    	context.unregisterReceiver(receiver);
    	super.onDestroy();
    }
    
    @Override
    public void onPause() {
        MobclickAgent.onPause(context);
        super.onPause();
    }

    @Override
    public void onResume() {
        MobclickAgent.onResume(context);
        super.onResume();
    }
	
    private void initView(View view) {

    	imgMap = (ImageView) view.findViewById(R.id.map);
    	imgMap.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View arg0) {
				// The cache is read at click time, so a map filled in later by a broadcast still
				// opens; paths not starting with "/uploadfiles/" are ignored.
				if(Cache.schoolInfo != null){
					if(Cache.schoolInfo.map != null && Cache.schoolInfo.map.startsWith("/uploadfiles/")){
						Intent intent = new Intent(context, ImagePagerActivity.class);
						String[] images = new String[1];
						// The stored map is a server-relative path, so the server URL is prefixed,
						// giving the pager a one-element image list.
						images[0] = App.getServerUrl() + Cache.schoolInfo.map;
						intent.putExtra("images", images);
						context.startActivity(intent);
					}
				}
			}
		});
    	phone = (TextView) view.findViewById(R.id.phone);
    	fax = (TextView) view.findViewById(R.id.fax);
    	address = (TextView) view.findViewById(R.id.address);
    	
    }
    
    /**
     * Does nothing while Cache.schoolInfo is null; the views keep their inflated content until a
     * later broadcast finds data.
     */
    private void loadData(){
    	
    	if(Cache.schoolInfo != null){
    		
    		if(Cache.schoolInfo.map != null && Cache.schoolInfo.map.startsWith("/uploadfiles/")){
    			imageLoader.displayImage(App.getServerUrl() + Cache.schoolInfo.map, imgMap, options, animateFirstListener);
    		}
    		
    		phone.setText(Cache.schoolInfo.telephone);
    		// The dial listener is attached only for a non-empty number, and it reads the number
    		// from the cache again when tapped.
    		if(Cache.schoolInfo.telephone != null && !Cache.schoolInfo.telephone.isEmpty()){
    			phone.setOnClickListener(new View.OnClickListener() {
					
					@Override
					public void onClick(View arg0) {
						Intent intent = new Intent( "android.intent.action.DIAL");
				    	intent.setData( Uri.parse("tel:"+ Cache.schoolInfo.telephone));
				    	startActivity(intent);
					}
				});
    		}
    		fax.setText("传真：");
    		address.setText("地址：" + Cache.schoolInfo.address);
    		
    	}
    	
    }

    private class RefreshReceiver extends BroadcastReceiver {
    	
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            // Only the registered action reloads the fields from the cache.
            if ("INTENT_ACTION_LOAD_SCHOOL_INFO".equals(action)) {
        		loadData();
            }
        }
    };
}
