package education.poly.tutor.dictionary

/**
 * Private to this file; holds only the target index `end` and a `log_prob` weight.
 */
private class DagEdge(val end: Int, val log_prob: Double)
