package education.poly.tutor.dictionary

/**
 * Shared with the segmenter; holds only the target index `end` and a `log_prob` weight.
 */
internal class DagEdge(val end: Int, val log_prob: Double)
