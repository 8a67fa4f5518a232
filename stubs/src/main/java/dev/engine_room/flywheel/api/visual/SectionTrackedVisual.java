// Stand-in for Flywheel's SectionTrackedVisual: a visual that names the sections whose light it uses.
package dev.engine_room.flywheel.api.visual;

import it.unimi.dsi.fastutil.longs.LongSet;

public interface SectionTrackedVisual {
    void setSectionCollector(SectionCollector sectionCollector);

    interface SectionCollector {
        void sections(LongSet sections);
    }
}
