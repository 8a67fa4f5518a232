// Stand-in for Flywheel's VisualEmbedding: a context whose visuals are drawn inside a moving frame.
package dev.engine_room.flywheel.api.visualization;

public interface VisualEmbedding extends VisualizationContext {
}
