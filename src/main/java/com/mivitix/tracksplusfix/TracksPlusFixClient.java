/*
 * Client-only entry point that queues SableTrackVisuals.register during client setup through
 * enqueueWork, so it runs on the main thread after parallel setup rather than on a setup worker
 * thread.
 */
package com.mivitix.tracksplusfix;

import com.mivitix.tracksplusfix.client.SableTrackVisuals;

import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.fml.common.Mod;
import net.neoforged.fml.event.lifecycle.FMLClientSetupEvent;

@Mod(value = TracksPlusFix.MOD_ID, dist = Dist.CLIENT)
public final class TracksPlusFixClient
{
    public TracksPlusFixClient(IEventBus modBus)
    {
        modBus.addListener(TracksPlusFixClient::onClientSetup);
    }

    private static void onClientSetup(FMLClientSetupEvent event)
    {
        event.enqueueWork(SableTrackVisuals::register);
    }
}
