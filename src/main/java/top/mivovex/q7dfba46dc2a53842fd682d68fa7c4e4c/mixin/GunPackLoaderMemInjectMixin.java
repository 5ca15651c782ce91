/*
 * Replaces the pack found by the gun pack loader with one combined pack that also serves the
 * in-memory packs collected by GlobalPackRegistry. After discoverExtensions returns, the hook
 * gathers those packs. It then either starts warmup as leader or waits for the done signal, with
 * GlobalWarmupLock deciding which. Only after that does it swap in a pack that delegates to the
 * extra packs followed by the original pack's resources. The registry scan runs once per JVM, so
 * repeated calls reuse the same extra packs.
 */
package top.mivovex.q7dfba46dc2a53842fd682d68fa7c4e4c.mixin;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.SharedConstants;
import net.minecraft.network.chat.Component;
import net.minecraft.server.packs.PackResources;
import net.minecraft.server.packs.PackType;
import net.minecraft.server.packs.metadata.pack.PackMetadataSection;
import net.minecraft.server.packs.repository.Pack;
import net.minecraft.server.packs.repository.PackSource;
import net.minecraftforge.resource.DelegatingPackResources;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

import top.mivovex.q7dfba46dc2a53842fd682d68fa7c4e4c.client.DecryptWarmup;
import top.mivovex.q7dfba46dc2a53842fd682d68fa7c4e4c.client.EarlyL1Warmup;
import top.mivovex.q7dfba46dc2a53842fd682d68fa7c4e4c.runtime.GlobalPackRegistry;
import top.mivovex.q7dfba46dc2a53842fd682d68fa7c4e4c.runtime.GlobalWarmupLock;

@Mixin(value = com.tacz.guns.resource.GunPackLoader.class, remap = false)
public abstract class GunPackLoaderMemInjectMixin {

    /**
     * Shadowed from the target loader; it sets both the merged pack's type and the pack format
     * version read for its metadata.
     */
    @Shadow
    public PackType packType;

    @Inject(method = "discoverExtensions", at = @At("RETURN"), cancellable = true)
    private void qs$mergePacksAtReturn(CallbackInfoReturnable<Pack> cir) {
        Pack original = cir.getReturnValue();
        // A null result from the original is passed through untouched, and no lock is taken and no
        // warmup is started.
        if (original == null) return;

        // 收集所有 mod jar 中注入的内存资源包
        List<PackResources> extras = new ArrayList<>(GlobalPackRegistry.ensureAndGetPacks());

        // 只有获得锁的 leader 执行预热，其余等待完成信号
        boolean isLeader = false;
        // An exception while taking the lock counts as not being leader, so this call falls back
        // to waiting for the done signal.
        try { isLeader = GlobalWarmupLock.tryBecomeLeader(); } catch (Throwable ignored) {}

        // The leader passes markDoneAndRelease as the completion callback, so the done flag is set
        // and the lock released only when DecryptWarmup invokes it.
        if (isLeader) {
            // 1) 触发 L1 预热
            try { EarlyL1Warmup.trigger(extras); } catch (Throwable ignored) {}
            // 2) 启动 L2 预热，完成后释放锁
            try { DecryptWarmup.startWarmupAndThen(GlobalWarmupLock::markDoneAndRelease); } catch (Throwable ignored) {}
        } else {
            // 3) 非 leader：等待预热完成信号
            try { GlobalWarmupLock.waitDoneSignal(); } catch (Throwable ignored) {}
        }

        // --- 合并为一个 DelegatingPackResources ---
        Pack merged = Pack.m_245429_(
                "tacz_resources",
                Component.m_237113_("TACZ Resources"),
                true,
                pid -> new DelegatingPackResources(
                        pid,
                        false,
                        new PackMetadataSection(
                                Component.m_237115_("tacz.resources.modresources"),
                                SharedConstants.m_183709_().m_264084_(packType)
                        ),
                        concat(extras, original.m_10445_())     // 额外包在前，原包在后
                ),
                packType,
                Pack.Position.BOTTOM,
                PackSource.f_10528_
        );

        cir.setReturnValue(merged);
    }

    /**
     * Builds a new list holding every pack of list in order with tail last, and leaves list itself
     * unchanged; e.g. extras [A, B] with original O give [A, B, O].
     */
    private static List<PackResources> concat(List<PackResources> list, PackResources tail) {
        List<PackResources> out = new ArrayList<>(list.size() + 1);
        out.addAll(list);
        out.add(tail);
        return out;
    }
}
