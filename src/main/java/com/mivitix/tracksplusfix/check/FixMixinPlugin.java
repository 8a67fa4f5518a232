/*
 * Mixin config plugin that reads each mixin's class node from the bytecode provider before the
 * mixin is applied and runs InjectorCheck on it, resolving other classes through the same
 * provider. A mixin with check errors is refused, logged and recorded in FixStatus as rejected.
 * One whose check throws is applied anyway. postApply records each applied mixin, using a name
 * shortened by stripping the package given to onLoad.
 */
package com.mivitix.tracksplusfix.check;

import java.util.List;
import java.util.Set;

import com.mivitix.tracksplusfix.TracksPlusFix;

import org.objectweb.asm.tree.ClassNode;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.spongepowered.asm.mixin.extensibility.IMixinConfigPlugin;
import org.spongepowered.asm.mixin.extensibility.IMixinInfo;
import org.spongepowered.asm.service.IClassBytecodeProvider;
import org.spongepowered.asm.service.MixinService;

/**
 * Checks each mixin class against the installed Tracks+ classes before it is applied. A mixin that
 * does not match is skipped, and the reason is logged and recorded in {@link FixStatus}.
 */
public final class FixMixinPlugin implements IMixinConfigPlugin
{
    private static final Logger LOGGER = LoggerFactory.getLogger(TracksPlusFix.MOD_ID);

    private String mixinPackage = "";

    @Override
    public void onLoad(String mixinPackage)
    {
        // The trailing dot lets shortName strip the package and its separator. Until onLoad runs,
        // the prefix is empty and names pass through unchanged.
        this.mixinPackage = mixinPackage + ".";
    }

    @Override
    public String getRefMapperConfig()
    {
        return null;
    }

    @Override
    public boolean shouldApplyMixin(String targetClassName, String mixinClassName)
    {
        String fixName = shortName(mixinClassName);

        InjectorCheck.Result result;
        try
        {
            IClassBytecodeProvider provider = MixinService.getService().getBytecodeProvider();
            // The provider takes internal names, so dots become slashes; for example, a.b.C
            // becomes a/b/C.
            ClassNode mixin = provider.getClassNode(mixinClassName.replace('.', '/'), false);

            result = InjectorCheck.check(mixin, name -> {
                try
                {
                    // A lookup failure returns null instead of throwing, so one unresolvable class
                    // does not end the whole check.
                    return provider.getClassNode(name, false);
                }
                catch (Exception e)
                {
                    return null;
                }
            });
        }
        catch (Exception | LinkageError e)
        {
            LOGGER.warn("[{}] Cannot check {} before applying it ({}); applying it unchecked",
                    TracksPlusFix.MOD_ID, fixName, e.toString());
            // The check fails open: if it cannot run, the mixin is applied as though it had
            // passed.
            return true;
        }

        if (result.errors().isEmpty())
            return true;

        // The errors are joined into one reason, which the log and FixStatus both use; for
        // example, the errors x and y give "x; y".
        String reason = String.join("; ", result.errors());
        LOGGER.error("[{}] Skipping {}: it does not match {} ({})", TracksPlusFix.MOD_ID, fixName, targetClassName,
                reason);
        FixStatus.rejected(fixName,
                "does not match the installed Tracks+: " + reason);
        return false;
    }

    @Override
    public void acceptTargets(Set<String> myTargets, Set<String> otherTargets)
    {
    }

    @Override
    public List<String> getMixins()
    {
        return null;
    }

    @Override
    public void preApply(String targetClassName, ClassNode targetClass, String mixinClassName,
            IMixinInfo mixinInfo)
    {
    }

    @Override
    public void postApply(String targetClassName, ClassNode targetClass, String mixinClassName,
            IMixinInfo mixinInfo)
    {
        FixStatus.applied(shortName(mixinClassName));
    }

    private String shortName(String mixinClassName)
    {
        return mixinClassName.startsWith(mixinPackage)
                ? mixinClassName.substring(mixinPackage.length())
                : mixinClassName;
    }
}
