/*
 * Controls a UPnP media renderer through its AVTransport and RenderingControl services using a
 * Cling control point, and turns the renderer's replies and events into listener events. The
 * constructor accepts only a renderer device, finds both services, subscribes to AVTransport
 * events and starts an update loop that runs until dispose. Actions are sent asynchronously, and
 * their callbacks and the subscription report back through the fire methods. The class's own
 * handlers chain the steps: OnSetURI starts playback, OnStopped after a nearly finished track
 * fires completion, and OnCompletion moves to the next playlist item. User calls, callbacks and
 * the loop thread all share the elapsed and duration counters and the busy flags.
 */
package com.renridor.dlnalib.dmc;

import android.util.Log;

import com.renridor.dlnalib.HsConstant;
import com.renridor.dlnalib.HsDevice;
import com.renridor.dlnalib.HsUpnpException;
import com.renridor.dlnalib.LogUtil;
import com.renridor.dlnalib.dms.model.MetadataXmlHelper;
import com.renridor.playbacklib.IPlayable;
import com.renridor.playbacklib.PlayShuffle;
import com.renridor.playbacklib.PlaybackState;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.fourthline.cling.controlpoint.ActionCallback;
import org.fourthline.cling.controlpoint.ControlPoint;
import org.fourthline.cling.controlpoint.SubscriptionCallback;
import org.fourthline.cling.model.ModelUtil;
import org.fourthline.cling.model.action.ActionInvocation;
import org.fourthline.cling.model.gena.CancelReason;
import org.fourthline.cling.model.gena.GENASubscription;
import org.fourthline.cling.model.message.UpnpResponse;
import org.fourthline.cling.model.meta.Device;
import org.fourthline.cling.model.meta.Service;
import org.fourthline.cling.model.state.StateVariableValue;
import org.fourthline.cling.model.types.ServiceType;
import org.fourthline.cling.model.types.UnsignedIntegerTwoBytes;
import org.fourthline.cling.support.avtransport.callback.GetPositionInfo;
import org.fourthline.cling.support.avtransport.callback.Pause;
import org.fourthline.cling.support.avtransport.callback.Play;
import org.fourthline.cling.support.avtransport.callback.Seek;
import org.fourthline.cling.support.avtransport.callback.SetAVTransportURI;
import org.fourthline.cling.support.avtransport.callback.Stop;
import org.fourthline.cling.support.avtransport.lastchange.AVTransportLastChangeParser;
import org.fourthline.cling.support.avtransport.lastchange.AVTransportVariable;
import org.fourthline.cling.support.lastchange.LastChange;
import org.fourthline.cling.support.model.PositionInfo;
import org.fourthline.cling.support.model.SeekMode;
import org.fourthline.cling.support.model.TransportState;
import org.fourthline.cling.support.renderingcontrol.callback.GetVolume;
import org.fourthline.cling.support.renderingcontrol.callback.SetVolume;

public class PlaybackController extends BaseMediaController {
	
	private static final String TAG = PlaybackController.class.getSimpleName();
	
	/**
	 * Instance of the AVTransport service whose evented values are read from each LastChange
	 * document.
	 */
	protected static final int INSTANCE_ID = 0;
	/**
	 * Name of the evented state variable that carries the XML document of changed AVTransport
	 * values.
	 */
	protected static final String LAST_CHANGE = "LastChange";
	
	protected final ControlPoint controlPoint;
	protected final HsDevice device;
	protected final Service avTransport;
	protected final Service renderingControl;
	protected TransportState transportState;
	/**
	 * Last volume the renderer confirmed, either by a successful SetVolume or by a GetVolume
	 * reply.
	 */
	protected int latestVolume;
	/**
	 * Most recently requested volume; setVolume keeps re-sending until the confirmed volume
	 * matches it.
	 */
	protected int latestSetVolume;
	/**
	 * Written by dispose and read by the update thread, so it is volatile so that the loop sees
	 * the change.
	 */
	protected volatile boolean isRunning;
	/**
	 * Highest GENA event sequence handled so far; starting at -1 lets an event with sequence 0
	 * through.
	 */
	protected long lastChangeSequence;
	protected Thread updateThread;
	protected SubscriptionCallback avEvent;
	/**
	 * Each busy flag keeps at most one request of its kind in flight and is cleared in that
	 * request's callback.
	 */
	protected boolean isSettingVolume;
	protected boolean isSeekingPosition;
	protected boolean isGettingPosition;
	/**
	 * Set by the update loop near the end of the track and consumed by OnStopped to tell
	 * completion from other stops.
	 */
	protected boolean isAlmostCompleted;
	
	/**
	 * The loop ticks once a second and its counter cycles through 0 to 5, so a check point comes
	 * around every 6 ticks, which is every 6 seconds.
	 */
	protected static final int UPDATE_INTERVAL = 1000;
	protected static final int UPDATE_COUNTER = 5;
	
	protected static final int VOLUME_CHECK_POINT = 0;
	protected static final int POSITION_CHECK_POINT = 3;
	
	/**
	 * With duration 200, the flag is set once elapsed reaches 196, because 196 + 5 = 201 > 200.
	 */
	protected static final int ALMOST_COMPLETE_ELAPSED = 5;  // seconds
	
	public PlaybackController(ControlPoint controlPoint, HsDevice device) throws HsUpnpException {
	    this(controlPoint, device, PlayShuffle.getDefault());
	}

	public PlaybackController(ControlPoint controlPoint, HsDevice device, PlayShuffle shuffle) throws HsUpnpException {
	    this(controlPoint, device, shuffle, new ArrayList<IPlayable>());
	}
	
	/**
	 * Throws ILLEGAL_DEVICE_TYPE for a device that is not a renderer. Both services are looked up
	 * before the subscription is made, because the subscription is built on avTransport, and the
	 * thread is started last, once every field it reads has been set.
	 */
	public PlaybackController(ControlPoint controlPoint, HsDevice device, PlayShuffle shuffle, List<IPlayable> playlist) throws HsUpnpException {
		super(shuffle, playlist);
		
		if (device.isDmr()) {
			this.controlPoint = controlPoint;
			this.device = device;
			this.transportState = TransportState.NO_MEDIA_PRESENT;
			this.latestVolume = 0;
			this.isRunning = true;
			this.lastChangeSequence = -1;
			this.isSettingVolume = false;
			this.isSeekingPosition = false;
			this.isGettingPosition = false;
			this.isAlmostCompleted = false;
			
			Device<?,?,?> realDevice = device.getDevice();
			this.avTransport = realDevice.findService(new ServiceType(HsConstant.DMR_NAMESPACE, HsConstant.AVTRANSPORT_SERVICE_TYPE));
			this.renderingControl = realDevice.findService(new ServiceType(HsConstant.DMR_NAMESPACE, HsConstant.RENDERING_CONTROL_SERVICE_TYPE));

			this.subscriptionEvent();
			
			this.updateThread = new Thread(new UpdateTimer());
			updateThread.start();
		} else {
			throw new HsUpnpException(HsUpnpException.ErrorCode.ILLEGAL_DEVICE_TYPE);
		}
	}	
	
	/**
	 * Maps a renderer transport state to the library's playback state; any state not listed, such
	 * as a vendor-specific one, becomes CUSTOM.
	 */
	public static PlaybackState fromTransportState(TransportState transportState) {
		switch (transportState) {
		case STOPPED:
			return PlaybackState.STOPPED;
		case PLAYING:
			return PlaybackState.PLAYING;
		case TRANSITIONING:
			return PlaybackState.TRANSITIONING;
		case PAUSED_PLAYBACK:
			return PlaybackState.PAUSED;
		case NO_MEDIA_PRESENT:
			return PlaybackState.INITIAL;
		default:
			return PlaybackState.CUSTOM;	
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
		
		// The STOPPED event of the stop below must not count as the end of the current track.
		this.isAlmostCompleted = false;
		this.elapsed = 0;
		
		// first stop current transport
		if (!playbackState.equals(PlaybackState.INITIAL)) {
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
		
		// Runs asynchronously; on success fireOnSetURI is called with the playable.
		controlPoint.execute(setUri);
				
		return true;
	}

	@Override
	public boolean play() {
		super.play();
		
		// A failed Play is passed on to listeners through fireOnFailure with the renderer's
		// message.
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
		// As in setURI, a stop made by the user does not complete the track.
		this.isAlmostCompleted = false;
		this.elapsed = 0;
		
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
	public boolean seek(final String timeString) {
		LogUtil.d(TAG, "seek " + timeString + ", " + ModelUtil.toTimeString(duration));

		if (isSeekingPosition) {
			return false;
		}
		
		isSeekingPosition = true;
		
		ActionCallback seek = new Seek(avTransport, SeekMode.REL_TIME, timeString) {		
			@Override
			public void success(ActionInvocation invocation) {
				super.success(invocation);
				isSeekingPosition = false;
				// Moves the local position to the target, so "00:01:30" gives elapsed 90 and the
				// loop counts on from there.
				elapsed = (int)ModelUtil.fromTimeString(timeString);
			}
			
			@Override
			public void failure(ActionInvocation invocation, UpnpResponse operation, String defaultMsg) {
				isSeekingPosition = false;
				fireOnFailure(defaultMsg);
			}
		};
		controlPoint.execute(seek);	
		
		return true;
	}
	
	@Override
	public boolean seek(long progress) {
		LogUtil.d(TAG, "seek " + progress + ", " + duration);
		
		return seek(ModelUtil.toTimeString(progress));
	}
	
	/**
	 * Called by the update loop. The reply replaces the locally counted elapsed and duration with
	 * the renderer's values, which corrects the one-second counting drift.
	 */
	private void getPositionInfo() {
		if (isGettingPosition) {
			return;
		}
		isGettingPosition = true;

		ActionCallback getPositionInfo = new GetPositionInfo(avTransport) {
			@Override
			public void received(ActionInvocation invocation, PositionInfo positionInfo) {
				int realElapsed = (int)positionInfo.getTrackElapsedSeconds();
				int realDuration = (int)positionInfo.getTrackDurationSeconds();
				
				LogUtil.d(TAG, "realElapsed " + realElapsed + ", elapsed " + elapsed);
				LogUtil.d(TAG, "realDuration " + realDuration + ", duration " + duration);
				
				if (realDuration != duration) {
					duration = realDuration;
				}
				
				if (realElapsed != elapsed) {
					elapsed = realElapsed;
				}
				
				isGettingPosition = false;
			}

			@Override
			public void failure(ActionInvocation invocation, UpnpResponse operation, String defaultMsg) {
				isGettingPosition = false;
				fireOnFailure(defaultMsg);				
			}
		};
		controlPoint.execute(getPositionInfo);
	}
	
	@Override
	public synchronized boolean setVolume(final int volume) {
		if (volume > getMaxVolume() || volume < getMinVolume()) {
			return true;
		}
		
		LogUtil.d(TAG, "setVolume: " + volume); 
		latestSetVolume = volume;
		if (isSettingVolume) {
			return false;
		}
		
		isSettingVolume = true;

		ActionCallback setVolume = new SetVolume(renderingControl, volume) {		
			@Override
			public void success(ActionInvocation invocation) {
				super.success(invocation);
				isSettingVolume = false;
				
				// Reads back the volume this invocation actually sent, which may be older than
				// latestSetVolume.
				int desiredVolume = ((UnsignedIntegerTwoBytes) invocation.getInput("DesiredVolume").getValue())
						.getValue().intValue();
				latestVolume = desiredVolume;
				if (desiredVolume != latestSetVolume) {
					setVolume(latestSetVolume);
				}				
			}
			
			@Override
			public void failure(ActionInvocation invocation, UpnpResponse operation, String defaultMsg) {
				isSettingVolume = false;
				fireOnFailure(defaultMsg);
			}
		};
		controlPoint.execute(setVolume);
		
		return true;
	}

	@Override
	public int getVolume() {		
		if (isSettingVolume) {
			return latestSetVolume;
		}
		
		ActionCallback getVolume = new GetVolume(renderingControl) {		
			@Override
			public void received(ActionInvocation invocation,	int currentVolume) {
				// A reply that arrives while a set is pending is ignored so that it cannot
				// overwrite the value being applied.
				if (isSettingVolume) {
					return;
				}
				
				if (latestVolume != currentVolume) {
					latestVolume = currentVolume;	
					latestSetVolume = currentVolume;
					// notify change
					fireOnVolumeChanged(currentVolume);
				}				
			}
			
			@Override
			public void failure(ActionInvocation invocation, UpnpResponse operation, String defaultMsg) {
				fireOnFailure(defaultMsg);
			}
		};
		controlPoint.execute(getVolume);
		
		return latestVolume;
	}

	@Override
	public String getPlayer() {
		return device.getName();
	}

	@Override
	public void dispose() {
		// The update thread exits after finishing its current sleep; the GENA subscription ends.
		this.isRunning = false;
		if (avEvent != null) {
			avEvent.end();
		}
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
		this.isAlmostCompleted = false;
		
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
		if (this.isActive && this.isAlmostCompleted) {
			this.isAlmostCompleted = false;
			// trigger completion
			fireOnCompletion();
		}
	}

	@Override
	public void OnCompletion() {
		this.next(true, false);
	}

	@Override
	public void OnVolumeChanged(int volume) {
		
	}

	@Override
	public void OnPositionChanged(long elapsed, long duration) {
		
	}
	
	/**
	 * Runs once per second until isRunning is false. Because every Throwable is caught, an
	 * interrupt does not end the loop; only clearing isRunning does.
	 */
	class UpdateTimer implements Runnable {
		@Override
		public void run() {			
			int counter = 0;
			while(isRunning) {
				try {
					if (playbackState.equals(PlaybackState.PLAYING) && !isSeekingPosition) {
						// update trigger
						fireOnPositionChanged(elapsed, duration);
						
						// The position stops at the duration, but it keeps counting when the
						// duration is unknown, which is 0.
						if (elapsed < duration || duration == 0) {
							elapsed ++;
						}
						
						// check if almost completed
						if ((elapsed + ALMOST_COMPLETE_ELAPSED) > duration &&
								duration != 0) {
							isAlmostCompleted = true;
						}
						
						if (counter == POSITION_CHECK_POINT && !isGettingPosition) {
							getPositionInfo();
						}		
					}
					
					// get volume
					if (rapidVolumeUpdate) {
						if (!isSettingVolume) {
							getVolume();
						}
					} else {
						if (counter == VOLUME_CHECK_POINT) {
							if (!isSettingVolume) {
								getVolume();
							}
						}
					}
					
					if (counter == UPDATE_COUNTER) {
						counter = 0;
					} else {
						counter ++;
					}
					
					Thread.sleep(UPDATE_INTERVAL);
				} catch (Throwable t) {
					t.printStackTrace();
				}	
			}
		}
	}
	
	private void subscriptionEvent() {
		avEvent = new SubscriptionCallback(avTransport) {
			
			@Override
			protected void failed(GENASubscription subscription,
					UpnpResponse responseStatus, Exception exception,
					String defaultMsg) {
			}
			
			@Override
			protected void established(GENASubscription subscription) {
			}
			
			@Override
			protected void ended(GENASubscription subscription,
					CancelReason reason, UpnpResponse responseStatus) {
			}
			
			@Override
			protected void eventReceived(GENASubscription subscription) {
				long currentSequence = subscription.getCurrentSequence().getValue();		
				Log.i(TAG, "avEvent: current " + currentSequence + ", last " + lastChangeSequence);
				
				// With last = 4, a repeated or late event with sequence 4 or lower is dropped.
				if (currentSequence <= lastChangeSequence) {
					// discard outdated event
					return;
				}
				
				lastChangeSequence = currentSequence;
				
				Map<String, StateVariableValue> variableMap = subscription.getCurrentValues();
				if (!variableMap.containsKey(LAST_CHANGE)) {
					return;
				}
				
				String lastChangeString = variableMap.get(LAST_CHANGE).toString();
				LogUtil.i(TAG, lastChangeString);
				try {																	
					LastChange lastChange = new LastChange(new AVTransportLastChangeParser(), lastChangeString);

					// dispatch event
					
					// State Event
					AVTransportVariable.TransportState stateEvent = lastChange.getEventedValue(INSTANCE_ID, AVTransportVariable.TransportState.class);
					if (null != stateEvent) {
						stateEventReceived(stateEvent.getValue());
					}
					
					// Track Metadata
					AVTransportVariable.CurrentTrackMetaData metaEvent = lastChange.getEventedValue(INSTANCE_ID, AVTransportVariable.CurrentTrackMetaData.class);
					if (null != metaEvent) {
						metaDataEventReceived(metaEvent.getValue());
					}
					
				} catch (Exception e) {
					e.printStackTrace();
				}	    	
			}
			
			@Override
			protected void eventsMissed(GENASubscription subscription, int numberOfMissedEvents) {
			}
		};
		// Starts the GENA subscription asynchronously; avEvent is kept so that dispose can end it.
		controlPoint.execute(avEvent);
	}
	
	/**
	 * Null or empty metadata is ignored. A change is reported only when the parsed item's URI
	 * differs from the current playable's URI, or when no playable is current.
	 */
	private void metaDataEventReceived(String metaDataString) {
		if (metaDataString != null && !metaDataString.isEmpty()) {
			IPlayable playable = MetadataXmlHelper.getPlayableFromMetadata(metaDataString);
			if (playable != null) {
				if (currentPlayable == null || 
						!currentPlayable.getURI().equals(playable.getURI())) {
					fireOnMetadataChanged(playable);
				}
			}
		}
	}
	
	/**
	 * STOPPED, CUSTOM and INITIAL all fire stopped; TRANSITIONING falls to the default case and
	 * fires nothing.
	 */
	private void stateEventReceived(TransportState transportState) {
		PlaybackState state = PlaybackController.fromTransportState(transportState);
		switch(state) {
		case STOPPED:
			fireOnStopped();
			break;
		case PAUSED:
			fireOnPaused();
			break;
		case PLAYING:
			fireOnPlaying();
			break;
		case CUSTOM:
			fireOnStopped();
			break;
		case INITIAL:
			fireOnStopped();
			break;
		default:
			break;
		}
	}

}
