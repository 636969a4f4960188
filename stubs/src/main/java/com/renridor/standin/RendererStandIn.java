// Stand-in for a DLNA renderer (a device, not rebuilt): a local jUPnP MediaRenderer with
// AVTransport and RenderingControl. It keeps the URI, metadata, transport state, position and
// volume it is told, moves the position while playing, stops at the end of the track (its length
// read from the metadata's res duration) and events LastChange, batching the changes every 250 ms
// as jUPnP's moderation of LastChange expects.
package com.renridor.standin;

import org.jupnp.binding.annotations.AnnotationLocalServiceBinder;
import org.jupnp.model.ModelUtil;
import org.jupnp.model.ValidationException;
import org.jupnp.model.meta.DeviceDetails;
import org.jupnp.model.meta.DeviceIdentity;
import org.jupnp.model.meta.LocalDevice;
import org.jupnp.model.meta.LocalService;
import org.jupnp.model.meta.ManufacturerDetails;
import org.jupnp.model.meta.ModelDetails;
import org.jupnp.model.types.UDADeviceType;
import org.jupnp.model.types.UDN;
import org.jupnp.model.types.UnsignedIntegerFourBytes;
import org.jupnp.model.types.UnsignedIntegerTwoBytes;
import org.jupnp.support.avtransport.AbstractAVTransportService;
import org.jupnp.support.avtransport.lastchange.AVTransportLastChangeParser;
import org.jupnp.support.avtransport.lastchange.AVTransportVariable;
import org.jupnp.support.lastchange.LastChangeAwareServiceManager;
import org.jupnp.support.model.Channel;
import org.jupnp.support.model.DeviceCapabilities;
import org.jupnp.support.model.MediaInfo;
import org.jupnp.support.model.PositionInfo;
import org.jupnp.support.model.StorageMedium;
import org.jupnp.support.model.TransportAction;
import org.jupnp.support.model.TransportInfo;
import org.jupnp.support.model.TransportSettings;
import org.jupnp.support.model.TransportState;
import org.jupnp.support.renderingcontrol.AbstractAudioRenderingControl;
import org.jupnp.support.renderingcontrol.lastchange.ChannelVolume;
import org.jupnp.support.renderingcontrol.lastchange.RenderingControlLastChangeParser;
import org.jupnp.support.renderingcontrol.lastchange.RenderingControlVariable;

import java.util.UUID;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class RendererStandIn {

    private final LocalDevice device;
    private final LastChangeAwareServiceManager<Transport> transportManager;
    private final LastChangeAwareServiceManager<Rendering> renderingManager;
    private final ScheduledExecutorService clock = Executors.newSingleThreadScheduledExecutor(r -> {
        Thread thread = new Thread(r, "renderer-stand-in");
        thread.setDaemon(true);
        return thread;
    });

    private String uri = "";
    private String metadata = "";
    private long durationMs;
    private TransportState state = TransportState.NO_MEDIA_PRESENT;
    private long positionMs;
    private long playingSince;
    private int volume;

    @SuppressWarnings("unchecked")
    public RendererStandIn(String friendlyName) throws ValidationException {
        Transport transport = new Transport();
        LocalService<Transport> transportService =
                new AnnotationLocalServiceBinder().read(Transport.class);
        transportManager = new LastChangeAwareServiceManager<Transport>(transportService,
                new AVTransportLastChangeParser()) {
            @Override
            protected Transport createServiceInstance() {
                return transport;
            }
        };
        transportService.setManager(transportManager);

        Rendering rendering = new Rendering();
        LocalService<Rendering> renderingService =
                new AnnotationLocalServiceBinder().read(Rendering.class);
        renderingManager = new LastChangeAwareServiceManager<Rendering>(renderingService,
                new RenderingControlLastChangeParser()) {
            @Override
            protected Rendering createServiceInstance() {
                return rendering;
            }
        };
        renderingService.setManager(renderingManager);

        device = new LocalDevice(new DeviceIdentity(new UDN(UUID.randomUUID())),
                new UDADeviceType("MediaRenderer", 1),
                new DeviceDetails(friendlyName, new ManufacturerDetails("Stand-in"),
                        new ModelDetails("Renderer stand-in")),
                new LocalService[]{transportService, renderingService});
        clock.scheduleWithFixedDelay(this::tick, 250, 250, TimeUnit.MILLISECONDS);
    }

    public LocalDevice getDevice() {
        return device;
    }

    public synchronized String getURI() {
        return uri;
    }

    public synchronized String getMetadata() {
        return metadata;
    }

    public synchronized TransportState getTransportState() {
        return state;
    }

    public synchronized long getPositionSeconds() {
        return position() / 1000;
    }

    public synchronized int getVolume() {
        return volume;
    }

    /** Changes the volume on the device itself, as its own buttons would. */
    public synchronized void setVolume(int volume) {
        this.volume = volume;
        renderingManager.getImplementation().getLastChange().setEventedValue(
                AbstractAudioRenderingControl.getDefaultInstanceID(),
                new RenderingControlVariable.Volume(new ChannelVolume(Channel.Master, volume)));
    }

    public void dispose() {
        clock.shutdownNow();
    }

    private long position() {
        return state == TransportState.PLAYING
                ? positionMs + System.currentTimeMillis() - playingSince : positionMs;
    }

    private synchronized void tick() {
        // With no res duration in the metadata, durationMs is 0 and playback never ends on its
        // own, whereas a renderer stops when its stream runs out.
        if (state == TransportState.PLAYING && durationMs > 0 && position() >= durationMs) {
            changeState(TransportState.STOPPED, durationMs);
        }
        transportManager.fireLastChange();
        renderingManager.fireLastChange();
    }

    private void changeState(TransportState newState, long newPositionMs) {
        positionMs = newPositionMs;
        playingSince = System.currentTimeMillis();
        state = newState;
        transportManager.getImplementation().getLastChange().setEventedValue(
                AbstractAVTransportService.getDefaultInstanceID(),
                new AVTransportVariable.TransportState(state),
                new AVTransportVariable.CurrentTrackMetaData(metadata));
    }

    private static long durationOf(String metadata) {
        Matcher duration = Pattern.compile("duration=\"([0-9:]+)").matcher(metadata);
        return duration.find() ? ModelUtil.fromTimeString(duration.group(1)) * 1000 : 0;
    }

    public class Transport extends AbstractAVTransportService {

        public Transport() {
            super(new org.jupnp.support.lastchange.LastChange(new AVTransportLastChangeParser()));
        }

        @Override
        public void setAVTransportURI(UnsignedIntegerFourBytes instanceId, String currentURI,
                                      String currentURIMetaData) {
            synchronized (RendererStandIn.this) {
                uri = currentURI;
                metadata = currentURIMetaData == null ? "" : currentURIMetaData;
                durationMs = durationOf(metadata);
                changeState(TransportState.STOPPED, 0);
            }
        }

        /**
         * The next URI is dropped here, whereas a renderer that supports SetNextAVTransportURI
         * queues it to follow the current track.
         */
        @Override
        public void setNextAVTransportURI(UnsignedIntegerFourBytes instanceId, String nextURI,
                                          String nextURIMetaData) {
        }

        @Override
        public MediaInfo getMediaInfo(UnsignedIntegerFourBytes instanceId) {
            synchronized (RendererStandIn.this) {
                return new MediaInfo(uri, metadata);
            }
        }

        @Override
        public TransportInfo getTransportInfo(UnsignedIntegerFourBytes instanceId) {
            return new TransportInfo(getTransportState());
        }

        @Override
        public PositionInfo getPositionInfo(UnsignedIntegerFourBytes instanceId) {
            synchronized (RendererStandIn.this) {
                return new PositionInfo(0, ModelUtil.toTimeString(durationMs / 1000), metadata,
                        uri, ModelUtil.toTimeString(position() / 1000),
                        ModelUtil.toTimeString(position() / 1000), Integer.MAX_VALUE,
                        Integer.MAX_VALUE);
            }
        }

        @Override
        public DeviceCapabilities getDeviceCapabilities(UnsignedIntegerFourBytes instanceId) {
            return new DeviceCapabilities(new StorageMedium[]{StorageMedium.NETWORK});
        }

        @Override
        public TransportSettings getTransportSettings(UnsignedIntegerFourBytes instanceId) {
            return new TransportSettings();
        }

        @Override
        public void stop(UnsignedIntegerFourBytes instanceId) {
            synchronized (RendererStandIn.this) {
                changeState(TransportState.STOPPED, 0);
            }
        }

        @Override
        public void play(UnsignedIntegerFourBytes instanceId, String speed) {
            synchronized (RendererStandIn.this) {
                // The speed argument is ignored, so play always runs at normal speed.
                changeState(TransportState.PLAYING, state == TransportState.PAUSED_PLAYBACK ? positionMs : 0);
            }
        }

        @Override
        public void pause(UnsignedIntegerFourBytes instanceId) {
            synchronized (RendererStandIn.this) {
                changeState(TransportState.PAUSED_PLAYBACK, position());
            }
        }

        @Override
        public void record(UnsignedIntegerFourBytes instanceId) {
        }

        @Override
        public void seek(UnsignedIntegerFourBytes instanceId, String unit, String target) {
            synchronized (RendererStandIn.this) {
                // The unit is ignored and every target is read as a time string, whereas a
                // renderer also honours seek units such as TRACK_NR.
                changeState(state, ModelUtil.fromTimeString(target) * 1000);
            }
        }

        /**
         * Next and previous return without changing track, unlike a renderer that steps through
         * its playlist.
         */
        @Override
        public void next(UnsignedIntegerFourBytes instanceId) {
        }

        @Override
        public void previous(UnsignedIntegerFourBytes instanceId) {
        }

        /**
         * A requested play mode is not stored, and getTransportSettings always returns jUPnP's
         * default settings.
         */
        @Override
        public void setPlayMode(UnsignedIntegerFourBytes instanceId, String newPlayMode) {
        }

        @Override
        public void setRecordQualityMode(UnsignedIntegerFourBytes instanceId, String newRecordQualityMode) {
        }

        @Override
        public UnsignedIntegerFourBytes[] getCurrentInstanceIds() {
            return new UnsignedIntegerFourBytes[]{getDefaultInstanceID()};
        }

        @Override
        protected TransportAction[] getCurrentTransportActions(UnsignedIntegerFourBytes instanceId) {
            // These four actions are reported whatever the transport state, while a renderer lists
            // only the actions valid in its current state.
            return new TransportAction[]{TransportAction.Play, TransportAction.Pause,
                    TransportAction.Stop, TransportAction.Seek};
        }
    }

    public class Rendering extends AbstractAudioRenderingControl {

        public Rendering() {
            super(new org.jupnp.support.lastchange.LastChange(new RenderingControlLastChangeParser()));
        }

        @Override
        public boolean getMute(UnsignedIntegerFourBytes instanceId, String channelName) {
            // Mute is always reported as off, and setMute below keeps nothing, unlike a renderer
            // that stores its mute state.
            return false;
        }

        @Override
        public void setMute(UnsignedIntegerFourBytes instanceId, String channelName, boolean desiredMute) {
        }

        @Override
        public UnsignedIntegerTwoBytes getVolume(UnsignedIntegerFourBytes instanceId, String channelName) {
            return new UnsignedIntegerTwoBytes(RendererStandIn.this.getVolume());
        }

        @Override
        public void setVolume(UnsignedIntegerFourBytes instanceId, String channelName,
                              UnsignedIntegerTwoBytes desiredVolume) {
            RendererStandIn.this.setVolume(desiredVolume.getValue().intValue());
        }

        @Override
        public UnsignedIntegerFourBytes[] getCurrentInstanceIds() {
            return new UnsignedIntegerFourBytes[]{getDefaultInstanceID()};
        }

        @Override
        protected Channel[] getCurrentChannels() {
            return new Channel[]{Channel.Master};
        }
    }
}
