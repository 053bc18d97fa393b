/*
 * Acts as both MediaResolver and PlaybackSession for one provider. It reports fixed names, keeps a
 * list of ResolveCallback listeners, and resolves a video's url in play. Urls under fromHost or
 * toHost are rewritten from fromHost to toHost and sent as an HTTP request with the account's
 * authentication id. The response body is then read as the playable url. Resolved and direct urls
 * go to startPlayback, which hands a Uri to each listener whose isPlayable is true. Failed checks
 * send a SymphonyError to those same listeners instead.
 */
package com.torrotra.adapter;

import android.net.Uri;
import android.util.Pair;

import com.eldelin.fuugo.core.account.AuthManager;
import com.eldelin.fuugo.player.model.MediaResolver;
import com.eldelin.fuugo.player.model.PlaybackCallback;
import com.eldelin.fuugo.player.model.PlaybackListener;
import com.eldelin.fuugo.player.model.PlaybackSession;
import com.eldelin.fuugo.player.model.QualityUrl;
import com.eldelin.fuugo.player.model.ResolveCallback;
import com.eldelin.fuugo.player.model.Video;
import com.eldelin.fuugo.utils.http.HttpRequest;
import com.eldelin.fuugo.utils.http.HttpResponse;

import java.util.Collection;
import java.util.Iterator;
import java.util.Set;
import java.util.Vector;

import org.json.JSONException;
import org.json.JSONObject;

public class SymphonyAdapter implements MediaResolver, PlaybackSession {

	public static final String TAG = SymphonyAdapter.class.getSimpleName();	
	
	private final String providerName = "Symphony"; 
	private final String version = "Symphony SDK version 0.1.0";
	
	/**
	 * fromHost must be non-null, since play calls startsWith and replaceFirst with it, and
	 * replaceFirst reads it as a regular expression. toHost may be null, which keeps urls
	 * unchanged but still sends the request.
	 */
	private final String fromHost;
	private final String toHost;
	private final AuthManager session;
	
	
	/**
	 * Changed only under the object's lock; each notification loop iterates over a copy, so a
	 * listener may add or remove listeners during its callback.
	 */
	private Vector<ResolveCallback> videoListeners = new Vector<ResolveCallback>();	
	private Vector<Video> videos = new Vector<Video>();
	
	
	public SymphonyAdapter (String fromHost, String toHost, AuthManager session){
		this.fromHost = fromHost;
		this.toHost = toHost;
		this.session = session;
	}


	@Override
	public String toString(){
		return TAG +"@info="+ getLegacyUrl();		 	   
	}
	
	
	@Override
	public final String getLegacyUrl() {
		return (version);	 	 
	}
	
	
	@Override
	public final String getUrl() {
		return "com.fuugo.frontend.id.symphony";	 	 
	}
	
	
	@Override
	public final String getTitle() {
		return (providerName);	 	 
	}
	
	
	@Override
	public final void setSeekType(PlaybackListener listener) {
		listener.onReleased(this);
	}
	
	
	@Override
	public final MediaResolver getResolver(){
		return this;
	}
	
	
	@Override
	public final Pair<String,String> getHeaders() {
		
		// Always returns a new pair of two empty strings.
		return (new Pair<String, String>("","")); 
	}
	

	@Override
	public final Set<Video> getMedia() {
		
		// Returns a new empty set on each call: every query reports empty, every change returns
		// false or does nothing, and toArray(Object[]) returns null.
		return new Set<Video>() {
			
			public boolean add(Video object) {
				return false;
			}

			
			public int size() { return 0; }

			
			public boolean isEmpty() { return true; }

			
			public boolean contains(Object object) {
				return false;
			}

			
			public Iterator<Video> iterator() {
				return new Iterator() {

					
					public boolean hasNext() {
						return false;
					}

					
					public Object next() {
						return null;
					}
				};
			}

			
			public Object[] toArray() { return new Object[0]; }
			

			public Object[] toArray(Object[] array) {
				return null;
			}

			
			public boolean remove(Object object) { return false;}

			
			public boolean containsAll(Collection<?> collection) {
				return false;
			}

			
			public boolean addAll(Collection<? extends Video> collection) {
				return false;
			}

			
			public boolean retainAll(Collection<?> collection) {
				return false;
			}

			
			public boolean removeAll(Collection<?> collection) {
				return false;
			}

			
			public void clear() {}
		};
	}
	
	
	@Override
	public final synchronized void addCallback(ResolveCallback listener) {
		// Vector.contains compares with equals, so an equal listener is not added twice.
		if(!videoListeners.contains(listener)) {			
			new StringBuilder("addVideoEventListener() - ").append(listener);
			videoListeners.add(listener);	        
		}
	}	


	@Override
	public final synchronized void removeCallback(ResolveCallback listener) {
		new StringBuilder("removeVideoEventListener() - ").append(listener);
		// Removing a listener that is not present does nothing.
		videoListeners.remove(listener);
	}


	@Override
	public final void loadVideos(Vector<Video> videos) {
		new StringBuilder("setVideos() - ").append(videos.size());
		
		// Stores the given vector itself, and videos must be non-null because size is read above.
		this.videos = videos;
		
		for (Video video : videos) {
			for (QualityUrl qualityUrl : video.getQualities()) {
				new StringBuilder("... ").append(qualityUrl);
			}
		}
	}
	
	
	@Override
	public final void play(final Video video) {
		
		// getQualityUrl() must not return null. A null url skips the access check and goes
		// straight to startPlayback.
		String videoUrl = video.getQualityUrl().url;
		
		if (videoUrl != null) {
			if (videoUrl.startsWith(fromHost) ||
				(toHost != null && videoUrl.startsWith(toHost))) {
				
				String newUrl = videoUrl;
				
				if (toHost != null) {
					newUrl = videoUrl.replaceFirst(fromHost, toHost);
				}
				
				HttpRequest request = new HttpRequest(newUrl);
				// The id is added as "authenticationid=" followed by the provider's authentication
				// id.
				request.addParam("authenticationid=" + session.provider.getAuthenticationId());
				request.setListener(new HttpResponse.RequestListener() {
					
					@Override public void onFinished(HttpResponse response, boolean success) {
						
						if(success) {
							
							try {
								
								JSONObject json = new JSONObject("{\"url\":" + response.body + "}");
								
								String url = json.getString("url");
								
								// Only values starting with "http" are played; an empty or rtsp
								// url is reported as EMPTY_URL_ERROR.
								if(url != null && url.startsWith("http")) {
									startPlayback(video, url);
									
								} else {
									new StringBuilder("onFinished() - ERROR - Empty Url - ").append(response.getErrorMessage());
									for(ResolveCallback listener: new Vector<ResolveCallback>(videoListeners)) {							
										new StringBuilder("... ").append(listener).append(", ").append(listener.isPlayable());
										
										if(listener.isPlayable()) {
											listener.onResolveError(video, 
												SymphonyError.EMPTY_URL_ERROR.code, 
												SymphonyError.EMPTY_URL_ERROR.defaultMessage, 
												SymphonyError.EMPTY_URL_ERROR.message); 
										}
									}
								}
							} catch (JSONException e) {
								new StringBuilder("onFinished() - ERROR - JSON parse - ").append(response.getErrorMessage());
								for(ResolveCallback listener: new Vector<ResolveCallback>(videoListeners)) {							
									new StringBuilder("... ").append(listener).append(", ").append(listener.isPlayable());
									
									if(listener.isPlayable()) {
										listener.onResolveError(video, 
											SymphonyError.MALFORMED_RESPONSE_ERROR.code, 
											SymphonyError.MALFORMED_RESPONSE_ERROR.defaultMessage, 
											SymphonyError.MALFORMED_RESPONSE_ERROR.message); 
									}
								}
							}
						} else {
							// An unsuccessful request is reported as NO_ACCESS_ERROR. Listeners
							// whose isPlayable is false get neither an error nor a url.
							new StringBuilder("onFinished() - ERROR - ").append(response.getErrorMessage());
							for(ResolveCallback listener: new Vector<ResolveCallback>(videoListeners)) {							
								new StringBuilder("... ").append(listener).append(", ").append(listener.isPlayable());
								
								if(listener.isPlayable()) {
									listener.onResolveError(video, 
										SymphonyError.NO_ACCESS_ERROR.code, 
										SymphonyError.NO_ACCESS_ERROR.defaultMessage,
										SymphonyError.NO_ACCESS_ERROR.message);
								}
							}
						}
					}
					
				});
			
			} else {
				startPlayback(video, videoUrl);
			}
		} else {
			startPlayback(video, videoUrl);
		}
	}
	
	private void startPlayback(final Video video, String videoUrl) {
		// Iterates over a copy so callbacks can change the listener list safely during the loop.
		for(ResolveCallback listener: new Vector<ResolveCallback>(videoListeners)) {							
			new StringBuilder("... ").append(listener).append(", ").append(listener.isPlayable());
			
			if(listener.isPlayable()) {
				listener.onUriResolved(video, Uri.parse(videoUrl), new PlaybackCallback() {

					@Override public void onMediaPlaybackStarted() {
						new StringBuilder("onMediaPlaybackStarted() - ").append(video);
					}

					@Override public void onMediaPlaybackCompleted() {
						new StringBuilder("onMediaPlaybackCompleted() - ").append(video);
					}				
				});
			}
		}
	}


	@Override
	public final String getTimeLabel(int what, int extra) {
		// what and extra are joined with no separator: 1 and 5 give "MediaPlayerError:15", while 1
		// and -38 give "MediaPlayerError:1-38".
		return ("MediaPlayerError:" + what + extra);
	}
}
