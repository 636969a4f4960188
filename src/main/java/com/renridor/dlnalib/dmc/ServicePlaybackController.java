/*
 * Sends the same AVTransport actions as PlaybackController (stop, set URI, play and pause) but
 * keeps no event subscription and no update loop. Seeking only logs the request, and volume is
 * fixed: the range is 0 to 100, getVolume always returns 0 and setVolume sends nothing. Its only
 * reaction to its own events is OnSetURI, which starts playback once a URI has been set.
 */
package com.renridor.dlnalib.dmc;

import com.renridor.dlnalib.HsConstant;
import com.renridor.dlnalib.HsDevice;
import com.renridor.dlnalib.HsUpnpException;
import com.renridor.dlnalib.LogUtil;
import com.renridor.playbacklib.IPlayable;
import com.renridor.playbacklib.PlayShuffle;
import com.renridor.playbacklib.PlaybackState;

import java.util.ArrayList;
import java.util.List;

import org.fourthline.cling.controlpoint.ActionCallback;
import org.fourthline.cling.controlpoint.ControlPoint;
import org.fourthline.cling.model.ModelUtil;
import org.fourthline.cling.model.action.ActionInvocation;
import org.fourthline.cling.model.message.UpnpResponse;
import org.fourthline.cling.model.meta.Device;
import org.fourthline.cling.model.meta.Service;
import org.fourthline.cling.model.types.ServiceType;
import org.fourthline.cling.support.avtransport.callback.Pause;
import org.fourthline.cling.support.avtransport.callback.Play;
import org.fourthline.cling.support.avtransport.callback.SetAVTransportURI;
import org.fourthline.cling.support.avtransport.callback.Stop;

public class ServicePlaybackController extends BaseMediaController {
	
	private static final String TAG = ServicePlaybackController.class.getSimpleName();
	
	protected final ControlPoint controlPoint;
	protected final HsDevice device;
	protected final Service avTransport;
	protected final Service renderingControl;
	
	public ServicePlaybackController(ControlPoint controlPoint, HsDevice device) throws HsUpnpException {
	    this(controlPoint, device, PlayShuffle.getDefault());
	}

	public ServicePlaybackController(ControlPoint controlPoint, HsDevice device, PlayShuffle shuffle) throws HsUpnpException {
	    this(controlPoint, device, shuffle, new ArrayList<IPlayable>());
	}
	
	/**
	 * Throws ILLEGAL_DEVICE_TYPE for a device that is not a renderer; both services are looked up
	 * on the underlying Cling device.
	 */
	public ServicePlaybackController(ControlPoint controlPoint, HsDevice device, PlayShuffle shuffle, List<IPlayable> playlist) throws HsUpnpException {
		super(shuffle, playlist);
		
		if (device.isDmr()) {
			this.controlPoint = controlPoint;
			this.device = device;
			
			Device<?,?,?> realDevice = device.getDevice();
			this.avTransport = realDevice.findService(new ServiceType(HsConstant.DMR_NAMESPACE, HsConstant.AVTRANSPORT_SERVICE_TYPE));
			this.renderingControl = realDevice.findService(new ServiceType(HsConstant.DMR_NAMESPACE, HsConstant.RENDERING_CONTROL_SERVICE_TYPE));
		} else {
			throw new HsUpnpException(HsUpnpException.ErrorCode.ILLEGAL_DEVICE_TYPE);
		}
	}	
	
	@Override
	public String getKey() {
		return device.getKey();
	}

	@Override
	public synchronized boolean setURI(final IPlayable playable) {
		super.setURI(playable);
		
		if (null == playable) {
			return false;
		}
		
		// first stop current transport		
		ActionCallback stop = new Stop(avTransport) {		
			@Override
			public void success(ActionInvocation invocation) {
				super.success(invocation);
			}
			
			@Override
			public void failure(ActionInvocation invocation, UpnpResponse operation, String defaultMsg) {
			}
		};
		
		// Waits for the stop, so that it cannot reach the renderer after the new URI.
		try {
			controlPoint.execute(stop).get();
		} catch (Exception e) {
			LogUtil.e(TAG, "stop before setURI: " + e);
		}

		
		// setURI		
		ActionCallback setUri = new SetAVTransportURI(avTransport, playable.getURI(), playable.getMetaData()) {
			@Override
			public void success(ActionInvocation invocation) {
				super.success(invocation);
				
				fireOnSetURI(playable);
			}
			
			@Override
			public void failure(ActionInvocation invocation, UpnpResponse operation, String defaultMsg) {
			}
		};
		
		// Runs asynchronously; on success fireOnSetURI is called with the playable, and a failure
		// is dropped.
		controlPoint.execute(setUri);
				
		return true;
	}

	@Override
	public boolean play() {
		super.play();
		
		// A failed Play is passed on to listeners through fireOnFailure.
		ActionCallback play = new Play(avTransport) {		
			
			@Override
			public void success(ActionInvocation invocation) {
				super.success(invocation);
			}
			
			@Override
			public void failure(ActionInvocation invocation, UpnpResponse operation, String defaultMsg) {
				fireOnFailure(defaultMsg);
			}
		};
		
		controlPoint.execute(play);
		return true;
	}

	@Override
	public boolean pause() {
		super.pause();
		
		ActionCallback pause = new Pause(avTransport) {		
			
			@Override
			public void success(ActionInvocation invocation) {
				super.success(invocation);
			}
			
			@Override
			public void failure(ActionInvocation invocation, UpnpResponse operation, String defaultMsg) {
			}
		};
		
		controlPoint.execute(pause);
		
		return true;
	}
	
	@Override
	public boolean stop() {
		super.stop();
		
		ActionCallback stop = new Stop(avTransport) {		
			
			@Override
			public void success(ActionInvocation invocation) {
				super.success(invocation);
			}
			
			@Override
			public void failure(ActionInvocation invocation, UpnpResponse operation, String defaultMsg) {
			}
		};
		
		controlPoint.execute(stop);
		
		return true;
	}

	@Override
	public boolean triggerPlayPause() {
		super.triggerPlayPause();
		
		if (playbackState.equals(PlaybackState.PLAYING)) {
			return pause();
		} else if (playbackState.equals(PlaybackState.PAUSED)) {
			return play();
		} else if (getPlayable() == null) {
			return false;
		} else {
			return setURI(getPlayable());
		}
	}
	
	@Override
	public boolean next(boolean forward, boolean byUser) {
		IPlayable next = playlist.nextPlayable(forward, byUser);
		if (null == next) {
			return false;
		}
		
		return setURI(next);
	}

	@Override
	public boolean seek(String timeString) {
		LogUtil.d(TAG, "seek " + timeString + ", " + ModelUtil.toTimeString(duration));

		return true;
	}
	
	@Override
	public boolean seek(long progress) {
		LogUtil.d(TAG, "seek " + progress + ", " + duration);
		
		return seek(ModelUtil.toTimeString(progress));
	}
	
	@Override
	public boolean setVolume(final int volume) {
		return true;
	}

	@Override
	public int getVolume() {		
		return 0;
	}
	
	@Override
	public int getMaxVolume() {
		return 100;
	}
	
	@Override
	public int getMinVolume() {
		return 0;
	}

	@Override
	public String getPlayer() {
		return device.getName();
	}

	@Override
	public void dispose() {
		// Listeners are cleared under listenersLock, as a callback may be firing to them. This
		// class has no thread or subscription to stop.
		synchronized (listenersLock) {
			listeners.clear();
		}
	}
	
	@Override
	public void OnFailure(String msg) {
		
	}

	@Override
	public void OnSetURI(IPlayable playable) {
		this.elapsed = 0;
		this.duration = playable.getDuration();
		
		// auto play
		play();
	}

	@Override
	public void OnPlaying() {
		
	}

	@Override
	public void OnPaused() {
		
	}

	@Override
	public void OnStopped() {

	}

	@Override
	public void OnCompletion() {
		
	}

	@Override
	public void OnVolumeChanged(int volume) {
		
	}

	@Override
	public void OnPositionChanged(long elapsed, long duration) {
		
	}

}
