/*
 * Registers the client and common configs and a common-setup listener. When a mod with id "tracks"
 * is present, that listener loads the block entity class, and on a physical client also the
 * renderer class, then passes the client flag to FixStatus.report. Loading the target classes
 * first means any mixins aimed at them have been checked and applied, or skipped, before the
 * report runs.
 */
package com.mivitix.tracksplusfix;

import com.mivitix.tracksplusfix.check.FixStatus;
import com.mojang.logging.LogUtils;

import net.neoforged.bus.api.IEventBus;
import net.neoforged.fml.ModContainer;
import net.neoforged.fml.ModList;
import net.neoforged.fml.common.Mod;
import net.neoforged.fml.config.ModConfig;
import net.neoforged.fml.event.lifecycle.FMLCommonSetupEvent;
import net.neoforged.fml.loading.FMLEnvironment;

@Mod(TracksPlusFix.MOD_ID)
public final class TracksPlusFix
{
    public static final String MOD_ID = "tracks_plus_fix";

    private static final String BLOCK_ENTITY_CLASS =
            "dev.qwxon.tracks.content.blocks.sable_track.SableTrackBlockEntity";

    private static final String RENDERER_CLASS =
            "dev.qwxon.tracks.content.blocks.sable_track.SableTrackRenderer";

    public TracksPlusFix(ModContainer container, IEventBus modBus)
    {
        container.registerConfig(ModConfig.Type.CLIENT, TracksPlusFixClientConfig.SPEC);
        container.registerConfig(ModConfig.Type.COMMON, TracksPlusFixCommonConfig.SPEC);

        modBus.addListener(TracksPlusFix::onCommonSetup);
    }

    /**
     * Loads the Tracks+ target classes, logging any that fail to load, then reports which fixes applied.
     */
    private static void onCommonSetup(FMLCommonSetupEvent event)
    {
        if (!ModList.get().isLoaded("tracks"))
            return;

        boolean physicalClient = FMLEnvironment.dist.isClient();

        load(BLOCK_ENTITY_CLASS);

        // Renderer code belongs to the client side, so this load is skipped on a dedicated server.
        if (physicalClient)
            load(RENDERER_CLASS);

        FixStatus.report(physicalClient);
    }

    private static void load(String className)
    {
        try
        {
            // Passing false loads the class without running its static initializers.
            Class.forName(className, false, TracksPlusFix.class.getClassLoader());
        }
        catch (ClassNotFoundException | LinkageError e)
        {
            // A missing class or a linkage failure is only logged, so setup goes on and the report
            // still runs.
            LogUtils.getLogger().warn("[tracks_plus_fix] Cannot load {} ({})", className, e.toString());
        }
    }
}
